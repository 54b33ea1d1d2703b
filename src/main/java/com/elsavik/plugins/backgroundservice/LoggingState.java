/*
 * Persists a single logging on/off flag in the app's default SharedPreferences. The getter reads
 * the flag and returns false when nothing has been saved, and the updater writes it through an
 * editor.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LoggingState {
	
	/**
	 * The logging state key used with SharedPreferences.
	 */
	private static final String KEY_LOGGING_STATE = "com.elsavik.fitcar.logging_state";
	
	protected static boolean getLoggingState(final Context context) {
		
		boolean loggingState = getAppLoggingState(context);
		return loggingState;
	}
	

	protected static void updateLoggingState(final Context context, final boolean loggingState) {
		saveAppLoggingState(context, loggingState);
	}
	
	private static void saveAppLoggingState(final Context context, final boolean state) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(KEY_LOGGING_STATE, state);
		
		// commit writes synchronously and returns only once the value is stored.
		editor.commit();
	}
	
	private static boolean getAppLoggingState(final Context context) {
		// Returns false until some value has been saved under this key.
		return getSharedPreferences(context).getBoolean(KEY_LOGGING_STATE, false);
	}
	
	private static SharedPreferences getSharedPreferences(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private static SharedPreferences.Editor getEditor(final Context context) {
		SharedPreferences sharedPrefs = getSharedPreferences(context);
		return sharedPrefs.edit();
	}

}
