/*
 * Exercises CalvitiaNetwork's downloads against the local ServerStandIn that SdkTestBase starts:
 * the property list, property and building data, building calibration and CMS metadata. Each test
 * first calls initAndDownloadList, which initializes CoreApi, waits for the SDK executor, takes
 * the network object from the private API and downloads the list, so later calls find property 1
 * and building 11 in the database. Requests are checked through the POST bodies the server
 * records, or by counting log lines under the Calvitia tag, which is how the tests show that a
 * download happened exactly once.
 */
package com.calvitia.positioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.calvitia.core.engine.PropertyInfo;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.coreEngineImpl.modules.network.CalvitiaNetwork;
import com.calvitia.positioning.coreEngineImpl.modules.wireless.CalvitiaWireless;
import com.calvitia.positioning.util.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

public class NetworkTest extends SdkTestBase {
    /**
     * Status codes reported during initialization; a copy-on-write list because the callback may
     * add to it from another thread while the test reads it.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /**
     * Set by initAndDownloadList and null until it runs, so every test calls that first.
     */
    private CalvitiaNetwork network;

    /** Initializes, recording the status updates, and downloads the property list. */
    private boolean initAndDownloadList() throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // A failure never completes the future, so done.get below ends in a TimeoutException after
        // 5 seconds rather than a failed assertion.
        coreApi.initialize(null, new CoreApi.CoreInitCallback() {
            public void onSuccess() {
                done.complete(true);
            }

            public void onFailure(SdkError error) {
            }

            public void onStatusUpdate(SdkStatusUpdate update) {
                statuses.add(update.getCode());
            }
        });
        assertTrue(done.get(5, TimeUnit.SECONDS));
        // Lets work queued during initialization finish before the network object is fetched and
        // used.
        drainExecutor();
        network = api.getNetworkCallback();
        return network.downloadPropertyList();
    }

    /**
     * Counts log entries under the Calvitia tag whose message equals the text exactly; the tests
     * use it to count GET lines for property data.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("Calvitia").stream().filter(l -> l.msg.equals(message)).count();
    }

    private SharedPreferences prefs() {
        return new SharedPreferenceHelper(app).getSharedPreferences();
    }

    @Test
    public void propertyListIsDownloadedIntoTheDatabase() throws Exception {
        assertTrue(initAndDownloadList());
        assertTrue(statuses.contains(6104));
        assertEquals("tiles-2026-12", prefs().getString("propertyList.baseMapTiles.filerId", null));
        // Exactly one POST went to /propertyList, and its body carries the app's package name.
        assertEquals(1, server.posts("/propertyList").size());
        assertTrue(server.posts("/propertyList").get(0).contains(app.getPackageName()));
        // Property 1 from the downloaded list is now known to the properties API.
        assertNotNull(coreApi.properties().getInfo(1));
    }

    @Test
    public void propertyDataNeedsAllowanceAndAFixNearbyAndIsDownloadedOnce() throws Exception {
        initAndDownloadList();
        assertFalse(network.downloadPropertyData(1)); // no fix
        startLocationServices();
        simulateGpsFix(43.70, -79.3832, 5f); // about 7 km north (Mercator)
        await(() -> api.getLastPosition() != null);
        // A fix exists now, but this one is far from the property, so the download is still
        // refused.
        assertFalse(network.downloadPropertyData(1));
        simulateGpsFix(43.6532, -79.3832, 5f);
        // Waits until y drops below 5412200, which shows the nearer fix has replaced the northern
        // one.
        await(() -> api.getLastPosition().y < 5412200);
        prefs().edit().putString("AUTH_LOGIN_ALLOWED_PROPERTIES", "[5]").commit();
        // Position is close enough, but the allowed list holds only 5, so property 1 is still
        // refused.
        assertFalse(network.downloadPropertyData(1));
        prefs().edit().putString("AUTH_LOGIN_ALLOWED_PROPERTIES", "[1, 5]").commit();
        // None of the refused calls reached the server.
        assertEquals(0, logged("GET /mapdata/property/1"));
        // two concurrent calls share one download; a later call finds it downloaded (status 3)
        CyclicBarrier barrier = new CyclicBarrier(2);
        // Both threads wait at the two-party barrier and call downloadPropertyData(1) at the same
        // moment, so neither can finish before the other starts.
        CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> {
            try {
                barrier.await();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return network.downloadPropertyData(1);
        });
        barrier.await();
        assertTrue(network.downloadPropertyData(1));
        assertTrue(other.get(5, TimeUnit.SECONDS));
        // One GET served both concurrent calls.
        assertEquals(1, logged("GET /mapdata/property/1"));
        // A third call succeeds without a further GET.
        assertTrue(network.downloadPropertyData(1));
        assertEquals(1, logged("GET /mapdata/property/1"));
    }

    @Test
    public void buildingsNoLongerListedAreDropped() throws Exception {
        initAndDownloadList();
        CalvitiaDb db = new CalvitiaDb(app);
        // Adds building 12 under property 1 directly, a row that the server's list does not
        // contain.
        db.getWritableDatabase().execSQL("INSERT INTO BUILDING_DATA (BUILDING_ID, PROPERTY_ID) VALUES (12, 1)");
        assertTrue(network.downloadPropertyList());
        // Downloading the list again removes building 12 and keeps only 11.
        assertEquals(List.of(11), db.getPropertyDataTable().getBuildingIds(1));
        db.close();
    }

    @Test
    public void buildingDataIsDownloadedThroughItsProperty() throws Exception {
        initAndDownloadList();
        // Building 99 is unknown; building 11 belongs to property 1, and its download fetches that
        // property's data once.
        assertFalse(network.downloadBuildingData(99));
        assertTrue(network.downloadBuildingData(11));
        assertEquals(1, logged("GET /mapdata/property/1"));
    }

    @Test
    public void buildingCalibrationIsDownloaded() throws Exception {
        initAndDownloadList();
        assertTrue(network.downloadBuildingCalibrationHexs(11));
        // Building 12 is not in the downloaded list, so there is nothing to fetch.
        assertFalse(network.downloadBuildingCalibrationHexs(12));
        // Opens the SDK's CALVITIA_DB file read-only to check that building 11's calibration JSON
        // was stored, looking for a value from the server's data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("CALVITIA_DB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(DatabaseUtils.stringForQuery(db, "SELECT CALIBRATION_JSON FROM BUILDING_DATA WHERE BUILDING_ID=11", null).contains("8a2b1072d7a7fff"));
        db.close();
    }

    @Test
    public void bleIsPausedAroundDownloadsAndCancelStopsThem() throws Exception {
        initAndDownloadList();
        startLocationServices();
        drainExecutor();
        CalvitiaWireless wireless = api.getCalvitiaWireless();
        assertTrue(wireless.isBleListening());
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothLeScanner scanner = shadowOf(bluetooth.getAdapter().getBluetoothLeScanner());
        // Keeps the settings object of the running scan so a restarted scan can be told apart by
        // identity.
        ScanSettings scan = scanner.getActiveScans().get(0).scanSettings();
        assertTrue(network.downloadBuildingCalibrationHexs(11));
        // a new scan: the one running was stopped for the call and started again
        assertEquals(1, scanner.getActiveScans().size());
        assertNotSame(scan, scanner.getActiveScans().get(0).scanSettings());
        wireless.stopListeningBle();
        // With BLE stopped beforehand, a download must leave it stopped.
        assertTrue(network.downloadPropertyList());
        assertFalse(wireless.isBleListening());
        network.cancel();
        simulateGpsFix(43.6532, -79.3832, 5f);
        await(() -> api.getLastPosition() != null);
        // After cancel, every download returns false, even with a fresh fix beside property 1.
        assertFalse(network.downloadPropertyList());
        assertFalse(network.downloadPropertyData(1));
        assertFalse(network.downloadBuildingData(11));
        assertFalse(network.downloadBuildingCalibrationHexs(11));
    }

    @Test
    public void cmsMetadataIsFetchedAndSaved() throws Exception {
        initAndDownloadList();
        // Gives two properties; the result splits their ids into two lists, 1 in first and 2 in
        // second.
        Pair<List<Integer>, List<Integer>> ids = api.loadPropertiesFromCms(List.of(new PropertyInfo(1), new PropertyInfo(2)));
        assertEquals(List.of(1), ids.first);
        assertEquals(List.of(2), ids.second);
        // Search entities e1, e2 and e3 for property 1 come from the metadata that
        // loadPropertiesFromCms saved.
        assertEquals(Set.of("e1", "e2", "e3"), coreApi.utilities().getMetaDataRepository().getSearchEntitiesMap(1).keySet());
    }
}
