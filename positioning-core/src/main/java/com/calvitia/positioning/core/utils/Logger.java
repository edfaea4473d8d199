/*
 * Sends messages to android.util.Log under one tag and formats them with String.format. Each level
 * has a plain form and a form that attaches a Throwable.
 */
package com.calvitia.positioning.core.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Calvitia";

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as it is, so a '%' in it is not read as a format
        // specifier.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /**
     * Logs at verbose level exactly as v does.
     */
    public static void vv(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void vv(Throwable t, String format, Object... args) {
        Log.v(TAG, format(format, args), t);
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void v(Throwable t, String format, Object... args) {
        Log.v(TAG, format(format, args), t);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void d(Throwable t, String format, Object... args) {
        Log.d(TAG, format(format, args), t);
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void i(Throwable t, String format, Object... args) {
        Log.i(TAG, format(format, args), t);
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void w(Throwable t, String format, Object... args) {
        Log.w(TAG, format(format, args), t);
    }

    /**
     * The message is logged without formatting.
     */
    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(TAG, format(format, args), t);
    }
}
