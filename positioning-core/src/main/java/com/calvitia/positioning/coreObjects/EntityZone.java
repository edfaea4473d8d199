package com.calvitia.positioning.coreObjects;

/** An entity of a building of a property, as the engine names it. */
public class EntityZone {

    public final com.calvitia.core.engine.EntityZone engineEntityZone;

    public EntityZone(int propertyId, int buildingId, String entityId) {
        engineEntityZone = new com.calvitia.core.engine.EntityZone(propertyId, buildingId, entityId);
    }

    public int getPropertyId() {
        return engineEntityZone.propertyId;
    }

    public int getBuildingId() {
        return engineEntityZone.buildingId;
    }

    public String getEntityId() {
        return engineEntityZone.entityId;
    }
}
