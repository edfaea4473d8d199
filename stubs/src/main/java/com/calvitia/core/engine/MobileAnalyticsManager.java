package com.calvitia.core.engine;

// Stand-in for the positioning engine's MobileAnalyticsManager (the maker's native library, which can't be had here).
// The SDK only hands the instance on; it calls none of its members.
public class MobileAnalyticsManager {

    MobileAnalyticsManager() {
    }
}
