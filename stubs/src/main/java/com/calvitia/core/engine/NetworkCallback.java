package com.calvitia.core.engine;

// Stand-in for the positioning engine's NetworkCallback callback (the maker's native library can't be had here).
public interface NetworkCallback {
    boolean downloadPropertyList();

    boolean downloadPropertyData(int propertyId);

    boolean downloadBuildingData(int buildingId);

    boolean downloadBuildingCalibrationHexs(int buildingId);
}
