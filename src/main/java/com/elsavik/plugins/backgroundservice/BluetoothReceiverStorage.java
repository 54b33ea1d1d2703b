/*
 * Keeps the registered device list as one JSON array string under a single key in the default
 * SharedPreferences. Callers read and write the whole list as text: registering overwrites it,
 * full removal stores an empty string, and selective removal reads, filters and rewrites it.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothReceiverStorage {
	private static final String KEY_DEVICE_SN = "com.elsavik.fitcar.bt-device";


	/**
	 * Returns an empty string when nothing has been saved.
	 */
	protected static String getRegisteredDevice(Context context) {
		String deviceId = getDevice(context);
		deviceId = deviceId.length() != 0 ? deviceId : "";
		return deviceId;
	}

	protected static void registerDevice(Context context, String deviceId) {
		saveDevice(context, deviceId);
	}

	protected static void unregisterDevice(Context context) {
		String newServiceList = "";
		saveDevice(context, newServiceList);
	}

	/**
	 * Removes stored entries that equal "DL-" plus a given serial, ignoring case; an empty stored
	 * value is treated as an empty array and saved back as "[]". Example: ["DL-A1","dl-b2"] with
	 * ["B2"] becomes ["DL-A1"]. On a parse error nothing is written.
	 */
	protected static void unregisterSelectedDevices(JSONArray deviceNames, Context context) {

		try{
			String deviceIdInStorage = getDevice(context);
			JSONArray devicesInStorage = !deviceIdInStorage.equals("") ? new JSONArray(deviceIdInStorage) :  new JSONArray();

			if(devicesInStorage.length() > 0){
				for(int i = 0; i < devicesInStorage.length(); i++){
					String deviceName = devicesInStorage.getString(i);

					for(int j = 0; j < deviceNames.length(); j++){
						if(deviceName.equalsIgnoreCase("DL-" + deviceNames.getString(j))){
							devicesInStorage.remove(i);
							// Stay on this index, the next entry has shifted into it
							i--;
							break;
						}
					}
				}
			}
			String newServiceList = devicesInStorage.toString();
			saveDevice(context, newServiceList);

		}catch (JSONException e){

		}
	}

	protected static boolean isDeviceExist(Context context, String device) {
		boolean hasDevice = false;
		String deviceIdInStorage = getDevice(context);
		if (deviceIdInStorage.length() > 0) {
			// A substring test on the stored JSON text, not a comparison of elements.
			hasDevice = deviceIdInStorage.contains(device);
		}
		return hasDevice;
	}

	/***************************************************
	 * Saved device Id
	 ***************************************************/

	private static void saveDevice(Context context, String deviceId) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(KEY_DEVICE_SN, deviceId);
		// commit writes synchronously, so a read later in the same broadcast sees the new value.
		editor.commit();
	}
	private static String getDevice(Context context) {
		SharedPreferences savedSession = getSharedPreferences(context);
		return savedSession.getString(KEY_DEVICE_SN, "");
	}

    /***************************************************
     * ALL HELPERS
     ***************************************************/

	private static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		SharedPreferences sharedPrefs = getSharedPreferences(context);
		return sharedPrefs.edit();
	}

}
