/*
 * Connects the app layer to a native positioning engine that is reached only through static
 * CoreEngine, SensorDataManager, GeofenceManager and LicenceManager calls. initialize builds the
 * module objects (positioning, wireless, sensors, network, database, licence, analytics,
 * marketing) and hands them to processInitialization, which registers them as engine callbacks on
 * a single-thread executor and then starts the engine. The result comes back asynchronously;
 * success sets mIsInitialized and starts foreground/background tracking. startLocationServices
 * wires the sensing modules into the engine and starts positioning; incoming sensor and radio data
 * is queued on the same executor and dropped unless services are running. Most entry points check
 * isBeingDestroyed, mCoreEngineReady and CoreEngine.isBeingDestroyed and return an empty or
 * default value when any of them fails, and onDestroy tears everything down in a fixed order.
 */
package com.calvitia.positioning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.Lifecycle;

import com.calvitia.core.engine.AssistPosInputType;
import com.calvitia.core.engine.BleAdHocProp;
import com.calvitia.core.engine.BleData;
import com.calvitia.core.engine.CellMeasurement;
import com.calvitia.core.engine.Confidence;
import com.calvitia.core.engine.CoreEngine;
import com.calvitia.core.engine.DeviceType;
import com.calvitia.core.engine.GeofenceCallback;
import com.calvitia.core.engine.GeofenceManager;
import com.calvitia.core.engine.GeofenceTrigger;
import com.calvitia.core.engine.GnssAggregate;
import com.calvitia.core.engine.GpsReading;
import com.calvitia.core.engine.LatLng;
import com.calvitia.core.engine.LicenceManager;
import com.calvitia.core.engine.LicenceStatus;
import com.calvitia.core.engine.MapDataManager;
import com.calvitia.core.engine.CalvitiaInitializationCallback;
import com.calvitia.core.engine.MarketingEventCallback;
import com.calvitia.core.engine.Mercator;
import com.calvitia.core.engine.MercatorZone;
import com.calvitia.core.engine.MobileAnalyticsManager;
import com.calvitia.core.engine.Position;
import com.calvitia.core.engine.PropertyInfo;
import com.calvitia.core.engine.RoutePathType;
import com.calvitia.core.engine.SdkErrorType;
import com.calvitia.core.engine.SdkMode;
import com.calvitia.core.engine.SdkUpdateType;
import com.calvitia.core.engine.SelectNearbyEntityList;
import com.calvitia.core.engine.SensorDataManager;
import com.calvitia.core.engine.SensorType;
import com.calvitia.core.engine.ThrottleMode;
import com.calvitia.core.engine.ValidBlueDotCallback;
import com.calvitia.core.engine.ValidBlueDotErrorType;
import com.calvitia.core.engine.WifiConnectivityState;
import com.calvitia.core.engine.WifiData;
import com.calvitia.core.engine.WifiRttData;
import com.calvitia.core.engine.Zone;
import com.calvitia.core.engine.ZoneChangeConfirmationResponse;
import com.calvitia.positioning.core.database.CalvitiaDatabase;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.database.SyncManager;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.beans.DeviceInfo;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.calcs.MapCalc;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.core.utils.helpers.storage.InternalStorageApi;
import com.calvitia.positioning.coreEngineImpl.modules.analytics.CalvitiaAnalytics;
import com.calvitia.positioning.coreEngineImpl.modules.background.CalvitiaBackgroundManager;
import com.calvitia.positioning.coreEngineImpl.modules.bleAdHoc.CalvitiaBleAdHoc;
import com.calvitia.positioning.coreEngineImpl.modules.geofences.CalvitiaMarketing;
import com.calvitia.positioning.coreEngineImpl.modules.licence.CalvitiaLicence;
import com.calvitia.positioning.coreEngineImpl.modules.network.CalvitiaNetwork;
import com.calvitia.positioning.coreEngineImpl.modules.positioning.CalvitiaPositioning;
import com.calvitia.positioning.coreEngineImpl.modules.sensors.CalvitiaSensors;
import com.calvitia.positioning.coreEngineImpl.modules.wireless.FusedGpsLocationManager;
import com.calvitia.positioning.coreEngineImpl.modules.wireless.CalvitiaWireless;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.SearchFilterHelpers;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.positioning.interfaces.AppForegroundBackgroundListener;
import com.calvitia.positioning.interfaces.SelectNearbyEntityListCallback;
import com.calvitia.positioning.navigation.NavigationCallback;
import com.calvitia.positioning.navigation.NavigationManager;
import com.calvitia.positioning.navigation.NavigationState;
import com.calvitia.positioning.routing.DistanceTime;
import com.calvitia.positioning.routing.Route;
import com.calvitia.positioning.routing.RoutePath;
import com.calvitia.positioning.routing.RoutePointInstruction;
import com.calvitia.positioning.routing.RouteRequest;
import com.calvitia.positioning.routing.RoutingConstraints;
import com.calvitia.positioning.routing.RoutingManager;
import com.calvitia.positioning.routing.RoutingOptions;
import com.calvitia.positioning.routing.RoutingRequestCallback;
import com.calvitia.positioning.routing.Waypoint;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Implements ValidBlueDotCallback so that startLocationServices can register this object with the
 * engine. Each valid-blue-dot change is then fanned out to the listeners in
 * mValidBlueDotStatusListeners.
 */
public class CalvitiaPrivateApi implements ValidBlueDotCallback {

    /**
     * Filled from DeviceInfo by setDeviceType during initialize and also copied into Params.userId
     * there. getUserId fills it lazily when it is still null.
     */
    @Nullable
    private String mUserId = null;

    /**
     * Volatile because it is read on the executor thread, on background-manager callbacks and on
     * engine callback threads. It becomes true at the start of initialize, before any module
     * exists, and false only in onDestroy. Most guards pair it with CoreEngine.isBeingDestroyed().
     */
    private volatile boolean mCoreEngineReady = false;

    /**
     * Created lazily by getRoutingManager once the engine is ready, then reused. onDestroy calls
     * its onDestroy and nulls the field.
     */
    @Nullable
    private RoutingManager mRoutingManager;
    /**
     * Created lazily by getNavigationManager under the same readiness guard as the routing
     * manager.
     */
    @Nullable
    private NavigationManager mNavigationManager;

    /**
     * The module fields below are built in initialize, except mCalvitiaBleAdHoc, which is built in
     * startLocationServices. They are handed to the engine as callbacks and nulled by onDestroy.
     * They are protected so subclasses can reach them.
     */
    @Nullable
    protected CalvitiaDatabase mCalvitiaDatabase;
    @Nullable
    protected CalvitiaAnalytics mCalvitiaAnalytics;
    @Nullable
    protected CalvitiaLicence mCalvitiaLicence;
    @Nullable
    protected CalvitiaPositioning mCalvitiaPositioning;

    /**
     * Rebuilt on every startLocationServices call that gets past the guards, and then registered
     * as the engine's BLE ad hoc callback.
     */
    @Nullable
    protected CalvitiaBleAdHoc mCalvitiaBleAdHoc;

    /**
     * Created only while null, in initialize or startLocationServices, through the overridable
     * createCalvitiaWireless. The same object is the engine's wireless callback, fills both of
     * calvitiaNetwork's wireless-info parameters and drives the GPS/cellular on/off switching for
     * off-premise restriction.
     */
    @Nullable
    protected CalvitiaWireless calvitiaWireless;

    /**
     * Rebuilt on every initialize that gets past its guards. onDestroy cancels it and nulls the
     * field.
     */
    @Nullable
    protected CalvitiaNetwork calvitiaNetwork;

    /**
     * Created only while null, through createCalvitiaSensors. On creation, each sensor it reports
     * as missing is announced to the engine as unavailable.
     */
    @Nullable
    protected CalvitiaSensors calvitiaSensors;
    @Nullable
    protected CalvitiaMarketing mCalvitiaMarketing;

    /**
     * Set true only by the engine's initialization onSuccess callback. It is cleared on init
     * failure, on an exception in the init task, and in onDestroy. It differs from
     * mCoreEngineReady, which is already true while initialization is still pending.
     */
    protected AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    /**
     * Becomes true only after CoreEngine.startLocationServices returns and false after
     * CoreEngine.stopLocationServices. skipSensorSignalData reads it, so sensor input is dropped
     * while it is false.
     */
    protected AtomicBoolean areLocationServicesRunning = new AtomicBoolean(false);

    /**
     * Taken with compareAndSet by both startLocationServices and stopLocationServices, so at any
     * moment at most one start or stop runs its engine call.
     */
    protected AtomicBoolean isStartLocationServicesInProgress = new AtomicBoolean(false);

    /**
     * Read by skipSensorSignalData; while true, incoming sensor and radio data is dropped.
     */
    private final AtomicBoolean isStopLocationServicesInProgress = new AtomicBoolean(false);
    /**
     * Set once in onDestroy and never reset, so after teardown this instance answers every guarded
     * call with its fallback value.
     */
    private final AtomicBoolean isBeingDestroyed = new AtomicBoolean(false);

    /* Used to queue all outstanding onSuccess callbacks when we have already started getting latest location */
    private final Queue<CoreApi.LocationServicesCallback> locationServicesCallbacks = new ConcurrentLinkedQueue<>();

    /**
     * A single-thread executor, so the tasks posted here (engine init, device info, every sensor
     * and radio input, distance estimates) reach the engine one at a time in submission order. It
     * is created lazily by getExecutorService.
     */
    private ExecutorService mExecutorService = null;
    /**
     * Used only by the periodic off-premise check that startLocationServices schedules.
     */
    private ScheduledExecutorService mScheduledExecutorService = null;

    // dev helper
    public static String developerServer = null;

    /**
     * Copied from CoreParams.simulatorPath. A non-empty path makes initializeEngine start the
     * engine simulator in place of CoreEngine.initialize.
     */
    @Nullable
    protected List<MercatorZone> simulatorUserPath = null;
    /**
     * Optional walk-speed factor for the simulator. When it is null, the simulator is started
     * through initializeSimulatorDefault.
     */
    @Nullable
    protected Float simulatorWalkSpeedMultiplier = null;

    /**
     * Built in initialize from the system ConnectivityManager and shared with CalvitiaAnalytics.
     * getSyncManager returns null before initialize and after onDestroy.
     */
    private SyncManager syncManager;

    private FusedGpsLocationManager fusedLocationManager;

    // is null by default
    @Nullable
    private AppForegroundBackgroundListener appForegroundBackgroundListener;

    /**
     * Process-wide singleton. Its listener is installed only after the engine reports a successful
     * initialization. Its last known state drives the periodic off-premise check, and onDestroy
     * stops it.
     */
    private final CalvitiaBackgroundManager calvitiaBackgroundManager = CalvitiaBackgroundManager.getInstance();

    /**
     * A CopyOnWriteArrayList, so listeners may add or remove themselves while
     * onValidBlueDotStateChange is iterating. It is a list, so adding the same listener twice
     * delivers each event to it twice.
     */
    private final List<ValidBlueDotCallback> mValidBlueDotStatusListeners = new CopyOnWriteArrayList<>();

    /**
     * A concurrent set, so adding the same listener twice keeps a single entry. Engine zone-change
     * requests are delivered to every listener in the set.
     */
    private final Set<Consumer<ZoneChangeConfirmation>> zoneChangeConfirmationListeners = ConcurrentHashMap.newKeySet();
    /**
     * Read at each foreground/background event and by startLocationServices, which schedules the
     * periodic check only if this is true at that moment.
     */
    private boolean restrictOffPremiseBackgroundLocationScanning;
    /**
     * Set in initialize. Used for the analytics logging status, the licence login email, the
     * metadata repository, the last known position and entity lookups.
     */
    private CoreApi coreApi;
    private WebApiClient webApiClient;
    /**
     * Null until an off-premise stop. After that it holds whether GPS/cellular listening was active
     * before this class turned it off. The foreground path uses it to decide whether to turn
     * listening back on, then clears it so the next off-premise stop records the state afresh.
     */
    private Boolean originalGpsListeningStatus;

    /**
     * Protected, so instances come from subclasses or from this package. It only prepares Params
     * and internal storage; no engine work happens until initialize.
     */
    protected CalvitiaPrivateApi(Context context) {
        Logger.d("CalvitiaPrivateApi");
        initializeDependencies(context);

    }

    private void initializeDependencies(Context context) {
        // Params and InternalStorageApi receive the context here, before any module that may read
        // them is constructed.
        Params.initialize(context);
        InternalStorageApi.getInstance().initialize(context);
    }

    private void initAppForegroundBackgroundListener() {
        // Called from the engine's init onSuccess. On each event: return if tearing down; forward
        // to the engine only when initialized and ready; then notify the app listener; then apply
        // the off-premise rule. A failed native call is caught and logged, so the app listener and
        // the GPS switching still run.
        calvitiaBackgroundManager.init(new CalvitiaBackgroundManager.CalvitiaBackgroundManagerListener() {
            @Override
            public void onAppForeground() {
                Logger.i("onAppForeground: ");
                if (isBeingDestroyed.get()) {
                    return;
                }

                if (mIsInitialized.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                    try {
                        CoreEngine.onForeground();
                    } catch (Exception e) {
                        Logger.e(e, "onAppForeground: native call failed");
                    }
                }

                // The field is read at event time, so setAppForegroundBackgroundListener can swap
                // or clear the listener at any point.
                if (appForegroundBackgroundListener != null) {
                    appForegroundBackgroundListener.onAppForeground();
                }

                // Passing false takes the restore branch, which turns GPS/cellular listening back
                // on if it was stopped during the background stretch.
                updateOffPremiseBackgroundLocationScanning(false);
            }

            @Override
            public void onAppBackground() {
                Logger.i("onAppBackground: ");
                if (isBeingDestroyed.get()) {
                    return;
                }

                if (mIsInitialized.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                    try {
                        CoreEngine.onBackground();
                    } catch (Exception e) {
                        Logger.e(e, "onAppBackground: native call failed");
                    }
                }

                if (appForegroundBackgroundListener != null) {
                    appForegroundBackgroundListener.onAppBackground();
                }

                // Passing true may stop GPS/cellular listening when no property is nearby.
                updateOffPremiseBackgroundLocationScanning(true);
            }
        });
    }

    /**
     * This only acts when off-premise restriction is on. In background with no nearby properties,
     * GPS/cellular listening is stopped. In background with at least one nearby property,
     * listening is left as is. On return to foreground, listening restarts only if it was on when
     * it was first stopped in that background stretch.
     */
    private void updateOffPremiseBackgroundLocationScanning(boolean isAppBackground) {
        // With the restriction off, neither stopping nor restoring happens, so any GPS listening
        // state recorded earlier stays as it was.
        if (isBeingDestroyed.get() || !restrictOffPremiseBackgroundLocationScanning) {
            return;
        }

        if (isAppBackground) {
            // getNearbyProperties returns an empty set while the positioning module is absent, so
            // in that case listening is treated as off-premise and stopped.
            HashSet<Integer> nearbyProperties = getNearbyProperties();
            Logger.d("updateOffPremiseBackgroundLocationScanning: nearbyProperties count=%s", nearbyProperties.size());
            if (nearbyProperties.isEmpty()) {
                Logger.d("updateOffPremiseBackgroundLocationScanning: stopping listening to gps ");

                boolean listeningToGpsCellular = calvitiaWireless != null && calvitiaWireless.isGpsCellularListening();
                // Only the first stop in a background stretch records the state. Example:
                // listening is on, the first check records true and stops it; fifteen minutes
                // later the periodic check sees listening off but keeps true; on foreground,
                // listening restarts.
                if (originalGpsListeningStatus == null) {
                    originalGpsListeningStatus = listeningToGpsCellular;
                }
                // The stop call is made only when listening is on. calvitiaWireless is known to be
                // non-null here because listeningToGpsCellular is true only when it is.
                if (listeningToGpsCellular) {
                    calvitiaWireless.stopListeningGpsCellular();
                }
            } else {

                Logger.d("updateOffPremiseBackgroundLocationScanning: %s properties nearby, continueing to listening for gps", nearbyProperties.size());
            }
        } else {
            // put back everything to normal, enable GPS
            if (originalGpsListeningStatus != null && originalGpsListeningStatus && calvitiaWireless != null) {
                // Restarted only when listening was on before the first stop. A stretch that began
                // with listening off leaves it off.
                calvitiaWireless.startListeningGpsCellular();
            }
            // Cleared even when nothing was restarted, so the next background stretch records the
            // state afresh.
            originalGpsListeningStatus = null;
        }
    }

    /**
     * Null is accepted and stops the forwarding of foreground/background events to the app.
     */
    public void setAppForegroundBackgroundListener(@Nullable AppForegroundBackgroundListener appForegroundBackgroundListener) {
        this.appForegroundBackgroundListener = appForegroundBackgroundListener;
    }

    public boolean isDeveloperOptionsEnabled() {
        // Always false here. The method is public and not final, so a subclass can override it.
        return false;
    }

    public CoreApi getCoreApi() {
        // Null until initialize has stored the CoreApi it was given.
        return coreApi;
    }

    /*
     * Start Positioning and Navigation SDK.
     */
    public void initialize(@NonNull Context context, @NonNull CoreApi coreApi, @Nullable CoreParams params, @NonNull PropertyDownloadManager propertyDownloadManager, @NonNull CalvitiaDb calvitiaDb, @NonNull WebApiClient webApiClient, @NonNull CoreApi.CoreInitCallback callback) {
        // Guard order: tearing down gives failure 9001; already initialized gives immediate
        // success without touching any module; engine being destroyed gives failure 9001. The same
        // callback is also handed to the CalvitiaNetwork and CalvitiaLicence constructors and to
        // processInitialization.
        Logger.d("initializeCalvitiaPrivateApi:");
        if (isBeingDestroyed.get()) {

            callback.onFailure(new SdkError(9001));
            return;
        }
        if (isAlreadyInitialized()) {
            callback.onSuccess();
            return;
        }

        if (CoreEngine.isBeingDestroyed()) {
            callback.onFailure(new SdkError(9001));
            return;
        }
        // Set before any module is built, because setSensorAvailability, setDeviceType's task and
        // the init task all check this flag.
        mCoreEngineReady = true;
        // A null params is treated as not woken from deep sleep.
        CoreEngine.setAwokenFromDeepSleep(params != null && params.wasAwokenFromDeepSleep);

        this.coreApi = coreApi;
        this.webApiClient = webApiClient;

        // Update EngineFiles Directory
        File file = context.getFilesDir();
        // Both paths end with a separator. If the old directory exists and the new one does not,
        // the old one is renamed. If the rename fails, the old path is kept, so files already
        // there stay reachable. If both exist, the new path is used and the old one is left alone.
        String newDir = file.getPath() + File.separator + "coreEngineFiles" + File.separator;
        String oldDir = file.getPath() + File.separator + "cppFiles" + File.separator;

        File oldFile = new File(oldDir);
        File newFile = new File(newDir);
        if (oldFile.exists() && !newFile.exists()) {
            boolean success = oldFile.renameTo(newFile);
            if (!success) {
                Logger.w("Failed to migrate %s to %s, falling back to old path", oldDir, newDir);
                newDir = oldDir;
            }
        }
        final String enginePrivateFilePath = newDir;

        Logger.d("EngineFilesDir: %s", enginePrivateFilePath);

        try {
            File privateFile = new File(enginePrivateFilePath);

            //noinspection ResultOfMethodCallIgnored
            privateFile.mkdir();
        } catch (Exception e) {
            Logger.e(ErrorHelper.getError(e));
        }

        // Set here, before processInitialization queues the engine start.
        CoreEngine.setPrivateFileDirectory(enginePrivateFilePath);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        syncManager = new SyncManager(connectivityManager);

        // A new positioning module replaces any earlier one, while wireless and sensors are reused
        // if they already exist.
        mCalvitiaPositioning = new CalvitiaPositioning(context, webApiClient);

        if (calvitiaWireless == null) {
            calvitiaWireless = createCalvitiaWireless(context);
        }

        if (calvitiaSensors == null) {
            calvitiaSensors = createCalvitiaSensors(context);

            // mCoreEngineReady is already true at this point, so setSensorAvailability passes each
            // missing sensor to SensorDataManager as unavailable.
            for (SensorType missingSensor : calvitiaSensors.getMissingSensors()) {
                setSensorAvailability(missingSensor, false);
            }
        }
        // The network module also receives this instance and the init callback.
        calvitiaNetwork = new CalvitiaNetwork(context, propertyDownloadManager, this.webApiClient, calvitiaDb, this, callback);

        mCalvitiaDatabase = new CalvitiaDatabase(calvitiaDb);
        mCalvitiaLicence = new CalvitiaLicence(context, this.webApiClient, callback);
        mCalvitiaAnalytics = new CalvitiaAnalytics(this.webApiClient, calvitiaDb, syncManager);
        mCalvitiaMarketing = new CalvitiaMarketing();
        // Simulator settings are copied only when a simulator path is given, and blue-dot criteria
        // only when present; otherwise the engine keeps its own values.
        if (params != null) {
            if (params.simulatorPath != null) {
                simulatorUserPath = params.simulatorPath.path;
                simulatorWalkSpeedMultiplier = params.simulatorPath.walkSpeedModifier;
            }
            if (params.blueDotCriteria != null) {
                CoreEngine.setBlueDotCriteria(params.blueDotCriteria);
            }

        }
        // setDeviceType queues its engine calls before processInitialization queues the init task.
        // Because the executor has one thread, device info reaches the engine before
        // CoreEngine.initialize runs.
        setDeviceType(context, DeviceType.TYPE_ANDROID);

        processInitialization(context, callback);
    }

    /*
     * Starts Positioning.
     */
    public void startLocationServices(Context context, @NonNull CoreApi.LocationServicesCallback callback) {
        // Failure 9001 whenever this instance or the engine is tearing down, or initialize has not
        // marked the engine ready.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            callback.onFailure(new SdkError(9001));
            return;
        }

        // A start made after services are running succeeds at once and is not queued.
        if (areLocationServicesRunning.get()) {
            callback.onSuccess();
            return;
        }

        // The callback is queued before the in-progress check, so concurrent callers all wait on a
        // single start. Once the engine has started, each queued callback is taken from the queue
        // and told onSuccess, so one queued meanwhile is not lost.
        locationServicesCallbacks.add(callback);

        // Only the caller that wins compareAndSet does the start; the others return with their
        // callbacks queued.
        if (!isStartLocationServicesInProgress.compareAndSet(false, true)) {
            // Do not attempt to start again, there is already an attempt in progress.  all callers will get notified.
            return;
        }

        Logger.v("startLocationServices. NumListeners: %d", locationServicesCallbacks.size());

        if (mCalvitiaPositioning != null) {
            // The location-logging status is read afresh on each start, so a change made since the
            // last start takes effect here.
            mCalvitiaPositioning.enablePostUserPosition(coreApi.analytics().getLocationLoggingStatus());
        }

        mCalvitiaBleAdHoc = new CalvitiaBleAdHoc(context, this);

        // Created here if initialize did not create it, for example after an earlier path left it
        // null.
        if (calvitiaWireless == null) {
            calvitiaWireless = createCalvitiaWireless(context);
        }

        if (calvitiaSensors == null) {
            calvitiaSensors = createCalvitiaSensors(context);

            for (SensorType missingSensor : calvitiaSensors.getMissingSensors()) {
                setSensorAvailability(missingSensor, false);
            }
        }

        if (calvitiaNetwork != null) {
            // calvitiaWireless fills both wireless-info parameters of the network module.
            calvitiaNetwork.setWirelessInfo(calvitiaWireless, calvitiaWireless);
        }

        // All sensing and positioning callbacks are registered before
        // CoreEngine.startLocationServices, so the first events the engine emits already have
        // receivers.
        CoreEngine.setWirelessCallback(calvitiaWireless);

        CoreEngine.setInertialSensorCallback(calvitiaSensors);

        CoreEngine.setBleAdHocCallback(mCalvitiaBleAdHoc);

        CoreEngine.setPositioningCallback(mCalvitiaPositioning);

        CoreEngine.setBearingCallback(mCalvitiaPositioning);

        CoreEngine.setNearbyLocationChangeCallback(mCalvitiaPositioning);

        CoreEngine.setMarketingEventCallback(mCalvitiaMarketing);

        // This instance receives valid-blue-dot changes and passes them on in
        // onValidBlueDotStateChange.
        CoreEngine.setValidBlueDotCallback(this);

        // A fixed-delay task: the first run is 3 minutes after the start, then 15 minutes after
        // each run finishes. It repeats the off-premise rule from the background manager's last
        // known state, catching a user who leaves all properties while the app stays in the
        // background. Any other state does nothing.
        if (restrictOffPremiseBackgroundLocationScanning) {
            getScheduledExecutorService().scheduleWithFixedDelay(() -> {
                CalvitiaBackgroundManager.LastKnownState lastKnownState = calvitiaBackgroundManager.getLastKnownState();
                switch (lastKnownState) {
                    case FOREGROUND: {

                        updateOffPremiseBackgroundLocationScanning(false);

                        break;
                    }
                    case BACKGROUND: {
                        updateOffPremiseBackgroundLocationScanning(true);
                        break;
                    }
                    default: {

                    }
                }

            }, 3, 15, TimeUnit.MINUTES);
        }

        // Runs on the caller's thread, unlike engine initialization, which runs on the executor.
        CoreEngine.startLocationServices();

        // The running flag is set before the in-progress flag is released. A caller arriving in
        // between sees running and succeeds at once instead of waiting.
        areLocationServicesRunning.set(true);
        isStartLocationServicesInProgress.set(false);
        CoreApi.LocationServicesCallback queued;
        // Drains the queue on this thread, including callbacks added while the start was running.
        while ((queued = locationServicesCallbacks.poll()) != null) {
            queued.onSuccess();
        }
    }

    /*
     * Stops Positioning.
     */
    public void stopLocationServices(@Nullable CoreApi.LocationServicesCallback callback) {
        // The callback is optional. When it is null, the outcome is not reported at all.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            if (callback != null) {
                callback.onFailure(new SdkError(9001));
            }
            return;
        }
        // Stopping when nothing is running counts as success.
        if (!areLocationServicesRunning.get()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Uses the same in-progress flag as startLocationServices. While a start or another stop
        // holds the flag, this call reports success at once and makes no engine call.
        if (!isStartLocationServicesInProgress.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // The running flag is cleared only after the engine stops, so skipSensorSignalData keeps
        // accepting data until then.
        CoreEngine.stopLocationServices();
        isStartLocationServicesInProgress.set(false);
        areLocationServicesRunning.set(false);
        if (callback != null) {
            callback.onSuccess();
        }
        if (mCalvitiaPositioning != null) {
            // The blue dot is hidden after the caller has been told the stop succeeded.
            mCalvitiaPositioning.setPositionVisibility(false);
        }

    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * Registers the engine callbacks and initializes the engine on the background executor.
     */
    private void processInitialization(@NonNull Context context, @NonNull CoreApi.CoreInitCallback callback) {
        Logger.d("processInitialization: ");
        // The class Javadoc does not say that this is called only from initialize, after the
        // modules it registers have been built; the guards here repeat the teardown and
        // already-initialized checks.
        if (isBeingDestroyed.get()) {
            callback.onFailure(new SdkError(9001));
            return;
        }
        // mIsInitialized is true only after an earlier engine success, so a repeat call reports
        // success without registering callbacks again.
        if (mIsInitialized.get()) {
            Logger.d("processInitialization: already initialized. Returning... ");
            callback.onSuccess();
            return;
        }

        // A hook given a null engine. The base version does nothing.
        setupDeveloperOptionInitialization(context, null);

        // Every engine callback is registered inside this single executor task, before
        // initializeEngine runs. That way no engine event can arrive before its receiver is
        // attached. The result of initialization comes back asynchronously through the
        // CalvitiaInitializationCallback below, not through this task.
        getExecutorService().execute(() -> {
            try {
                // Checked again inside the task because onDestroy may run between queueing and
                // execution. The throw sends control to the catch block, which reports failure
                // 9001.
                if (!mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
                    throw new SdkException("Core positioning engine has a null instance");
                }

                CoreEngine.setNetworkCallback(calvitiaNetwork);

                CoreEngine.setDatabaseCallback(mCalvitiaDatabase);

                CoreEngine.setAnalyticsSessionCallback(mCalvitiaAnalytics);

                CoreEngine.setMobileAnalyticsCallback(mCalvitiaAnalytics);

                CoreEngine.setAnalyticsCallback(mCalvitiaAnalytics);

                CoreEngine.setCoreEngineInternalStateCallback(mCalvitiaAnalytics);

                // On success: mark initialized, start foreground/background tracking, then clear
                // the engine's init callback so it fires once. Both results are delivered on a
                // fresh HandlerThread, not the main thread, and the thread quits in finally even
                // if the app callback throws. UI work in the app callback needs its own post to
                // the main thread.
                CoreEngine.setInitializationCallback(new CalvitiaInitializationCallback() {
                    public void onSuccess() {
                        Logger.v("Initialize: (Received from) Engine: onSuccess");

                        mIsInitialized.set(true);
                        initAppForegroundBackgroundListener();
                        CoreEngine.setInitializationCallback(null);

                        // deliver the result on a dedicated thread
                        HandlerThread handlerThread = new HandlerThread("engine_init_success");
                        handlerThread.start();
                        new Handler(handlerThread.getLooper()).post(() -> {
                            try {
                                callback.onSuccess();
                            } finally {
                                handlerThread.quitSafely();
                            }
                        });
                    }

                    // Status updates during initialization are logged only; the app callback is
                    // not told about them.
                    public void onStatusUpdate(SdkUpdateType sdkUpdateType) {
                        Logger.v("Initialize: (Received from) Engine: onStatusUpdate (%s)", sdkUpdateType.name());
                    }

                    public void onFailure(SdkErrorType sdkErrorType) {
                        // The engine error type is mapped to an SdkError before it is delivered,
                        // and the unmapped name is logged next to it.
                        SdkError sdkError = SdkError.from(sdkErrorType);
                        Logger.v("Initialize: (Received from) Engine: onFailure (%s -> %s)", sdkErrorType.name(), sdkError);

                        mIsInitialized.set(false);

                        HandlerThread handlerThread = new HandlerThread("engine_init_failed");
                        handlerThread.start();
                        new Handler(handlerThread.getLooper()).post(() -> {
                            try {
                                callback.onFailure(sdkError);
                            } finally {
                                handlerThread.quitSafely();
                            }
                        });
                    }
                });

                CoreEngine.setLicenceRetrievalCallback(mCalvitiaLicence);

                CoreEngine.setLicenceStatusCallback(mCalvitiaLicence);

                // Null requests are ignored. Each listener receives the same
                // ZoneChangeConfirmation, which wraps this instance and the engine request.
                // Listeners run on whatever thread the engine calls back on.
                CoreEngine.setZoneChangeConfirmationCallback((zoneChangeConfirmationRequest) -> {

                    if (zoneChangeConfirmationRequest != null) {
                        Logger.d("processInitialization: zoneChangeConfirmationRequest=%s , zoneChangeConfirmationListeners size %s", StringsHelper.asString(zoneChangeConfirmationRequest), zoneChangeConfirmationListeners.size());

                        ZoneChangeConfirmation zoneChangeConfirmation = new ZoneChangeConfirmation(this, zoneChangeConfirmationRequest);
                        zoneChangeConfirmationListeners.forEach(each -> each.accept(zoneChangeConfirmation));
                    }
                });

                // Passes null; the base initializeEngine does not use its parameter.
                initializeEngine(null);

            } catch (Exception e) {
                // Any exception in this task, including one from initializeEngine, reports failure
                // 9001 directly on the executor thread rather than on a HandlerThread.
                Logger.e(e, "run: ");
                mIsInitialized.set(false);
                callback.onFailure(new SdkError(9001));
            }

        });

    }

    // no-op by default
    protected void setupDeveloperOptionInitialization(Context context, CoreEngine coreEngine) {
    }

    /**
     * attempt initialization
     *
     * @throws Exception upon failure
     */
    protected void initializeEngine(CoreEngine coreEngine) throws Exception {
        // Returns without calling any callback, so the init callback then gets no result from this
        // path.
        if (!mCoreEngineReady || isBeingDestroyed.get()) {
            Logger.w("initializeEngine: Cannot initialize engine due to a null instance.");
            return;
        }

        // The simulator is used only when the path has at least one point. A copy of the list is
        // passed, so later changes to simulatorUserPath do not reach the engine.
        boolean initializeSimulator = simulatorUserPath != null && !simulatorUserPath.isEmpty();


        if (initializeSimulator) {
            List<MercatorZone> userPath = new ArrayList<>(simulatorUserPath);
            if (simulatorWalkSpeedMultiplier != null) {
                CoreEngine.initializeSimulator(userPath, simulatorWalkSpeedMultiplier);
            } else {
                CoreEngine.initializeSimulatorDefault(userPath);
            }

            // Returns here so the real engine is not also initialized.
            return;
        }

        CoreEngine.initialize();
    }

    private void setDeviceType(@NonNull Context context, DeviceType deviceType) {
        // The user id is resolved on the caller's thread and stored in Params.userId at once. The
        // engine calls run later on the executor.
        if (isBeingDestroyed.get()) {
            return;
        }
        DeviceInfo deviceInfo = DeviceInfoUtils.getDeviceInfo(context);
        mUserId = deviceInfo.getUserId();
        Params.userId = mUserId;
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                // getOsBuildVersion is overridable. The API level is sent as text, for example 34
                // becomes "34".
                CoreEngine.setDeviceType(deviceType, mUserId, String.valueOf(getOsBuildVersion()));

                CoreEngine.setHardwareInfo(Build.MANUFACTURER, Build.MODEL);

                CoreEngine.setMobileSdkVersion(LibraryInfo.VERSION_NAME);

                // The login email is sent only when the licence API has one.
                String email = coreApi.licence().getEmailLogin();
                if (email != null) {
                    CoreEngine.setLoginEmail(email);
                }

                try {
                    // The package name is sent as the app name. A lookup failure is logged and the
                    // remaining device info is still sent.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String appName = packageInfo.packageName;
                    String appVersion = packageInfo.versionName;
                    CoreEngine.setMobileAppVersion(appName, appVersion);
                } catch (Exception e) {
                    Logger.e(e, "setDeviceType: ");
                }


                DeviceInfo.ScreenRes screenRes = deviceInfo.getScreenRes();
                CoreEngine.setScreenResolution(screenRes.widthPixel, screenRes.heightPixel, screenRes.pixelPerInch);

                // Sends a one-element list holding the carrier name.
                CoreEngine.setServiceProviders(new ArrayList<>(Arrays.asList(deviceInfo.getCarrierName())));
            } else {
                Logger.w("setDeviceType: Cannot set device type due to a null engine instance");
            }
        });
    }

    void setMobileAppVersion(String mobileAppName, String mobileAppVersion) {
        // Queued on the same single-thread executor as setDeviceType, so it runs after any device
        // info already queued and its values are the last the engine receives.
        if (isBeingDestroyed.get()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (!mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
                return;
            }
            CoreEngine.setMobileAppVersion(mobileAppName, mobileAppVersion);
        });
    }

    protected int getOsBuildVersion() {
        // Protected and overridable, so the OS level reported by setDeviceType can be replaced in
        // a subclass.
        return Build.VERSION.SDK_INT;
    }


    public ValidBlueDotErrorType getValidBlueDotErrorType() {
        // Returns NO_ERROR when the engine is unavailable, so callers cannot tell "not running"
        // apart from "no error".
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return ValidBlueDotErrorType.NO_ERROR;
        }

        return CoreEngine.getValidBlueDotErrorType();
    }

    public boolean addValidBlueDotStatusListener(ValidBlueDotCallback listener) {
        // Returns false while tearing down. Otherwise CopyOnWriteArrayList.add always returns
        // true, even for a listener already present.
        if (isBeingDestroyed.get()) {
            return false;
        }
        return mValidBlueDotStatusListeners.add(listener);
    }

    public boolean removeValidBlueDotStatusListener(ValidBlueDotCallback listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        if (isBeingDestroyed.get()) {
            return false;
        }
        return mValidBlueDotStatusListeners.remove(listener);
    }

    @Override
    public void onValidBlueDotStateChange(ValidBlueDotErrorType errorType) {
        // Runs on the engine's callback thread and calls every listener in list order.
        if (isBeingDestroyed.get()) {
            return;
        }
        Logger.v("ValidBlueDotErrorType: %s. NumListeners: %d", errorType.name(), mValidBlueDotStatusListeners.size());
        mValidBlueDotStatusListeners.forEach(listener -> listener.onValidBlueDotStateChange(errorType));
    }

    //region PreInit Accessors
    public SdkMode getSdkMode() {
        // Reports SDK_NAVIGATION whenever the engine is unavailable.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return SdkMode.SDK_NAVIGATION;
        }
        return CoreEngine.getSdkMode();
    }

    public String getUserId(Context context) {
        // Returns an empty string while tearing down or when context is null. Otherwise it returns
        // the cached id, reading DeviceInfo on first use; unlike setDeviceType, this path does not
        // update Params.userId.
        if (isBeingDestroyed.get() || context == null) {
            return "";
        }
        if (mUserId == null) {
            DeviceInfo deviceInfo = DeviceInfoUtils.getDeviceInfo(context);
            mUserId = deviceInfo.getUserId();
        }
        return mUserId;
    }

    public String getSessionId() {
        // An empty string stands for no engine session.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return "";
        }
        return CoreEngine.getSessionId();
    }

    boolean isAlreadyInitialized() {
        // True only if the engine confirmed initialization and neither side is tearing down.
        return mIsInitialized.get() && !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed();
    }

    //endregion

    HashSet<Integer> getNearbyProperties() {
        // Returns a fresh empty set, not a shared one, when no positioning module exists.
        return isBeingDestroyed.get() || mCalvitiaPositioning == null ? new HashSet<>() : mCalvitiaPositioning.getNearbyProperties();
    }

    public boolean isCoreEngineReady() {
        // Unlike most guards, this one ignores isBeingDestroyed; onDestroy clears
        // mCoreEngineReady, so it still returns false after teardown.
        return mCoreEngineReady && !CoreEngine.isBeingDestroyed();
    }


    @Nullable
    public RoutingManager getRoutingManager() {
        // Returns null while unavailable. The request methods below treat null by doing nothing,
        // so their callbacks are never called.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return null;
        }

        if (mRoutingManager == null) {
            // Built once with the metadata repository from coreApi and reused afterwards.
            mRoutingManager = new RoutingManager(coreApi.utilities().getMetaDataRepository());
        }

        return mRoutingManager;
    }


    @Nullable
    public NavigationManager getNavigationManager() {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return null;
        }

        if (mNavigationManager == null) {
            // Built once with the metadata repository and reused by all the navigation calls
            // below.
            mNavigationManager = new NavigationManager(coreApi.utilities().getMetaDataRepository());
        }

        return mNavigationManager;
    }

    @Nullable
    public MapDataManager getMapDataManager() {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return null;
        }

        // Fetched from the engine on each call; nothing is cached here.
        return CoreEngine.getMapDataManager();
    }

    public boolean isAnalyticsAvailable() {
        // The same three checks as the other engine guards, exposed so callers can test before
        // asking for analytics objects.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed();
    }

    @Nullable
    public MobileAnalyticsManager getMobileAnalyticsManager() {
        if (!isAnalyticsAvailable()) {
            return null;
        }
        return CoreEngine.getMobileAnalyticsManager();
    }


    public void getLocationOneShot(FusedGpsLocationManager.Listener listener, boolean highAccuracy) {
        // A null location is delivered synchronously while tearing down, or before any path has
        // created calvitiaWireless.
        if (isBeingDestroyed.get()) {
            listener.onNewLocation(null);
            return;
        }

        if (calvitiaWireless == null) {
            Logger.e("getLocationOneShot requested but LocationServices have not yet been started");
            listener.onNewLocation(null);
            return;
        }

        // highAccuracy is passed straight to the wireless module.
        calvitiaWireless.getGpsLocationOneShot(listener, highAccuracy);
    }

    public boolean addNearbyPropertyChangeListener(CoreApi.Location.NearbyPropertiesChangedListener listener) {
        // Delegation pattern used by the listener methods below: false while tearing down or
        // before initialize has built the positioning module, otherwise the module's own result.
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addNearbyPropertyChangeListener(listener);
    }

    public boolean removeNearbyPropertyChangeListener(CoreApi.Location.NearbyPropertiesChangedListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removeNearbyPropertyChangeListener(listener);
    }

    protected boolean addPositionListener(CoreApi.Location.PositionChangeListener positionChangeListener) {
        boolean success = !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addPositionChangeListener(positionChangeListener);
        // Logs the listener together with the result, to help trace listeners that failed to
        // register.
        Logger.d("addPositionListener: positionChangeListener=%s -> %s", positionChangeListener, success);
        return success;
    }

    protected boolean removePositionListener(CoreApi.Location.PositionChangeListener positionChangeListener) {
        Logger.d("removePositionListener: positionChangeListener=%s,  ", positionChangeListener);
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removePositionChangeListener(positionChangeListener);
    }

    @Nullable
    protected Position getLastPosition() {
        // Null both when no module exists and when the module has no position yet.
        return isBeingDestroyed.get() || mCalvitiaPositioning == null ? null : mCalvitiaPositioning.getLastPosition();
    }

    boolean addPositionAnimation(@NonNull CoreApi.Location.PositionAnimationListener positionAnimationListener) {
        // Same delegation as the listener methods above.
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addPositionAnimationChange(positionAnimationListener);
    }

    boolean removePositionAnimation(@NonNull CoreApi.Location.PositionAnimationListener positionAnimationListener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removePositionAnimationChange(positionAnimationListener);
    }

    boolean addPositionVisibilityChange(@NonNull CoreApi.Location.PositionVisibilityListener positionVisibilityListener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addPositionVisibilityChange(positionVisibilityListener);
    }

    boolean removePositionVisibilityChange(@NonNull CoreApi.Location.PositionVisibilityListener positionVisibilityListener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removePositionVisibilityChange(positionVisibilityListener);
    }

    Float getLastKnownPhoneHeading() {
        // Boxed so that null can mean "no module" or "no heading yet".
        return isBeingDestroyed.get() || mCalvitiaPositioning == null ? null : mCalvitiaPositioning.getLastKnownPhoneHeading();
    }

    boolean addPhoneHeadingChangeListener(@NonNull CoreApi.PhoneHeadingChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addPhoneHeadingChangeListener(listener);
    }

    boolean removePhoneHeadingChangeListener(@NonNull CoreApi.PhoneHeadingChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removePhoneHeadingChangeListener(listener);
    }


    Confidence getLastKnownPhoneHeadingAccuracy() {
        // Null while tearing down or before the positioning module exists.
        return isBeingDestroyed.get() || mCalvitiaPositioning == null ? null : mCalvitiaPositioning.getLastKnownPhoneHeadingAccuracy();
    }

    boolean addPhoneHeadingAccuracyChangeListener(@NonNull CoreApi.PhoneHeadingAccuracyChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addPhoneHeadingAccuracyChangeListener(listener);
    }

    boolean removePhoneHeadingAccuracyChangeListener(@NonNull CoreApi.PhoneHeadingAccuracyChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removePhoneHeadingAccuracyChangeListener(listener);
    }

    Float getLastKnownUserHeading() {
        // User heading is a separate value from phone heading; both are read from the positioning
        // module.
        return isBeingDestroyed.get() || mCalvitiaPositioning == null ? null : mCalvitiaPositioning.getLastKnownUserHeading();
    }

    boolean addUserHeadingChangeListener(@NonNull CoreApi.UserHeadingChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addUserHeadingChangeListener(listener);
    }

    boolean removeUserHeadingChangeListener(@NonNull CoreApi.UserHeadingChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removeUserHeadingChangeListener(listener);
    }

    Float getLastKnownFusedUserHeading() {
        // Fused user heading is a third value with its own listeners, also kept by the positioning
        // module.
        return isBeingDestroyed.get() || mCalvitiaPositioning == null ? null : mCalvitiaPositioning.getLastKnownFusedUserHeading();
    }

    boolean addFusedUserHeadingChangeListener(@NonNull CoreApi.FusedUserHeadingChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.addFusedUserHeadingChangeListener(listener);
    }

    boolean removeFusedUserHeadingChangeListener(@NonNull CoreApi.FusedUserHeadingChangeListener listener) {
        return !isBeingDestroyed.get() && mCalvitiaPositioning != null && mCalvitiaPositioning.removeFusedUserHeadingChangeListener(listener);
    }

    public int getWifiThrottleMode() {
        // Returns 0 when no wireless module exists; any other value comes from the wireless
        // module.
        return isBeingDestroyed.get() || calvitiaWireless == null ? 0 : calvitiaWireless.getWifiThrottleMode();
    }

    public boolean addWifiThrottleModeListener(@NonNull CoreApi.WifiThrottleModeChangeListener listener) {
        // False while tearing down or before any path has created calvitiaWireless.
        return !isBeingDestroyed.get() && calvitiaWireless != null && calvitiaWireless.addWifiThrottleModeListener(listener);
    }

    public boolean removeWifiThrottleModeListener(@NonNull CoreApi.WifiThrottleModeChangeListener listener) {
        return !isBeingDestroyed.get() && calvitiaWireless != null && calvitiaWireless.removeWifiThrottleModeListener(listener);
    }

    void setMissingSensorsCallback(CoreApi.Sensors.MissingSensorsCallback callback) {
        // Silently ignored while no sensors module exists, so it has no effect before initialize.
        if (!isBeingDestroyed.get() && calvitiaSensors != null) {
            calvitiaSensors.setMissingSensorsCallback(callback);
        }
    }

    void setSelectNearbyEntityListCallback(@NonNull SelectNearbyEntityListCallback callback) {
        Logger.d("setSelectNearbyEntityListCallback: ");
        // Dropped with a warning when the engine is unavailable; no callback is registered in that
        // case.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("setSelectNearbyEntityListCallback: mCoreEngine was null");
            return;
        }
        // Replaces any earlier engine callback, so only the latest SelectNearbyEntityListCallback
        // receives lists.
        CoreEngine.setSelectNearbyEntityListCallback(selectNearbyEntityList -> {
            Logger.d("run: setSelectNearbyEntityListCallback selectNearbyEntityList=%s", selectNearbyEntityList);
            if (selectNearbyEntityList != null) {
                Logger.d("setSelectNearbyEntityListCallback: currentState=%s, isAtLeastResume? %s", callback.lifecyclerOwner.getLifecycle().getCurrentState().name(), callback.lifecyclerOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
                // Lists arriving while the lifecycle owner is below RESUMED are dropped, not held
                // for later. Delivery is posted to the main thread.
                if (callback.lifecyclerOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.selectNearByEntity(selectNearbyEntityList));
                }
            }
        });
    }

    boolean addZoneChangeConfirmationListener(@NonNull AssistedPositioningImpl.ZoneChangeConfirmationListener listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        // The listener type is stored as a Consumer of ZoneChangeConfirmation in the shared set.
        return zoneChangeConfirmationListeners.add(listener);
    }

    boolean removeZoneChangeConfirmationListener(@NonNull AssistedPositioningImpl.ZoneChangeConfirmationListener listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        return zoneChangeConfirmationListeners.remove(listener);
    }

    /**
     * Requests a route from the routing manager; the result is delivered through the callback.
     *
     * @param routeRequest
     * @param routingRequestCallback
     */
    public void requestRoute(RouteRequest routeRequest, RoutingRequestCallback routingRequestCallback) {
        // Returns without calling routingRequestCallback while tearing down or while no routing
        // manager can be made.
        if (isBeingDestroyed.get()) {
            return;
        }
        RoutingManager routingManager = getRoutingManager();
        if (routingManager != null) {
            routingManager.requestRoute(routeRequest, routingRequestCallback);
        }
    }

    public void requestRouteForDistance(RouteRequest routeRequest, RoutingRequestCallback routingRequestCallback) {
        if (isBeingDestroyed.get()) {
            return;
        }
        RoutingManager routingManager = getRoutingManager();
        if (routingManager != null) {
            // The only difference from requestRoute is the extra false argument passed to
            // RoutingManager.requestRoute.
            routingManager.requestRoute(routeRequest, routingRequestCallback, false);
        }
    }


    public void startNavigationMode(Route route, RoutePathType routePathType, RoutingOptions routingOptions, RoutingConstraints routingConstraints, @Nullable NavigationCallback navigationCallback) {
        // navigationCallback may be null. The call is ignored while no navigation manager can be
        // made.
        if (isBeingDestroyed.get()) {
            return;
        }
        NavigationManager navigationManager = getNavigationManager();
        if (navigationManager != null) {
            navigationManager.startNavigationMode(route, routePathType, routingOptions, routingConstraints, navigationCallback);
        }
    }

    public void stopNavigationMode() {
        if (isBeingDestroyed.get()) {
            return;
        }
        // Getting the manager may create it just to stop navigation on an empty manager.
        NavigationManager navigationManager = getNavigationManager();
        if (navigationManager != null) {
            navigationManager.stopNavigationMode();
        }
    }


    public boolean addRoutingRequestListener(RoutingRequestCallback listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        RoutingManager routingManager = getRoutingManager();
        // False when no routing manager can be made, otherwise the manager's own result.
        return routingManager != null && routingManager.addRoutingRequestListener(listener);
    }

    public boolean removeRoutingRequestListener(RoutingRequestCallback listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        RoutingManager routingManager = getRoutingManager();
        return routingManager != null && routingManager.removeRoutingRequestListener(listener);
    }

    public boolean addNavigationListener(NavigationCallback listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        NavigationManager navigationManager = getNavigationManager();
        // False when no navigation manager can be made.
        return navigationManager != null && navigationManager.addNavigationListener(listener);
    }

    public boolean removeNavigationListener(NavigationCallback listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        NavigationManager navigationManager = getNavigationManager();
        return navigationManager != null && navigationManager.removeNavigationListener(listener);
    }

    @Nullable
    public RoutePointInstruction getCurrentInstruction() {
        // Null at each missing link: tearing down, no manager, or no navigation state yet.
        if (isBeingDestroyed.get()) {
            return null;
        }

        NavigationManager navigationManager = getNavigationManager();
        if (navigationManager == null) {
            return null;
        }

        NavigationState navState = navigationManager.getNavState();
        if (navState == null) {
            return null;
        }

        return navState.getCurInstruction();
    }

    @Nullable
    public RoutePath getCurrentRoutePath() {
        // Same null chain as getCurrentInstruction, returning the route path instead.
        if (isBeingDestroyed.get()) {
            return null;
        }
        NavigationManager navigationManager = getNavigationManager();
        if (navigationManager == null) {
            return null;
        }

        NavigationState navState = navigationManager.getNavState();
        if (navState == null) {
            return null;
        }

        return navState.getCurRoutePath();
    }

    void getDistanceTimeEstimate(MercatorZone mercatorZone, RoutingOptions routingOptions, Consumer<DistanceTime> consumer) {
        // Nothing is called at all while tearing down. Otherwise the synchronous overload runs on
        // the executor, and the consumer receives its result, possibly null, on the executor
        // thread.
        if (isBeingDestroyed.get()) {
            return;
        }
        getExecutorService().execute(() -> {
            DistanceTime distanceTime = getDistanceTimeEstimate(mercatorZone, routingOptions);
            consumer.accept(distanceTime);
        });
    }

    void getDistanceTimeEstimate(@NonNull MercatorZone start, @NonNull MercatorZone destination, @Nullable RoutingOptions routingOptions, @NonNull Consumer<DistanceTime> consumer) {
        if (isBeingDestroyed.get()) {
            return;
        }
        // Same pattern with an explicit start point instead of the last known position.
        getExecutorService().execute(() -> {
            DistanceTime distanceTime = getDistanceTimeEstimate(start, destination, routingOptions);
            consumer.accept(distanceTime);
        });
    }

    void getDistanceTimeEstimate(@NonNull Waypoint waypoint, @Nullable RoutingOptions routingOptions, @NonNull Consumer<DistanceTime> consumer) {
        if (isBeingDestroyed.get()) {
            return;
        }
        // Same pattern for a waypoint; the consumer receives the shortest candidate or null.
        getExecutorService().execute(() -> {
            DistanceTime distanceTime = getDistanceTimeEstimate(waypoint, routingOptions);
            consumer.accept(distanceTime);
        });
    }

    private static MercatorZone positionToMercatorZone(@NonNull Position position) {
        // Copies the ids and coordinates; every other MercatorZone field keeps its default.
        MercatorZone mz = new MercatorZone();
        mz.propertyId = position.propertyId;
        mz.buildingId = position.buildingId;
        mz.floorId = position.floorId;
        mz.x = position.x;
        mz.y = position.y;
        mz.z = position.z;
        return mz;
    }

    DistanceTime getDistanceTimeEstimate(MercatorZone mercatorZone, RoutingOptions routingOptions) {
        if (isBeingDestroyed.get()) {
            return null;
        }
        // Returns null when there is no routing manager, no last known position, or no
        // destination. The start is the last known position.
        RoutingManager routingManager = getRoutingManager();
        if (routingManager == null) {
            return null;
        }
        Position curPosition = coreApi.locations().getLastKnownPosition();
        if (curPosition == null) {
            return null;
        }

        if (mercatorZone == null) {
            // no destination to estimate against
            return null;
        }

        return routingManager.requestRouteEstimate(coreApi, positionToMercatorZone(curPosition), mercatorZone);
    }

    DistanceTime getDistanceTimeEstimate(@NonNull MercatorZone start, @NonNull MercatorZone destination, @Nullable RoutingOptions routingOptions) {
        if (isBeingDestroyed.get()) {
            return null;
        }

        // Needs only the routing manager, since both ends are given.
        RoutingManager routingManager = getRoutingManager();
        if (routingManager == null) {
            return null;
        }

        return routingManager.requestRouteEstimate(coreApi, start, destination);
    }

    DistanceTime getDistanceTimeEstimate(@NonNull Waypoint waypoint, @Nullable RoutingOptions routingOptions) {
        if (isBeingDestroyed.get()) {
            return null;
        }
        RoutingManager routingManager = getRoutingManager();
        if (routingManager == null) {
            return null;
        }
        Position curPosition = coreApi.locations().getLastKnownPosition();
        if (curPosition == null) {
            return null;
        }

        // One estimate is made from the current position to each non-null location and to each
        // entity zone whose entity and location resolve. The shortest distance wins. Example:
        // locations at 40 m and 25 m and an entity at 60 m give the 25 m estimate. No candidates
        // gives null.
        MercatorZone curMz = positionToMercatorZone(curPosition);
        List<DistanceTime> distanceTimes = new ArrayList<>();
        waypoint.getLocations().forEach(loc -> {
            if (loc != null) {
                distanceTimes.add(routingManager.requestRouteEstimate(coreApi, curMz, loc));
            }
        });

        waypoint.getEntityZones().forEach(ez -> {
            Entity entity = coreApi.properties().getEntity(ez.getPropertyId(), ez.getBuildingId(), ez.getEntityId());
            if (entity != null && entity.getLocation() != null) {
                distanceTimes.add(routingManager.requestRouteEstimate(coreApi, curMz, entity.getLocation()));
            }
        });

        // we need min distance
        return distanceTimes.stream().min(Comparator.comparingDouble(DistanceTime::getDistanceMeters)).orElse(null);
    }

    public void enableSnapBlueDotToRoute(boolean enable) {
        // Ignored while the engine is unavailable, so the setting is not remembered for later.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return;
        }
        CoreEngine.enableSnapBlueDotToRoute(enable);
    }

    public boolean isSnapBlueDotToRouteEnabled() {
        // Reads false while the engine is unavailable, whatever was set earlier.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed() && CoreEngine.isSnapBlueDotToRouteEnabled();
    }

    private boolean skipSensorSignalData() {
        // True while tearing down, while stopping, or whenever services are not running, so data
        // sent before startLocationServices finishes is discarded.
        return isBeingDestroyed.get() || isStopLocationServicesInProgress.get() || !areLocationServicesRunning.get();
    }

    public void addSensorData(SensorType sensorType, double eventTimestamp_ns, List<Float> values, int accuracy) {
        // Gating is in two stages: null input and the service state are checked on the caller's
        // thread, then engine readiness is checked again on the executor, because onDestroy may
        // run in between. The single executor thread keeps sensor samples in order.
        if (values == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                SensorDataManager.addSensorData(sensorType, eventTimestamp_ns, values, accuracy);
            } else {
                Logger.w("addSensorData: Cannot process SensorData due to a null engine instance");
            }
        });
    }

    public void addGpsReading(GpsReading reading) {
        // Same two-stage gate as addSensorData. Readings are forwarded as given.
        if (reading == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {

                SensorDataManager.addGpsReading(reading);

            } else {
                Logger.w("addGpsReading: Cannot process GpsReading due to a null engine instance");
            }
        });
    }

    @Deprecated
    public void addGpsCellularData(LatLng latLng, float accuracy) {
        // Same gate for the older lat/lng-and-accuracy input.
        if (latLng == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                SensorDataManager.addGpsCellularData(latLng, accuracy);
            } else {
                Logger.w("addGpsCellularData: Cannot process GpsCellular due to a null engine instance");
            }
        });
    }

    public void addGnssAggregate(GnssAggregate gnssAggregate) {
        // Same gate for GNSS aggregates.
        if (gnssAggregate == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                SensorDataManager.addGnssAggregate(gnssAggregate);
            } else {
                Logger.w("addGnssAggregate: Cannot process GnssAggregate due to a null engine instance");
            }
        });
    }

    public void addWifiData(List<WifiData> wifiDataVector) {
        // Same gate. An empty list passes the null check and is forwarded.
        if (wifiDataVector == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                SensorDataManager.addWifiData(wifiDataVector);
            } else {
                Logger.w("addWifiData: Cannot process Wifi due to a null engine instance");
            }
        });
    }

    public void addWifiRttData(List<WifiRttData> rttDataVector) {
        // Same gate for Wi-Fi RTT results.
        if (rttDataVector == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {

                SensorDataManager.addWifiRttData(rttDataVector);
            } else {
                Logger.w("addWifiRttData: Cannot process Wifi RTT due to a null engine instance");
            }
        });
    }

    public void onStationaryStateChange(boolean stationary, Float confidence, double unixTimeMs) {
        // Has no null check on its arguments. confidence is boxed and passed through as given.
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {

                SensorDataManager.addStationaryStateTransition(stationary, confidence, unixTimeMs);
            } else {
                Logger.w("onStationaryStateChange: Cannot process due to a null engine instance");
            }
        });
    }

    public void addCellTowerData(List<CellMeasurement> cellDataVector) {
        // Same gate for cell tower measurements.
        if (cellDataVector == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {

                SensorDataManager.addCellTowerData(cellDataVector);
            } else {
                Logger.w("addCellTowerData: Cannot process cellular due to a null engine instance");
            }
        });
    }

    public void updateThrottleStatus(ThrottleMode throttleMode) {
        // A throttle mode change is treated like sensor data, so it is also dropped while services
        // are not running.
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {

                SensorDataManager.updateThrottleStatus(throttleMode);
            } else {
                Logger.w("updateThrottleStatus: Cannot process Wifi due to a null engine instance");
            }
        });
    }

    public void onWifiConnectivityUpdate(WifiConnectivityState wifiConnectivityState) {
        // Connectivity changes are dropped, not buffered, while services are stopped.
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {

                SensorDataManager.onWifiConnectivityUpdate(wifiConnectivityState);
            } else {
                Logger.w("onWifiConnectivityUpdate: Cannot process WifiConnectivity due to a null engine instance");
            }
        });
    }

    public void addBleData(List<BleData> bleDataVector) {
        // Same gate for BLE scans.
        if (bleDataVector == null) {
            return;
        }
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                SensorDataManager.addBleData(bleDataVector);
            } else {
                Logger.w("addBleData: Cannot process Ble due to a null engine instance");
            }
        });
    }

    public void onBleAdHocDataReady(BleAdHocProp bleAdHocProp, byte[] bleServiceData) {
        // Has no null check on either argument; the raw service data bytes are forwarded
        // unchanged.
        if (skipSensorSignalData()) {
            return;
        }
        getExecutorService().execute(() -> {
            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                SensorDataManager.onBleAdHocDataReady(bleAdHocProp, bleServiceData);
            } else {
                Logger.w("onBleAdHocDataReady: Cannot process Ble AdHoc due to a null engine instance");
            }
        });
    }

    @Nullable
    public CalvitiaLicence getCalvitiaLicence() {
        // Null before initialize and after onDestroy.
        return mCalvitiaLicence;
    }

    public boolean addLicenceStatusChangeListener(CoreApi.Licence.LicenceStatusChangeListener listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        // False when no licence module exists.
        return mCalvitiaLicence != null && mCalvitiaLicence.addLicenceStatusChangeListener(listener);
    }

    public boolean removeLicenceStatusChangeListener(CoreApi.Licence.LicenceStatusChangeListener listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        return mCalvitiaLicence != null && mCalvitiaLicence.removeLicenceStatusChangeListener(listener);
    }

    @Nullable
    public LicenceStatus getLicenceStatus() {
        if (isBeingDestroyed.get()) {
            // While tearing down this reports AWAITING_VERIFICATION rather than null. Before
            // initialize it returns null.
            return LicenceStatus.AWAITING_VERIFICATION;
        }
        return mCalvitiaLicence != null ? mCalvitiaLicence.getCurrentLicenceStatus() : null;
    }

    @Nullable
    public String getLicenceStatusCode(LicenceStatus status) {
        if (isBeingDestroyed.get()) {
            // An empty string while tearing down, null without a licence module, otherwise the
            // module's message for status.
            return "";
        }
        return mCalvitiaLicence != null ? mCalvitiaLicence.getLicenceErrorMessage(status) : null;
    }

    public String getLicenceId() {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.v("getLicenceId: mCoreEngine was null");
            return "";
        }
        String licenceId = LicenceManager.getLicenceId();
        // A null id from the engine is turned into an empty string, so callers never see null.
        return licenceId != null ? licenceId : "";
    }

    /**
     * Calculates the distance between two locations
     */
    public double getDistance(Mercator m1, Mercator m2) {
        // Uses the engine when available, otherwise MathCalc.distance on the same two Mercator
        // points.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed() ? CoreEngine.getDistanceMercator(m1, m2) : MathCalc.distance(m1, m2);
    }

    /**
     * Calculates the distance between two locations
     */
    public double getDistance(LatLng l1, LatLng l2) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            // Without the engine, both points are projected with MapCalc.toMercator and measured
            // with MathCalc.distance. With the engine, the lat/lng pair is passed straight
            // through.
            Mercator m1 = MapCalc.toMercator(l1.latitude, l1.longitude);
            Mercator m2 = MapCalc.toMercator(l2.latitude, l2.longitude);
            return MathCalc.distance(m1, m2);
        }
        return CoreEngine.getDistanceLatLng(l1, l2);
    }

    public boolean isCalibration() {
        // False both when the engine is unavailable and when it runs in any mode other than
        // calibration.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed() && CoreEngine.getSdkMode() == SdkMode.SDK_CALIBRATION;
    }

    boolean isPointInPolygon(Mercator mercatorPoint, List<Mercator> polygonVector) {
        // False means either outside the polygon or engine unavailable; the two cases cannot be
        // told apart.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed() && CoreEngine.isPointInPolygon(mercatorPoint, polygonVector);
    }

    @Nullable
    public Zone findPropertyAndBuilding(Mercator point) {
        // Null when the engine is unavailable or when the engine finds no zone for the point.
        return isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed() ? null : CoreEngine.findPropertyAndBuilding(point);
    }

    boolean isPointWithinFloorBoundary(Mercator mercatorPoint, int floorId) {
        // False while the engine is unavailable, as for isPointInPolygon.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed() && CoreEngine.isPointWithinFloorBoundary(mercatorPoint, floorId);
    }

    double getDistFromPointToPolygon(Mercator mercatorPoint, List<Mercator> polygonPoints) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            // fall back to the distance to the polygon's centroid
            Mercator m = new Mercator();
            m.x = mercatorPoint.x;
            m.y = mercatorPoint.y;
            Mercator centroid = MathCalc.centroid(polygonPoints);
            return centroid != null ? MathCalc.distance(m, centroid) : Float.MAX_VALUE;
        }
        return CoreEngine.getDistFromPointToPolygon(mercatorPoint, polygonPoints);
    }

    double getTimestampMs() {
        // Returns 0 while the engine is unavailable.
        return isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed() ? 0 : CoreEngine.getTimestampMs();
    }

    /**
     * Filters and sorts the provided list of {@code ISearchable} elements based on the input string.
     *
     * @param input The string used for filtering and sorting the list of elements.
     * @param fullList The list of {@code ISearchable} elements to be filtered and sorted.
     * @return A new list containing filtered and sorted {@code ISearchable} elements.
     */
    List<ISearchable> filterAndSortSearchables(String input, @NonNull List<? extends ISearchable> fullList) {
        if(isBeingDestroyed.get()){
            // While tearing down, a copy of the whole list is returned unfiltered, so callers see
            // every item rather than none.
            return new ArrayList<>(fullList);
        }
        return SearchFilterHelpers.INSTANCE.filterAndSortSearchables(input, fullList);
    }

    /**
     * Filters the provided list of {@code ISearchable} elements based on the input string and match type.
     *
     * @param input The string used for filtering the list of elements.
     * @param fullList The list of {@code ISearchable} elements to be filtered.
     * @param includeExactMatch Determines the matching behavior.
     * @return A new list containing filtered {@code ISearchable} elements.
     */
    List<ISearchable> filterSearchableByMatchType(String input, @NonNull List<? extends ISearchable> fullList, Boolean includeExactMatch) {
        if(isBeingDestroyed.get()){
            // Same teardown fallback: an unfiltered copy of fullList.
            return new ArrayList<>(fullList);
        }
        return SearchFilterHelpers.INSTANCE.filterSearchableByMatchType(input, fullList, includeExactMatch);
    }

    /**
     * Filters the provided list of {@code ISearchable} elements based on the input string, matching on metadata.
     *
     * @param input The string used for filtering the list of elements.
     * @param fullList The list of {@code ISearchable} elements to be filtered.
     * @return A new list containing filtered {@code ISearchable} elements.
     */
    List<ISearchable> filterSearchableByMatchTypeOnMetadata(String input, @NonNull List<? extends ISearchable> fullList) {
        if(isBeingDestroyed.get()){
            // Same teardown fallback: an unfiltered copy of fullList.
            return new ArrayList<>(fullList);
        }
        return SearchFilterHelpers.INSTANCE.filterSearchableByMatchTypeOnMetadata(input, fullList);
    }

    /**
     * Performs fuzzy search on the provided list of {@code ISearchable} elements based on the input string.
     *
     * @param input The string used for fuzzy searching the list of elements.
     * @param fullList The list of {@code ISearchable} elements to be fuzzy searched.
     * @param resultSize The maximum number of matches to return.
     * @param threshold The minimum similarity score for the matches.
     * @param allowSecondPass Determines whether a second pass may augment the initial results.
     * @return A list of strings representing the fuzzy matched names.
     */
    List<String> getFuzzyMatchesForSearchable(String input, @NonNull List<? extends ISearchable> fullList, int resultSize, double threshold, boolean allowSecondPass){
        if(isBeingDestroyed.get()){
            // Unlike the filters, the fuzzy search returns an empty list while tearing down.
            return new ArrayList<>();
        }
        return SearchFilterHelpers.INSTANCE.getFuzzyMatchesForSearchable(input, fullList, resultSize, threshold, allowSecondPass);
    }

    public String deserializeCartoCssFilerId(final byte[] byteArrayData) {
        // Returns an empty string while the engine is unavailable.
        return !isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed() ? CoreEngine.deserializeCartoCssFilerId(byteArrayData) : "";
    }

    boolean registerMarketingEventListener(MarketingEventCallback listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        if (mCalvitiaMarketing != null) {
            // The result is the module's own registration result.
            boolean success = mCalvitiaMarketing.registerMarketingEventListener(listener);

            if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
                // The module is registered with the engine right away, so marketing events can
                // flow before startLocationServices, which registers it again.
                CoreEngine.setMarketingEventCallback(mCalvitiaMarketing);
            }

            return success;
        }

        return false;
    }

    boolean unRegisterMarketingEventListener(MarketingEventCallback listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }
        // Unregistering does not detach the module from the engine; it only updates the module's
        // listener list.
        return mCalvitiaMarketing != null && mCalvitiaMarketing.unRegisterMarketingEventListener(listener);
    }

    /**
     * Retrieve search entities by propertyId.
     *
     * @param propertyId The ID of the property.
     * @return A list of SearchEntity objects related to the given propertyId.
     */
    @NonNull
    @WorkerThread
    List<SearchEntity> getSearchEntityListByPropertyId(final int propertyId) {
        // Blocking repository call, hence WorkerThread. The map's values are copied and sorted by
        // SearchEntity's natural order. An empty list is returned while tearing down.
        if (isBeingDestroyed.get()) {
            return new ArrayList<>();
        }
        Logger.d("getSearchEntityListByPropertyId: propertyId=%s,  ", propertyId);

        MetadataRepository metadataRepo = coreApi.utilities().getMetaDataRepository();
        final Map<String, SearchEntity> searchEntityMap = metadataRepo.getSearchEntitiesMap(propertyId);
        List<SearchEntity> searchEntities = new ArrayList<>(searchEntityMap.values());

        Collections.sort(searchEntities);
        return searchEntities;
    }

    public void setAssistPosSelectedCurrentLocation(AssistPosInputType inputType, MercatorZone selectedLocation) {
        // Assisted-positioning input is dropped with a warning while the engine is unavailable; it
        // is not queued.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("setAssistPosSelectedCurrentLocation: Cannot process due to a null engine instance");
            return;
        }
        CoreEngine.setAssistPosSelectedCurrentLocation(inputType, selectedLocation);
    }

    public void setAssistPosSelectedFloor(int floorId) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("setAssistPosSelectedFloor: Cannot process due to a null engine instance");
            return;
        }
        // The floor id is passed to the engine unchanged.
        CoreEngine.setAssistPosSelectedFloorEvent(floorId);
    }

    public void setAssistPosSelectedNearbyEntity(EntityZone selectedEntityZone) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("setAssistPosSelectedNearbyEntity: Cannot process due to a null engine instance");
            return;
        }

        // The entity zone is unwrapped to its engine form and given to the engine's
        // NavigationManager. That class is fully qualified because the routing-layer
        // NavigationManager is imported under the same name.
        com.calvitia.core.engine.NavigationManager.setAssistPosSelectedNearbyEntity(selectedEntityZone.engineEntityZone);
    }

    public void setAssistPosZoneChangeConfirmationResponse(ZoneChangeConfirmationResponse response) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("setAssistPosZoneChangeConfirmationResponse: Cannot process due to a null engine instance");
            return;
        }
        // Passes the user's answer to a zone-change confirmation request to the engine.
        com.calvitia.core.engine.NavigationManager.setAssistPosZoneChangeConfirmation(response);
    }

    @Nullable
    public SelectNearbyEntityList getSelectNearbyEntityList(int buildingId) {
        // Null while the engine is unavailable.
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("getSelectNearbyEntityList: Cannot process due to a null engine instance");
            return null;
        }

        return CoreEngine.getSelectNearbyEntityList(buildingId);
    }

    /**
     * An empty hook; foreground and background changes are handled through
     * calvitiaBackgroundManager.
     */
    void onResume() {
    }

    /**
     * An empty hook, like onResume.
     */
    void onPause() {
    }



    /**
     * Teardown order matters. Location services are stopped first, while the stop still runs, so the
     * engine stops and the blue dot is hidden. Then isBeingDestroyed is set so every public entry
     * point short-circuits from here on. Engine callbacks are detached while mCoreEngineReady is still
     * true, because removeAllEngineCallbacksExceptAnalytics checks that flag and would do nothing
     * afterwards. Only then is the ready flag cleared and the modules and executors released. A
     * second call returns at once.
     */
    protected void onDestroy() {

        if (isBeingDestroyed.get()) {
            return;
        }

        stopLocationServices(null);
        isBeingDestroyed.set(true);

        Logger.d("onDestroy: %s", this);

        // Cleared early so isAlreadyInitialized is false for the rest of the teardown.
        mIsInitialized.set(false);
        if (mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
            Logger.d("onDestroy: Destroying CoreEngine (from Java) - 1");

            removeAllEngineCallbacksExceptAnalytics(null);
            Logger.d("onDestroy: Destroying CoreEngine (from Java) - 2");

            Logger.d("onDestroy: Destroying CoreEngine (from Java) - 3");

        }

        mCoreEngineReady = false;
        Logger.d("onDestroy: Destroying CoreEngine (from Java) - 4");

        // The managers and modules are released only after the engine callbacks are detached and
        // the ready flag is cleared. Executor tasks that run before shutdownNow therefore see the
        // engine as not ready and skip engine calls.
        if (mRoutingManager != null) {
            mRoutingManager.onDestroy();
        }

        if (syncManager != null) {
            syncManager.onDestroy();
            syncManager = null;
        }

        if (calvitiaSensors != null) {
            calvitiaSensors.onDestroy();
            calvitiaSensors = null;
        }

        if (calvitiaWireless != null) {
            calvitiaWireless.onDestroy();
            calvitiaWireless = null;
        }

        if (calvitiaNetwork != null) {
            calvitiaNetwork.cancel();
            calvitiaNetwork = null;
        }

        if (mCalvitiaLicence != null) {
            mCalvitiaLicence.onDestroy();
        }

        // shutdownNow interrupts the running task and discards queued ones, so pending sensor data
        // and estimates are dropped.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
        }

        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdownNow();
        }

        // After this no more foreground/background events arrive. Events arriving earlier already
        // return at once because isBeingDestroyed is set.
        calvitiaBackgroundManager.stop();


        // Clearing the sets ensures no listener is called again even if a late engine event
        // arrives.
        zoneChangeConfirmationListeners.clear();
        mValidBlueDotStatusListeners.clear();

        mRoutingManager = null;
        mCalvitiaDatabase = null;
        mCalvitiaPositioning = null;
        mCalvitiaBleAdHoc = null;
        mCalvitiaAnalytics = null;
        mCalvitiaMarketing = null;
        mCalvitiaLicence = null;

        mExecutorService = null;
        mScheduledExecutorService = null;

        System.gc();
        System.runFinalization();

    }

    /**
     * Nulls every engine callback this class registers except setMobileAnalyticsCallback and
     * setAnalyticsCallback, which keep pointing at the analytics module. The analytics session and
     * internal-state callbacks are cleared even though they were also registered with
     * mCalvitiaAnalytics. The valid-blue-dot callback is not cleared here either. Does nothing if
     * the engine is not ready or is already being destroyed.
     */
    private void removeAllEngineCallbacksExceptAnalytics(CoreEngine coreEngine) {
        Logger.d("removeAllEngineCallbacksExceptAnalytics");
        // The coreEngine parameter is not read; only static CoreEngine calls are made.
        if (!mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            return;
        }

        CoreEngine.setAnalyticsSessionCallback(null);

        CoreEngine.setSelectNearbyEntityListCallback(null);

        CoreEngine.setZoneChangeConfirmationCallback(null);

        CoreEngine.setBearingCallback(null);

        CoreEngine.setBleAdHocCallback(null);

        CoreEngine.setCalibrationCallback(null);

        CoreEngine.setCoreEngineInternalStateCallback(null);

        CoreEngine.setDatabaseCallback(null);

        CoreEngine.setGeofenceCallback(null);

        CoreEngine.setInertialSensorCallback(null);

        CoreEngine.setLicenceRetrievalCallback(null);

        CoreEngine.setLicenceStatusCallback(null);

        CoreEngine.setInitializationCallback(null);

        CoreEngine.setMarketingEventCallback(null);

        CoreEngine.setNearbyLocationChangeCallback(null);

        CoreEngine.setNetworkCallback(null);

        CoreEngine.setPositioningCallback(null);

        CoreEngine.setTestModuleCallback(null);

        CoreEngine.setWirelessCallback(null);
    }

    @WorkerThread
    public Pair<List<Integer>, List<Integer>> loadPropertiesFromCms(List<PropertyInfo> propertyInfos) {
        Logger.d("loadPropertiesFromCms: ");
        // A null list, or a call while tearing down, gives two empty lists.
        if (propertyInfos == null || isBeingDestroyed.get()) {
            Logger.w("loadPropertiesFromCms: propertyInfos was null");
            return new Pair<>(new ArrayList<>(), new ArrayList<>());
        }

        List<Integer> propertyIds = new ArrayList<>();
        for (PropertyInfo propertyInfo : propertyInfos) {
            if (propertyInfo != null) {
                // Null entries are skipped. Duplicate ids stay in the list.
                propertyIds.add(propertyInfo.propertyId);
            }
        }
        Logger.v("loadPropertiesFromCms num: %d", propertyIds.size());
        final MetadataRepository metadataRepo = coreApi.utilities().getMetaDataRepository();
        Future<List<Integer>> savedPropIds = metadataRepo.getSavedPropertyIds(propertyIds);
        List<Integer> successIds = new ArrayList<>();
        try {
            // Blocks the caller until the repository answers. On ExecutionException or
            // InterruptedException the success list stays empty, so every id is reported as
            // failed.
            successIds = savedPropIds.get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.w(e, "loadPropertiesFromCms");
        }
        Logger.v("loadPropertiesFromCms successIds: %d", successIds.size());
        final List<Integer> failedIds = new ArrayList<>(propertyIds);
        // Failed ids are those not saved. Example: ids [1, 2, 3] with saved [1, 3] give ([1, 3],
        // [2]). removeAll drops every copy of a saved id.
        failedIds.removeAll(successIds);

        return new Pair<>(successIds, failedIds);
    }

    public void setSensorAvailability(SensorType missingSensor, boolean isAvailable) {
        // Silently dropped while the engine is not ready, so calls made before initialize sets
        // mCoreEngineReady have no effect.
        if (!isBeingDestroyed.get() && mCoreEngineReady && !CoreEngine.isBeingDestroyed()) {
            SensorDataManager.setSensorAvailability(missingSensor, isAvailable);
        }
    }

    @Nullable
    public CalvitiaWireless getCalvitiaWireless() {
        // Null until initialize or startLocationServices creates it, and after onDestroy.
        return calvitiaWireless;
    }

    @Nullable
    public CalvitiaSensors getCalvitiaSensorsService() {
        // Null until a sensors module is created, and after onDestroy.
        return calvitiaSensors;
    }

    protected CalvitiaSensors createCalvitiaSensors(Context context) {
        // Protected factory, called only while calvitiaSensors is null, so a subclass can supply
        // its own sensors module.
        return new CalvitiaSensors(context, this);
    }

    protected CalvitiaWireless createCalvitiaWireless(Context context) {
        // Protected factory, called only while calvitiaWireless is null.
        return new CalvitiaWireless(context, this);
    }


    public CalvitiaNetwork getNetworkCallback() {
        // Null before initialize and after onDestroy.
        return calvitiaNetwork;
    }

    public void restrictOffPremiseBackgroundLocationScanning(boolean restrict) {
        if (isBeingDestroyed.get()) {
            return;
        }
        Logger.d("restrictOffPremiseBackgroundLocationScanning: restrict=%s,  ", restrict);
        // Applies from the next foreground/background event. The periodic check exists only if
        // this was true when startLocationServices ran.
        this.restrictOffPremiseBackgroundLocationScanning = restrict;
    }


    public boolean addMagnetometerAccuracyListener(CoreApi.Sensors.MagnetometerAccuracyListener listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }

        // False when no sensors module exists.
        return calvitiaSensors != null && calvitiaSensors.addMagnetometerAccuracyListener(listener);
    }

    public boolean removeMagnetometerAccuracyListener(CoreApi.Sensors.MagnetometerAccuracyListener listener) {
        if (isBeingDestroyed.get()) {
            return false;
        }

        return calvitiaSensors != null && calvitiaSensors.removeMagnetometerAccuracyListener(listener);
    }

    public boolean getLastPositionVisibility() {
        if (isBeingDestroyed.get()) {
            return false;
        }
        // False while tearing down or when no positioning module exists.
        return mCalvitiaPositioning != null && mCalvitiaPositioning.getLastPositionVisibility();
    }

    //region Geofences

    /**
     * Adds the specified geofence {@code fence} to the geofences registered to the property.
     *
     * @param mercatorPropertyId
     * @param fence A geofence to add to the property's list of registered geofences.
     * @return {@code true} if {@code fence} was successfully added to the list,
     * {@code false} if there was an error in doing so.
     */
    public boolean addGeofence(int mercatorPropertyId, GeofenceTrigger fence) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("addGeofence: Cannot process geofence due to a null engine instance");
            return false;
        }

        // A static engine call; the property id is passed through unchanged.
        return GeofenceManager.addGeofence(mercatorPropertyId, fence);
    }

    /**
     * Adds the geofences contained in {@code fences} to the geofences registered to the property.
     *
     * @param mercatorPropertyId
     * @param fences A list of geofences to add to the property's list of registered geofences.
     * @return {@code true} if the geofences were successfully added,
     * {@code false} if there was an error in doing so.
     */
    public boolean addGeofences(int mercatorPropertyId, List<GeofenceTrigger> fences) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("addGeofences: Cannot process geofences due to a null engine instance");
            return false;
        }
        // The list is handed to the engine in one call.
        return GeofenceManager.addGeofences(mercatorPropertyId, fences);
    }

    /**
     * Removes the geofence with Id {@code fenceId} from the geofences registered to the property.
     *
     * @param mercatorPropertyId
     * @param fenceId the ID of the geofence.
     * @return {@code true} if the geofence {@code fenceId} was successfully removed,
     * {@code false} if there was an error in doing so.
     */
    public boolean removeGeofence(int mercatorPropertyId, String fenceId) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("removeGeofence: Cannot process geofence due to a null engine instance");
            return false;
        }
        // A false result may mean the engine is unavailable or that the engine itself reported an
        // error.
        return GeofenceManager.removeGeofence(mercatorPropertyId, fenceId);
    }

    /**
     * Removes all geofences registered to the property.
     *
     * @param mercatorPropertyId
     * @return {@code true} if the geofences were successfully removed,
     * {@code false} if there was an error in doing so.
     */
    public boolean removeAllGeofences(int mercatorPropertyId) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("removeAllGeofences: Cannot process geofence due to a null engine instance");
            return false;
        }
        // Clears only the given property's geofences.
        return GeofenceManager.removeAllGeofences(mercatorPropertyId);
    }

    /**
     * Register a {@code GeofenceCallback} callback to notify listeners when
     * registered geofences have fired.
     *
     * @param geofenceCallback Callback used by registered geofence listeners.
     * @return {@code true} if the callback was successfully registered,
     * {@code false} if there was an error in doing so.
     */
    public boolean setGeofenceCallback(final GeofenceCallback geofenceCallback) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.e("setGeofenceCallback failed due to null mCoreEngine");
            return false;
        }
        // Replaces any earlier geofence callback. removeAllEngineCallbacksExceptAnalytics clears
        // it during teardown.
        CoreEngine.setGeofenceCallback(geofenceCallback);
        return true;
    }


    /**
     * Enable or disable geofence processing on the engine
     *
     * @param enabled
     */
    public void setGeofenceEnabled(boolean enabled) {
        if (isBeingDestroyed.get() || !mCoreEngineReady || CoreEngine.isBeingDestroyed()) {
            Logger.w("setGeofenceEnabled: Cannot process due to a null engine instance");
            return;
        }

        // looked up reflectively since older engine versions lack setEnabled
        try {
            Method m = GeofenceManager.class.getMethod("setEnabled", boolean.class);
            // Invoking with a null target calls setEnabled as a static method. Exceptions thrown
            // inside setEnabled are also caught here and logged with the same message.
            m.invoke(null, enabled);
        } catch (Exception e) {
            Logger.w("setGeofenceEnabled: engine version does not support setEnabled yet");
        }

    }

    //endregion Geofences

    @NonNull
    protected ExecutorService getExecutorService() {
        // Created lazily, and again whenever the previous one was shut down. Because there is one
        // worker thread, tasks run in FIFO order across all callers.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        return mExecutorService;
    }

    @NonNull
    protected ScheduledExecutorService getScheduledExecutorService() {
        // Created lazily and recreated after shutdown, like the main executor.
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        return mScheduledExecutorService;
    }
}
