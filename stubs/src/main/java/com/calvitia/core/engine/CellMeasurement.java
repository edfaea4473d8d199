package com.calvitia.core.engine;

// Stand-in for the positioning engine's CellMeasurement data type (the maker's native library can't be had here).
public class CellMeasurement {
    public int cellId;
    public int rssi;

    public CellMeasurement() {
    }

    public CellMeasurement(int cellId, int rssi) {
        this.cellId = cellId;
        this.rssi = rssi;
    }
}
