package com.calvitia.core.engine;

// Stand-in for the positioning engine's WifiRttData data type (the maker's native library can't be had here).
public class WifiRttData {
    public String bssid;
    public double distanceMeters;

    public WifiRttData() {
    }

    public WifiRttData(String bssid, double distanceMeters) {
        this.bssid = bssid;
        this.distanceMeters = distanceMeters;
    }
}
