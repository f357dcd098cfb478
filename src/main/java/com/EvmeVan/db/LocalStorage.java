/*
 * Keeps small values in a private SharedPreferences file named local_storage, reached through one
 * lazily made instance. Getters read the whole stored map and convert whatever type they find, so
 * a value set by one setter can be read by another getter. Setters write at once with commit, and
 * a null value removes the key.
 */
package com.EvmeVan.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.EvmeVan.app.LtgApp;

/**
 * Small typed values that survive restarts (flags, sync dates, the API key). Kept in
 * SharedPreferences, apart from the database, since the database upgrade writes them.
 */
public class LocalStorage {

    private static LocalStorage instance;
    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        preferences = context.getSharedPreferences("local_storage", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage(LtgApp.getInstance());
        }
        return instance;
    }

    /** The text stored under the key, or null. */
    public String get(String key) {
        // Reading through getAll accepts any stored type: an int 5 comes back as "5", and a
        // boolean as "true".
        Object value = preferences.getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        Object value = preferences.getAll().get(key);
        // A missing key gives String.valueOf(null), the text "null", which parses to false; a
        // stored string "true" gives true.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public Integer getInteger(String key, int defaultValue) {
        Object value = preferences.getAll().get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            // A stored text such as "12" parses to 12; a missing key or a text like "abc" gives
            // the default.
            return value == null ? defaultValue : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Stores the text; null removes the key. */
    public void set(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }

    public void set(String key, Integer value) {
        if (value == null) {
            remove(key);
        } else {
            preferences.edit().putInt(key, value).commit();
        }
    }

    public void set(String key, Boolean value) {
        if (value == null) {
            remove(key);
        } else {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
