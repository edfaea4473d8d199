/*
 * Construction order matters: CalvitiaPrivateApi is made before the web client, database, metadata
 * repository and download manager, and initialize passes those same instances on. The facades
 * returned by analytics, locations, properties, licence and utilities read these services or the
 * SDK preferences file. onDestroy simply forwards to CalvitiaPrivateApi. The nested interfaces
 * declare the callback and listener types.
 */
package com.calvitia.positioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.core.engine.Confidence;
import com.calvitia.core.engine.LicenceStatus;
import com.calvitia.core.engine.Mercator;
import com.calvitia.core.engine.Position;
import com.calvitia.core.engine.SensorType;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataSQLiteHelper;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.util.SharedPreferenceHelper;

import java.util.HashSet;
import java.util.List;

/**
 * The SDK's start: built by the app on its Context, it builds the shared services and hands them
 * to CalvitiaPrivateApi on initialize.
 */
public class CoreApi {

    private final Context context;
    private final WebApiClient webApiClient;
    private final CalvitiaDb calvitiaDb;
    private final MetadataRepository metadataRepository;
    private final PropertyDownloadManager propertyDownloadManager;
    private final CalvitiaPrivateApi privateApi;

    /**
     * Inner, non-static classes, so each reads this CoreApi's context and services; each accessor
     * returns the same instance every time.
     */
    private final Analytics analytics = new Analytics();
    private final Location location = new Location();
    private final Properties properties = new Properties();
    private final Licence licence = new Licence();
    private final Utilities utilities = new Utilities();

    public CoreApi(@NonNull Context context) {
        this.context = context;
        // built first: it initializes Params and internal storage
        privateApi = new CalvitiaPrivateApi(context);
        // Reads the static developerServer field once, after privateApi's constructor has run, so
        // its value at that moment is what the client gets.
        webApiClient = new WebApiClient(CalvitiaPrivateApi.developerServer);
        calvitiaDb = new CalvitiaDb(context);
        // The repository gets its own MetadataSQLiteHelper but shares the web client with the
        // download manager.
        metadataRepository = new MetadataRepository(new MetadataSQLiteHelper(context), webApiClient);
        propertyDownloadManager = new PropertyDownloadManager(webApiClient, calvitiaDb);
    }

    public void initialize(@Nullable CoreParams params, @NonNull CoreInitCallback callback) {
        Logger.d("initialize: ");
        // params may be null; the client, database and download manager built above are passed, so
        // the private API and the facades here share them.
        privateApi.initialize(context, this, params, propertyDownloadManager, calvitiaDb, webApiClient, callback);
    }

    public CalvitiaPrivateApi getPrivateApi() {
        return privateApi;
    }

    public void onDestroy() {
        privateApi.onDestroy();
    }

    public Analytics analytics() {
        return analytics;
    }

    public Location locations() {
        return location;
    }

    public Properties properties() {
        return properties;
    }

    public Licence licence() {
        return licence;
    }

    public Utilities utilities() {
        return utilities;
    }

    public class Analytics {
        public boolean getLocationLoggingStatus() {
            // Defaults to false when the key was never written.
            return new SharedPreferenceHelper(context).getSharedPreferences().getBoolean("LOCATION_LOGGING_ENABLED", false);
        }
    }

    public class Location {
        @Nullable
        public Position getLastKnownPosition() {
            // Asks CalvitiaPrivateApi on each call; the result may be null.
            return privateApi.getLastPosition();
        }

        public interface PositionChangeListener {
            void onPositionChange(Position position);
        }

        public interface PositionAnimationListener {
            void onPositionAnimation(Position position);
        }

        public interface PositionVisibilityListener {
            void onPositionVisibilityChange(boolean visible);
        }

        public interface NearbyPropertiesChangedListener {
            void onNearbyPropertiesChanged(HashSet<Integer> propertyIds);
        }
    }

    public class Properties {
        /** Bounds from the stored property list; null when the property is unknown. */
        @Nullable
        public PropertyInfo getInfo(int propertyId) {
            // bounds[0] is the south-west corner and bounds[1] the north-east, matching
            // PropertyInfo's constructor order.
            Mercator[] bounds = calvitiaDb.getPropertyDataTable().getBounds(propertyId);
            return bounds == null ? null : new PropertyInfo(bounds[0], bounds[1]);
        }

        @Nullable
        public Entity getEntity(int propertyId, int buildingId, String entityId) {
            // Looked up by the metadata repository from the three ids; may be null.
            return metadataRepository.getEntity(propertyId, buildingId, entityId);
        }
    }

    public class Licence {
        /** The stored login e-mail, or null. */
        @Nullable
        public String getEmailLogin() {
            return new SharedPreferenceHelper(context).getSharedPreferences().getString("AUTH_LOGIN_EMAIL", null);
        }

        public interface LicenceStatusChangeListener {
            void onLicenceStatusChange(LicenceStatus status);
        }
    }

    public class Utilities {
        /**
         * The same repository instance built in the constructor, not a copy.
         */
        public MetadataRepository getMetaDataRepository() {
            return metadataRepository;
        }
    }

    /**
     * Static, so these callback types need no CoreApi instance.
     */
    public static class Sensors {
        public interface MissingSensorsCallback {
            void onMissingSensors(List<SensorType> missingSensors);
        }

        public interface MagnetometerAccuracyListener {
            void onMagnetometerAccuracyChange(int accuracy);
        }
    }

    public interface CoreStatusUpdateCallback {
        void onStatusUpdate(SdkStatusUpdate update);
    }

    /**
     * Adds completion to the status updates: onSuccess, or onFailure with an SdkError, beside the
     * inherited onStatusUpdate.
     */
    public interface CoreInitCallback extends CoreStatusUpdateCallback {
        void onSuccess();

        void onFailure(SdkError error);
    }

    /**
     * Same success and failure methods as CoreInitCallback, without status updates.
     */
    public interface LocationServicesCallback {
        void onSuccess();

        void onFailure(SdkError error);
    }

    /**
     * Phone, user and fused user heading each have their own single-method listener taking a
     * float, so each can be a lambda.
     */
    public interface PhoneHeadingChangeListener {
        void onPhoneHeadingChange(float heading);
    }

    public interface UserHeadingChangeListener {
        void onUserHeadingChange(float heading);
    }

    public interface FusedUserHeadingChangeListener {
        void onFusedUserHeadingChange(float heading);
    }

    /**
     * Heading accuracy arrives as the engine's Confidence value, not a float.
     */
    public interface PhoneHeadingAccuracyChangeListener {
        void onPhoneHeadingAccuracyChange(Confidence confidence);
    }

    /**
     * The throttle mode is a plain int; its values are not defined here.
     */
    public interface WifiThrottleModeChangeListener {
        void onWifiThrottleModeChange(int throttleMode);
    }
}
