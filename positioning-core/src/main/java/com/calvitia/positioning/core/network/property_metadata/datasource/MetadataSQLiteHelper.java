/*
 * Stores Cms property and building responses, category lists, category maps and property
 * instructions as Gson-serialized JSON text in a local SQLite database, with each row carrying a
 * sync ID and a creation time in milliseconds. Writers serialize model objects and replace rows
 * keyed by property ID (and building ID, or licence ID for category maps); batch saves run inside
 * one transaction, and the synchronized save methods share the helper's monitor. Readers first
 * copy raw row bytes out of the cursor and then parse them on a shared fixed-size thread pool,
 * returning Result wrappers with sync ID, time and value. Bulk property reads use a prebuilt
 * IN-clause query chosen by list size. Building reads fall back to concurrent per-building queries
 * when the bulk read throws.
 */
package com.calvitia.positioning.core.network.property_metadata.datasource;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.calvitia.positioning.core.database.SqliteSchemaMigration;
import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.core.utils.LogTime;
import com.calvitia.positioning.core.utils.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * As a SQLiteOpenHelper, the database is opened lazily on the first getReadableDatabase or
 * getWritableDatabase call, which runs onConfigure before onCreate, onUpgrade or onDowngrade.
 */
public class MetadataSQLiteHelper extends SQLiteOpenHelper {

    // Table names
    private static final String PROPERTY_TABLE
            = "PROPERTY";

    /**
     * Building rows use a composite primary key of property ID and building ID, so each property
     * can hold many buildings.
     */
    private static final String BUILDINGS_TABLE
            = "BUILDINGS";

    /**
     * One row per property holds the serialized root category list together with the licence and
     * sync IDs.
     */
    private static final String ROOT_CATEGORIES_TABLE
            = "ROOT_CATEGORIES";

    /**
     * One row per licence ID holds the serialized category map.
     */
    private static final String CATEGORY_MAP_TABLE
            = "CATEGORIES_MAP";

    /**
     * Instruction rows are created by the schema and cleared by deleteData; no method in this
     * class reads or writes them.
     */
    private static final String PROPERTY_INSTRUCTIONS_TABLE
            = "PROPERTY_INSTRUCTIONS";

    /**
     * Holds the Gson-serialized response. Readers fetch it with getBlob and decode it as UTF-8.
     */
    private static final String KEY_JSON = "JSON";
    private static final String KEY_SYNC_ID = "SYNC_ID";
    /**
     * Written as the text of System.currentTimeMillis(); readers convert it back with getLong or
     * Long.parseLong.
     */
    private static final String KEY_CREATED_MS = "CREATED_MS";
    private static final String KEY_PROPERTY_ID = "PROPERTY_ID";
    /**
     * The column is literally named KEY_BUILDING_ID. Changing this string changes the column name
     * in the table definition that existing rows were written under.
     */
    private static final String KEY_BUILDING_ID = "KEY_BUILDING_ID";

    // Category tables are keyed by licence_id
    private static final String KEY_LICENCE_ID = "licence_id";

    // Schema/database versioning (see {@link #onCreate}, {@link #onUpgrade}, {@link #onDowngrade}).
    static final int SCHEMA_REVISION = 1;
    /**
     * Any change to SCHEMA_REVISION changes the version passed to SQLiteOpenHelper, which triggers
     * onUpgrade or onDowngrade on the next open. With revision 1 the version is 100000001.
     */
    static final int DB_VERSION = 100000000 + SCHEMA_REVISION;

    /**
     * Also passed to SqliteSchemaMigration.keepRows during upgrade and downgrade.
     */
    private static final String DB_NAME = "CALVITIA_METADATA";

    // Query to retrieve the sync ID, JSON and create time for a given property ID.
    private static final String SQL_GET_PROPERTY_BY_ID = "SELECT " +
            KEY_SYNC_ID + ", " + KEY_JSON + ", " +
            KEY_CREATED_MS + " FROM " + PROPERTY_TABLE +
            " WHERE " + KEY_PROPERTY_ID + "=? LIMIT 1";

    // Bucket sizes for IN queries
    static final int[] IN_CLAUSE_BUCKETS = {1, 2, 4, 8, 16, 32, 64};

    /**
     * Holds one query per bucket, so that requests of different sizes share a small fixed set of
     * SQL strings. Index i has IN_CLAUSE_BUCKETS[i] placeholders; the static block below fills it.
     */
    private static final String[] SQL_GET_PROPERTIES_IN =
            new String[IN_CLAUSE_BUCKETS.length];
    // Shared worker pool for the parallel JSON-parse stage and for the
    // per-building re-reads used when a bulk read overflows the CursorWindow.
    private static final AtomicInteger PARALLEL_THREAD_SEQ = new AtomicInteger();
    /**
     * The pool has 8 core and 8 maximum threads with zero keep-alive, so created threads stay
     * alive. The queue holds at most 256 waiting tasks; beyond that, CallerRunsPolicy makes the
     * submitting thread run the task itself. That includes invokeAll, submit and
     * CompletableFuture.supplyAsync callers in this class.
     */
    private static final ExecutorService SHARED_PARALLEL_POOL = new ThreadPoolExecutor(
            8, 8,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(256),
            r -> {
                // Thread names are numbered from 1 upward by the shared atomic counter, for
                // example MetadataSQLiteHelper-parallel-1.
                Thread t = new Thread(r, "MetadataSQLiteHelper-parallel-"
                        + PARALLEL_THREAD_SEQ.incrementAndGet());
                // Daemon threads do not keep the process alive when only pool threads remain.
                t.setDaemon(true);
                return t;
            },
            // CallerRunsPolicy guarantees every task runs even when all
            // workers are busy — the caller thread does the work inline
            // rather than dropping the task on the floor.
            new ThreadPoolExecutor.CallerRunsPolicy());

    static {
        // Builds each bucket's query once at class load. For bucket 4 this gives SELECT SYNC_ID,
        // JSON, CREATED_MS FROM PROPERTY WHERE PROPERTY_ID IN (?,?,?,?).
        for (int i = 0; i < IN_CLAUSE_BUCKETS.length; i++) {
            int n = IN_CLAUSE_BUCKETS[i];
            // The capacity is an estimate of 80 characters of fixed text plus two per placeholder
            // ("?" and ","); StringBuilder grows if it is short.
            final StringBuilder sb = new StringBuilder(80 + n * 2);
            sb.append("SELECT ").append(KEY_SYNC_ID).append(", ").append(KEY_JSON)
                    .append(", ").append(KEY_CREATED_MS)
                    .append(" FROM ").append(PROPERTY_TABLE)
                    .append(" WHERE ").append(KEY_PROPERTY_ID).append(" IN (");
            for (int j = 0; j < n; j++) {
                // A comma goes before every placeholder except the first, so the list never has a
                // leading or trailing comma.
                if (j > 0) {
                    sb.append(',');
                }
                sb.append('?');
            }
            sb.append(')');
            SQL_GET_PROPERTIES_IN[i] = sb.toString();
        }
    }

    /**
     * Returns the index into {@link #IN_CLAUSE_BUCKETS} for the smallest bucket ≥ n, or -1 if n
     * exceeds the largest bucket.
     */
    static int pickBucketIndex(final int n) {
        // Scans buckets in ascending order. For example, n=5 returns index 3 (bucket 8), n=64
        // returns 6, and n=65 returns -1. Zero or a negative n returns index 0.
        for (int i = 0; i < IN_CLAUSE_BUCKETS.length; i++) {
            if (n <= IN_CLAUSE_BUCKETS[i]) {
                return i;
            }
        }
        // n exceeds the largest bucket
        return -1;
    }

    /**
     * Returns the cached bucketed IN-clause SQL.
     */
    static String propertiesInClauseSql(final int bucketIndex) {
        // The index must come from pickBucketIndex and must not be -1; out-of-range values throw
        // ArrayIndexOutOfBoundsException.
        return SQL_GET_PROPERTIES_IN[bucketIndex];
    }

    public MetadataSQLiteHelper(Context context) {
        // A null CursorFactory makes the framework use its default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            // This runs before WAL is enabled because SQLite cannot change the page size of a
            // database already in WAL mode. It only affects a database that has no pages yet.
            db.execSQL("PRAGMA page_size = 32768");
        } catch (Exception e) {
            Logger.w(e, "MetadataSQLiteHelper.onConfigure: page_size");
        }
        try {
            db.enableWriteAheadLogging();
        } catch (Exception e) {
            Logger.w(e, "MetadataSQLiteHelper.onConfigure: enableWriteAheadLogging");
        }
        try {
            // A negative cache_size is in KiB, so -32000 requests a page cache of 32,000 KiB per
            // connection.
            db.execSQL("PRAGMA cache_size = -32000");
        } catch (Exception e) {
            Logger.w(e, "MetadataSQLiteHelper.onConfigure: cache_size");
        }
        try (Cursor c = db.rawQuery("PRAGMA mmap_size = 134217728", null)) {
            c.moveToFirst();
        } catch (Exception e) {
            Logger.w(e, "MetadataSQLiteHelper.onConfigure: mmap_size");
        }
        // A checkpoint runs after 400 WAL pages; with 32768-byte pages that is 13,107,200 bytes
        // (12.5 MiB) of WAL.
        try (Cursor c = db.rawQuery("PRAGMA wal_autocheckpoint = 400", null)) {
            c.moveToFirst();
        } catch (Exception e) {
            Logger.w(e, "MetadataSQLiteHelper.onConfigure: wal_autocheckpoint");
        }
        try {
            // Keeps SQLite temporary tables and indices in memory instead of temporary files.
            db.execSQL("PRAGMA temp_store = MEMORY");
        } catch (Exception e) {
            Logger.w(e, "MetadataSQLiteHelper.onConfigure: temp_store");
        }
    }

    /**
     * Runs a TRUNCATE checkpoint: writes all WAL content to the main db file and truncates
     * the WAL file to zero. Takes a brief writer lock for the duration of the flush.
     */
    public void checkpoint() {
        try (Cursor c = getWritableDatabase().rawQuery(
                "PRAGMA wal_checkpoint(TRUNCATE)", null)) {
            c.moveToFirst();
        } catch (Exception ignored) {
            // Best-effort: failure should never break the caller.
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables to hold responses and create time in milliseconds
        for (final String createSql : createTablesSql()) {
            // Every statement uses IF NOT EXISTS, so this can run again on an existing database,
            // which onUpgrade and onDowngrade rely on.
            db.execSQL(createSql);
        }
    }

    /**
     * Returns the creation scripts used both by onCreate and by the migration helper, so the two
     * always see the same schema.
     */
    private static String[] createTablesSql() {
        // PROPERTY_ID is the INTEGER PRIMARY KEY, so replace overwrites one row per property.
        // SYNC_ID is UNIQUE, so a replace carrying a sync ID already held by another property's
        // row removes that other row as well.
        String CREATE_PROPERTY_TABLE = "CREATE TABLE IF NOT EXISTS " + PROPERTY_TABLE
                + "( " + KEY_PROPERTY_ID + " INTEGER PRIMARY KEY, "
                + KEY_SYNC_ID + " TEXT UNIQUE, " + KEY_JSON
                + " TEXT NOT NULL, " + KEY_CREATED_MS
                + " TEXT NOT NULL );";

        // SYNC_ID is UNIQUE, but SQLite treats NULLs as distinct, so building rows written without
        // a sync ID do not conflict with each other.
        String CREATE_BUILDING_TABLE = "CREATE TABLE IF NOT EXISTS " + BUILDINGS_TABLE
                + "( " + KEY_PROPERTY_ID
                + " INTEGER, " + KEY_BUILDING_ID
                + " INTEGER, " + KEY_SYNC_ID
                + " TEXT UNIQUE, " + KEY_JSON
                + " TEXT NOT NULL, " + KEY_CREATED_MS
                + " TEXT NOT NULL, " + "PRIMARY KEY" + " (" + KEY_PROPERTY_ID + "," + KEY_BUILDING_ID + ") );";

        // Licence and sync IDs are plain columns here with no uniqueness constraint; only the
        // property ID identifies a row.
        String CREATE_ROOT_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS " + ROOT_CATEGORIES_TABLE
                + "( " + KEY_PROPERTY_ID + " INTEGER PRIMARY KEY, "
                + KEY_LICENCE_ID + " TEXT, "
                + KEY_SYNC_ID + " TEXT, " + KEY_JSON
                + " TEXT NOT NULL, " + KEY_CREATED_MS
                + " TEXT NOT NULL );";


        // Keyed by licence ID, so saveCategoryMap keeps one map per licence.
        String CREATE_CATEGORY_MAP_TABLE = "CREATE TABLE IF NOT EXISTS " + CATEGORY_MAP_TABLE
                + "( " + KEY_LICENCE_ID + " TEXT PRIMARY KEY, "
                + KEY_SYNC_ID + " TEXT UNIQUE, " + KEY_JSON
                + " TEXT NOT NULL, " + KEY_CREATED_MS
                + " TEXT NOT NULL );";

        String CREATE_PROPERTY_INSTRUCTIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + PROPERTY_INSTRUCTIONS_TABLE
                + "( " + KEY_PROPERTY_ID + " INTEGER PRIMARY KEY, "
                + KEY_SYNC_ID + " TEXT NOT NULL, " + KEY_JSON
                + " TEXT NOT NULL, " + KEY_CREATED_MS
                + " TEXT NOT NULL );";

        // None of the tables declare foreign keys, so the order of these statements does not
        // affect creation.
        return new String[] {
                CREATE_BUILDING_TABLE,
                CREATE_PROPERTY_TABLE,
                // Category tables
                CREATE_ROOT_CATEGORIES_TABLE,
                CREATE_CATEGORY_MAP_TABLE,
                CREATE_PROPERTY_INSTRUCTIONS_TABLE
        };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Hands the old and new versions and the current scripts to
        // SqliteSchemaMigration.keepRows, then reruns onCreate so any table still missing is
        // created.
        SqliteSchemaMigration.keepRows(db, DB_NAME, oldVersion, newVersion, createTablesSql());
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Mirror onUpgrade.
        SqliteSchemaMigration.keepRows(db, DB_NAME, oldVersion, newVersion, createTablesSql());
        // Without this override, SQLiteOpenHelper throws on a version downgrade.
        onCreate(db);
    }

    /**
     * Returns parsed property responses for the given IDs. IDs with no stored row are absent,
     * duplicate IDs yield one row, and a null or empty list returns an empty list. Results follow
     * cursor order because invokeAll returns futures in task order.
     */
    @SuppressLint("Range")
    List<Result<Cms.PropertyResponse>> getPropertiesResponses(
            @Nullable List<Integer> propertyIds
    ) {
        LogTime.getInstance().forceStart(LogTime.LogTimeKey.DB_OP_RETRIEVE);
        Logger.v("getPropertiesResponses: propertyIds %s", propertyIds);

        List<Result<Cms.PropertyResponse>> results = new ArrayList<>();
        if (propertyIds == null || propertyIds.isEmpty()) {
            return results;
        }

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            // Return an empty list if the database could not be opened.
            return results;
        }

        // Select the best SQL statement based on the number of propertyIds.
        String sql;
        String[] selectionArgs;
        final int n = propertyIds.size();
        // A single ID uses the LIMIT 1 lookup instead of an IN clause.
        if (n == 1) {
            // For a single property, use the single-property query.
            sql = SQL_GET_PROPERTY_BY_ID;
            selectionArgs = new String[]{String.valueOf(propertyIds.get(0))};
        } else {
            // For 2 to 64 IDs the next bucket up is chosen and the extra slots are padded. For
            // example, five IDs a–e use bucket 8 with arguments a,b,c,d,e,a,a,a.
            final int bucketIdx = pickBucketIndex(n);
            if (bucketIdx >= 0) {
                final int bucketSize = IN_CLAUSE_BUCKETS[bucketIdx];
                sql = SQL_GET_PROPERTIES_IN[bucketIdx];
                selectionArgs = new String[bucketSize];
                final String firstAsString = String.valueOf(propertyIds.get(0));
                for (int i = 0; i < n; i++) {
                    selectionArgs[i] = String.valueOf(propertyIds.get(i));
                }
                // Pad with repeats of first so the bucket fills; harmless for IN semantics.
                for (int i = n; i < bucketSize; i++) {
                    selectionArgs[i] = firstAsString;
                }
            } else {
                // n > 64: build a dynamic IN clause.
                final StringBuilder sb = new StringBuilder(80 + n * 2);
                // Above 64 IDs, a query with exactly n placeholders is built per call. SQLite
                // limits bound parameters per statement, so a very large list can make rawQuery
                // throw; the catch below then leaves the result empty.
                sb.append("SELECT ").append(KEY_SYNC_ID).append(", ").append(KEY_JSON)
                        .append(", ").append(KEY_CREATED_MS)
                        .append(" FROM ").append(PROPERTY_TABLE)
                        .append(" WHERE ").append(KEY_PROPERTY_ID).append(" IN (");
                for (int i = 0; i < n; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append('?');
                }
                sb.append(')');
                sql = sb.toString();
                selectionArgs = new String[n];
                for (int i = 0; i < n; i++) {
                    selectionArgs[i] = String.valueOf(propertyIds.get(i));
                }
            }
        }

        Logger.d("Executing SQL: %s", sql);

        // ---- Stage 1: DB rows (copy raw bytes out so the cursor can close
        // before parallel parse).
        List<DataHolder> dataList = new ArrayList<>();
        // Columns are read by position: 0 is the sync ID, 1 is the JSON and 2 is the creation
        // time. getBlob on the TEXT column returns the stored string bytes, and getLong converts
        // the stored digits.
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final String syncId = cursor.getString(0);
                    final byte[] jsonBlob = cursor.getBlob(1);
                    final long createdMs = cursor.getLong(2);
                    dataList.add(new DataHolder(syncId, jsonBlob, createdMs));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Rows buffered before the exception stay in dataList and are still parsed, so a
            // failure mid-read yields a partial result.
            Logger.e("Error retrieving property responses: %s", e.getMessage());
        }

        // ---- Stage 2: JSON parse off the cursor, in parallel. ----
        // The Gson instance is thread-safe per its documentation; a single
        // instance is shared across all parser threads.
        final Gson gson = new Gson();
        if (!dataList.isEmpty()) {
            final List<Callable<Result<Cms.PropertyResponse>>> parseTasks =
                    new ArrayList<>(dataList.size());
            for (final DataHolder data : dataList) {
                // Each task captures its own DataHolder and the shared Gson instance.
                parseTasks.add(() -> parseResponse(data, Cms.PropertyResponse.class, gson));
            }
            try {
                // Blocks until every task finishes. Tasks that do not fit in the 256-slot queue
                // are run by this thread during submission.
                final List<Future<Result<Cms.PropertyResponse>>> parsed =
                        SHARED_PARALLEL_POOL.invokeAll(parseTasks);
                for (final Future<Result<Cms.PropertyResponse>> f : parsed) {
                    // A task that threw (for example, a Gson parse exception) makes get throw
                    // ExecutionException. That ends this loop, so only results from earlier tasks
                    // are kept. Null results are skipped.
                    final Result<Cms.PropertyResponse> r = f.get();
                    if (r != null) {
                        results.add(r);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can observe it; whatever was collected
                // before the interrupt is returned.
                Thread.currentThread().interrupt();
                Logger.w("Parallel JSON parse interrupted: %s", e.getMessage());
            } catch (ExecutionException e) {
                Logger.e("Parallel JSON parse failed: %s", e.getMessage());
            }
        }
        LogTime.getInstance().end(LogTime.LogTimeKey.DB_OP_RETRIEVE);
        return results;
    }

    /**
     * Returns the stored sync ID for the property, or the string "-1" when no row exists. Query
     * exceptions are not caught and reach the caller.
     */
    String getSyncId(int propertyId) {
        final SQLiteDatabase db = getReadableDatabase();
        // Query the PROPERTY_TABLE for only the SYNC_ID column.
        // Filter for the specific propertyId and limit the result to 1 row for performance.
        final String[] columns = new String[]{KEY_SYNC_ID};
        final String selection = KEY_PROPERTY_ID + "=?";
        final String[] selectionArgs = new String[]{String.valueOf(propertyId)};
        final String limit = "1";

        try (Cursor cursor = db.query(
                PROPERTY_TABLE,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                limit)
        ) {
            // The open and closed checks return "-1" instead of reading from a closed cursor or
            // database.
            if (cursor != null && db.isOpen() && !cursor.isClosed() && cursor.moveToFirst()) {
                // A record was found, so return its SYNC_ID.
                return cursor.getString(cursor.getColumnIndexOrThrow(KEY_SYNC_ID));
            }
        }
        // If no record is found or the cursor is null, return the default "not found" value.
        return "-1";
    }


    /**
     * Scans the whole property table into a property ID to sync ID map. On an exception, the pairs
     * read so far are returned.
     */
    Map<Integer, String> getAllExistingSyncIds() {
        // Create an empty HashMap to store the results.
        final Map<Integer, String> existingSyncMap = new HashMap<>();

        final SQLiteDatabase db = getReadableDatabase();

        // Specify that we only need the PROPERTY_ID and SYNC_ID columns.
        final String[] columns = {KEY_PROPERTY_ID, KEY_SYNC_ID};

        // Execute the query without any WHERE clause to get all rows.
        try (Cursor cursor = db.query(
                PROPERTY_TABLE,
                columns,
                null, // selection: no filter (get all rows)
                null, // selectionArgs: none needed
                null, // groupBy: not needed
                null, // having: not needed
                null  // orderBy: order not important for a map
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                // Get the column index once to avoid looking it up inside the loop.
                int idIndex = cursor.getColumnIndexOrThrow(KEY_PROPERTY_ID);
                int syncIndex = cursor.getColumnIndexOrThrow(KEY_SYNC_ID);

                do {
                    // Column indexes were resolved once before the loop, so each row costs only
                    // two positional reads.
                    final int propertyId = cursor.getInt(idIndex);
                    final String syncId = cursor.getString(syncIndex);

                    // Add the retrieved pair to our map.
                    existingSyncMap.put(propertyId, syncId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existingSyncMap;
    }

    /**
     * A null building ID removes the building condition, so every building of the property is
     * returned.
     */
    List<Result<Cms.BuildingResponse>> getBuildingResponseListByPropertyId(int propertyId) {
        return getBuildingResponseByPropertyAndBuildingId(propertyId, null);
    }

    /**
     * First tries one bulk query. If that throws, it re-reads each building with its own LIMIT 1
     * query on the pool, then parses all JSON on the pool. Results follow the order of the
     * buffered rows, and rows whose parse returns null are dropped.
     */
    List<Result<Cms.BuildingResponse>> getBuildingResponseByPropertyAndBuildingId(
            int propertyId,
            @Nullable Integer buildingId) {

        LogTime logTime = LogTime.getInstance();
        logTime.forceStart(LogTime.LogTimeKey.DB_OP_RETRIEVE);
        Logger.v("getBuildingsResponses: propertyId %s, buildingId: %s", propertyId, buildingId);

        SQLiteDatabase db = getReadableDatabase();
        List<Result<Cms.BuildingResponse>> results = new ArrayList<>();

        // Create Gson instance for JSON parsing
        Gson gson = new Gson();

        // Build selection columns and conditions dynamically
        String selection = KEY_PROPERTY_ID + "=?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(propertyId));

        // For example, property 12 with building 3 gives PROPERTY_ID=? AND KEY_BUILDING_ID=? with
        // arguments "12" and "3".
        if (buildingId != null) {
            selection += " AND " + KEY_BUILDING_ID + "=?";
            selectionArgs.add(String.valueOf(buildingId));
        }

        // Execute single bulk query to get all building data
        List<DataHolder> dataList = new ArrayList<>();
        boolean cursorOverflow = false;
        int partialRowsRead = 0;

        try (Cursor cursor = db.query(
                BUILDINGS_TABLE,
                new String[]{KEY_SYNC_ID, KEY_JSON, KEY_CREATED_MS},
                selection,
                selectionArgs.toArray(new String[0]),
                null, null, null)) {

            // Column positions match the projection: sync ID, JSON and creation time.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    byte[] jsonBlob = cursor.getBlob(1);
                    long createdMs = cursor.getLong(2);

                    dataList.add(new DataHolder(syncId, jsonBlob, createdMs));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Likely a CursorWindow overflow: discard the partially read rows and
            // re-read them one building at a time below.
            Logger.w("CursorWindow overflow on bulk read for propertyId %s, buildingId %s, rowsBuffered=%d: %s — falling back to per-building",
                    propertyId, buildingId, dataList.size(), e.getMessage());
            // Any exception from the bulk read is treated as an overflow. Buffered rows are
            // cleared so the fallback does not add them twice; their count is kept only for
            // logging.
            cursorOverflow = true;
            partialRowsRead = dataList.size();
            dataList.clear();
        }

        // Fallback for CursorWindow overflow: read each building row one at a time (LIMIT 1).
        if (cursorOverflow) {
            Logger.w("CursorWindow overflow fallback triggered for propertyId %s — using per-building row reads", propertyId);

            List<Integer> buildingIds = new ArrayList<>();
            // With a specific building ID there is nothing to look up; otherwise the property's
            // building IDs are queried, which only reads one small column.
            if (buildingId != null) {
                buildingIds.add(buildingId);
            } else {
                // Collect the building IDs of the property.
                try (Cursor idCursor = db.query(
                        BUILDINGS_TABLE,
                        new String[]{KEY_BUILDING_ID},
                        KEY_PROPERTY_ID + "=?",
                        new String[]{String.valueOf(propertyId)},
                        null, null, null)) {
                    // Building IDs are read as ints from the only projected column.
                    if (idCursor != null && idCursor.moveToFirst()) {
                        do {
                            buildingIds.add(idCursor.getInt(0));
                        } while (idCursor.moveToNext());
                    }
                } catch (Exception bEx) {
                    // If the ID lookup fails, the list stays empty and the method returns an empty
                    // result.
                    Logger.e("Failed to get building IDs for propertyId %s: %s", propertyId, bEx.getMessage());
                }
            }

            // Submit per-building reads to the shared pool so they run concurrently.
            // SQLite WAL mode allows concurrent readers.
            List<Future<DataHolder>> futures = new ArrayList<>(buildingIds.size());
            // Each task captures the shared database, the property ID and its own building ID.
            for (final int bId : buildingIds) {
                // One row per query keeps each read small. A row that still fails is logged inside
                // its task, which returns null instead of throwing.
                futures.add(SHARED_PARALLEL_POOL.submit(() -> {
                    try (Cursor rowCursor = db.query(
                            BUILDINGS_TABLE,
                            new String[]{KEY_SYNC_ID, KEY_JSON, KEY_CREATED_MS},
                            KEY_PROPERTY_ID + "=? AND " + KEY_BUILDING_ID + "=?",
                            new String[]{String.valueOf(propertyId), String.valueOf(bId)},
                            null, null, null, "1")) {
                        // Column positions match the projection, as in the bulk read.
                        if (rowCursor != null && rowCursor.moveToFirst()) {
                            return new DataHolder(
                                    rowCursor.getString(0),
                                    rowCursor.getBlob(1),
                                    rowCursor.getLong(2));
                        }
                    } catch (Exception rowEx) {
                        Logger.w("Per-building DB read failed for building %s in propertyId %s: %s",
                                bId, propertyId, rowEx.getMessage());
                    }
                    return null;
                }));
            }
            // Futures are collected in building-ID order. Null returns and failed futures are
            // skipped, so missing buildings reduce the count without an error.
            for (final Future<DataHolder> f : futures) {
                try {
                    final DataHolder dh = f.get();
                    if (dh != null) {
                        dataList.add(dh);
                    }
                } catch (Exception ignored) {
                }
            }
            // Logs the recovered count against the number of IDs and the number of rows buffered
            // before the overflow.
            Logger.d("Per-building parallel fallback retrieved %d/%d buildings for propertyId %s (was %d before overflow)",
                    dataList.size(), buildingIds.size(), propertyId, partialRowsRead);
        }

        // Parse the JSON on the shared pool
        List<CompletableFuture<Result<Cms.BuildingResponse>>> futures =
                dataList.stream()
                        .map(data -> CompletableFuture.supplyAsync(() ->
                                parseResponse(data, Cms.BuildingResponse.class, gson), SHARED_PARALLEL_POOL))
                        .collect(Collectors.toList());

        // Wait for all parallel operations to complete
        results = futures.stream()
                .map(CompletableFuture::join)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // At this point each parse was run on the pool (inline when the queue was full). join
        // rethrows any runtime parse exception as a CompletionException, which leaves this method
        // before end is called.
        logTime.end(LogTime.LogTimeKey.DB_OP_RETRIEVE);
        return results;
    }


    /**
     * Replaces the single root-category row for the property. An empty list returns early and
     * leaves any existing row untouched. The delete and insert are separate statements outside a
     * transaction, so an insert failure (rowid -1) leaves the property with no row.
     */
    synchronized void saveRootCategories(
            String licenceId,
            String syncId,
            List<Category> rootCategories,
            int propertyId
    ) {
        Logger.d("saveRootCategories: %s", propertyId);

        // A null list throws NullPointerException here, before the database is opened.
        if (rootCategories.size() == 0) {
            Logger.w("saveRootCategories: Not saving empty categories.");
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PROPERTY_ID, propertyId);
        contentValues.put(KEY_LICENCE_ID, licenceId);
        contentValues.put(KEY_SYNC_ID, syncId);
        contentValues.put(KEY_CREATED_MS, String.valueOf(System.currentTimeMillis()));
        // The whole list is serialized to one JSON string stored in a single row.
        contentValues.put(KEY_JSON, new Gson().toJson(rootCategories));

        SQLiteDatabase db = getWritableDatabase();
        final int delete = db.delete(
                ROOT_CATEGORIES_TABLE,
                KEY_PROPERTY_ID + "=?",
                new String[]{String.valueOf(propertyId)}
        );
        Logger.d("saveRootCategories: deleted count %d", delete);

        final long insert = db.insert(ROOT_CATEGORIES_TABLE, null, contentValues);
        Logger.d("saveRootCategories: inserted rowid %d", insert);
    }

    /**
     * Writes one map per licence ID. There is no empty check, so an empty map is stored as {}.
     */
    synchronized void saveCategoryMap(
            String licenceId,
            String syncId,
            Map<String, Cms.Category> categoryMap
    ) {
        Logger.d("saveCategoryMap: ");

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_LICENCE_ID, licenceId);
        contentValues.put(KEY_SYNC_ID, syncId);
        contentValues.put(KEY_JSON, new Gson().toJson(categoryMap));
        contentValues.put(KEY_CREATED_MS, String.valueOf(System.currentTimeMillis()));

        SQLiteDatabase db = getWritableDatabase();
        // replace deletes any row conflicting on licence ID or on the UNIQUE sync ID before
        // inserting.
        db.replace(CATEGORY_MAP_TABLE, null, contentValues);
    }

    /**
     * Returns the stored map only when both the licence ID and the sync ID match a row, otherwise
     * null. The Result carries the literal sync ID "0" rather than the stored value.
     */
    Result<Map<String, Cms.Category>> getCategoryMap(String licenceId, String syncId) {
        Logger.v("getCategoryMap: ");

        SQLiteDatabase db = getReadableDatabase();

        // Query with limit so only a single record is returned.
        try (Cursor cursor = db.query(
                CATEGORY_MAP_TABLE,
                null,
                KEY_LICENCE_ID + "=? AND " + KEY_SYNC_ID + "=?",
                new String[]{licenceId, syncId},
                null, null, null,
                "1" // limit: get only the first result
        )) {
            // Check if the cursor is valid and contains a row before trying to read from it.
            // This prevents CursorIndexOutOfBoundsException if the table is empty.
            if (cursor == null || cursor.isClosed() || !db.isOpen() || !cursor.moveToFirst()) {
                // Callers receive null, not an empty Result, when no row matches.
                return null;
            }

            // The creation time is stored as text, so a non-numeric value would throw
            // NumberFormatException.
            long createdMs = Long.parseLong(cursor.getString(
                    cursor.getColumnIndexOrThrow(KEY_CREATED_MS)));

            String json = cursor.getString(
                    cursor.getColumnIndexOrThrow(KEY_JSON));

            // The anonymous TypeToken subclass keeps the generic map type that erasure would
            // otherwise lose, so Gson builds Cms.Category values instead of generic maps.
            final TypeToken<Map<String, Cms.Category>> typeToken = new TypeToken<Map<String, Cms.Category>>() {};
            Map<String, Cms.Category> categoryMap = new Gson().fromJson(json, typeToken.getType());
            // The timestamp comes from the row; only the sync ID is fixed.
            return new Result<>("0", createdMs, categoryMap);
        }
    }


    /**
     * A mutable carrier pairing a parsed value with its row's sync ID and creation time. The
     * no-argument constructor leaves syncId and value null and createdMs 0.
     */
    static class Result<T> {
        public String syncId;
        public long createdMs;
        public T value;

        public Result(String syncId, long createdMs, T value) {
            this.syncId = syncId;
            this.createdMs = createdMs;
            this.value = value;
        }

        public Result() {
        }
    }

    /**
     * Writes one property row inside the caller's transaction. A property ID of -1 is skipped and
     * reported as false. A null info field throws NullPointerException. The boolean is ignored by
     * the batch save.
     */
    private boolean save(SQLiteDatabase db, Cms.PropertyResponse propertyResponse) {
        ContentValues contentValues = new ContentValues();

        // do not save invalid propertyResponse
        if (propertyResponse.info.propertyId == -1)
            return false;

        contentValues.put(KEY_PROPERTY_ID, propertyResponse.info.propertyId);
        contentValues.put(KEY_SYNC_ID, propertyResponse.syncId);
        contentValues.put(KEY_JSON, new Gson().toJson(propertyResponse));
        contentValues.put(KEY_CREATED_MS, String.valueOf(System.currentTimeMillis()));

        Logger.d("save: %s to %s ", propertyResponse.info.propertyId, PROPERTY_TABLE);
        // replace returns -1 on failure; otherwise the new rowid.
        long replaced = db.replace(PROPERTY_TABLE, null, contentValues);
        return replaced != -1;
    }

    /**
     * Writes all responses in one transaction. An exception from any row skips
     * setTransactionSuccessful, so endTransaction rolls the whole batch back.
     */
    synchronized void save(@NonNull List<Cms.PropertyResponse> propertyResponseList) {
        Logger.d("save: propertyResponseList count %d", propertyResponseList.size());

        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            for (Cms.PropertyResponse propertyResponse : propertyResponseList) {
                save(db, propertyResponse);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Pairs building IDs with responses by index. Sizes must match, or a RuntimeException is
     * thrown before the database is opened.
     */
    synchronized void save(
            int propertyId,
            @NonNull List<Integer> buildingIds,
            @NonNull List<Cms.BuildingResponse> buildingResponses
    ) {
        Logger.d("save: ");

        if (buildingIds.size() != buildingResponses.size()) {
            throw new RuntimeException("the buildingIds and buildingResponses should have same size.");
        }

        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            for (int i = 0; i < buildingResponses.size(); i++) {
                Cms.BuildingResponse buildingResponse = buildingResponses.get(i);
                int buildingId = buildingIds.get(i);
                // Every pair goes through the same transaction, so a throwing row rolls back all
                // buildings of this call.
                saveBuildingResponse(db, propertyId, buildingId, buildingResponse);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Rejects property IDs of zero or below and returns false. No SYNC_ID is written, so the
     * column stays NULL and building reads return a null sync ID for these rows.
     */
    private boolean saveBuildingResponse(
            SQLiteDatabase db,
            int propertyId,
            int buildingId,
            Cms.BuildingResponse buildingResponse
    ) {
        if (propertyId <= 0) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PROPERTY_ID, propertyId);
        contentValues.put(KEY_BUILDING_ID, buildingId);
        contentValues.put(KEY_JSON, new Gson().toJson(buildingResponse));
        contentValues.put(KEY_CREATED_MS, String.valueOf(System.currentTimeMillis()));

        // Replace keys on the property and building pair, so saving the same building again
        // overwrites it.
        long replaced = db.replace(BUILDINGS_TABLE, null, contentValues);
        return replaced != -1;
    }

    /**
     * Looks the row up by property ID alone; the licence ID is only logged. Returns null when no
     * row exists.
     */
    Result<List<Category>> getRootCategories(String licenceId, int propertyId) {
        Logger.v("getRootCategories: licenceId=%s, propertyId=%s,  ", licenceId, propertyId);

        SQLiteDatabase db = getReadableDatabase();

        // Query with limit so only a single record is returned.
        try (Cursor cursor = db.query(
                ROOT_CATEGORIES_TABLE,
                null,
                KEY_PROPERTY_ID + "=?",
                new String[]{String.valueOf(propertyId)},
                null, null, null,
                "1" // limit: get only the first result
        )) {
            // Check if the cursor is valid and contains a row before trying to read from it.
            if (cursor == null || cursor.isClosed() || !db.isOpen() || !cursor.moveToFirst()) {
                // No row yields null rather than an empty list.
                return null;
            }

            // The stored text time is parsed back to a long; a non-numeric value throws
            // NumberFormatException.
            long createdMs = Long.parseLong(cursor.getString(
                    cursor.getColumnIndexOrThrow(KEY_CREATED_MS)));

            String json = cursor.getString(
                    cursor.getColumnIndexOrThrow(KEY_JSON));

            // The TypeToken captures List<Category> so Gson builds Category elements.
            final TypeToken<List<Category>> typeToken = new TypeToken<List<Category>>() {};
            List<Category> rootCategories = new Gson().fromJson(json, typeToken.getType());
            // The Result carries an empty sync ID even though the row stores one.
            return new Result<>("", createdMs, rootCategories);
        }
    }

    /**
     * Removes the property's rows from the four property-keyed tables in one transaction, so
     * either all four deletes commit or none do. Category maps are keyed by licence and are not
     * touched.
     */
    void deleteData(int propertyId) {
        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {
            String selection = " " + KEY_PROPERTY_ID + "= ? ";
            String[] selectionArgs = {String.valueOf(propertyId)};

            int pRowsDeleted = db.delete(
                    PROPERTY_TABLE,
                    selection,
                    selectionArgs
            );

            int bRowsDeleted = db.delete(
                    BUILDINGS_TABLE,
                    selection,
                    selectionArgs
            );

            int cRowsDeleted = db.delete(
                    ROOT_CATEGORIES_TABLE,
                    selection,
                    selectionArgs
            );

            int iRowsDeleted = db.delete(
                    PROPERTY_INSTRUCTIONS_TABLE,
                    selection,
                    selectionArgs
            );

            Logger.v("delete pId: %d -> propertyRows: %d, buildingRows: %d, categoryRows: %d, instructionsRows: %d",
                    propertyId, pRowsDeleted, bRowsDeleted, cRowsDeleted, iRowsDeleted);
            // Without this call, endTransaction would roll back all four deletes.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the stored creation time of the property row, or 0 when no row exists. Exceptions
     * from the query are not caught.
     */
    Long getLastSyncTimeInMillis(int propertyId) {
        // Get a readable database connection.
        final SQLiteDatabase db = getReadableDatabase();

        // Use try-with-resources to automatically manage the cursor.
        try (Cursor cursor = db.query(
                PROPERTY_TABLE,
                new String[]{KEY_CREATED_MS},
                KEY_PROPERTY_ID + "=?",
                new String[]{String.valueOf(propertyId)},
                null, null, null,
                "1")
        ) {
            // getLong converts the stored text time to a number.
            if (cursor != null && db.isOpen() && !cursor.isClosed() && cursor.moveToFirst()) {
                // A record was found. Get the timestamp and return it.
                return cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CREATED_MS));
            }

        }

        // If no record is found or the cursor is null, return 0.
        return 0L;
    }

    /**
     * Parses JSON bytes into the target response class; runs on a worker thread.
     */
    private <T> Result<T> parseResponse(DataHolder data, Class<T> responseType, Gson gson) {
        // Decodes the stored bytes as UTF-8 and streams them through Gson. Only IOException is
        // caught and turned into null; runtime parse exceptions from Gson propagate to the calling
        // future.
        try {
            // This decoding matches the bytes that getBlob returns for the TEXT JSON column.
            String json = new String(data.jsonBlob, StandardCharsets.UTF_8);
            try (JsonReader reader = new JsonReader(new StringReader(json))) {
                T response = gson.fromJson(reader, responseType);
                return new Result<>(data.syncId, data.createdMs, response);
            }
        } catch (IOException e) {
            Logger.e("Error parsing JSON for %s: %s", responseType.getSimpleName(), e.getMessage());
            // Callers drop null results, so a row that fails here is simply missing from the
            // output.
            return null;
        }
    }

    /**
     * Holds raw JSON bytes read from the DB for parsing on worker threads.
     */
    private static class DataHolder {
        /**
         * Fields are filled directly from cursor values, so the JSON bytes can be parsed after the
         * cursor has closed.
         */
        String syncId;
        byte[] jsonBlob;
        long createdMs;

        DataHolder(String syncId, byte[] jsonBlob, long createdMs) {
            this.syncId = syncId;
            this.jsonBlob = jsonBlob;
            this.createdMs = createdMs;
        }
    }
}
