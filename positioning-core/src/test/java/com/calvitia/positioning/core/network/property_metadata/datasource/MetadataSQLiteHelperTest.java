/*
 * Robolectric tests of MetadataSQLiteHelper covering saving and reading properties, buildings,
 * root categories and category maps. They also cover reads by many ids, refused input, defaults
 * for unknown properties, and rows kept when an older database file is opened. The small builders
 * make responses holding only the fields each test checks.
 */
package com.calvitia.positioning.core.network.property_metadata.datasource;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MetadataSQLiteHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MetadataSQLiteHelper helper = new MetadataSQLiteHelper(context);

    private static Cms.PropertyResponse property(int id, String syncId) {
        Cms.PropertyResponse p = new Cms.PropertyResponse();
        p.info = new Cms.Info();
        p.info.propertyId = id;
        p.syncId = syncId;
        return p;
    }

    private static Cms.BuildingResponse building(String name) {
        Cms.BuildingResponse b = new Cms.BuildingResponse();
        b.name = name;
        return b;
    }

    private static List<Category> categories(String name) {
        Category c = new Category();
        c.name = name;
        return List.of(c);
    }

    /**
     * Collects the property ids read back into a sorted set, so the order or repeats of returned
     * rows do not affect the assertions.
     */
    private Set<Integer> ids(List<Integer> propertyIds) {
        Set<Integer> ids = new TreeSet<>();
        for (MetadataSQLiteHelper.Result<Cms.PropertyResponse> r : helper.getPropertiesResponses(propertyIds)) {
            ids.add(r.value.info.propertyId);
        }
        return ids;
    }

    @Test
    public void savesAndReadsPropertyData() {
        long before = System.currentTimeMillis();
        // Property -1 is saved with the others, yet getAllExistingSyncIds below must return only
        // property 5.
        helper.save(List.of(property(5, "s5"), property(-1, "bad")));
        // Building ids pair by position with the responses: 10 with b10, 11 with b11.
        helper.save(5, List.of(10, 11), List.of(building("b10"), building("b11")));
        helper.saveRootCategories("lic", "s5", categories("food"), 5);
        helper.saveCategoryMap("lic", "m1", Map.of("c1", new Cms.Category()));

        MetadataSQLiteHelper.Result<Cms.PropertyResponse> p =
                helper.getPropertiesResponses(List.of(5)).get(0);
        assertEquals("s5", p.syncId);
        assertEquals(5, p.value.info.propertyId);
        assertEquals(2, helper.getBuildingResponseListByPropertyId(5).size());
        assertEquals("b11", helper.getBuildingResponseByPropertyAndBuildingId(5, 11).get(0).value.name);
        assertEquals("food", helper.getRootCategories("lic", 5).value.get(0).name);
        assertTrue(helper.getCategoryMap("lic", "m1").value.containsKey("c1"));
        assertEquals("s5", helper.getSyncId(5));
        assertEquals(Map.of(5, "s5"), helper.getAllExistingSyncIds());
        assertTrue(helper.getLastSyncTimeInMillis(5) >= before);
        helper.checkpoint();

        // Removes property 5, its buildings and its root categories, but the category map stays,
        // as it is keyed by licence and map id, not by property.
        helper.deleteData(5);
        assertTrue(helper.getPropertiesResponses(List.of(5)).isEmpty());
        assertTrue(helper.getBuildingResponseListByPropertyId(5).isEmpty());
        assertNull(helper.getRootCategories("lic", 5));
        assertNotNull(helper.getCategoryMap("lic", "m1"));
    }

    @Test
    public void readsOneBucketedAndManyIds() {
        List<Cms.PropertyResponse> saved = new ArrayList<>();
        for (int id = 1; id <= 70; id++) {
            saved.add(property(id, "s" + id));
        }
        helper.save(saved);
        assertEquals(Set.of(3), ids(List.of(3)));
        // Id 99 was never saved and is left out without error, while all 70 ids below must come
        // back even in reverse order.
        assertEquals(Set.of(1, 2, 3, 4), ids(List.of(1, 2, 3, 4, 99)));
        List<Integer> many = new ArrayList<>();
        for (int id = 70; id >= 1; id--) {
            many.add(id);
        }
        assertEquals(70, ids(many).size());
        // A null or empty id list gives no rows rather than throwing.
        assertTrue(ids(null).isEmpty());
        assertTrue(ids(Collections.emptyList()).isEmpty());
    }

    @Test
    public void refusesUnevenBuildingListsAndEmptyRootCategories() {
        // Two ids with one response throws, and nothing is left stored for property 5.
        assertThrows(RuntimeException.class,
                () -> helper.save(5, List.of(10, 11), List.of(building("b10"))));
        assertTrue(helper.getBuildingResponseListByPropertyId(5).isEmpty());

        helper.saveRootCategories("lic", "s", categories("old"), 5);
        // An empty list does not replace the earlier categories of property 5.
        helper.saveRootCategories("lic", "s", Collections.emptyList(), 5);
        assertEquals("old", helper.getRootCategories("lic", 5).value.get(0).name);
        // For property 6, which has none, an empty list stores nothing and reading gives null.
        helper.saveRootCategories("lic", "s", Collections.emptyList(), 6);
        assertNull(helper.getRootCategories("lic", 6));
    }

    @Test
    public void categoryMapNeedsLicenceAndSyncId() {
        // Opened before the write; the assertion below requires the save not to close it.
        SQLiteDatabase reader = helper.getReadableDatabase();
        helper.saveCategoryMap("lic", "m1", Map.of("c1", new Cms.Category()));
        assertTrue(reader.isOpen());
        assertNotNull(helper.getCategoryMap("lic", "m1"));
        // A map is found only when both licence and map id match.
        assertNull(helper.getCategoryMap("lic", "m2"));
        assertNull(helper.getCategoryMap("other", "m1"));
    }

    @Test
    public void answersDefaultsWithoutRow() {
        // Unknown properties give sync id "-1" and last sync time 0.
        assertEquals("-1", helper.getSyncId(8));
        assertEquals(0L, (long) helper.getLastSyncTimeInMillis(8));
    }

    @Test
    public void keepsRowsThroughVersionChange() {
        // Builds the file by hand as an older version: a PROPERTY table with an extra OLD column
        // and the time as text "123". The version is set one below DB_VERSION, so opening it makes
        // the helper upgrade.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("CALVITIA_METADATA"), null)) {
            db.execSQL("CREATE TABLE PROPERTY(PROPERTY_ID INTEGER PRIMARY KEY, JSON TEXT NOT NULL,"
                    + " CREATED_MS TEXT NOT NULL, OLD TEXT)");
            db.execSQL("INSERT INTO PROPERTY VALUES (5, '{\"info\":{\"propertyId\":5}}', '123', 'x')");
            db.setVersion(MetadataSQLiteHelper.DB_VERSION - 1);
        }
        // Row 5 survives the upgrade, and its CREATED_MS text is read back as sync time 123;
        // building saves still work afterwards.
        assertEquals(Set.of(5), ids(List.of(5)));
        assertEquals(123L, (long) helper.getLastSyncTimeInMillis(5));
        helper.save(5, List.of(10), List.of(building("b10")));
        assertEquals(1, helper.getBuildingResponseListByPropertyId(5).size());
    }
}
