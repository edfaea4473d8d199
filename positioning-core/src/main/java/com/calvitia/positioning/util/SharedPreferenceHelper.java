/*
 * Opens the private preferences file that Params and CoreApi's Analytics and Licence read; each
 * getSharedPreferences call asks the Context again and nothing is cached here.
 */
package com.calvitia.positioning.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's one preferences file. */
public class SharedPreferenceHelper {

    private static final String PREFERENCES_NAME = "calvitia_sdk";

    private final Context context;

    public SharedPreferenceHelper(Context context) {
        this.context = context;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
