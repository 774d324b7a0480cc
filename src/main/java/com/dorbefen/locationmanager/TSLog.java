/*
 * Static wrappers that write to android.util.Log under the single tag TSLocationManager; notice,
 * box and boxRow write at info level with a text prefix, and log writes at debug level.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * The library's log, written through android.util.Log.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void notice(String message) {
        Log.i(TAG, "[notice] " + message);
    }

    public static void box(String message) {
        Log.i(TAG, "+--- " + message);
    }

    public static void boxRow(String message) {
        Log.i(TAG, "| " + message);
    }
}
