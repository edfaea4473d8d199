package com.calvitia.core.engine;

// Stand-in for the positioning engine's ZoneChangeConfirmationCallback callback (the maker's native library can't be had here).
public interface ZoneChangeConfirmationCallback {
    void onZoneChangeConfirmationRequest(ZoneChangeConfirmationRequest request);
}
