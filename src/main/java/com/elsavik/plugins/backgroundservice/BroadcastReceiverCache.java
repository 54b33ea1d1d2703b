/*
 * Keeps one device ID string in the app's default SharedPreferences under a single fixed key,
 * written with commit. Registering overwrites the value and unregistering stores an empty string,
 * so at most one entry is held at a time. Callers that keep several IDs must pack them into that
 * one string.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BroadcastReceiverCache {
    private final static String KEY_DEVICE_SN = "com.elsavik.fitcar.bt-device-temp";

    /*
    * ***********************************
    * Utils
    * ***********************************
    * */

    protected static String getRegisteredDevice(Context context) {
        // An absent or empty value comes back as an empty string, unlike ConnectionStatusCache,
        // which returns null in that case.
        String deviceIdInStorage = getDevice(context);
        if (deviceIdInStorage.length() == 0) {
            deviceIdInStorage = "";
        }

        return deviceIdInStorage;
    }

    protected static void registerDevice(Context context, String deviceId) {
        saveDevice(context, deviceId);
    }

    protected static void unregisterDevice(Context context) {
        String newServiceList = "";
        saveDevice(context, newServiceList);
    }

    protected static boolean isDeviceExist(Context context, String deviceId) {
        String deviceIdInStorage = getDevice(context);
        boolean result = false;
        // A substring test. With "A1,B2" stored, both "B2" and "2" match, and an empty deviceId
        // matches any non-empty stored value.
        if(deviceIdInStorage.length() > 0 && deviceIdInStorage.contains(deviceId)){
            result = true;
        }

        return result;
    }

    // ************************************
    // Private methods
    // ************************************

    private static void saveDevice(Context context, String deviceId) {
        SharedPreferences.Editor prefsEditor = getEditor(context);
        prefsEditor.putString(KEY_DEVICE_SN, deviceId);
        // commit writes synchronously and its boolean result is ignored.
        prefsEditor.commit();
    }

    private static String getDevice(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String deviceId = prefs.getString(KEY_DEVICE_SN, "");

        return deviceId;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        return prefsEditor;
    }
}
