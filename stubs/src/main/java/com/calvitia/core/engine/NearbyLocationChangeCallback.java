package com.calvitia.core.engine;

import java.util.HashSet;

// Stand-in for the positioning engine's NearbyLocationChangeCallback callback (the maker's native library can't be had here).
public interface NearbyLocationChangeCallback {
    void onNearbyPropertiesChanged(HashSet<Integer> propertyIds);
}
