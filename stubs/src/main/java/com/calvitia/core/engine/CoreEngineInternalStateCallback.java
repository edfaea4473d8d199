package com.calvitia.core.engine;

// Stand-in for the positioning engine's CoreEngineInternalStateCallback callback (the maker's native library can't be had here).
public interface CoreEngineInternalStateCallback {
}
