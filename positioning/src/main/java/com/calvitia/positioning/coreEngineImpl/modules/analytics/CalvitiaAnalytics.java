/*
 * Implements the engine's analytics session, mobile analytics, analytics and internal state
 * callbacks. The web client, database and sync manager given to the constructor are kept as final
 * fields for that work.
 */
package com.calvitia.positioning.coreEngineImpl.modules.analytics;

import com.calvitia.core.engine.AnalyticsCallback;
import com.calvitia.core.engine.AnalyticsSessionCallback;
import com.calvitia.core.engine.CoreEngineInternalStateCallback;
import com.calvitia.core.engine.MobileAnalyticsCallback;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.database.SyncManager;
import com.calvitia.positioning.core.network.WebApiClient;

/**
 * The engine's analytics callbacks.
 */
public class CalvitiaAnalytics implements AnalyticsSessionCallback, MobileAnalyticsCallback, AnalyticsCallback, CoreEngineInternalStateCallback {

    private final WebApiClient webApiClient;
    private final CalvitiaDb calvitiaDb;
    private final SyncManager syncManager;

    public CalvitiaAnalytics(WebApiClient webApiClient, CalvitiaDb calvitiaDb, SyncManager syncManager) {
        this.webApiClient = webApiClient;
        this.calvitiaDb = calvitiaDb;
        this.syncManager = syncManager;
    }
}
