/*
 * A SQLite store with two tables: diagnosis statuses and logger entries, reached through one
 * shared helper instance. Opening a connection runs onConfigure, which turns on write-ahead
 * logging. On a fresh file, onCreate runs the CREATE TABLE statements from createTablesSql. When
 * the stored version differs from DB_VERSION, SqliteSchemaMigration.keepRows gets those same
 * statements, and onCreate then runs again. The save methods insert single rows, the list variants
 * wrap those inserts in one transaction, and the getAll methods read every row into the nested
 * value classes.
 */
package com.calvitia.positioning.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.calvitia.positioning.core.database.SqliteSchemaMigration;
import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CoreSqliteHelper extends SQLiteOpenHelper {

    public final String TAG = CoreSqliteHelper.class.getSimpleName();

    /**
     * Raising this revision raises DB_VERSION, which makes SQLiteOpenHelper call onUpgrade on an
     * existing database; lowering it calls onDowngrade. For example, revision 1 gives 100000000 +
     * 1 = 100000001.
     */
    static final int SCHEMA_REVISION = 1;

    static final int DB_VERSION = 100000000 + SCHEMA_REVISION;


    private static final String DB_NAME = "CoreSdkDB";

    private static final String CORE_SDK_DIAGNOSIS_TABLE = "CoreSdkDiagnosis";

    private static final String CORE_SDK_LOGGER_TABLE = "CoreSdkLogger";

    private static final String KEY_AT_CREATED = "AT_CREATED";

    private static final String KEY_RECORD_FROM = "RECORD_FROM";

    private static final String KEY_CORE_DIAGNOSIS_ID = "CORE_DIAGNOSIS_ID";

    private static final String KEY_CORE_DIAGNOSIS_STATUS = "CORE_DIAGNOSIS_STATUS";

    private static final String KEY_LOGGER_ID = "LOGGER_ID";

    private static final String KEY_DATA = "DATA";


    /**
     * Holds the one helper for the process, so every caller shares the same database connection.
     */
    private static CoreSqliteHelper instance;

    /**
     * Private so that instances are only made through getInstance.
     */
    private CoreSqliteHelper(@Nullable Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that two threads making the first call at once cannot create two helpers.
     * Later calls ignore their context and return the helper built with the first one.
     */
    static synchronized CoreSqliteHelper getInstance (Context context){
        if (instance == null) {
            instance = new CoreSqliteHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(TAG + " onCreate: db=%s,  ", db);
        // Each statement uses IF NOT EXISTS, so running this again from onUpgrade or onDowngrade
        // leaves tables that already exist untouched.
        for (String createSql : createTablesSql()) {
            db.execSQL(createSql);
        }
    }

    /**
     * Both tables share the AT_CREATED and RECORD_FROM column names, and every text column is NOT
     * NULL. A row with a null field therefore fails its insert, and save reports false. The same
     * array is passed to the migration, so any column change must be made here.
     */
    private static String[] createTablesSql() {
        //TODO make column types as Long
        String createCoreSdkDiagnosisTableSql = "CREATE TABLE IF NOT EXISTS "
                + CORE_SDK_DIAGNOSIS_TABLE + "("
                + KEY_CORE_DIAGNOSIS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CORE_DIAGNOSIS_STATUS + " TEXT NOT NULL, "
                + KEY_RECORD_FROM + " TEXT NOT NULL, "
                + KEY_AT_CREATED + " TEXT NOT NULL "
                + ");";
        String createCoreSdkLoggerTableSql = "CREATE TABLE IF NOT EXISTS "
                + CORE_SDK_LOGGER_TABLE + "("
                + KEY_LOGGER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_AT_CREATED + " TEXT NOT NULL, "
                + KEY_RECORD_FROM + " TEXT NOT NULL, "
                + KEY_DATA + " TEXT NOT NULL" + ");";
        return new String[]{
                createCoreSdkDiagnosisTableSql,
                createCoreSdkLoggerTableSql,
        };
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        Logger.d(TAG + " onConfigure: db=%s,  ", db);
        super.onConfigure(db);
        // onConfigure runs before onCreate, onUpgrade and onDowngrade on each open, so the log
        // mode is set before any table work. With write-ahead logging, the readers in the getAll
        // methods can run while a write is in progress.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(TAG + " onUpgrade: db=%s, oldVersion=%s, newVersion=%s,  ", db, oldVersion, newVersion);
        // Gets the same table statements that onCreate uses. The onCreate call that follows makes
        // sure both tables exist afterwards.
        SqliteSchemaMigration.keepRows(db, DB_NAME, oldVersion, newVersion, createTablesSql());
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(TAG + " onDowngrade: db=%s, oldVersion=%s, newVersion=%s,  ", db, oldVersion, newVersion);
        // Handled the same way as an upgrade, so lowering SCHEMA_REVISION goes through the same
        // migration path instead of failing.
        SqliteSchemaMigration.keepRows(db, DB_NAME, oldVersion, newVersion, createTablesSql());
        onCreate(db);
    }

    /**
     * In-memory form of one diagnosis row without its autoincrement id. createdFrom maps to the
     * RECORD_FROM column.
     */
    public static class CoreSdkDiagnosisRow {
        public final String status;
        public final String createdAt;
        public final String createdFrom;

        public CoreSdkDiagnosisRow(String status, String createdAt, String createdFrom) {
            this.status = status;
            this.createdAt = createdAt;
            this.createdFrom = createdFrom;
        }

        public String asString() {
            return "CoreSdkDiagnosisRow{" +
                    "status='" + status + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", createdFrom=" + createdFrom +
                    '}';
        }

        @Override
        public String toString() {
            return asString();
        }
    }

    /**
     * The constructor order (createdFrom, createdAt, data) differs from the diagnosis row's
     * (status, createdAt, createdFrom). Callers and createLoggerRowFromCursor must match it.
     */
    public static class CoreSdkLoggerRow {
        public final String createdFrom;
        public final String createdAt;
        public final String data;

        public CoreSdkLoggerRow(String createdFrom, String createdAt, String data) {
            this.createdFrom = createdFrom;
            this.createdAt = createdAt;
            this.data = data;
        }

        public String asString() {
            return "CoreSdkDiagnosisRow{" +
                    "createdFrom='" + createdFrom + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", data=" + data +
                    '}';
        }

        @Override
        public String toString() {
            return asString();
        }
    }

    /**
     * The first call to getWritableDatabase may open the file and trigger onCreate or a migration.
     * SQLiteDatabase.insert returns -1 on a failure such as a NOT NULL violation instead of
     * throwing, so this becomes false.
     */
    public boolean save(CoreSdkDiagnosisRow coreSdkDiagnosisRow) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CORE_DIAGNOSIS_STATUS, coreSdkDiagnosisRow.status);
        values.put(KEY_AT_CREATED, coreSdkDiagnosisRow.createdAt);
        values.put(KEY_RECORD_FROM, coreSdkDiagnosisRow.createdFrom);

        long ret = db.insert(CORE_SDK_DIAGNOSIS_TABLE, null, values);
        return ret != -1;
    }

    public boolean save(CoreSdkLoggerRow coreSdkLoggerRow) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_AT_CREATED, coreSdkLoggerRow.createdAt);
        values.put(KEY_RECORD_FROM, coreSdkLoggerRow.createdFrom);
        values.put(KEY_DATA, coreSdkLoggerRow.data);

        long ret = db.insert(CORE_SDK_LOGGER_TABLE, null, values);
        return ret != -1;
    }

    public void saveListCoreDiagnosis(List<CoreSdkDiagnosisRow> coreSdkDiagnosisRows) {
        Logger.d("save: coreSdkDiagnosisRows=%s,  ", coreSdkDiagnosisRows);
        // Returns before touching the database, so a null or empty list never opens a connection.
        if (coreSdkDiagnosisRows == null || coreSdkDiagnosisRows.isEmpty()) {
            Logger.w("save: coreSdkDiagnosisRows was null or  empty");
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // The nested save calls get the same connection from getWritableDatabase, so their inserts
        // join this transaction. A row whose insert fails only returns false, and that result is
        // ignored, so the other rows still commit.
        db.beginTransaction();
        try {
            for (CoreSdkDiagnosisRow coreSdkDiagnosisRow : coreSdkDiagnosisRows) {
                this.save(coreSdkDiagnosisRow);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. If an exception
            // leaves the loop early, all of the batch's inserts are rolled back.
            db.endTransaction();
        }
    }

    /**
     * Same batching as saveListCoreDiagnosis, but for logger rows and an ArrayList parameter.
     */
    public void saveListCoreLogger(ArrayList<CoreSdkLoggerRow> coreSdkLoggerRows) {
        Logger.d("save: coreSdkLoggerRows=%s,  ", coreSdkLoggerRows);
        if (coreSdkLoggerRows == null || coreSdkLoggerRows.isEmpty()) {
            Logger.w("save: coreSdkLoggerRows was null or  empty");
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (CoreSdkLoggerRow coreSdkLoggerRow : coreSdkLoggerRows) {
                this.save(coreSdkLoggerRow);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<CoreSdkDiagnosisRow> getAllCoreSdkDiagnosisRow() {

        Logger.d("getAllCoreSdkDiagnosisRow");
        List<CoreSdkDiagnosisRow> result = new ArrayList<>();

        String sql = "SELECT * FROM " + CORE_SDK_DIAGNOSIS_TABLE ;

        Logger.d("getAllCoreSdkDiagnosisRow sql "+ sql);

        // Try-with-resources closes the cursor even if building a row throws. With no ORDER BY,
        // rows come back in whatever order SQLite returns them.
        try (Cursor cursor = this.getReadableDatabase().rawQuery(sql, null)) {
            if (cursor != null)
                while (cursor.moveToNext()) {
                    result.add(createDiagnosisRowFromCursor(cursor));
                }
        }

        Logger.d("getAllCoreSdkDiagnosisRow: result=%s,  ", result);
        return result;
    }

    public List<CoreSdkLoggerRow> getAllCoreSdkLoggerRow() {

        Logger.d("getAllCoreSdkLoggerRow");
        List<CoreSdkLoggerRow> result = new ArrayList<>();

        String sql = "SELECT * FROM " + CORE_SDK_LOGGER_TABLE;

        Logger.d("getAllCoreSdkLoggerRow sql "+ sql);

        try (Cursor cursor = this.getReadableDatabase().rawQuery(sql, null)) {
            if (cursor != null)
                while (cursor.moveToNext()) {
                    result.add(createLoggerRowFromCursor(cursor));
                }
        }

        Logger.d("getAllCoreSdkLoggerRow: result=%s,  ", result);
        return result;
    }

    /**
     * Columns are found by name, so the column order of SELECT * does not matter.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
     */
    private CoreSdkDiagnosisRow createDiagnosisRowFromCursor(Cursor cursor) {
        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CORE_DIAGNOSIS_ID));
        String status = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CORE_DIAGNOSIS_STATUS));
        String createdAt = cursor.getString(cursor.getColumnIndexOrThrow(KEY_AT_CREATED));
        String recordFrom = cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECORD_FROM));

        return new CoreSdkDiagnosisRow(status, createdAt, recordFrom);
    }

    private CoreSdkLoggerRow createLoggerRowFromCursor(Cursor cursor) {
        cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOGGER_ID));
        String createdAt = cursor.getString(cursor.getColumnIndexOrThrow(KEY_AT_CREATED));
        String recordFrom = cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECORD_FROM));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DATA));

        // Arguments are reordered to match the CoreSdkLoggerRow constructor, which takes
        // createdFrom first.
        return new CoreSdkLoggerRow(recordFrom, createdAt, data);
    }

}
