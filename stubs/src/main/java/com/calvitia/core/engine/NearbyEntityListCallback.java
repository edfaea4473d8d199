package com.calvitia.core.engine;

// Stand-in for the positioning engine's NearbyEntityListCallback callback (the maker's native library can't be had here).
public interface NearbyEntityListCallback {
    void onSelectNearbyEntityList(SelectNearbyEntityList selectNearbyEntityList);
}
