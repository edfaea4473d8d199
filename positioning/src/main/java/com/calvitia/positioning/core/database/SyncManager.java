/*
 * Holds an optional ConnectivityManager; onDestroy sets the reference to null so this object no
 * longer holds it.
 */
package com.calvitia.positioning.core.database;

import android.net.ConnectivityManager;

import androidx.annotation.Nullable;

public class SyncManager {

    @Nullable
    private ConnectivityManager connectivityManager;

    public SyncManager(@Nullable ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public void onDestroy() {
        connectivityManager = null;
    }
}
