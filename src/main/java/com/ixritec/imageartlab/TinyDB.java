/*
 * Persists string lists in the app's default preferences: putList turns a list into JSON text, and
 * getList parses that text back into a fresh ArrayList. The only state the two share is the
 * preferences object, so getList sees a list written without commitNow at once through the
 * in-memory preferences.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * String lists kept in the default SharedPreferences, each stored as a JSON array so any
 * character of a path survives.
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing or unreadable key gives a new empty list; the list is always the caller's to change.
     */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        // The null default marks a key that was never written, which stays distinct from a stored
        // empty array.
        String stored = preferences.getString(key, null);
        if (stored == null) return list;
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Drops any elements read before the bad one, so corrupt text always gives an empty
            // list, never part of a list.
            list.clear();
        }
        return list;
    }

    public void putList(String key, ArrayList<String> list) {
        putList(key, list, false);
    }

    /**
     * With commitNow the list is written before this returns; otherwise it is written in the
     * background.
     */
    public void putList(String key, ArrayList<String> list, boolean commitNow) {
        SharedPreferences.Editor editor = preferences.edit().putString(key, new JSONArray(list).toString());
        if (commitNow) editor.commit();
        else editor.apply();
    }
}
