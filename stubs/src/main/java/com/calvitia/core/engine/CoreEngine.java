package com.calvitia.core.engine;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the positioning engine's CoreEngine (the maker's native library, which can't be had here).
// It keeps the callbacks it is given and answers from its inputs; all state is static, as in the engine.
public class CoreEngine {

    private static final Map<Class<?>, Object> CALLBACKS = new ConcurrentHashMap<>();
    // What the device-info and start-up setters were given, by name.
    private static final Map<String, Object> SETTINGS = Collections.synchronizedMap(new HashMap<>());
    private static final MapDataManager MAP_DATA_MANAGER = new MapDataManager();
    private static final MobileAnalyticsManager MOBILE_ANALYTICS_MANAGER = new MobileAnalyticsManager();

    // The SDK has no engine destroy call, so only reset() touches this.
    private static volatile boolean beingDestroyed = false;
    private static volatile String sessionId = "";
    @Nullable
    private static volatile List<MercatorZone> simulatorPath = null;
    private static volatile boolean snapBlueDotToRoute = false;
    @Nullable
    static volatile BlueDotCriteria blueDotCriteria = null;
    static volatile ValidBlueDotErrorType validBlueDotErrorType = ValidBlueDotErrorType.NO_ERROR;
    // The building of the last position, of the selected current location or of a confirmed zone change.
    static volatile int currentBuildingId = -1;

    private CoreEngine() {
    }

    /** Clears all static state of the stand-in (for tests). */
    public static void reset() {
        CALLBACKS.clear();
        SETTINGS.clear();
        beingDestroyed = false;
        sessionId = "";
        simulatorPath = null;
        snapBlueDotToRoute = false;
        blueDotCriteria = null;
        validBlueDotErrorType = ValidBlueDotErrorType.NO_ERROR;
        currentBuildingId = -1;
        LicenceManager.licenceId = null;
        NavigationManager.ENTITY_ZONES.clear();
        GeofenceManager.clear();
        SensorDataManager.clear();
    }

    @Nullable
    static <T> T callback(Class<T> type) {
        return type.cast(CALLBACKS.get(type));
    }

    private static void keep(Class<?> type, @Nullable Object callback) {
        if (callback == null) {
            CALLBACKS.remove(type);
        } else {
            CALLBACKS.put(type, callback);
        }
    }

    public static boolean isBeingDestroyed() {
        return beingDestroyed;
    }

    //region Start-up

    /** Makes a session, reports success, then asks for a licence and reports its status. */
    public static void initialize() {
        sessionId = UUID.randomUUID().toString();
        CalvitiaInitializationCallback initializationCallback = callback(CalvitiaInitializationCallback.class);
        if (initializationCallback != null) {
            initializationCallback.onSuccess();
        }
        LicenceRetrievalCallback retrievalCallback = callback(LicenceRetrievalCallback.class);
        String licence = retrievalCallback != null ? retrievalCallback.retrieveLicence() : null;
        LicenceManager.licenceId = licence;
        LicenceStatusCallback statusCallback = callback(LicenceStatusCallback.class);
        if (statusCallback != null) {
            statusCallback.onLicenceStatusChanged(licence != null ? LicenceStatus.VALID : LicenceStatus.INVALID);
        }
    }

    /** Like initialize; the path is played as positions on each startLocationServices. */
    public static void initializeSimulator(List<MercatorZone> path, float walkSpeedMultiplier) {
        simulatorPath = path;
        SETTINGS.put("simulatorWalkSpeedMultiplier", walkSpeedMultiplier);
        initialize();
    }

    public static void initializeSimulatorDefault(List<MercatorZone> path) {
        initializeSimulator(path, 1f);
    }

    public static void setAwokenFromDeepSleep(boolean awoken) {
        SETTINGS.put("awokenFromDeepSleep", awoken);
    }

    public static void setPrivateFileDirectory(String path) {
        SETTINGS.put("privateFileDirectory", path);
    }

    public static void setDeviceType(DeviceType deviceType, String userId, String osVersion) {
        SETTINGS.put("deviceType", deviceType);
        SETTINGS.put("userId", userId);
        SETTINGS.put("osVersion", osVersion);
    }

    public static void setHardwareInfo(String manufacturer, String model) {
        SETTINGS.put("manufacturer", manufacturer);
        SETTINGS.put("model", model);
    }

    public static void setMobileSdkVersion(String version) {
        SETTINGS.put("mobileSdkVersion", version);
    }

    public static void setLoginEmail(String email) {
        SETTINGS.put("loginEmail", email);
    }

    public static void setMobileAppVersion(String appName, String appVersion) {
        SETTINGS.put("mobileAppName", appName);
        SETTINGS.put("mobileAppVersion", appVersion);
    }

    public static void setScreenResolution(int widthPixel, int heightPixel, int pixelPerInch) {
        SETTINGS.put("screenResolution", new int[]{widthPixel, heightPixel, pixelPerInch});
    }

    public static void setServiceProviders(List<String> serviceProviders) {
        SETTINGS.put("serviceProviders", serviceProviders);
    }

    public static void onForeground() {
        SETTINGS.put("foreground", true);
    }

    public static void onBackground() {
        SETTINGS.put("foreground", false);
    }

    //endregion

    //region Callbacks (null clears)

    public static void setInitializationCallback(@Nullable CalvitiaInitializationCallback callback) {
        keep(CalvitiaInitializationCallback.class, callback);
    }

    public static void setLicenceRetrievalCallback(@Nullable LicenceRetrievalCallback callback) {
        keep(LicenceRetrievalCallback.class, callback);
    }

    public static void setLicenceStatusCallback(@Nullable LicenceStatusCallback callback) {
        keep(LicenceStatusCallback.class, callback);
    }

    public static void setWirelessCallback(@Nullable WirelessCallback callback) {
        keep(WirelessCallback.class, callback);
    }

    public static void setInertialSensorCallback(@Nullable InertialSensorCallback callback) {
        keep(InertialSensorCallback.class, callback);
    }

    public static void setBleAdHocCallback(@Nullable BleAdHocCallback callback) {
        keep(BleAdHocCallback.class, callback);
    }

    public static void setPositioningCallback(@Nullable PositioningCallback callback) {
        keep(PositioningCallback.class, callback);
    }

    public static void setBearingCallback(@Nullable BearingCallback callback) {
        keep(BearingCallback.class, callback);
    }

    public static void setNearbyLocationChangeCallback(@Nullable NearbyLocationChangeCallback callback) {
        keep(NearbyLocationChangeCallback.class, callback);
    }

    public static void setMarketingEventCallback(@Nullable MarketingEventCallback callback) {
        keep(MarketingEventCallback.class, callback);
    }

    public static void setGeofenceCallback(@Nullable GeofenceCallback callback) {
        keep(GeofenceCallback.class, callback);
    }

    public static void setValidBlueDotCallback(@Nullable ValidBlueDotCallback callback) {
        keep(ValidBlueDotCallback.class, callback);
    }

    public static void setNetworkCallback(@Nullable NetworkCallback callback) {
        keep(NetworkCallback.class, callback);
    }

    public static void setDatabaseCallback(@Nullable DatabaseCallback callback) {
        keep(DatabaseCallback.class, callback);
    }

    public static void setAnalyticsSessionCallback(@Nullable AnalyticsSessionCallback callback) {
        keep(AnalyticsSessionCallback.class, callback);
    }

    public static void setMobileAnalyticsCallback(@Nullable MobileAnalyticsCallback callback) {
        keep(MobileAnalyticsCallback.class, callback);
    }

    public static void setAnalyticsCallback(@Nullable AnalyticsCallback callback) {
        keep(AnalyticsCallback.class, callback);
    }

    public static void setCoreEngineInternalStateCallback(@Nullable CoreEngineInternalStateCallback callback) {
        keep(CoreEngineInternalStateCallback.class, callback);
    }

    public static void setCalibrationCallback(@Nullable CalibrationCallback callback) {
        keep(CalibrationCallback.class, callback);
    }

    public static void setTestModuleCallback(@Nullable TestModuleCallback callback) {
        keep(TestModuleCallback.class, callback);
    }

    public static void setZoneChangeConfirmationCallback(@Nullable ZoneChangeConfirmationCallback callback) {
        keep(ZoneChangeConfirmationCallback.class, callback);
    }

    public static void setSelectNearbyEntityListCallback(@Nullable NearbyEntityListCallback callback) {
        keep(NearbyEntityListCallback.class, callback);
    }

    //endregion

    //region Location services

    public static void startLocationServices() {
        WirelessCallback wirelessCallback = callback(WirelessCallback.class);
        if (wirelessCallback != null) {
            wirelessCallback.startListeningGpsCellular();
            wirelessCallback.startListeningBle();
        }
        InertialSensorCallback inertialSensorCallback = callback(InertialSensorCallback.class);
        if (inertialSensorCallback != null) {
            inertialSensorCallback.startListeningSensors();
        }
        List<MercatorZone> path = simulatorPath;
        if (path != null) {
            // Played at once, on the caller's thread, so the walk speed sets no pace here.
            for (MercatorZone zone : path) {
                Position position = new Position();
                position.propertyId = zone.propertyId;
                position.buildingId = zone.buildingId;
                position.floorId = zone.floorId;
                position.x = zone.x;
                position.y = zone.y;
                position.z = zone.z;
                SensorDataManager.onPosition(position);
            }
        }
    }

    public static void stopLocationServices() {
        WirelessCallback wirelessCallback = callback(WirelessCallback.class);
        if (wirelessCallback != null) {
            wirelessCallback.stopListeningGpsCellular();
            wirelessCallback.stopListeningBle();
        }
        InertialSensorCallback inertialSensorCallback = callback(InertialSensorCallback.class);
        if (inertialSensorCallback != null) {
            inertialSensorCallback.stopListeningSensors();
        }
        // The SDK hides the blue dot itself; the next position shows it again.
        SensorDataManager.visible = false;
    }

    public static void setBlueDotCriteria(BlueDotCriteria criteria) {
        blueDotCriteria = criteria;
    }

    public static ValidBlueDotErrorType getValidBlueDotErrorType() {
        return validBlueDotErrorType;
    }

    public static void enableSnapBlueDotToRoute(boolean enable) {
        snapBlueDotToRoute = enable;
    }

    public static boolean isSnapBlueDotToRouteEnabled() {
        return snapBlueDotToRoute;
    }

    //endregion

    //region Facts

    public static SdkMode getSdkMode() {
        // Calibration mode is never entered: nothing in the SDK asks for it.
        return SdkMode.SDK_NAVIGATION;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static double getTimestampMs() {
        return System.currentTimeMillis();
    }

    public static MapDataManager getMapDataManager() {
        return MAP_DATA_MANAGER;
    }

    public static MobileAnalyticsManager getMobileAnalyticsManager() {
        return MOBILE_ANALYTICS_MANAGER;
    }

    /** The filer id is the UTF-8 text of the bytes. */
    public static String deserializeCartoCssFilerId(byte[] byteArrayData) {
        return new String(byteArrayData, StandardCharsets.UTF_8);
    }

    //endregion

    //region Geometry

    public static double getDistanceMercator(Mercator m1, Mercator m2) {
        return Math.hypot(m2.x - m1.x, m2.y - m1.y);
    }

    /** Haversine distance in metres on the mean Earth radius (6371008.8 m). */
    public static double getDistanceLatLng(LatLng l1, LatLng l2) {
        double dLat = Math.toRadians(l2.latitude - l1.latitude);
        double dLon = Math.toRadians(l2.longitude - l1.longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(l1.latitude)) * Math.cos(Math.toRadians(l2.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** Ray casting. */
    public static boolean isPointInPolygon(Mercator point, List<Mercator> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Mercator a = polygon.get(i);
            Mercator b = polygon.get(j);
            if ((a.y > point.y) != (b.y > point.y) && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** 0 inside the polygon, otherwise the distance to its nearest edge. */
    public static double getDistFromPointToPolygon(Mercator point, List<Mercator> polygon) {
        if (isPointInPolygon(point, polygon)) {
            return 0;
        }
        double min = Double.MAX_VALUE;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Mercator a = polygon.get(j);
            double dx = polygon.get(i).x - a.x;
            double dy = polygon.get(i).y - a.y;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSquared));
            min = Math.min(min, Math.hypot(point.x - a.x - t * dx, point.y - a.y - t * dy));
        }
        return min;
    }

    public static boolean isPointWithinFloorBoundary(Mercator point, int floorId) {
        DatabaseCallback databaseCallback = callback(DatabaseCallback.class);
        List<Mercator> boundary = databaseCallback != null ? databaseCallback.getFloorBoundary(floorId) : null;
        return boundary != null && isPointInPolygon(point, boundary);
    }

    /** The first property whose bounds hold the point (building unknown: -1), or null. */
    @Nullable
    public static Zone findPropertyAndBuilding(Mercator point) {
        DatabaseCallback databaseCallback = callback(DatabaseCallback.class);
        if (databaseCallback == null) {
            return null;
        }
        for (int propertyId : databaseCallback.getPropertyIds()) {
            Mercator[] bounds = databaseCallback.getPropertyBounds(propertyId);
            if (bounds != null && distanceToBounds(point, bounds) == 0) {
                return new Zone(propertyId, -1);
            }
        }
        return null;
    }

    /** Distance from a point to a {southWest, northEast} box, 0 inside it. */
    static double distanceToBounds(Mercator point, Mercator[] bounds) {
        double dx = Math.max(0, Math.max(bounds[0].x - point.x, point.x - bounds[1].x));
        double dy = Math.max(0, Math.max(bounds[0].y - point.y, point.y - bounds[1].y));
        return Math.hypot(dx, dy);
    }

    //endregion

    //region Assisted positioning

    /** The selected location's building becomes the current building. */
    public static void setAssistPosSelectedCurrentLocation(AssistPosInputType inputType, MercatorZone selectedLocation) {
        currentBuildingId = selectedLocation.buildingId;
    }

    /** Offers the nearby-entity list of the current building to the nearby-entity callback. */
    public static void setAssistPosSelectedFloorEvent(int floorId) {
        NearbyEntityListCallback nearbyEntityListCallback = callback(NearbyEntityListCallback.class);
        if (nearbyEntityListCallback != null) {
            nearbyEntityListCallback.onSelectNearbyEntityList(getSelectNearbyEntityList(currentBuildingId));
        }
    }

    /** The entity zones of the building that the engine was told of (setAssistPosSelectedNearbyEntity). */
    public static SelectNearbyEntityList getSelectNearbyEntityList(int buildingId) {
        List<EntityZone> entityZones = new ArrayList<>();
        for (EntityZone entityZone : NavigationManager.ENTITY_ZONES) {
            if (entityZone.buildingId == buildingId) {
                entityZones.add(entityZone);
            }
        }
        return new SelectNearbyEntityList(buildingId, entityZones);
    }

    //endregion
}
