package com.calvitia.positioning.core.map_download;

import androidx.annotation.NonNull;

import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a property's map data and its buildings' data, one property at a time on a worker
 * thread, and stores them as downloaded.
 */
public class PropertyDownloadManager {

    public interface OnCompleteListener {
        void onComplete(int propertyId);

        void onFail(int propertyId, Exception exception);

        void onCancelled(int propertyId);
    }

    @NonNull
    private final WebApiClient webApiClient;
    @NonNull
    private final CalvitiaDb calvitiaDb;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PropertyDownloadManager");
        t.setDaemon(true);
        return t;
    });

    public PropertyDownloadManager(@NonNull WebApiClient webApiClient, @NonNull CalvitiaDb calvitiaDb) {
        this.webApiClient = webApiClient;
        this.calvitiaDb = calvitiaDb;
    }

    /**
     * The buildings are saved first and the property's map data last, so a property reads as
     * downloaded only once all of its buildings are.
     */
    public void enqueue(int propertyId, @NonNull OnCompleteListener listener) {
        Logger.d("enqueue: propertyId=%d", propertyId);
        executor.execute(() -> {
            try {
                String propertyJson = webApiClient.get("/mapdata/property/" + propertyId);
                for (int buildingId : calvitiaDb.getPropertyDataTable().getBuildingIds(propertyId)) {
                    String buildingJson = webApiClient.get("/mapdata/building/" + buildingId);
                    calvitiaDb.getBuildingDataTable().saveBuildingData(propertyId, buildingId, buildingJson);
                }
                calvitiaDb.getPropertyDataTable().saveMapData(propertyId, propertyJson);
            } catch (Exception e) {
                Logger.w(e, "enqueue: download of propertyId=%d failed", propertyId);
                listener.onFail(propertyId, e);
                return;
            }
            listener.onComplete(propertyId);
        });
    }

    /** True when the building belongs to the property and its data is not downloaded yet. */
    public boolean isDownloadBuildingRequired(int propertyId, int buildingId) {
        return calvitiaDb.getPropertyDataTable().getBuildingIds(propertyId).contains(buildingId)
                && !calvitiaDb.getBuildingDataTable().isBuildingDataDownloaded(buildingId);
    }
}
