/*
 * Implements the engine's database callback by passing each question to a table of the wrapped
 * CalvitiaDb. Property ids, a building's property and property bounds come from the property data
 * table, and floor boundaries come from the building data table. The class keeps no state beyond
 * the database reference, so every answer is whatever those tables return.
 */
package com.calvitia.positioning.core.database;

import androidx.annotation.NonNull;

import com.calvitia.core.engine.DatabaseCallback;
import com.calvitia.core.engine.Mercator;

import java.util.List;

/** Answers the engine's map questions from the stored property and building tables. */
public class CalvitiaDatabase implements DatabaseCallback {

    @NonNull
    private final CalvitiaDb calvitiaDb;

    public CalvitiaDatabase(@NonNull CalvitiaDb calvitiaDb) {
        this.calvitiaDb = calvitiaDb;
    }

    @Override
    public int getPropertyIdOfBuilding(int buildingId) {
        return calvitiaDb.getPropertyDataTable().getPropertyIdOfBuilding(buildingId);
    }

    @Override
    public List<Integer> getPropertyIds() {
        return calvitiaDb.getPropertyDataTable().getPropertyIds();
    }

    @Override
    public Mercator[] getPropertyBounds(int propertyId) {
        return calvitiaDb.getPropertyDataTable().getBounds(propertyId);
    }

    @Override
    public List<Mercator> getFloorBoundary(int floorId) {
        return calvitiaDb.getBuildingDataTable().getFloorBoundary(floorId);
    }
}
