/*
 * A lazily made singleton over a private SharedPreferences file named settings; the first
 * getInstance() needs SollavoApplication's context.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.v2.SollavoApplication;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceSettings {
    private static final String MIXPANEL_IDENTIFY_KEY = "mixPanelIdentify";
    private static PreferenceSettings instance;
    private final SharedPreferences preferences;

    private PreferenceSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings(SollavoApplication.getContext());
        }
        return instance;
    }

    public String getMixPanelIndentify() {
        // Null until an id has been stored; MixpanelAnalyticsTest expects a 43-character id here
        // after tracking.
        return preferences.getString(MIXPANEL_IDENTIFY_KEY, null);
    }

    public void setMixPanelIndentify(String id) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        preferences.edit().putString(MIXPANEL_IDENTIFY_KEY, id).apply();
    }
}
