/*
 * Saves the latest device connection state string in the default SharedPreferences under one fixed
 * key, in the same store BroadcastReceiverCache uses. Reads turn an empty or absent value into
 * null, and saves write synchronously with commit. BluetoothService reads and rewrites this state
 * in doWork and its handlers, so the value outlives any single call.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConnectionStatusCache {
    private final static String KEY_DEVICE_CONNECTION_STATE = "com.elsavik.fitcar.device_connection";

    /*
    * ***********************************
    * Utils
    * ***********************************
    * */

    protected static String getDeviceConnectionState(Context context) {
        // An absent key reads as "" and is then mapped to null, so callers must test for null
        // rather than for the empty string.
        String deviceConnectionState = getDeviceState(context);
        if (deviceConnectionState.length() == 0) {
            deviceConnectionState = null;
        }

        return deviceConnectionState;
    }

    protected static void saveDeviceConnectionState(Context context, String connectionState) {
        saveDeviceState(context, connectionState);
    }

    protected static void removeDeviceConnectionState(Context context, String connectionState) {
        String newDeviceConnectionState = "";

        // Saving an empty string means getDeviceConnectionState returns null afterwards.
        saveDeviceState(context, newDeviceConnectionState);
    }

    protected static boolean isConnectionStateExist(Context context, String connectionState) {
        String deviceConnectionState = getDeviceState(context);
        boolean result = false;
        // A substring test. With DEVICE_DISCONNECTED stored, "CONNECTED" also matches, since it is
        // contained in that string.
        if (deviceConnectionState.length() > 0 && deviceConnectionState.contains(connectionState)) {
            result = true;
        }

        return result;
    }

    // ************************************
    // Private methods
    // ************************************

    private static void saveDeviceState(Context context, String state) {
        SharedPreferences.Editor prefsEditor = getEditor(context);
        prefsEditor.putString(KEY_DEVICE_CONNECTION_STATE, state);
        // commit blocks until the write finishes, and its boolean result is ignored.
        prefsEditor.commit();
    }

    private static String getDeviceState(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String deviceState = prefs.getString(KEY_DEVICE_CONNECTION_STATE, "");

        return deviceState;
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
