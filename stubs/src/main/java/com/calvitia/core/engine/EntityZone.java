package com.calvitia.core.engine;

// Stand-in for the positioning engine's EntityZone data type (the maker's native library can't be had here).
public class EntityZone {
    public int propertyId;
    public int buildingId;
    public String entityId;

    public EntityZone() {
    }

    public EntityZone(int propertyId, int buildingId, String entityId) {
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.entityId = entityId;
    }
}
