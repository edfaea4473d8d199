package com.calvitia.core.engine;

// Stand-in for the positioning engine's ValidBlueDotCallback callback (the maker's native library can't be had here).
public interface ValidBlueDotCallback {
    void onValidBlueDotStateChange(ValidBlueDotErrorType errorType);
}
