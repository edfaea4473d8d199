package com.calvitia.core.engine;

import java.util.List;

// Stand-in for the positioning engine's DatabaseCallback callback (the maker's native library can't be had here).
public interface DatabaseCallback {
    int getPropertyIdOfBuilding(int buildingId);

    List<Integer> getPropertyIds();

    /** {southWest, northEast}, or null when the property is unknown. */
    Mercator[] getPropertyBounds(int propertyId);

    List<Mercator> getFloorBoundary(int floorId);
}
