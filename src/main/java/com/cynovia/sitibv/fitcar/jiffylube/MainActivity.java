/*
 * Hosts the Cordova web app and records whether it is in the foreground in the "NativeStorage"
 * shared preferences under "AppState": "1" on resume, "2" on pause and destroy. onCreate opens
 * those preferences before the lifecycle methods that write them run, loads the launch URL and
 * starts a TzHeartbeatManager. onDestroy sends an E01/1002 event to EventService and stops that
 * manager if one was created.
 */
package com.cynovia.sitibv.fitcar.jiffylube;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.elsavik.plugins.backgroundservice.EventService;
import com.elsavik.plugins.backgroundservice.TzHeartbeatManager;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

public class MainActivity extends CordovaActivity
{
	SharedPreferences prefs = null;
	TzHeartbeatManager hbIns = null;
	/**
	 * Passed to initializeManager; 3 * 60 * 60 gives 10800.
	 */
	int time = 3 * 60 * 60; // 3hr

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lifecycle methods below dereference prefs, so it must be set here.
		prefs = getApplicationContext().getSharedPreferences("NativeStorage", MODE_PRIVATE);

		// enable Cordova apps to be started in the background
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
		}

		loadUrl(launchUrl);

		// Failures are only logged, so the app still starts. hbIns stays null if the constructor
		// throws, which is why onDestroy checks it.
		try
		{

			hbIns = new TzHeartbeatManager(this, "TZ_FROM_ACTIVITY");
			hbIns.initializeManager(time);
		}
		catch (Exception e)
		{
			LOG.d("Exception in initializing heartbeat :" + e, "");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AppState","2");
		// commit() writes synchronously, so the stored state is updated before this method
		// returns.
		editor.commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AppState","1");
		editor.commit();
	}

	@Override
	public void onDestroy()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AppState","2");
		editor.commit();

		super.onDestroy();

		// Using Explicit Intent to start service
		Intent eventIntent = new Intent(this, EventService.class);

		// A failure to start the service is only logged, so the heartbeat manager is still stopped
		// below.
		try
		{
			eventIntent.putExtra("EventType","E01");
			eventIntent.putExtra("EventCode","1002");
			getApplicationContext().startService(eventIntent);
		}
		catch (Exception ex)
		{
			Log.e("Excep in trigger event",String.valueOf(ex));
		}

		if(null != hbIns)
		{
			hbIns.stopHbManager();
		}

	}
}
