/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton. The only stored
 * value is the ApiVersion configuration, written as Gson JSON under one key and parsed back on
 * read. A caller can also register a listener for preference changes.
 */
package com.ixritec.imageartlab.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.ixritec.imageartlab.models.ApiVersion;
import com.google.gson.Gson;

/**
 * Reader/Writer class to mPreferences
 */
public final class PreferencesUtility {
    private static final String API_CONFIG = "api_version";
    private static PreferencesUtility sInstance;
    /**
     * Static and reassigned by every constructor call, so all instances share whichever
     * preferences were opened last.
     */
    private static SharedPreferences mPreferences;
    private static Context context;
    private ConnectivityManager connManager = null;

    public PreferencesUtility(final Context context) {
        this.context = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final PreferencesUtility getInstance(final Context context) {
        if (sInstance == null) {
            // The application context is held rather than the caller's, so the singleton does not
            // keep an activity alive.
            sInstance = new PreferencesUtility(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * @param apiVersion api config data
     */
    public void setApiVersion(final ApiVersion apiVersion) {
        Gson gson = new Gson();
        String json = gson.toJson(apiVersion);
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(API_CONFIG, json);
        // apply writes to disk in the background; the new value can be read back at once.
        editor.apply();
    }

    /**
     * Gets apiVersion config data from app preferences
     *
     * @return api config data
     */
    public ApiVersion getApiVersion() {
        Gson gson = new Gson();
        String apiVersionJson = mPreferences.getString(API_CONFIG, "");
        // Before any setApiVersion the stored string is the empty default. Gson returns null for
        // an empty string, so callers get null.
        return gson.fromJson(apiVersionJson, ApiVersion.class);
    }
}
