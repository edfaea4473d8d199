/*
 * Builds a DeviceInfo from three sources: a random UUID stored once in the SDK's shared
 * preferences and reused afterwards, the display's pixel size and density, and the network
 * operator name.
 */
package com.calvitia.positioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.calvitia.positioning.core.models.beans.DeviceInfo;
import com.calvitia.positioning.util.SharedPreferenceHelper;

import java.util.UUID;

public class DeviceInfoUtils {

    private static final String KEY_USER_ID = "USER_ID";

    /** The user id is made once and kept in the SDK's preferences. */
    @NonNull
    public static synchronized DeviceInfo getDeviceInfo(@NonNull Context context) {
        SharedPreferences preferences = new SharedPreferenceHelper(context).getSharedPreferences();
        String userId = preferences.getString(KEY_USER_ID, null);
        // A missing id means no earlier call stored one. Because the method is synchronized, two
        // threads in this process cannot both find it missing and create two different ids.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, userId).apply();
        }
        // densityDpi is what the pixelPerInch field of ScreenRes receives.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return new DeviceInfo(userId,
                new DeviceInfo.ScreenRes(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi),
                telephonyManager.getNetworkOperatorName());
    }
}
