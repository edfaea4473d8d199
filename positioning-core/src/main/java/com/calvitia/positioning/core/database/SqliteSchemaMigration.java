/*
 * Rebuilds SQLite tables whose stored columns differ from their CREATE TABLE statements and keeps
 * the values in the columns that both versions share. keepRows takes each table's name from its
 * statement and gets the old and new column lists from columns. It then copies the shared data
 * into a rebuilt table and swaps that table in under the old name. CalvitiaDb calls it before
 * onCreate whenever the version changes.
 */
package com.calvitia.positioning.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqliteSchemaMigration {

    /**
     * Captures the first word after CREATE TABLE, with an optional IF NOT EXISTS, in any letter
     * case.
     */
    private static final Pattern CREATE_TABLE =
            Pattern.compile("CREATE TABLE (?:IF NOT EXISTS )?(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * For each CREATE TABLE statement whose table exists with other columns, builds the table anew
     * and copies the rows' shared columns into it. Rows the new table refuses are dropped. Tables
     * that match are left as they are; missing ones are left for onCreate.
     */
    public static void keepRows(SQLiteDatabase db, String dbName, int oldVersion, int newVersion,
                                String[] createSqls) {
        Logger.d("keepRows: db=%s, oldVersion=%s, newVersion=%s", dbName, oldVersion, newVersion);
        for (String createSql : createSqls) {
            Matcher m = CREATE_TABLE.matcher(createSql);
            if (!m.find()) {
                continue;
            }
            String table = m.group(1);
            List<String> oldColumns = columns(db, table);
            // An empty column list means the table does not exist yet.
            if (oldColumns.isEmpty()) {
                continue;
            }
            String newTable = table + "_new";
            // Removes any leftover copy from an earlier attempt so the following create does not
            // fail.
            db.execSQL("DROP TABLE IF EXISTS " + newTable);
            // Splices the new name in place of the captured one, so "CREATE TABLE IF NOT EXISTS
            // PROPERTY_DATA (" becomes "CREATE TABLE IF NOT EXISTS PROPERTY_DATA_new (".
            db.execSQL(createSql.substring(0, m.start(1)) + newTable + createSql.substring(m.end(1)));
            List<String> newColumns = columns(db, newTable);
            // Column names are unique within a table, so an equal count plus containsAll means the
            // same set of columns, in any order.
            if (newColumns.size() == oldColumns.size() && newColumns.containsAll(oldColumns)) {
                db.execSQL("DROP TABLE " + newTable);
                continue;
            }
            // The shared columns keep the new table's order. Example: if the old PROPERTY_DATA had
            // no STATUS, STATUS is left out of the copy and every row takes its default 0.
            newColumns.retainAll(oldColumns);
            String shared = String.join(", ", newColumns);
            Logger.d("keepRows: %s %s keeps columns %s", dbName, table, shared);
            // With no shared column, nothing is copied and the table is replaced empty.
            if (!newColumns.isEmpty()) {
                db.execSQL("INSERT OR IGNORE INTO " + newTable + " (" + shared + ") SELECT "
                        + shared + " FROM " + table);
            }
            db.execSQL("DROP TABLE " + table);
            db.execSQL("ALTER TABLE " + newTable + " RENAME TO " + table);
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return columns;
    }
}
