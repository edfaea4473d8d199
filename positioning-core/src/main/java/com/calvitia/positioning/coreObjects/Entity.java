package com.calvitia.positioning.coreObjects;

import com.calvitia.core.engine.MercatorZone;

/** A saved CMS entity with its place on the map. */
public class Entity {

    private final MercatorZone location;

    public Entity(MercatorZone location) {
        this.location = location;
    }

    public MercatorZone getLocation() {
        return location;
    }
}
