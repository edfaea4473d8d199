package com.calvitia.core.engine;

// Stand-in for the positioning engine's MapDataManager (the maker's native library, which can't be had here).
public class MapDataManager {

    MapDataManager() {
    }

    /** Answered by the database callback; -1 without one or for an unknown building. */
    public static int getPropertyIdByBuildingId(int buildingId) {
        DatabaseCallback databaseCallback = CoreEngine.callback(DatabaseCallback.class);
        return databaseCallback != null ? databaseCallback.getPropertyIdOfBuilding(buildingId) : -1;
    }
}
