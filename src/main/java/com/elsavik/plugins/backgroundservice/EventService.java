/*
 * Turns app and device events, delivered as start intents, into comma-separated text records. Each
 * record goes to the database helper and, when the network check passes, is sent as one UDP
 * datagram. onCreate loads identifiers from preferences and build constants once, and
 * onStartCommand picks a record format from the EventType and EventCode extras. SendThread opens a
 * fresh socket, starts a UDPReadThread on it and then sends. The reader waits up to a second for a
 * reply and passes the reply's first field to the helper's delete; the record text and appstate
 * are fields shared by every start command of one instance.
 */
package com.elsavik.plugins.backgroundservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * A started-only service: each start intent builds at most one record and makes at most one send
 * attempt. The reader thread stops the service once a reply deletes exactly one row, or when its
 * receive fails.
 */
public class EventService extends Service {

    /**
     * Filled in onCreate. Every record repeats androidid, appid, userid and msgver in this order,
     * right after its leading timestamp.
     */
    String appid, userid , msgver, appstate ,appver ,androidid, mobileos;
    /**
     * DATA holds the most recently built record and is overwritten by each start command.
     * DeviceSerial keeps the last deviceName extra read by an E03 branch.
     */
    String appbranding,appenv, DeviceSerial , DATA;
    String btstate, IP ;
    String mobile_manufacturer,mobile_model,mobile_os_ver;
    SharedPreferences prefs;
    String messagever;
    Context context;
    /**
     * Both helpers are built in onCreate from the application context. In this class HBIns is used
     * only for the network check, while DBIns receives each record, the acknowledged delete and
     * the close call.
     */
    TzHeartbeatManager HBIns;
    TzDatabaseManager DBIns;
    /**
     * Holds only the most recent SendThread. Earlier threads are not tracked and run to completion
     * on their own.
     */
    SendThread sendThreadIns;
    UDPReadThread UDPReadThreadIns;

    /**
     * Server host and port are copied from AppConfig when the instance is constructed. SendThread
     * resolves the host name on its own thread, not here.
     */
    String UDPServerIP = AppConfig.UDPServerIP;
    int UDPServerPortS = AppConfig.UDPServerPortS;



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("HB", "SERVICE CREATED");
        context = this.getApplicationContext();
        DBIns = new TzDatabaseManager(context);
        HBIns = new TzHeartbeatManager(context, "EVENT TRIGGER");
        // Missing keys yield empty strings, so records still form, with empty fields instead of
        // the text null.
        prefs = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);

        appid = prefs.getString("AppId", "");
        userid = prefs.getString("UserID", "");
        appver = AppConfig.APP_VERSION;
        appbranding = AppConfig.APP_BRANDING_ID;
        appenv = AppConfig.APP_ENV_IDENTIFIER;
        androidid = prefs.getString("AndroidId", "");
        mobileos = AppConfig.MOBILE_OS;
        // The message version is fixed at 10 and is the fifth field of every record.
        msgver = "10";
        // appstate is loaded from preferences only here. Each E03 branch overwrites it with 3, and
        // that value then appears in every later record of this instance until onCreate runs
        // again.
        appstate = prefs.getString("AppState", "");
        mobile_manufacturer = AppConfig.MOBILE_MANUFRACTURER;
        mobile_model = AppConfig.MOBILE_MODEL;
        mobile_os_ver = AppConfig.OS_VERSION;


        Log.d("HB EVENT", "SERVICE CREATED");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("HB EVENT", "SERVICE STARTED");

        // EventType is read before the try block, so an intent with no extras bundle throws out of
        // this method instead of reaching the catch below.
        String EventType = intent.getExtras().getString("EventType");

        // Inside this block, any exception is logged and the method still returns
        // START_NOT_STICKY. For example, a missing EventCode extra makes equals throw on null.
        try{

            String EventCode;

            //------------EVENT ONE SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E01".equals(EventType)) {
                EventCode = intent.getExtras().getString("EventCode");
                String bluetoothState = intent.getExtras().getString("bluetoothState");
                String internetState = intent.getExtras().getString("internetState");
                String internetType = intent.getExtras().getString("internetType");

                // Records are built field by field. With time T the result reads
                // T,androidid,appid,userid,10,E01,T,1001,[bt,net,type],[os,ver,state,osver,maker,model],APP_OPENED.
                // APP_OPENED is the only record carrying the three connectivity extras and all six
                // device fields.
                if(EventCode.equals("1001")){ // APP OPENED
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E01" + "," + currenttime  + "," + EventCode + "," + "["+ bluetoothState + "," + internetState + "," + internetType +  "]" + "," + "[" + mobileos + "," + appver + "," + appstate + "," + mobile_os_ver + "," + mobile_manufacturer + "," + mobile_model + "]" + "," + "APP_OPENED";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    // The record goes to insertData whether or not a send follows. Both time
                    // arguments are the same timestamp that leads the record, and the last
                    // argument is 0.
                    DBIns.insertData(currenttime,currenttime,DATA,0);

                    // With no network only an error is logged, and nothing in this class retries
                    // the record later.
                    if(HBIns.isNetworkAvailable()) {
                        // The SendThread constructor starts the thread itself, so creating it is
                        // enough. getBytes uses the platform default charset, and the length
                        // passed is that byte count.
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }

                }else if(EventCode.equals("1002")){

                    //APP CLOSED
                    long currenttime = System.currentTimeMillis();
                    // Closing records carry an empty bracket group and only three device fields,
                    // so they contain fewer commas than APP_OPENED records.
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E01" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "APP_CLOSED";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

            }

            //------------EVENT TWO SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E02".equals(EventType)) {
                EventCode = intent.getExtras().getString("EventCode");

                if(EventCode.equals("2001")){ //BLUETOOTH ENABLED
                    long currenttime = System.currentTimeMillis();
                    // With time T, androidid A, appid B, userid U, appstate S, mobileos M and
                    // appver V, this yields T,A,B,U,10,E02,T,2001,[],[M,V,S],BLUETOOTH_ON.
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E02" + "," + currenttime  + "," + EventCode + "," + "["+ "" + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "BLUETOOTH_ON";
                    Log.e("HB EVENT", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }

                }else if(EventCode.equals("2002")){

                    //BLUETOOTH DISABLED
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E02" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "BLUETOOTH_OFF";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }

                }

            }


            //------------EVENT THREE SERVER TRIGGER --------------------------------------------------------------------------------------------

            if ("E03".equals(EventType)){
                EventCode = intent.getExtras().getString("EventCode");

                // The E03 codes are tested by separate ifs instead of else-if. Because the codes
                // differ, at most one branch runs, and a code not listed builds and sends nothing.
                if(EventCode.equals("3001")){
                    //              PAIRING REQUEST
                    DeviceSerial = intent.getExtras().getString("deviceName").toString();
                    // Setting appstate to 3 on the shared field means later non-E03 events from
                    // this instance also report 3.
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ DeviceSerial  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "ACTION_PAIRING_REQUEST";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3002")){
                    // PAIRED
                    DeviceSerial = intent.getExtras().getString("deviceName").toString();
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ DeviceSerial  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "PAIRED";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3003")){
                    // UNPAIRED
                    DeviceSerial = intent.getExtras().getString("deviceName").toString();
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ DeviceSerial  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "UNPAIRED";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3004")){
                    // CONNECTION_ESTABLISHED
                    DeviceSerial = intent.getExtras().getString("deviceName").toString();
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ DeviceSerial  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "CONNECTION_ESTABLISHED";
                    Log.d("HB EVENT", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3005")){
                    // CONNECTED
                    String TripNo = "";
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    // TripNo is always empty here and is preceded by a literal comma, so the group
                    // comes out as [,]. This branch reads no deviceName extra.
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ ","  + TripNo  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "CONNECTED";
                    Log.d("HB EVENT", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3006")){
                    // DISCONNECTED
                    DeviceSerial = intent.getExtras().getString("deviceName").toString();
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ DeviceSerial  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "DISCONNECTED";
                    Log.d("HB EVENT", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3008")){
                    // CONNECTION FAILED
                    String DeviceSerialNo = intent.getExtras().getString("deviceName");
                    String ReasonCode = intent.getExtras().getString("ReasonCode");
                    // A missing deviceName makes toString throw, so the event ends in the catch
                    // below before insertData is called.
                    DeviceSerial = DeviceSerialNo.toString();
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    // The bracket group holds the serial, then the reason: device D with reason R
                    // gives [D,R].
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ DeviceSerial + "," + ReasonCode + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "CONNECTION_FAILED";
                    Log.d("HB EVENT", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("3009")){
                    // DEVICE NOT FOUND
                    appstate = "3";
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E03" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "DEVICE_NOT_FOUND";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }



            }

            //------------EVENT FOUR SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E04".equals(EventType)){}

            //------------EVENT FIVE SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E05".equals(EventType)){
            }


            //------------EVENT SIX SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E06".equals(EventType)) {
                EventCode = intent.getExtras().getString("EventCode");
                // The type extra is consulted only for code 6001; code 6002 ignores it.
                String LoginType = intent.getExtras().getString("type");

                if(EventCode.equals("6001")){
                    long currenttime = System.currentTimeMillis();

                    // The three type checks are separate ifs. A type other than 1, 2 or 3 leaves
                    // DATA holding the previous record of this instance (null on a fresh one), and
                    // that value flows into the steps below. A null type throws into the catch.
                    if(LoginType.equals("1")){
                        // LOGGED IN BY ONBOARDING
                        DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E06" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "LOGGED_IN_BY_ONBOARDING";
                    }if(LoginType.equals("2")){
                        // LOGGED IN
                        DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E06" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "LOGGED_IN";
                    }if(LoginType.equals("3")){
                        // LOGGED_IN_BY_SESSION
                        DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E06" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "LOGGED_IN_BY_SESSION";
                    }

                    // All three login types share these steps; only the final label differs
                    // between their records.
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }

                if(EventCode.equals("6002")){
                    // LOG OUT
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E06" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "LOGGED_OUT";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }
            }



            //------------EVENT SEVEN SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E07".equals(EventType)){
                EventCode = intent.getExtras().getString("EventCode");

                if(EventCode.equals("7001")){
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E07" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "SERVICE_STARTED";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }
                if(EventCode.equals("7002")){

                    // STOP EVENT
                    long currenttime = System.currentTimeMillis();
                    DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E07" + "," + currenttime  + "," + EventCode + "," + "["+ ""  + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "SERVICE_STOPPED";
                    Log.d("HB", "FORMED DATA : " + DATA);
                    DBIns.insertData(currenttime,currenttime,DATA,0);
                    if(HBIns.isNetworkAvailable()) {
                        sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                    }else{
                        Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                    }
                }
            }


            //------------EVENT EIGHT SERVER TRIGGER ------------------------------------------------------------------------------------------

            if ("E08".equals(EventType)){
                
                // E08 does not test EventCode, so any code that arrives is recorded with the
                // MODE_CHANGED label.
                EventCode = intent.getExtras().getString("EventCode");
                String PrevMode = intent.getExtras().getString("PrevMode");
                String CurrentMode = intent.getExtras().getString("CurrentMode");

                long currenttime = System.currentTimeMillis();
                // CurrentMode comes before PrevMode inside the brackets: current C and previous P
                // give [C,P].
                DATA = currenttime + "," + androidid + "," + appid + "," + userid + "," + msgver + "," + "E08" + "," + currenttime  + "," + EventCode + "," + "["+ CurrentMode + "," + PrevMode + "]" + "," + "[" + mobileos + "," + appver + "," + appstate  + "]" + "," + "MODE_CHANGED";
                Log.d("HB", "FORMED DATA : " + DATA);
                DBIns.insertData(currenttime,currenttime,DATA,0);
                if(HBIns.isNetworkAvailable()) {
                    sendThreadIns = new SendThread(DATA.getBytes(), DATA.getBytes().length);
                }else{
                    Log.e("SEND FAILED", "NO NETWORK AVAILABLE");
                }

            }

        }
        catch (Exception e){
            // Only the exception text is logged. If the failure came after insertData, the record
            // has already been handed over by then.
            Log.e("Excep in eventservice", String.valueOf(e));
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * This only clears the two thread references. Running threads are not interrupted, and the
     * reader closes its socket itself.
     */
    public void closeService(){

        if (sendThreadIns != null) {
            sendThreadIns = null;
        }

        if (UDPReadThreadIns != null) {
            UDPReadThreadIns = null;
        }

    }
    @Override
    public void onDestroy() {
        // super.onDestroy runs before the references are cleared, and nothing here waits for a
        // pending reply.
        super.onDestroy();
        Log.d("HB", "SERVICE DESTROYED");
        closeService();
    }


    //-------------------------------------------------UDP READ THREAD--------------------------------------------------------------------------------------------------------------
    private class UDPReadThread extends Thread {
        /**
         * A fresh 256-byte buffer is made for each read, and receive truncates a longer datagram
         * to that size.
         */
        byte[] readbufUDP;
        DatagramSocket UDPSock;
        /**
         * This is run's loop flag. close clears it, and every path through ReadUDP reaches close,
         * so run normally performs one read.
         */
        boolean IsUDPConnected = true;

        /**
         * The reader starts itself on construction. It reads from the socket SendThread created,
         * so a reply to that send arrives here.
         */
        public UDPReadThread(DatagramSocket UDPCliSocket) {

            this.UDPSock = UDPCliSocket;
            try {
                this.start();
            } catch (Exception e) {
                Log.e("Error in UDPReadThread", String.valueOf(e));
            }
        }

        public void ReadUDP() {

            Log.d("FROM READ UDP :", "........... READ UDP CALLED .......... ");
            readbufUDP = new byte[256];
            try {
                DatagramPacket receivePacket = new DatagramPacket(readbufUDP, readbufUDP.length);
                // receive blocks for at most 1000 ms. A timeout surfaces as an exception, and its
                // catch stops the service and closes the socket.
                UDPSock.setSoTimeout(1000);
                UDPSock.receive(receivePacket);
                // Only the received bytes are decoded, using the packet's offset and length, so
                // the unused part of the buffer does not trail the text.
                String modifiedSentence = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());

                Log.d("FROMSERVER", " Ack received successfully : " + modifiedSentence);
                // The socket is closed as soon as one reply arrives, before its contents are
                // checked, so any further reply goes unread.
                close();

                // The first field of the ack is the key of the stored record
                List<String> ackarray = Arrays.asList(modifiedSentence.split(","));
                int acksize = ackarray.size();
                Log.d("FROMSERVER", " Ack array count : " + acksize);
                // split always returns at least one element, so get(0) does not fail; for reply
                // text T,X the key passed on is T.
                String timestamptodelete = ackarray.get(0);
                Log.d("FROMSERVER", " key to delete  : " + timestamptodelete);

                // Success means exactly one affected row. Any other count is only logged, and the
                // service keeps running.
                int result = DBIns.delete(timestamptodelete);

                if (result == 1) {

                    Log.d("FROM DB", " deleted one row : ");
                    // stopSelf with no start id stops the service even if other start commands are
                    // still being handled. The close call below still runs on this thread.
                    stopSelf();


                    try {
                        // CloseDB runs after stopSelf. A false result is silent, and an exception
                        // is only logged.
                        Boolean res = DBIns.CloseDB();
                        if (res) {
                            Log.d("****** DB closed", "*******");
                        }
                    } catch (Exception e) {
                        Log.e("Exception in", "Closing DB", e);
                    }

                } else {
                    Log.e("FROM DB", " error in deleting record: ");
                }
                readbufUDP = null;
            } catch (Exception e) {
                Log.e("FROM EVENT READ THREAD", " ERROR IN RECEIVE PACKET :" + e);
                stopSelf();
                close();
            }

        }

        /**
         * Also closes the socket, which this reader is the last to use.
         */
        public void close() {
            // Clearing the flag ends run's loop once the current ReadUDP call and the following
            // sleep finish.
            IsUDPConnected = false;
            UDPSock.close();
        }

        @Override
        public void run() {
            try {
                // Because ReadUDP always reaches close, this loop normally runs once, and the 100
                // ms sleep only delays the thread's exit.
                while (IsUDPConnected) {

                    ReadUDP();
                    Thread.sleep(100);
                }
            } catch (Exception e) {

                // This catch is reached only if the sleep is interrupted or something escapes
                // ReadUDP's own catch.
                Log.e("FROM READ THREAD", " ERROR IN EVENT READ THREAD " + e);
                close();
                stopSelf();
            }
        }

    }

    //-------------------------------------------------SEND THREAD--------------------------------------------------------------------------------------------------------------
    private class SendThread extends Thread {
        /**
         * The payload bytes, sent from offset 0 for the given length.
         */
        byte[] writestrUDP;
        int length;
        DatagramSocket UDPCliSocket;
        InetAddress UDPIPAddress;
        int UDPServerPortI;
        /**
         * issend is cleared on both success and failure, so the loop below makes exactly one
         * attempt.
         */
        boolean issend = true;

        /**
         * The thread starts itself, so callers only keep the reference.
         */
        SendThread(byte[] writestrUDP, int length) {

            this.writestrUDP = writestrUDP;
            this.length = length;

            try {
                this.start();
            } catch (Exception e) {
                Log.e("Exception in send ", "Thread");
            }
        }

        @Override
        public void run() {

            try {

                // A failed lookup is only logged. The loop below still runs, with UDPIPAddress
                // left null.
                UDPServerPortI = UDPServerPortS;
                UDPIPAddress = InetAddress.getByName(UDPServerIP);
            } catch (Exception e) {
                Log.d("HB EVENT", " ERROR IN PARSING ADDRESS" + e);
            }
            Log.d("HB EVENT", " entering thread" + issend);

            while (issend) {
                try {

                    Log.d("HB EVENT UDPIPAddress", String.valueOf(UDPIPAddress));
                    // A new socket is made per attempt and left open for the reader, which closes
                    // it after a reply or a failed receive.
                    UDPCliSocket = new DatagramSocket();
                    Log.d("HB IP ADDRESS", " sent sucesss");
                    DatagramPacket sendPacket = new DatagramPacket(writestrUDP, length, UDPIPAddress, UDPServerPortI);
                    // Start listening for the ack before sending
                    new UDPReadThread(UDPCliSocket);
                    // The reader is started before send so that it is already waiting when the
                    // reply comes. Its one-second timeout counts from when its receive begins.
                    UDPCliSocket.send(sendPacket);
                    issend = false;
                    Log.d("HB EVENT", " sent sucesss");
                } catch (Exception e) {
                    // If the failure happened after the reader started, that reader keeps waiting
                    // until its timeout, and then it stops the service.
                    Log.e("HB EVENT", " ERROR IN SENDING DATA" + e);
                    issend = false;

                }
            }
        }
    }
}
