/*
 * Serves the engine's licence callbacks. retrieveLicence posts the app's package name as JSON to
 * /licence and returns the server's reply text. onLicenceStatusChanged stores the status the
 * engine reports and notifies the app's listeners only when it differs from the stored one. The
 * status starts as AWAITING_VERIFICATION and is volatile, so getCurrentLicenceStatus reads the
 * latest value without locking. getLicenceErrorMessage maps a status to a fixed sentence, and
 * onDestroy removes all listeners.
 */
package com.calvitia.positioning.coreEngineImpl.modules.licence;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.core.engine.LicenceRetrievalCallback;
import com.calvitia.core.engine.LicenceStatus;
import com.calvitia.core.engine.LicenceStatusCallback;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fetches the licence from the server when the engine asks for it, and keeps the status the
 * engine reports.
 */
public class CalvitiaLicence implements LicenceRetrievalCallback, LicenceStatusCallback {

    private final Context context;
    private final WebApiClient webApiClient;
    private final CoreApi.CoreInitCallback initCallback;
    private final Set<CoreApi.Licence.LicenceStatusChangeListener> listeners = new CopyOnWriteArraySet<>();
    private volatile LicenceStatus currentStatus = LicenceStatus.AWAITING_VERIFICATION;

    public CalvitiaLicence(@NonNull Context context, @NonNull WebApiClient webApiClient, @NonNull CoreApi.CoreInitCallback initCallback) {
        this.context = context;
        this.webApiClient = webApiClient;
        this.initCallback = initCallback;
    }

    /**
     * The licence text the server gives this app, or null when the server refuses or fails.
     */
    @Nullable
    @Override
    public String retrieveLicence() {
        // Gson turns the one-entry map into {"packageName": "<app package>"}.
        String body = new Gson().toJson(Collections.singletonMap("packageName", context.getPackageName()));
        try {
            return webApiClient.post("/licence", body);
        } catch (Exception e) {
            Logger.e(e, "retrieveLicence: the server gave no licence");
            return null;
        }
    }

    @Override
    public void onLicenceStatusChanged(LicenceStatus status) {
        Logger.d("onLicenceStatusChanged: %s -> %s", currentStatus, status);
        // Repeated reports of the same status are dropped, so listeners hear each change once. For
        // example, VALID followed by VALID notifies them only the first time.
        if (status == currentStatus) {
            return;
        }
        currentStatus = status;
        listeners.forEach(each -> each.onLicenceStatusChange(status));
    }

    public LicenceStatus getCurrentLicenceStatus() {
        return currentStatus;
    }

    public boolean addLicenceStatusChangeListener(CoreApi.Licence.LicenceStatusChangeListener listener) {
        return listeners.add(listener);
    }

    public boolean removeLicenceStatusChangeListener(CoreApi.Licence.LicenceStatusChangeListener listener) {
        return listeners.remove(listener);
    }

    public String getLicenceErrorMessage(LicenceStatus status) {
        if (status == LicenceStatus.VALID) {
            return "The licence is valid.";
        }
        if (status == LicenceStatus.INVALID) {
            return "The licence is invalid: the server refused it or it does not cover this app.";
        }
        if (status == LicenceStatus.AWAITING_VERIFICATION) {
            return "The licence is awaiting verification.";
        }
        // Any other value, including null, falls through to this message because every comparison
        // above is by identity.
        return "Unknown licence status.";
    }

    public void onDestroy() {
        listeners.clear();
    }
}
