/*
 * Sends a periodic UDP heartbeat and keeps each one in the local database until the server
 * answers. The constructor records the caller's app state code and stores the instance ID and
 * Android ID in the "NativeStorage" preferences. initializeManager then schedules a task that
 * reconnects the shared UDPCommunicator, builds a comma-separated record, inserts it, sends it and
 * hands stalled rows to UnSync. stopHbManager closes the socket and shuts the scheduler down,
 * after which this instance cannot be started again.
 */
package com.elsavik.plugins.backgroundservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TzHeartbeatManager {

    /**
     * Static, so every manager in the process shares one communicator and one socket; stopping any
     * manager closes it for all of them.
     */
    static  UDPCommunicator objUDPCommunicator = new UDPCommunicator();
    static boolean ChkUDPtimeout = false;
    static long UDPTimeout = 0;
    static boolean UDPConnStatus = false;

    String TAG = "";
    Context mContext;
    TzDatabaseManager DbIns = null;
    String FROM_TAG = "";
    int msgver = 10;
    String IID = null;
    UnSync UnSyncIns = new UnSync();
    String msgtype = "H01";
    String MOBILE_OS = "android";

    int ACK = 0;
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    String MESSAGE = null;
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    SharedPreferences prefs = null;
    String AppState = "";
    String android_id;

    public TzHeartbeatManager(Context context,String from){
        mContext = context;
        FROM_TAG  = from;
        TAG = from;
        // AppState becomes the last field of every heartbeat: "1" from the activity, "3" from the
        // background service, and empty for any other tag.
        if(from.equals("TZ_FROM_ACTIVITY")) {
            AppState = "1";
        }
        else if(from.equals("TZ_FROM_BG")){
            AppState = "3";
        }
        DbIns = new TzDatabaseManager(context);
        prefs = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        IID =  InstanceID.getInstance(mContext).getId();
        try{
            android_id= Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e){
            Log.e("Exception in","Getting android id");
        }

        // The scheduled task reads both IDs back from preferences rather than from these fields.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AppId",IID);
        editor.commit();
        editor.putString("AndroidId",android_id);
        editor.commit();
    }

    boolean isNetworkAvailable(){
        Log.d(TAG,"isNetworkAvailable:");
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    private void SendUDPData(String data) {
        try {
            Log.d(TAG,"Sending Data :" +data);
            int resp = objUDPCommunicator.WriteUDP(data.getBytes(), data.getBytes().length);
            if(resp==0) {
                ChkUDPtimeout = true;
            }else
                System.out.println("Data sent successfully");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }


    /**
     * schduletime is only a fallback in seconds, since a stored HB_INTERVAL string wins. Parsing
     * happens outside the try, so a non-numeric value throws to the caller.
     */
    public void initializeManager(int schduletime){
        String hb_time = prefs.getString("HB_INTERVAL",null);
        int hb_interval;
        if(hb_time==null){
            hb_interval = schduletime;
        }else{
            hb_interval =  Integer.parseInt(hb_time);
        }
        Log.d(TAG,"initializeManager:");
        try{
            // The first run comes 1 second after scheduling, then every hb_interval seconds; for
            // example, HB_INTERVAL "30" gives runs at 1, 31 and 61 seconds. A period of zero or
            // less, or a call after stopHbManager, throws inside the try and is only logged.
            scheduler.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    Log.d(TAG,"Running Scheduler : UDP " + AppConfig.UDPServerIP +AppConfig.UDPServerPortS);
                    // Reconnecting on every tick closes the previous socket and opens a new one,
                    // while the reader thread started by the first connect keeps running.
                    objUDPCommunicator.ConnectUDP(AppConfig.UDPServerIP,String.valueOf(AppConfig.UDPServerPortS),DbIns);

                    // variables intialization
                    String userId = prefs.getString("UserID","");
                    String appid = prefs.getString("AppId","");
                    String android_id = prefs.getString("AndroidId","");
                    long time = System.currentTimeMillis();
                    Log.e(TAG,"DATA time"+time);
                    // The send time is the first field and also the seventh. ReadUDP passes the
                    // first field of each reply to the database delete, and the same time is given
                    // to insertData.
                    String DATA = time+","+android_id+","+ appid+","+ userId+","+msgver+","+msgtype+","
                            +time+","+MOBILE_OS+","+AppConfig.APP_VERSION+","+ AppConfig.APP_BRANDING_ID+"," + AppConfig.APP_ENV_IDENTIFIER+","+AppState;
                    Log.d("DATA TO SEND",":"+DATA);
                    // inserting in db
                    boolean InsertRes = DbIns.insertData(time,time,DATA,ACK);
                    if(InsertRes){
                        Log.d("DATABASE INSERTION",  "SUCCESSFULL");
                    }else{
                        Log.e("DATABASE INSERTION",  "FAILED");
                    }
                    SendUDPData(DATA);
                    //calling unsync
                    Cursor stallRec = DbIns.stalledRecords();
                    int stalled = stallRec.getCount();
                    stallRec.close();
                    Log.e("STALLED RECORDS",":"+stalled);
                    // A count of 1 never triggers a resend. From 2 upward, startUnsync writes
                    // every stalled row again over the same communicator, but only while a network
                    // is active.
                    if(stalled>1 && isNetworkAvailable()) {
                        Log.d("STALLED RECORDS"," FOUND !!!!!!!!!!!!");
                        UnSyncIns.startUnsync(DbIns, objUDPCommunicator);
                    }

                }
            }, 1, hb_interval, TimeUnit.SECONDS);
        }catch (Exception e){
            Log.e("Exception in","Starting scheduler");
        }
    }



    public void stopHbManager(){
        Log.d(TAG,"stopHbManager:  ");
        Log.e("ON DESTROY CALLED", "HEARTBEAT MANAGER STOPPED");
        // Closing also stops the reader thread, so a later ConnectUDP on this communicator starts
        // a fresh one.
        objUDPCommunicator.CloseUDP();
        try{
            // No further periodic runs start after shutdown, but a run already in progress
            // finishes.
            scheduler.shutdown();
        }catch (Exception e1){
            Log.e("Exception in","Shutdowning scheduler");
        }
    }



}
