package com.calvitia.positioning.routing;

import com.calvitia.core.engine.MercatorZone;
import com.calvitia.positioning.coreObjects.EntityZone;

import java.util.List;

/** A destination that can be reached at any of several places or entities. */
public class Waypoint {
    private final List<MercatorZone> locations;
    private final List<EntityZone> entityZones;

    public Waypoint(List<MercatorZone> locations, List<EntityZone> entityZones) {
        this.locations = locations;
        this.entityZones = entityZones;
    }

    public List<MercatorZone> getLocations() {
        return locations;
    }

    public List<EntityZone> getEntityZones() {
        return entityZones;
    }
}
