package com.calvitia.core.engine;

// Stand-in for the positioning engine's Zone data type (the maker's native library can't be had here).
public class Zone {
    public int propertyId;
    public int buildingId;

    public Zone() {
    }

    public Zone(int propertyId, int buildingId) {
        this.propertyId = propertyId;
        this.buildingId = buildingId;
    }
}
