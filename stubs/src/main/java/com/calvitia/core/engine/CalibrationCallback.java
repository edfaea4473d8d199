package com.calvitia.core.engine;

// Stand-in for the positioning engine's CalibrationCallback callback (the maker's native library can't be had here).
public interface CalibrationCallback {
}
