/*
 * Reads, writes and removes string values in the app's default SharedPreferences, adding a fixed
 * prefix to every key. Each call gets fresh preferences or a fresh editor from the two protected
 * helpers.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Static helpers over the default SharedPreferences. Every key gets KEY_PREFIX, e.g. "token" is
 * stored as "com.elsavik.fitcar_token".
 */
public class SharedCommonStorage {

    private static final String KEY_PREFIX = "com.elsavik.fitcar_";

    private static final String TAG = "SharedCommonStorage";

    /**
     * Writing Key/Value Pair
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor sharedPres = getEditor(context);
        sharedPres.putString(KEY_PREFIX + key, value);
        // commit writes synchronously before returning; its result is ignored here, unlike in
        // removeItem.
        sharedPres.commit();
    }

    /**
     * Read a Value based on key
     */
    public static String getString(Context context, String key) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        // A missing key yields "" rather than null.
        return sharedPrefs.getString(KEY_PREFIX + key, "");
    }

    /**
     * To remove a value from Shared Preference
     */
    public static boolean removeItem(final Context context, final String key) {
        SharedPreferences.Editor sharedPres = getEditor(context);
        boolean success = false;
        try {
            sharedPres.remove(KEY_PREFIX + key);
            // success stays false if remove or commit throws, and commit itself returns false when
            // the write fails.
            success = sharedPres.commit();
        } catch (Exception e) {
            Log.e(TAG, "Removing failed :", e);
        }
        return success;
    }

    protected static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        return sharedPrefs.edit();
    }
}
