/*
 * Downloads one building's calibration data with a GET to /calibration/building/<id> and stores
 * the reply text in the building data table under that id. The boolean result is the only failure
 * signal. An exception from the request or from the save is logged and gives false. True means the
 * save call returned normally.
 */
package com.calvitia.positioning.core.network.gets;

import androidx.annotation.NonNull;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;

public class GetUpdatedCalibrationDataSync {

    @NonNull
    private final CalvitiaPrivateApi privateApi;
    @NonNull
    private final WebApiClient webApiClient;
    @NonNull
    private final CalvitiaDb calvitiaDb;

    public GetUpdatedCalibrationDataSync(@NonNull CalvitiaPrivateApi privateApi, @NonNull WebApiClient webApiClient, @NonNull CalvitiaDb calvitiaDb) {
        this.privateApi = privateApi;
        this.webApiClient = webApiClient;
        this.calvitiaDb = calvitiaDb;
    }

    /** Fetches the building's calibration data and stores it; true when stored. */
    public boolean post(int buildingId) {
        try {
            // The body is stored without being parsed, so a malformed reply is still saved and
            // reported as true.
            String json = webApiClient.get("/calibration/building/" + buildingId);
            calvitiaDb.getBuildingDataTable().saveCalibrationData(buildingId, json);
            Logger.d("post: calibration data stored for buildingId=%d", buildingId);
            return true;
        } catch (Exception e) {
            Logger.e(e, "post: calibration download failed for buildingId=%d", buildingId);
            return false;
        }
    }
}
