package com.calvitia.core.engine;

// Stand-in for the positioning engine's GpsReading data type (the maker's native library can't be had here).
public class GpsReading {
    public double latitude;
    public double longitude;
    public float accuracy;
    public long timestampMs;

    public GpsReading() {
    }

    public GpsReading(double latitude, double longitude, float accuracy, long timestampMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestampMs = timestampMs;
    }
}
