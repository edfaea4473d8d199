/*
 * Robolectric tests of the CoreSqliteHelper singleton's diagnosis and logger tables. They check
 * single and list saves read back, refusal of null fields, and null or empty lists. They also read
 * rows from a file marked with a newer version. Each test starts from a cleared singleton.
 */
package com.calvitia.positioning.datasource;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvitia.positioning.datasource.CoreSqliteHelper.CoreSdkDiagnosisRow;
import com.calvitia.positioning.datasource.CoreSqliteHelper.CoreSdkLoggerRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreSqliteHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetSingleton() throws Exception {
        // Clears the private static instance by reflection, so getInstance builds a new helper for
        // this test's application instead of reusing one from an earlier test.
        Field instance = CoreSqliteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void savesRowsAndListsAndReadsThemBack() {
        CoreSqliteHelper helper = CoreSqliteHelper.getInstance(context);
        assertTrue(helper.save(new CoreSdkDiagnosisRow("ok", "1", "app")));
        assertTrue(helper.save(new CoreSdkLoggerRow("app", "2", "data")));
        // The row with a null status is not stored: the table ends with two rows, "ok" and "s2".
        helper.saveListCoreDiagnosis(Arrays.asList(new CoreSdkDiagnosisRow("s2", "3", "gps"),
                new CoreSdkDiagnosisRow(null, "4", "gps")));
        helper.saveListCoreLogger(new ArrayList<>(List.of(new CoreSdkLoggerRow("ble", "5", "d2"))));

        List<CoreSdkDiagnosisRow> diagnosis = helper.getAllCoreSdkDiagnosisRow();
        assertEquals(2, diagnosis.size());
        assertEquals("s2 3 gps", diagnosis.get(1).status + " " + diagnosis.get(1).createdAt
                + " " + diagnosis.get(1).createdFrom);
        List<CoreSdkLoggerRow> logger = helper.getAllCoreSdkLoggerRow();
        assertEquals(2, logger.size());
        assertEquals("ble 5 d2", logger.get(1).createdFrom + " " + logger.get(1).createdAt
                + " " + logger.get(1).data);
    }

    @Test
    public void refusesNullFieldsAndIgnoresNullOrEmptyLists() {
        CoreSqliteHelper helper = CoreSqliteHelper.getInstance(context);
        // save returns false rather than storing a row with a null field.
        assertFalse(helper.save(new CoreSdkDiagnosisRow("ok", null, "app")));
        assertFalse(helper.save(new CoreSdkLoggerRow("app", "1", null)));
        // Null and empty lists are accepted without an exception and add nothing.
        helper.saveListCoreDiagnosis(null);
        helper.saveListCoreDiagnosis(Collections.emptyList());
        helper.saveListCoreLogger(null);
        helper.saveListCoreLogger(new ArrayList<>());
        assertTrue(helper.getAllCoreSdkDiagnosisRow().isEmpty());
        assertTrue(helper.getAllCoreSdkLoggerRow().isEmpty());
    }

    @Test
    public void keepsRowsThroughVersionChange() {
        // Hand-made file with a version one above DB_VERSION and a table holding an extra NOT NULL
        // OLD column, so opening it takes the downgrade path.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("CoreSdkDB"), null)) {
            db.execSQL("CREATE TABLE CoreSdkLogger(LOGGER_ID INTEGER PRIMARY KEY, AT_CREATED TEXT,"
                    + " RECORD_FROM TEXT, DATA TEXT, OLD TEXT NOT NULL)");
            db.execSQL("INSERT INTO CoreSdkLogger VALUES (7, '1', 'app', 'kept', 'x')");
            db.setVersion(CoreSqliteHelper.DB_VERSION + 1);
        }
        List<CoreSdkLoggerRow> rows = CoreSqliteHelper.getInstance(context).getAllCoreSdkLoggerRow();
        // The old row is read back instead of lost.
        assertEquals(1, rows.size());
        assertEquals("kept", rows.get(0).data);
        // A new save must still succeed, though the hand-made table required an OLD value the row
        // has no field for.
        assertTrue(CoreSqliteHelper.getInstance(context).save(new CoreSdkLoggerRow("a", "2", "new")));
    }
}
