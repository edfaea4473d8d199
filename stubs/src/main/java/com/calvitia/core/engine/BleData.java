package com.calvitia.core.engine;

// Stand-in for the positioning engine's BleData data type (the maker's native library can't be had here).
public class BleData {
    public String address;
    public int rssi;
    public long timestampMs;

    public BleData() {
    }

    public BleData(String address, int rssi, long timestampMs) {
        this.address = address;
        this.rssi = rssi;
        this.timestampMs = timestampMs;
    }
}
