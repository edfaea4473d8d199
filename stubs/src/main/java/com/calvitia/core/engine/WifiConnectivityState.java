package com.calvitia.core.engine;

// Stand-in for the positioning engine's WifiConnectivityState enum (the maker's native library can't be had here).
public enum WifiConnectivityState {
    CONNECTED, DISCONNECTED
}
