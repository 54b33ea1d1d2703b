/*
 * Stand-in for Red Folder's background-service core, which no package registry serves. It does
 * that framework's work for BluetoothService: a start intent's "config" extra (JSON text) goes to
 * setConfig, a "timerMilliseconds" extra above 0 runs doWork at that interval on a timer thread,
 * and the latest result and the configuration are handed to the web app's side.
 */
package com.red_folder.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BackgroundService extends Service {

    private static final String TAG = BackgroundService.class.getSimpleName();

    private final Object mResultLock = new Object();
    private JSONObject mLatestResult = null;
    private Timer mTimer = null;

    protected abstract JSONObject doWork();

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);

    protected abstract JSONObject initialiseLatestResult();

    protected void onTimerEnabled() {
    }

    protected void onTimerDisabled() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setLatestResult(initialiseLatestResult());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String config = intent.getStringExtra("config");
            if (config != null) {
                try {
                    setConfig(new JSONObject(config));
                } catch (JSONException e) {
                    Log.e(TAG, "config is not JSON: " + config);
                }
            }
            int milliseconds = intent.getIntExtra("timerMilliseconds", 0);
            if (milliseconds > 0) {
                enableTimer(milliseconds);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disableTimer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gets no binder in this stub, unlike Red Folder's framework, whose onBind returns
        // the AIDL API stub through which the plugin reads the latest result and the
        // configuration; here those come from calling getLatestResult and getConfiguration
        // directly.
        return null;
    }

    public JSONObject getLatestResult() {
        synchronized (mResultLock) {
            return mLatestResult;
        }
    }

    public JSONObject getConfiguration() {
        return getConfig();
    }

    private void setLatestResult(JSONObject result) {
        synchronized (mResultLock) {
            mLatestResult = result;
        }
    }

    private void enableTimer(int milliseconds) {
        disableTimer();
        mTimer = new Timer(TAG, true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                setLatestResult(doWork());
            }
        }, milliseconds, milliseconds);
        onTimerEnabled();
    }

    private void disableTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            onTimerDisabled();
        }
    }
}
