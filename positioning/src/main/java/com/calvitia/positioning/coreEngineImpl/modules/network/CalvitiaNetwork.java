/*
 * Downloads property lists, property data, building data and building calibration data for the
 * positioning engine, and pauses BLE scanning around each network call. Before a call,
 * beforeApiCallCheckIfBleListening records whether BLE was listening and stops it;
 * afterApiCallCheck restarts it only if it had been running. Property and building downloads share
 * one map of pending futures keyed by property id, so concurrent callers for the same property
 * block on a single download enqueued in PropertyDownloadManager. Downloads are also gated by a
 * cancel flag, an allow-list of property ids in shared preferences and, for property data only, a
 * GPS proximity check.
 */
package com.calvitia.positioning.coreEngineImpl.modules.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvitia.core.engine.MapDataManager;
import com.calvitia.core.engine.Mercator;
import com.calvitia.core.engine.NetworkCallback;
import com.calvitia.core.engine.Position;
import com.calvitia.core.engine.WirelessCallback;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.DeviceInfoUtils;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.SdkStatusUpdate;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.Requests.PropertyListRequest;
import com.calvitia.positioning.core.models.internal.DownloadStatus;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.gets.GetPropertyListSync;
import com.calvitia.positioning.core.network.gets.GetUpdatedCalibrationDataSync;
import com.calvitia.positioning.core.network.gets.PropertyList;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.coreEngineImpl.modules.wireless.BleListener;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.util.SharedPreferenceHelper;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every public download method blocks its calling thread; property and building downloads may wait
 * up to 120 seconds for PropertyDownloadManager.
 */
public class CalvitiaNetwork implements NetworkCallback {

    // Max straight-line distance from last known GPS position to the nearest point on a
    // property's boundary for an auto-download to proceed.
    public static final double MAX_AUTO_DOWNLOAD_DISTANCE_METERS = 3000.0;

    private final Context mContext;
    private final GetPropertyListSync mPropertyListApi;
    private final GetUpdatedCalibrationDataSync mUpdateCalDataApi;
    @NonNull
    private final CalvitiaDb calvitiaDb;
    @NonNull
    private final CalvitiaPrivateApi privateApi;
    // pending download per property so concurrent callers share a single download
    private final ConcurrentHashMap<Integer, CompletableFuture<Boolean>> activePropertyDownloads = new ConcurrentHashMap<>();

    /**
     * Set only by cancel() and never cleared, so after cancellation every download method of this
     * instance returns false.
     */
    private final AtomicBoolean isCancel = new AtomicBoolean(false);
    @Nullable
    private WirelessCallback mCalvitiaWireless = null;
    @Nullable
    private BleListener.StatusListener mBleStatusListener = null;
    @NonNull
    private final CoreApi.CoreStatusUpdateCallback callback;
    @NonNull
    private final PropertyDownloadManager propertyDownloadManager;

    /**
     * Builds the calibration and property-list sync helpers from the given client and database;
     * the BLE hooks start unset.
     */
    public CalvitiaNetwork(@NonNull Context context, @NonNull PropertyDownloadManager propertyDownloadManager, @NonNull WebApiClient webApiClient,
                          @NonNull CalvitiaDb calvitiaDb, @NonNull CalvitiaPrivateApi privateApi, @NonNull CoreApi.CoreStatusUpdateCallback callback) {
        mContext = context;
        this.propertyDownloadManager = propertyDownloadManager;
        this.calvitiaDb = calvitiaDb;
        this.privateApi = privateApi;
        this.callback = callback;

        mUpdateCalDataApi = new GetUpdatedCalibrationDataSync(privateApi, webApiClient, calvitiaDb);
        mPropertyListApi = new GetPropertyListSync(webApiClient);
    }

    /**
     * Both values are needed for BLE pausing: the listener reports whether BLE is on, and the
     * wireless callback stops and restarts it.
     */
    public void setWirelessInfo(WirelessCallback wireless, BleListener.StatusListener bleStatusListener) {
        mCalvitiaWireless = wireless;
        mBleStatusListener = bleStatusListener;
    }

    @SuppressLint("ApplySharedPref")
    private boolean getPropertyList(PropertyListRequest propertyListRequest) {
        if (isCancel.get()) {
            Logger.d("downloadPropertyData: already cancelled");
            return false;
        }

        try {
            Logger.v("PropertyList api called");
            // Captured before the fetch so the finally block can restore BLE to its earlier state.
            boolean wasBleListening = beforeApiCallCheckIfBleListening();

            PropertyList.Response propertyList;
            try {
                propertyList = mPropertyListApi.fetchPropertyList(propertyListRequest);
            } finally {
                // BLE is resumed before the response is checked, even when the fetch throws, so the
                // early false return below and the catch still leave BLE as it was found.
                afterApiCallCheck(wasBleListening);
            }
            // An empty map counts as failure, so the stored property table is left untouched
            // rather than refreshed to nothing.
            if (propertyList == null || propertyList.propertyMap == null || propertyList.propertyMap.isEmpty()) {
                Logger.w("getPropertyList: response was null or size 0, returning false");
                return false;
            }
            // The parsed map and the raw response JSON are handed to the table together.
            calvitiaDb.getPropertyDataTable().refreshProperties(propertyList, propertyList.rawResponseJson);

            SharedPreferences sharedPreferences = new SharedPreferenceHelper(mContext).getSharedPreferences();
            // commit() writes synchronously, hence the lint suppression, so the id is persisted
            // before true is returned.
            sharedPreferences.edit().putString("propertyList.baseMapTiles.filerId", propertyList.baseMapTiles.filerId).commit();
            Logger.d("getPropertyList: (size: %d) -> returning true", propertyList.propertyMap.size());
            return true;
        } catch (Exception e) {
            Logger.e(e, "getPropertyList: ");
            return false;
        }
    }

    public boolean downloadPropertyList() {
        Logger.d("downloadPropertyList:  ");
        // The status update is sent before the cancel check, so listeners see it even when the
        // method then returns false.
        callback.onStatusUpdate(new SdkStatusUpdate(6104, "Downloading Property List"));

        if (isCancel.get()) {
            Logger.d("downloadPropertyList: already cancelled");
            return false;
        }
        int developmentMode = Params.getEnvironment(mContext);

        PropertyListRequest propertyListRequest = new PropertyListRequest(
                mContext, privateApi.getCoreApi(), privateApi);
        // Any non-zero environment value marks the request as a testing request.
        if (developmentMode != 0) propertyListRequest.setRequestTesting(true);
        //set device info
        propertyListRequest.setDeviceInfo(DeviceInfoUtils.getDeviceInfo(mContext));

        boolean success = getPropertyList(propertyListRequest);
        if (success) {
            Logger.d("downloadPropertyList:  getPropertyList success %s", success);
            MapDataManager mapDataManager = privateApi.getMapDataManager();
            Logger.d("downloadPropertyList:  mapDataManager %s", mapDataManager);
        }

        return success;
    }

    /**
     * Returns true only if we have a real GPS fix AND it's within the threshold of the property.
     * Any exception or missing data blocks the download.
     */
    boolean isWithinGpsProximity(int propertyId) {
        // Chain of checks: core API, last known position, property info, bounding box corners; a
        // failure at any step returns false.
        try {
            CoreApi coreApi = privateApi.getCoreApi();
            if (coreApi == null) return false;
            Position pos = coreApi.locations().getLastKnownPosition();
            // A position of exactly (0, 0) is treated as having no fix.
            if (pos == null || (pos.x == 0.0 && pos.y == 0.0)) {
                Logger.d("isWithinGpsProximity: skipped %d \u2014 no GPS fix", propertyId);
                return false;
            }
            PropertyInfo info = coreApi.properties().getInfo(propertyId);
            if (info == null) return false;

            Mercator sw = info.getSouthWestMostPoint();
            Mercator ne = info.getNorthEastMostPoint();
            if (sw == null || ne == null) return false;

            // Distance from GPS point to the nearest point on the property's bounding box.
            double dx = 0;
            // dx and dy are each zero when the position lies between the box edges on that axis,
            // so a point inside the box has distance 0.
            if      (pos.x < sw.x) dx = sw.x - pos.x;
            else if (pos.x > ne.x) dx = pos.x - ne.x;

            double dy = 0;
            if      (pos.y < sw.y) dy = sw.y - pos.y;
            else if (pos.y > ne.y) dy = pos.y - ne.y;

            // Example: sw=(1000,2000), ne=(1500,2600), pos=(4000,5000) gives dx=2500, dy=2400 and
            // a distance of about 3465.5, above 3000, so false; pos=(1800,2300) gives dx=300,
            // dy=0, distance 300, so true.
            double distMeters = Math.sqrt(dx * dx + dy * dy);

            // The Mercator x/y difference is compared directly with the threshold constant; the
            // log divides both by 1000 to print kilometres.
            if (distMeters > MAX_AUTO_DOWNLOAD_DISTANCE_METERS) {
                Logger.d("downloadPropertyData: skipped %d \u2014 %.1fkm from property boundary (threshold %.1fkm)",
                        propertyId, distMeters / 1000.0, MAX_AUTO_DOWNLOAD_DISTANCE_METERS / 1000.0);
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.w(e, "isWithinGpsProximity: exception checking propertyId=%d, blocking auto-download", propertyId);
            return false;
        }
    }

    /**
     * Checks run in this order: allow-list, GPS proximity, status update, cancel flag, id range,
     * stored status; only then is a shared download awaited and the result read back from the
     * database.
     */
    public boolean downloadPropertyData(int propertyId) {
        Logger.d("downloadPropertyData: propertyId=%s", propertyId);

        SharedPreferences sharedPreferences = new SharedPreferenceHelper(
                mContext).getSharedPreferences();

        // The stored value is parsed as a JSON array of integers, for example "[12,40]"; an id of
        // 12 passes and 7 is skipped.
        String allowedPylonPropertiesString = sharedPreferences.getString("AUTH_LOGIN_ALLOWED_PROPERTIES", "");
        Logger.d("downloadPropertyData: allowed properties:%s", allowedPylonPropertiesString);

        if (!allowedPylonPropertiesString.isEmpty()) {// if it is empty, we allow all properties..
            Gson gson = new Gson();
            Type listType = new TypeToken<HashSet<Integer>>() {
            }.getType();
            HashSet<Integer> allowedProperties = gson.fromJson(allowedPylonPropertiesString, listType);
            if (!allowedProperties.contains(propertyId)) {
                Logger.d("downloadPropertyData: not allowed skipped id: %s", propertyId);
                return false;
            }
        }

        // Only download property data when a GPS fix confirms the user is near this property.
        if (!isWithinGpsProximity(propertyId)) return false;

        callback.onStatusUpdate(new SdkStatusUpdate(6104, "Downloading Property Data"));

        if (isCancel.get()) {
            Logger.d("downloadPropertyData: cancelled");
            return false;
        }

        // Non-positive ids are rejected only after the proximity check and the status update have
        // already run.
        if (propertyId <= 0) {
            Logger.d("downloadPropertyData: cancelled");
            return false;
        }

        DownloadStatus downloadStatus = calvitiaDb.getPropertyDataTable().getDownloadStatus(propertyId);
        // A downloaded status returns true at once without enqueuing anything.
        if (downloadStatus.getStatus() == CalvitiaDb.STATUS_DOWNLOADED) {
            Logger.d("downloadPropertyData: already downloaded: %s", propertyId);
            return true;
        }

        try {
            // BLE is paused even when this caller joins a download another caller already started.
            boolean wasBleListening = beforeApiCallCheckIfBleListening();
            // computeIfAbsent creates and enqueues at most one download per property id while an
            // entry exists; later callers receive the same future. Each listener callback
            // completes the future and then removes the entry with remove(key, f), which leaves a
            // newer future for the same id in place.
            CompletableFuture<Boolean> future = activePropertyDownloads.computeIfAbsent(propertyId, pid -> {
                CompletableFuture<Boolean> f = new CompletableFuture<>();
                propertyDownloadManager.enqueue(pid, new PropertyDownloadManager.OnCompleteListener() {
                    @Override
                    public void onComplete(int propertyId) {
                        f.complete(true);
                        activePropertyDownloads.remove(propertyId, f);
                    }

                    @Override
                    public void onFail(int propertyId, Exception exception) {
                        f.complete(false);
                        activePropertyDownloads.remove(propertyId, f);
                    }

                    @Override
                    public void onCancelled(int propertyId) {
                        Logger.d("download of propertyId=%d was cancelled before it started", propertyId);
                        f.complete(false);
                        activePropertyDownloads.remove(propertyId, f);
                    }
                });
                return f;
            });
            try {
                // Wait for the download to complete or for the timeout.
                future.get(120, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                Logger.w("downloadPropertyData: timed out waiting 120s for PropertyDownloadManager (propertyId=%d).", propertyId);
                // Remove the pending future so that a later call can trigger a fresh download.
                activePropertyDownloads.remove(propertyId, future);
            } catch (InterruptedException e) {
                Logger.e(e, "downloadPropertyData: interrupted");
                activePropertyDownloads.remove(propertyId, future);
                // Restores the interrupt flag cleared by get() so callers up the stack can see the
                // interruption.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Logger.e(e, "downloadPropertyData: execution error");
                activePropertyDownloads.remove(propertyId, future);
            }
            afterApiCallCheck(wasBleListening);
            // Because the result comes from the table, a download that timed out here but finished
            // meanwhile still yields true.
            return calvitiaDb.getPropertyDataTable().isPropertyDataDownloaded(propertyId);
        } catch (Exception e) {
            Logger.e(e, "downloadPropertyData: ");
            return false;
        }
    }

    /**
     * Resolves the building's property, applies the cancel flag, id range and allow-list, then
     * returns true if the building is stored, false if the manager reports no download is needed,
     * and otherwise waits on the shared property download. No GPS proximity check is applied here.
     */
    public boolean downloadBuildingData(int buildingId) {
        Logger.d("downloadBuildingData: buildingId=%s", buildingId);
        if (isCancel.get()) {
            Logger.d("downloadBuildingData: already cancelled");
            return false;
        }
        if (buildingId <= 0) return false;

        int propertyId = propertyIdOfBuilding(buildingId);

        SharedPreferences sharedPreferences = new SharedPreferenceHelper(mContext).getSharedPreferences();
        String allowedPylonPropertiesString = sharedPreferences.getString("AUTH_LOGIN_ALLOWED_PROPERTIES", "");
        if (!allowedPylonPropertiesString.isEmpty()) {// if it is empty, we allow all properties..
            Gson gson = new Gson();
            Type listType = new TypeToken<HashSet<Integer>>() {
            }.getType();
            HashSet<Integer> allowedProperties = gson.fromJson(allowedPylonPropertiesString, listType);
            // The allow-list is checked against the property id resolved from the building, not
            // against the building id.
            if (!allowedProperties.contains(propertyId)) {
                Logger.d("downloadBuildingData: not allowed skipped property id: %s", propertyId);
                return false;
            }
        }

        DownloadStatus downloadStatus = calvitiaDb.getBuildingDataTable().getDownloadStatus(buildingId);
        if (downloadStatus.getStatus() == CalvitiaDb.STATUS_DOWNLOADED) return true;

        // Asked only after the stored-status check, so a downloaded building returns true before
        // this question is put to the manager.
        boolean downloadBuildingRequired = propertyDownloadManager.isDownloadBuildingRequired(propertyId, buildingId);
        if (!downloadBuildingRequired) return false;
        try {
            boolean wasBleListening = beforeApiCallCheckIfBleListening();
            // Keyed by property id, so this call joins any download of the same property started
            // by downloadPropertyData or another building request, and vice versa.
            CompletableFuture<Boolean> future = activePropertyDownloads.computeIfAbsent(propertyId, pid -> {
                CompletableFuture<Boolean> f = new CompletableFuture<>();
                propertyDownloadManager.enqueue(pid, new PropertyDownloadManager.OnCompleteListener() {
                    @Override
                    public void onComplete(int propertyId) {
                        f.complete(true);
                        activePropertyDownloads.remove(propertyId, f);
                    }

                    @Override
                    public void onFail(int propertyId, Exception exception) {
                        f.complete(false);
                        activePropertyDownloads.remove(propertyId, f);
                    }

                    @Override
                    public void onCancelled(int propertyId) {
                        Logger.d("download of propertyId=%d was cancelled before it started", propertyId);
                        f.complete(false);
                        activePropertyDownloads.remove(propertyId, f);
                    }
                });
                return f;
            });
            try {
                future.get(120, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                Logger.w("downloadBuildingData: timed out waiting 120s for PropertyDownloadManager (buildingId=%d, propertyId=%d).", buildingId, propertyId);
                activePropertyDownloads.remove(propertyId, future);
            } catch (InterruptedException e) {
                Logger.e(e, "downloadBuildingData: interrupted");
                activePropertyDownloads.remove(propertyId, future);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Logger.e(e, "downloadBuildingData: execution error");
                activePropertyDownloads.remove(propertyId, future);
            }
            afterApiCallCheck(wasBleListening);
            // Success is judged by the building table, not by the property table or the future's
            // value.
            return calvitiaDb.getBuildingDataTable().isBuildingDataDownloaded(buildingId);
        } catch (Exception e) {
            Logger.e(e, "downloadBuildingData: ");
            return false;
        }
    }

    @VisibleForTesting
    int propertyIdOfBuilding(int buildingId) {
        return MapDataManager.getPropertyIdByBuildingId(buildingId);
    }

    /**
     * Posts a calibration update for the building synchronously with BLE paused, returning the
     * post's result or false once cancelled.
     */
    public boolean downloadBuildingCalibrationHexs(int buildingId) {
        if (isCancel.get()) return false;
        boolean wasBleListening = beforeApiCallCheckIfBleListening();
        boolean success = mUpdateCalDataApi.post(buildingId);
        afterApiCallCheck(wasBleListening);
        return success;
    }

    public void cancel() {
        isCancel.set(true);
    }

    /**
     * Returns true whenever the listener reports BLE is listening, even if no wireless callback is
     * set to stop it.
     */
    private boolean beforeApiCallCheckIfBleListening() {
        boolean isBleListening = mBleStatusListener != null && mBleStatusListener.isBleListening();
        if (isBleListening && mCalvitiaWireless != null) {
            mCalvitiaWireless.stopListeningBle();
        }
        return isBleListening;
    }

    /**
     * Restarts BLE only when it was listening before the call, so scanning that was off stays off.
     */
    private void afterApiCallCheck(boolean wasBleListening) {
        if (wasBleListening && mCalvitiaWireless != null) {
            mCalvitiaWireless.startListeningBle();
        }
    }
}
