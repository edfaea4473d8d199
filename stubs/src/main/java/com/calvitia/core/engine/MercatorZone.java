package com.calvitia.core.engine;

// Stand-in for the positioning engine's MercatorZone data type (the maker's native library can't be had here).
public class MercatorZone {
    public int propertyId;
    public int buildingId;
    public int floorId;
    public double x;
    public double y;
    public double z;
}
