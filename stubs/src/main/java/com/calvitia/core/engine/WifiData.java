package com.calvitia.core.engine;

// Stand-in for the positioning engine's WifiData data type (the maker's native library can't be had here).
public class WifiData {
    public String bssid;
    public int rssi;

    public WifiData() {
    }

    public WifiData(String bssid, int rssi) {
        this.bssid = bssid;
        this.rssi = rssi;
    }
}
