package com.calvitia.core.engine;

// Stand-in for the positioning engine's BearingCallback callback (the maker's native library can't be had here).
public interface BearingCallback {
    void onPhoneHeadingChange(float heading);

    void onPhoneHeadingAccuracyChange(Confidence accuracy);

    void onUserHeadingChange(float heading);

    void onFusedUserHeadingChange(float heading);
}
