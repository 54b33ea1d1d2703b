/*
 * Keeps registered device serials under one key in the default SharedPreferences. registerDevice
 * stores the given text as it is, replacing the old value. unregisterSelectedDevices and
 * isDeviceExist read that value as a JSON array of strings, so they rely on callers storing array
 * text. An empty string means nothing is registered.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedStorage {

    private static final String KEY_DEVICE_SN = "com.elsavik.fitcar.device";
    protected static void registerDevice(Context context, String deviceId) {
        saveDevice(context, deviceId);
    }

    protected static String getRegisteredDevice(Context context) {
        String deviceIdInStorage = getDevice(context);
        // The default "" becomes null, so callers see null when no device is stored.
        deviceIdInStorage = deviceIdInStorage.length()==0?null:deviceIdInStorage;
        return deviceIdInStorage;
    }

    protected static void unregisterDevice(Context context) {
        String newServiceList = "";
        // Stores "" rather than removing the key, which reads the same as a missing key through
        // getDevice.
        saveDevice(context, newServiceList);
    }

    protected static void unregisterSelectedDevices(JSONArray deviceNames, Context context) {
        String devicesListString = "";
        JSONArray devicesInStorage;
        try {
            String deviceIdInStorage = getDevice(context);
            // The stored value must be a JSON array of the serials as registered, e.g. passing
            // "1234" removes "1234". Text that is not a JSON array throws, and storage is left
            // unchanged.
            if (!deviceIdInStorage.equals("")) {
                devicesInStorage = new JSONArray(deviceIdInStorage);
            } else {
                devicesInStorage = new JSONArray();
            }
            if (devicesInStorage.length() > 0) {
                for (int i = 0; i < devicesInStorage.length(); i++) {
                    String deviceName = devicesInStorage.getString(i);
                    // Each stored entry is compared with every requested serial, so duplicate
                    // stored entries are all removed.
                    for (int j = 0; j < deviceNames.length(); j++) {
                        if (deviceName.equals(deviceNames.getString(j))) {
                            devicesInStorage.remove(i);
                            // Stay on this index, the next entry has moved into it
                            i--;
                            break;
                        }
                    }
                }
            }
            // Rewrites storage even when nothing matched, so an empty value becomes "[]", which
            // getRegisteredDevice then returns instead of null.
            devicesListString = devicesInStorage.toString();
            saveDevice(context, devicesListString);
        } catch (JSONException e) {

        }
    }

    protected static boolean isDeviceExist(Context context, String deviceId) {
        String deviceIdInStorage = getDevice(context);
        boolean result = false;
        // The stored text is a JSON array of strings, so a whole entry stands between quotes: "12"
        // does not match within "[\"123\"]".
        if (deviceIdInStorage.length() > 0 && deviceIdInStorage.contains("\"" + deviceId + "\"")) {
            result = true;
        }

        return result;
    }

    private static void saveDevice(Context context, String deviceId) {
        SharedPreferences.Editor sharedPres = getEditor(context);
        sharedPres.putString(KEY_DEVICE_SN, deviceId);
        // commit finishes the write before returning.
        sharedPres.commit();
    }

    private static String getDevice(Context context) {
        return getSharedPreferences(context).getString(KEY_DEVICE_SN, "");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        return sharedPrefs.edit();
    }
}
