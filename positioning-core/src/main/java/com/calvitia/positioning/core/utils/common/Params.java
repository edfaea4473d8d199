/*
 * Process-wide SDK state kept in static fields: the application Context stored by initialize, a
 * writable user id, and the environment number read from the SDK preferences file.
 */
package com.calvitia.positioning.core.utils.common;

import android.content.Context;

import com.calvitia.positioning.util.SharedPreferenceHelper;

public class Params {

    private static final String KEY_ENVIRONMENT = "ENVIRONMENT";

    private static Context context;

    public static String userId;

    public static void initialize(Context context) {
        // getContext returns null until this has run.
        Params.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** The stored environment setting; 0 is production. */
    public static int getEnvironment(Context context) {
        return new SharedPreferenceHelper(context).getSharedPreferences().getInt(KEY_ENVIRONMENT, 0);
    }
}
