package com.calvitia.core.engine;

// Stand-in for the positioning engine's ThrottleMode enum (the maker's native library can't be had here).
public enum ThrottleMode {
    NOT_THROTTLED, THROTTLED
}
