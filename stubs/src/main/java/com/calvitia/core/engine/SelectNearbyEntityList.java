package com.calvitia.core.engine;

import java.util.List;

// Stand-in for the positioning engine's SelectNearbyEntityList data type (the maker's native library can't be had here).
public class SelectNearbyEntityList {
    public int buildingId;
    public List<EntityZone> entityZones;

    public SelectNearbyEntityList() {
    }

    public SelectNearbyEntityList(int buildingId, List<EntityZone> entityZones) {
        this.buildingId = buildingId;
        this.entityZones = entityZones;
    }
}
