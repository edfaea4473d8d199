package com.calvitia.core.engine;

// Stand-in for the positioning engine's GeofenceTrigger data type (the maker's native library can't be had here).
public class GeofenceTrigger {
    public String id;
    public Mercator center;
    public double radiusMeters;

    public GeofenceTrigger() {
    }

    public GeofenceTrigger(String id, Mercator center, double radiusMeters) {
        this.id = id;
        this.center = center;
        this.radiusMeters = radiusMeters;
    }
}
