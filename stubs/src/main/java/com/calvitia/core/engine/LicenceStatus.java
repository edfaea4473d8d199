package com.calvitia.core.engine;

// Stand-in for the positioning engine's LicenceStatus enum (the maker's native library can't be had here).
public enum LicenceStatus {
    AWAITING_VERIFICATION, VALID, INVALID
}
