package com.calvitia.core.engine;

// Stand-in for the positioning engine's LatLng data type (the maker's native library can't be had here).
public class LatLng {
    public double latitude;
    public double longitude;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
