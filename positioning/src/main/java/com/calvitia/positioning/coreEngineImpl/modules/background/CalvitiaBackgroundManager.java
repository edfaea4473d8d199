/*
 * Keeps one process-wide instance that counts started activities and turns Android activity
 * lifecycle callbacks into foreground and background events. init takes the Application from
 * Params, resets the count and state, stores the listener and registers for callbacks; stop
 * unregisters and drops the listener. A start that takes the count from zero signals foreground. A
 * stop that brings it to zero or below signals background. lastKnownState records the last event
 * so it can be read from any thread without locking.
 */
package com.calvitia.positioning.coreEngineImpl.modules.background;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.common.Params;

/**
 * Follows the app's activities: the first one started means foreground, the last one stopped
 * means background.
 */
public class CalvitiaBackgroundManager implements Application.ActivityLifecycleCallbacks {

    public interface CalvitiaBackgroundManagerListener {
        void onAppForeground();

        void onAppBackground();
    }

    public enum LastKnownState {
        FOREGROUND, BACKGROUND, UNKNOWN
    }

    private static final CalvitiaBackgroundManager INSTANCE = new CalvitiaBackgroundManager();

    @Nullable
    private CalvitiaBackgroundManagerListener listener;
    /**
     * Every change to this count happens inside a synchronized method, so the instance lock guards
     * it.
     */
    private int startedActivities;
    /**
     * Volatile because getLastKnownState is not synchronized; this lets it see the latest state
     * written by the lifecycle callbacks.
     */
    private volatile LastKnownState lastKnownState = LastKnownState.UNKNOWN;

    private CalvitiaBackgroundManager() {
    }

    public static CalvitiaBackgroundManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(@NonNull CalvitiaBackgroundManagerListener listener) {
        // Params.getContext must return the Application object itself; any other Context makes
        // this cast throw ClassCastException.
        Application application = (Application) Params.getContext();
        // unregistered first so a second init does not deliver each event twice
        application.unregisterActivityLifecycleCallbacks(this);
        this.listener = listener;
        // The count restarts at 0, so activities started before init are not counted;
        // onActivityStopped handles their stops.
        startedActivities = 0;
        lastKnownState = LastKnownState.UNKNOWN;
        application.registerActivityLifecycleCallbacks(this);
    }

    public synchronized void stop() {
        // The null check turns a second stop, or a stop before init, into a no-op.
        if (listener != null) {
            ((Application) Params.getContext()).unregisterActivityLifecycleCallbacks(this);
            listener = null;
        }
    }

    public LastKnownState getLastKnownState() {
        return lastKnownState;
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        // Post-increment compares the old count. With 0 started, the first start makes it 1 and
        // fires foreground; a second start goes from 1 to 2 and fires nothing. The count still
        // rises when no listener is set.
        if (startedActivities++ == 0 && listener != null) {
            Logger.d("onActivityStarted: app in foreground");
            lastKnownState = LastKnownState.FOREGROUND;
            listener.onAppForeground();
        }
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        // an activity started before init is stopped with the count at 0
        if (--startedActivities <= 0 && listener != null) {
            // Clamp back to 0. If one activity is already running at init, its stop gives -1.
            // Without the clamp, the next start would go from -1 to 0 and skip the foreground
            // event.
            startedActivities = 0;
            Logger.d("onActivityStopped: app in background");
            lastKnownState = LastKnownState.BACKGROUND;
            listener.onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
