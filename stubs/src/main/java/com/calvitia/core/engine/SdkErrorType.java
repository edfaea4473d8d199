package com.calvitia.core.engine;

// Stand-in for the positioning engine's SdkErrorType enum (the maker's native library can't be had here).
public enum SdkErrorType {
    INITIALIZATION_FAILED(9002);

    public final int code;

    SdkErrorType(int code) {
        this.code = code;
    }
}
