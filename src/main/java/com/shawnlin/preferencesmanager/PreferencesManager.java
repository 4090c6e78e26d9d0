package com.shawnlin.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/**
 * Handles SharedPreferences in a static type-safe way.
 * Setting and retrieving values in a much cleaner way.
 */
public class PreferencesManager {

    /**
     * Used when setName is never called.
     */
    private static final String DEFAULT_PREFS_NAME = "default_prefs";
    private static Gson gson = new Gson();
    /**
     * Static and shared by all instances: the last init() call decides which file every static
     * method uses.
     */
    private static SharedPreferences sharedPreferences;
    private Context context;
    private String prefsName = DEFAULT_PREFS_NAME;

    public PreferencesManager(Context context) {
        this.context = context;
    }

    /**
     * Clear all preferences in this file
     */
    public static void clear() {
        // Like every accessor here, does nothing before init(); apply() writes asynchronously.
        if (null != sharedPreferences) {
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * Get a boolean value from SharedPreferences.
     *
     * @param key Key to get value from
     * @return Stored value or false if no value present or if the
     * preferences file has not been initialized.
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Get a boolean value from SharedPreferences.
     *
     * @param key          Key to get value from
     * @param defaultValue Value to return if no value is present
     * @return Stored value or defaultValue if no value present or if
     * the preferences file has not been initialized.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // Before init() every getter returns defaultValue instead of throwing.
        return null != sharedPreferences ? sharedPreferences.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * Get a float value from SharedPreferences.
     *
     * @param key          Key to get value from
     * @param defaultValue Value to return if no value is present
     * @return Stored value or defaultValue if no value present or if
     * the preferences file has not been initialized.
     */
    public static float getFloat(String key, float defaultValue) {
        return null != sharedPreferences ? sharedPreferences.getFloat(key, defaultValue) : defaultValue;
    }

    /**
     * Get a int value from SharedPreferences.
     *
     * @param key          Key to get value from
     * @param defaultValue Value to return if no value is present
     * @return Stored value or defaultValue if no value present or if
     * the preferences file has not been initialized.
     */
    public static int getInt(String key, int defaultValue) {
        return null != sharedPreferences ? sharedPreferences.getInt(key, defaultValue) : defaultValue;
    }

    /**
     * Get a long value from SharedPreferences.
     *
     * @param key          Key to get value from
     * @param defaultValue Value to return if no value is present
     * @return Stored value or defaultValue if no value present or if the preferences file has not been initialized.
     */
    public static long getLong(String key, long defaultValue) {
        return null != sharedPreferences ? sharedPreferences.getLong(key, defaultValue) : defaultValue;
    }

    /**
     * Get an object stored as JSON.
     *
     * @param key Key to identify the object
     * @param c   The object's class
     * @return The object corresponding to the key or null if no object was found, found object is not convertible to T or preferences file has not been initialized
     */
    public static <T> T getObject(String key, Class<T> c) {
        // A missing key, an empty string and unparsable data all yield null.
        T result = null;

        String json = getString(key, null);
        if (null != json) {
            if (!json.isEmpty()) {
                try {
                    // A failed parse is retried through the TypeToken type; if that also fails,
                    // the stored entry is removed so later reads do not fail again.
                    result = gson.fromJson(json, c);
                } catch (JsonSyntaxException | ClassCastException e) {
                    try {
                        result = gson.fromJson(json, TypeToken.get(c).getType());
                    } catch (Exception e2) {
                        remove(key); // delete the corrupted object
                        result = null;
                    }
                } catch (Exception e) {
                    remove(key); // delete the corrupted object
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Get a String value from SharedPreferences.
     *
     * @param key          Key to get value from
     * @param defaultValue Value to return if no value is present
     * @return Stored value or defaultValue if no value present or if the preferences file has not been initialized.
     */
    public static String getString(String key, String defaultValue) {
        return null != sharedPreferences ? sharedPreferences.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Save a boolean value in SharedPreferences.
     *
     * @param key   Key to set value to
     * @param value Value to set in SharedPreferences
     */
    public static void putBoolean(String key, boolean value) {
        // Before init() writes are dropped, not queued.
        if (null != sharedPreferences) {
            sharedPreferences.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Save a float value in SharedPreferences.
     *
     * @param key   Key to set value to
     * @param value Value to set in SharedPreferences
     */
    public static void putFloat(String key, float value) {
        if (null != sharedPreferences) {
            sharedPreferences.edit().putFloat(key, value).apply();
        }
    }

    /**
     * Save a int value in SharedPreferences.
     *
     * @param key   Key to set value to
     * @param value Value to set in SharedPreferences
     */
    public static void putInt(String key, int value) {
        if (null != sharedPreferences) {
            sharedPreferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * Save a long value in SharedPreferences.
     *
     * @param key   Key to set value to
     * @param value Value to set in SharedPreferences
     */
    public static void putLong(String key, long value) {
        if (null != sharedPreferences) {
            sharedPreferences.edit().putLong(key, value).apply();
        }
    }

    /**
     * Save an object as JSON under a given key.
     *
     * @param key   The key to save the object under
     * @param value The object to save
     */
    public static <T> void putObject(String key, T value) {
        // A null value is ignored, leaving any earlier entry under the key in place.
        if (null != value) {
            putString(key, gson.toJson(value));
        }
    }

    /**
     * Save a String value in SharedPreferences.
     *
     * @param key   Key to set value to
     * @param value Value to set in SharedPreferences
     */
    public static void putString(String key, String value) {
        if (null != sharedPreferences) {
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Remove value with given key
     *
     * @param key The key of the value to be removed
     */
    public static void remove(String key) {
        if (null != sharedPreferences) {
            sharedPreferences.edit().remove(key).apply();
        }
    }

    /**
     * Must run before any static method; reads and writes before this see no file.
     */
    public PreferencesManager init() {
        sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        return this;
    }

    /**
     * Takes effect only if called before init(); renaming afterwards does not reopen the file.
     */
    public PreferencesManager setName(String name) {
        this.prefsName = name;

        return this;
    }
}
