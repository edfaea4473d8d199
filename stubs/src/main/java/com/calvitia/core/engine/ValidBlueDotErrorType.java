package com.calvitia.core.engine;

// Stand-in for the positioning engine's ValidBlueDotErrorType enum (the maker's native library can't be had here).
public enum ValidBlueDotErrorType {
    NO_ERROR, LOW_ACCURACY
}
