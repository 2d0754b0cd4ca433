/*
 * Static wrappers over android.util.Log that put every message under one tag, so the app's output
 * can be filtered by that tag; the throwable variants pass the stack trace along.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log calls, all under one tag.
 */
public class Logger {
    private static final String TAG = "Sollavo";

    public static void logV(String msg) {
        Log.v(TAG, msg);
    }

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logI(String msg) {
        Log.i(TAG, msg);
    }

    public static void logW(String msg, Throwable throwable) {
        Log.w(TAG, msg, throwable);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static void logE(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }
}
