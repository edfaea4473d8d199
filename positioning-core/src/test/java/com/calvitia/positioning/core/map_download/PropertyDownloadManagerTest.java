/*
 * Robolectric test of PropertyDownloadManager against ServerStandIn, which serves JSON files
 * written into a temporary folder. setUp writes files for property 7 and building 70, starts the
 * server on that folder and seeds the property table with properties 7 and 8. download turns the
 * listener callbacks into a value the tests can assert on.
 */
package com.calvitia.positioning.core.map_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.gets.PropertyList;
import com.calvitia.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PropertyDownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ServerStandIn server = new ServerStandIn();
    private CalvitiaDb db;
    private PropertyDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        // Only property 7 and its building get files; nothing exists for property 8 or building
        // 80, and the failure test depends on that.
        write("mapdata/property/7.json", "{\"propertyId\":7}");
        write("mapdata/building/70.json", "{\"buildingId\":70,\"propertyId\":7,\"floors\":[{\"floorId\":700,\"boundary\":[{\"x\":1,\"y\":2}]}]}");
        server.start(folder.getRoot());
        db = new CalvitiaDb(RuntimeEnvironment.getApplication());
        // Seeds the property list with property 7 owning building 70 and property 8 owning
        // building 80, so both ids are known before any download.
        db.getPropertyDataTable().refreshProperties(new Gson().fromJson(
                "{\"propertyMap\":{\"7\":{\"propertyId\":7,\"buildingIds\":[70]},\"8\":{\"propertyId\":8,\"buildingIds\":[80]}}}",
                PropertyList.Response.class), "");
        manager = new PropertyDownloadManager(new WebApiClient(server.getBaseUrl()), db);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String path, String json) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }

    /** Completes with the property id on onComplete, or the exception on onFail. */
    private Object download(int propertyId) throws Exception {
        // onComplete yields the id, onFail the exception and onCancelled null; get waits at most
        // ten seconds, so a listener that is never called fails the test with a TimeoutException.
        CompletableFuture<Object> result = new CompletableFuture<>();
        manager.enqueue(propertyId, new PropertyDownloadManager.OnCompleteListener() {
            public void onComplete(int id) { result.complete(id); }
            public void onFail(int id, Exception e) { result.complete(e); }
            public void onCancelled(int id) { result.complete(null); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void storesPropertyAndBuildingsAsDownloaded() throws Exception {
        assertTrue(manager.isDownloadBuildingRequired(7, 70));
        assertEquals(7, download(7));
        assertEquals(3, db.getPropertyDataTable().getDownloadStatus(7).getStatus());
        assertEquals(3, db.getBuildingDataTable().getDownloadStatus(70).getStatus());
        // Floor 700's boundary point has y 2 in building 70's file, so this shows the floor data
        // was parsed and stored.
        assertEquals(2.0, db.getBuildingDataTable().getFloorBoundary(700).get(0).y, 0);
        assertFalse(manager.isDownloadBuildingRequired(7, 70));
    }

    @Test
    public void serverErrorReachesOnFailAndLeavesPropertyNotDownloaded() throws Exception {
        // Property 8 has no file, so the exception passed to onFail mentions the 404 answer.
        assertTrue(download(8).toString().contains("404"));
        assertFalse(db.getPropertyDataTable().isPropertyDataDownloaded(8));
    }
}
