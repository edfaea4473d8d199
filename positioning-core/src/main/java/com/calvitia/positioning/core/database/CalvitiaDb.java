/*
 * Keeps an SQLite database with two tables. Property rows hold a name, two corner points, the map
 * JSON and a status. Building rows hold the owning property id, the map JSON, the calibration JSON
 * and a status. refreshProperties rewrites the list inside one transaction and leaves downloaded
 * JSON and status alone. The save methods write JSON through upsert, and only the map-data saves
 * set status 3. Status reads return 0 for unknown rows. Callers reach the tables through the two
 * inner table objects, which share this helper's database. A version change goes through
 * SqliteSchemaMigration and then onCreate.
 */
package com.calvitia.positioning.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.core.engine.Mercator;
import com.calvitia.positioning.core.models.internal.DownloadStatus;
import com.calvitia.positioning.core.network.gets.PropertyList;
import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the property list, and the map data downloaded for properties and buildings.
 */
public class CalvitiaDb extends SQLiteOpenHelper {

    /**
     * A building row points to its property through its own PROPERTY_ID column. Deleting a
     * property and deleting or moving its buildings both rely on that link.
     */
    private static final String PROPERTY_TABLE = "PROPERTY_DATA";
    private static final String BUILDING_TABLE = "BUILDING_DATA";

    private static final String KEY_PROPERTY_ID = "PROPERTY_ID";
    private static final String KEY_BUILDING_ID = "BUILDING_ID";
    private static final String KEY_NAME = "NAME";
    /**
     * refreshProperties writes all four corner columns together or not at all, so getBounds tests
     * only SW_X for null.
     */
    private static final String KEY_SW_X = "SW_X";
    private static final String KEY_SW_Y = "SW_Y";
    private static final String KEY_NE_X = "NE_X";
    private static final String KEY_NE_Y = "NE_Y";
    private static final String KEY_JSON = "JSON";
    /**
     * Written only by saveCalibrationData, which does not touch STATUS.
     */
    private static final String KEY_CALIBRATION_JSON = "CALIBRATION_JSON";
    private static final String KEY_STATUS = "STATUS";

    // Stored as the status of data that is saved in full.
    public static final int STATUS_DOWNLOADED = 3;

    static final int SCHEMA_REVISION = 1;
    /**
     * Changing SCHEMA_REVISION changes the version: revision 1 gives 100000001 and revision 2
     * gives 100000002. On the next open, SQLiteOpenHelper then calls onUpgrade or onDowngrade.
     */
    static final int DB_VERSION = 100000000 + SCHEMA_REVISION;

    private static final String DB_NAME = "CALVITIA_DB";

    /**
     * Inner-class instances, so their queries use this helper's readable and writable database.
     */
    private final PropertyDataTable propertyDataTable = new PropertyDataTable();
    private final BuildingDataTable buildingDataTable = new BuildingDataTable();

    public CalvitiaDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * onCreate and the migration both take their statements from here. A column added here
     * therefore reaches new installs through onCreate and existing databases through keepRows.
     */
    private static String[] createTablesSql() {
        // JSON holds the downloaded map data; STATUS becomes 3 when it is saved.
        return new String[]{
                "CREATE TABLE IF NOT EXISTS " + PROPERTY_TABLE + " ( "
                        + KEY_PROPERTY_ID + " INTEGER PRIMARY KEY, " + KEY_NAME + " TEXT, "
                        + KEY_SW_X + " REAL, " + KEY_SW_Y + " REAL, " + KEY_NE_X + " REAL, " + KEY_NE_Y + " REAL, "
                        + KEY_JSON + " TEXT, " + KEY_STATUS + " INTEGER NOT NULL DEFAULT 0 );",
                "CREATE TABLE IF NOT EXISTS " + BUILDING_TABLE + " ( "
                        + KEY_BUILDING_ID + " INTEGER PRIMARY KEY, " + KEY_PROPERTY_ID + " INTEGER, "
                        + KEY_JSON + " TEXT, " + KEY_CALIBRATION_JSON + " TEXT, "
                        + KEY_STATUS + " INTEGER NOT NULL DEFAULT 0 );"
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run again after a migration without touching tables that are
        // already there.
        for (String createSql : createTablesSql()) {
            db.execSQL(createSql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // keepRows first rebuilds any table whose columns differ and keeps the shared data.
        // onCreate then creates any table that did not exist before.
        SqliteSchemaMigration.keepRows(db, DB_NAME, oldVersion, newVersion, createTablesSql());
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Follows the same path as an upgrade. Without this override, SQLiteOpenHelper's default
        // throws when DB_VERSION goes lower than the stored version.
        SqliteSchemaMigration.keepRows(db, DB_NAME, oldVersion, newVersion, createTablesSql());
        onCreate(db);
    }

    public PropertyDataTable getPropertyDataTable() {
        return propertyDataTable;
    }

    public BuildingDataTable getBuildingDataTable() {
        return buildingDataTable;
    }

    /** Updates the row keyed by id, or inserts it when there is none. */
    private static void upsert(SQLiteDatabase db, String table, String keyColumn, int id, ContentValues values) {
        // update returns the number of rows it changed, and it leaves columns absent from values
        // as stored. Example: saveMapData for an unknown property 7 changes 0 rows, so a row is
        // inserted with only the id, JSON and STATUS, and NAME stays null.
        if (db.update(table, values, keyColumn + "=?", new String[]{String.valueOf(id)}) == 0) {
            // The key is needed only for the insert. It is added to the caller's ContentValues.
            values.put(keyColumn, id);
            db.insert(table, null, values);
        }
    }

    /** The first column of each row of the query. */
    private List<Integer> queryInts(String sql, String... args) {
        List<Integer> ints = new ArrayList<>();
        // try-with-resources closes the cursor even when the query throws. A query with no rows
        // gives an empty list.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                ints.add(cursor.getInt(0));
            }
        }
        return ints;
    }

    private int queryInt(int missing, String sql, String... args) {
        List<Integer> ints = queryInts(sql, args);
        // Example: getDownloadStatus for a property with no row passes missing 0, so the result is
        // status 0.
        return ints.isEmpty() ? missing : ints.get(0);
    }

    public class PropertyDataTable {

        /**
         * Replaces the stored property list with the response's properties and their buildings.
         * Properties still listed keep their downloaded map data; their buildings no longer listed are dropped.
         */
        public void refreshProperties(@NonNull PropertyList.Response response, @Nullable String rawJson) {
            // rawJson is used only for the logged length, and null logs 0.
            Logger.d("refreshProperties: %d properties, %d chars", response.propertyMap.size(),
                    rawJson == null ? 0 : rawJson.length());
            SQLiteDatabase db = getWritableDatabase();
            // If anything throws before setTransactionSuccessful, endTransaction rolls back every
            // delete and upsert made by this refresh.
            db.beginTransaction();
            try {
                // Step 1: remove stored properties missing from the response, together with their
                // buildings.
                for (int propertyId : getPropertyIds()) {
                    if (!response.propertyMap.containsKey(propertyId)) {
                        String[] args = {String.valueOf(propertyId)};
                        db.delete(PROPERTY_TABLE, KEY_PROPERTY_ID + "=?", args);
                        db.delete(BUILDING_TABLE, KEY_PROPERTY_ID + "=?", args);
                    }
                }
                for (Map.Entry<Integer, PropertyList.Property> entry : response.propertyMap.entrySet()) {
                    PropertyList.Property property = entry.getValue();
                    ContentValues values = new ContentValues();
                    // The name is always written, so a null name in the response clears the stored
                    // one.
                    values.put(KEY_NAME, property.name);
                    // Corners are written only when both are present. Otherwise an existing row
                    // keeps its old corners and a new row gets nulls, which makes getBounds return
                    // null.
                    if (property.southWest != null && property.northEast != null) {
                        values.put(KEY_SW_X, property.southWest.x);
                        values.put(KEY_SW_Y, property.southWest.y);
                        values.put(KEY_NE_X, property.northEast.x);
                        values.put(KEY_NE_Y, property.northEast.y);
                    }
                    // values carries no JSON or STATUS, so the update keeps a property's
                    // downloaded map data and its status 3.
                    upsert(db, PROPERTY_TABLE, KEY_PROPERTY_ID, entry.getKey(), values);
                    // A null list leaves the stored buildings untouched, while an empty list
                    // deletes all of them.
                    if (property.buildingIds != null) {
                        for (int buildingId : getBuildingIds(entry.getKey())) {
                            if (!property.buildingIds.contains(buildingId)) {
                                db.delete(BUILDING_TABLE, KEY_BUILDING_ID + "=?", new String[]{String.valueOf(buildingId)});
                            }
                        }
                        for (int buildingId : property.buildingIds) {
                            ContentValues building = new ContentValues();
                            building.put(KEY_PROPERTY_ID, entry.getKey());
                            // Only PROPERTY_ID is written, so the building's JSON, calibration and
                            // status survive. A building id that was stored under another property
                            // is moved to this one.
                            upsert(db, BUILDING_TABLE, KEY_BUILDING_ID, buildingId, building);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public DownloadStatus getDownloadStatus(int propertyId) {
            // An unknown property id has no row, so queryInt returns 0.
            return new DownloadStatus(queryInt(0, "SELECT " + KEY_STATUS + " FROM " + PROPERTY_TABLE
                    + " WHERE " + KEY_PROPERTY_ID + "=?", String.valueOf(propertyId)));
        }

        public boolean isPropertyDataDownloaded(int propertyId) {
            return getDownloadStatus(propertyId).getStatus() == STATUS_DOWNLOADED;
        }

        public List<Integer> getPropertyIds() {
            // Ascending order of property id.
            return queryInts("SELECT " + KEY_PROPERTY_ID + " FROM " + PROPERTY_TABLE
                    + " ORDER BY " + KEY_PROPERTY_ID);
        }

        /** The property's {south-west, north-east} corners, or null when they are not known. */
        @Nullable
        public Mercator[] getBounds(int propertyId) {
            // A row whose corners were never stored is filtered out, so it returns null exactly as
            // an unknown property does.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + KEY_SW_X + ", " + KEY_SW_Y + ", "
                    + KEY_NE_X + ", " + KEY_NE_Y + " FROM " + PROPERTY_TABLE + " WHERE " + KEY_PROPERTY_ID
                    + "=? AND " + KEY_SW_X + " IS NOT NULL", new String[]{String.valueOf(propertyId)})) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                // Each corner is built from its stored x column, then its y column.
                return new Mercator[]{new Mercator(cursor.getDouble(0), cursor.getDouble(1)),
                        new Mercator(cursor.getDouble(2), cursor.getDouble(3))};
            }
        }

        public List<Integer> getBuildingIds(int propertyId) {
            return queryInts("SELECT " + KEY_BUILDING_ID + " FROM " + BUILDING_TABLE + " WHERE "
                    + KEY_PROPERTY_ID + "=? ORDER BY " + KEY_BUILDING_ID, String.valueOf(propertyId));
        }

        /** -1 when the building is not known. */
        public int getPropertyIdOfBuilding(int buildingId) {
            // Returns -1 both when the building has no row and when its row has a null
            // PROPERTY_ID. saveCalibrationData leaves PROPERTY_ID null when it inserts a new
            // building row.
            return queryInt(-1, "SELECT " + KEY_PROPERTY_ID + " FROM " + BUILDING_TABLE + " WHERE "
                    + KEY_BUILDING_ID + "=? AND " + KEY_PROPERTY_ID + " IS NOT NULL", String.valueOf(buildingId));
        }

        public void saveMapData(int propertyId, @NonNull String json) {
            Logger.d("saveMapData: propertyId=%d", propertyId);
            ContentValues values = new ContentValues();
            values.put(KEY_JSON, json);
            values.put(KEY_STATUS, STATUS_DOWNLOADED);
            // JSON and status 3 are written in one upsert, and the name and corners are kept.
            // PropertyDownloadManager calls this after saving every building's data.
            upsert(getWritableDatabase(), PROPERTY_TABLE, KEY_PROPERTY_ID, propertyId, values);
        }
    }

    public class BuildingDataTable {

        public DownloadStatus getDownloadStatus(int buildingId) {
            // An unknown building id gives status 0.
            return new DownloadStatus(queryInt(0, "SELECT " + KEY_STATUS + " FROM " + BUILDING_TABLE
                    + " WHERE " + KEY_BUILDING_ID + "=?", String.valueOf(buildingId)));
        }

        public boolean isBuildingDataDownloaded(int buildingId) {
            return getDownloadStatus(buildingId).getStatus() == STATUS_DOWNLOADED;
        }

        public void saveBuildingData(int propertyId, int buildingId, @NonNull String json) {
            Logger.d("saveBuildingData: propertyId=%d, buildingId=%d", propertyId, buildingId);
            ContentValues values = new ContentValues();
            values.put(KEY_PROPERTY_ID, propertyId);
            values.put(KEY_JSON, json);
            values.put(KEY_STATUS, STATUS_DOWNLOADED);
            // Also sets the owning property, which attaches the building to that property even if
            // refreshProperties never listed it.
            upsert(getWritableDatabase(), BUILDING_TABLE, KEY_BUILDING_ID, buildingId, values);
        }

        /** The floor's boundary from the downloaded building data, empty when no building has the floor. */
        public List<Mercator> getFloorBoundary(int floorId) {
            // Gson fills only the fields declared in BuildingMapData and FloorMapData and ignores
            // the rest of each document.
            Gson gson = new Gson();
            // Every building with JSON is scanned and there is no ORDER BY. If two buildings list
            // the same floorId, whichever row SQLite returns first wins.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + KEY_JSON + " FROM " + BUILDING_TABLE
                    + " WHERE " + KEY_JSON + " IS NOT NULL", null)) {
                while (cursor.moveToNext()) {
                    BuildingMapData building = gson.fromJson(cursor.getString(0), BuildingMapData.class);
                    if (building.floors == null) {
                        continue;
                    }
                    for (FloorMapData floor : building.floors) {
                        // A matching floor whose boundary is null does not end the search, so
                        // later floors and buildings are still checked.
                        if (floor.floorId == floorId && floor.boundary != null) {
                            return floor.boundary;
                        }
                    }
                }
            }
            // Returns a new empty list on each call that finds no match.
            return new ArrayList<>();
        }

        public void saveCalibrationData(int buildingId, @NonNull String json) {
            Logger.d("saveCalibrationData: buildingId=%d", buildingId);
            ContentValues values = new ContentValues();
            values.put(KEY_CALIBRATION_JSON, json);
            // STATUS is not written, so calibration data alone never marks a building as
            // downloaded.
            upsert(getWritableDatabase(), BUILDING_TABLE, KEY_BUILDING_ID, buildingId, values);
        }
    }

    /** The part of a building's map data that is read here. */
    private static class BuildingMapData {
        /**
         * Gson fills this by field name, and it stays null when the document has no "floors" key.
         */
        List<FloorMapData> floors;
    }

    private static class FloorMapData {
        /**
         * Defaults to 0 when the document omits it.
         */
        int floorId;
        List<Mercator> boundary;
    }
}
