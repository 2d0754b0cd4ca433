/*
 * Stores the application context in a static field when the process starts; getContext() is null
 * until onCreate has run.
 */
package com.sollavo.v2;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own.
 */
public class SollavoApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
