package com.calvitia.core.engine;

// Stand-in for the positioning engine's CalvitiaInitializationCallback callback (the maker's native library can't be had here).
public interface CalvitiaInitializationCallback {
    void onSuccess();

    void onStatusUpdate(SdkUpdateType sdkUpdateType);

    void onFailure(SdkErrorType sdkErrorType);
}
