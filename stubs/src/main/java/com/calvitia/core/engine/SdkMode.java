package com.calvitia.core.engine;

// Stand-in for the positioning engine's SdkMode enum (the maker's native library can't be had here).
public enum SdkMode {
    SDK_NAVIGATION, SDK_CALIBRATION
}
