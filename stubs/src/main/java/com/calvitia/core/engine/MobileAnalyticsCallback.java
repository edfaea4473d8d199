package com.calvitia.core.engine;

// Stand-in for the positioning engine's MobileAnalyticsCallback callback (the maker's native library can't be had here).
public interface MobileAnalyticsCallback {
}
