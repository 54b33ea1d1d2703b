/*
 * Runs as an Android service that keeps one Bluetooth RFCOMM link to a bonded device chosen by
 * name or address, and reports each outcome through Interface.objDLConnetionCallBack and by
 * starting EventService with an event type and code. onStartCommand dispatches on the intent's
 * actionType and starts a ConnectThread. That thread connects, trying reflective fallbacks if
 * needed, then starts a ConnectedThread together with the InternetChkThread and ProcessSPPData
 * helpers. ConnectedThread copies received bytes into the static ring buffer SPPReceivedData at
 * wrIndex, and sends queued WriteSPPArray items from listSPPWrite, which is guarded by the
 * LockSPPWrite/UnlockSPPWrite spin lock. All these threads share the static flags
 * isConnectionRunning and isDeviceConnected: the first stops a second connection attempt from
 * starting, and the second keeps the worker loops alive. DeviceDisconnected, run from onDestroy,
 * empties the queue, closes the helpers and connected thread, and clears the flags.
 */
package com.elsavik.plugins.backgroundservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueToothConnectService extends Service
{
    private boolean bcloseflag = false;
    /* Service Connection Request */
    private static final int REQUEST_APP_LAUNCH = 0;
    private static final int REQUEST_ENABLE_BT = 2000;
    private static final String TAG = "BCS";
    /** Device name and address for automatic connection using pairing. */
    private String devicename = "Danlaw";
    /**
     * Filled from the bonded device whose name matched devicename in getPairedDevice or
     * findDevice; stays null until one matches.
     */
    private String deviceaddress = null;
    // Constants that indicate the current connection state


    public static final int STATE_NONE = 0;			// we're doing nothing
    public static final int STATE_LISTEN = 1;			// now listening for incoming connections
    public static final int STATE_CONNECTING = 2;		// now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;		// now connected to a remote device
    /**
     * These two are compared directly with BluetoothDevice.getBondState() in pairDevice and
     * unpairDevice, unlike the four connection states above, which are stored in mState.
     */
    public static final int	STATE_BONDED=12;
    public static final int STATE_NOTBONDED=10;

    /**
     * In-memory copies of the values setMetaData saves in SharedCommonStorage; getUsername and
     * getAppVersion reload them from storage when they are null or empty, for example in a fresh
     * process.
     */
    public static String app_username = "";
    public static String app_version = "";

    public static boolean IS_ONBOARDING = false;
    /**
     * Refreshed from LoggingState by isLogEnabled on every onStartCommand.
     */
    public static boolean IS_LOG_ENABLED = false;


    /** Constants that used in SPP data handling. */
    static int SPPBUFFERSIZE = 5120; //reeceived buffer size
    /**
     * Set by onStartCommand when it starts handling a request, and cleared when an attempt
     * succeeds, fails or is torn down; while it is true, onStartCommand starts nothing new unless
     * BluetoothBroadcastReceiver.isDeviceInitConnection is set.
     */
    static boolean isConnectionRunning = false;
    /**
     * Ring buffer of SPPBUFFERSIZE bytes; ConnectedThread.run writes at wrIndex and wraps to 0,
     * and ConnectThread.run zeroes it and resets both indices for each new link.
     */
    static byte[] SPPReceivedData = new byte[SPPBUFFERSIZE];
    /**
     * Read position into SPPReceivedData; reset to 0 together with wrIndex on each new connection.
     */
    static int rdIndex = 0; //read index
    static volatile int wrIndex = 0; //write index, volatile so ProcessSPPData sees each chunk
    /**
     * At most one of each thread is referenced; before a new one is created, the previous one is
     * closed and its reference dropped.
     */
    private ConnectedThread connectedThreadInstance = null;
    private ConnectThread connectThreadInstance = null;
    /** Name for the SDP record when creating server socket. **/
    private static final String NAME_SECURE = "BluetoothConnectSecure";
    private static final String NAME_INSECURE = "BluetoothConnectInsecure";

    // Unique UUID for this application
    private static final UUID MY_UUID_SECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Both UUIDs hold the same value, so secure and insecure sockets look up the same service
     * record and only the socket creation call differs.
     */
    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Bluetooth adapter for Mobile.
    public static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One of the STATE_ constants; written through the synchronized setState everywhere except
     * DeviceDisconnected, which assigns it directly.
     */
    private int mState;
    // Single Thread Executor for SPP data handling.
    public static final ExecutorService tpe = Executors.newSingleThreadExecutor();
    /**
     * Rebuilt before each DLConnectionIndication call; its errorcode and responseconndata are
     * passed as separate arguments.
     */
    ResponseConnectionData objResponseConnectionData;
    /**
     * Written by InternetChkThread every 3 s while a device is connected.
     */
    public static boolean isInternet = false;
    /**
     * Plain flag taken by LockSPPRead and released by UnlockSPPRead.
     */
    public static boolean isSPPreading = false;
    /**
     * Taken atomically by LockSPPWrite and released by UnlockSPPWrite; it guards listSPPWrite.
     */
    public static final AtomicBoolean isSPPwriting = new AtomicBoolean(false);
    /**
     * Outgoing queue; ConnectedThread.write removes and sends its head one item per loop pass, and
     * it is cleared under LockSPPWrite by each new ConnectedThread and by DeviceDisconnected.
     */
    public static List<WriteSPPArray> listSPPWrite = new ArrayList<>();
    public static List<ReadSPPArray> listSPPread = new ArrayList<ReadSPPArray>();
    public static boolean isDeviceConnected = false;
    Context context;
    TzHeartbeatManager hbIns;
    /**
     * First argument of DLConnectionIndication, telling the callback whether an error code belongs
     * to a connect result or a disconnect.
     */
    final int SPPCONNECT = 1;
    final int SPPDISCONNECT = 2;
    /**
     * Passed to TzHeartbeatManager.initializeManager in onCreate.
     */
    int time = 3600;
    /**
     * Set in onCreate; getInstance returns null until a service instance has been created.
     */
    private static BlueToothConnectService btServiceInstance = null;

    private SharedPreferences prefs;
    /**
     * At most one of each helper per link: ConnectThread.run starts one only while the reference
     * is null, DeviceDisconnected closes and nulls it, and connectionLost nulls it without calling
     * close.
     */
    private static ProcessSPPData ProcessSPPdataInstance = null;
    private static InternetChkThread InternetChkThreadInstance = null;
    public static TzLogFile console = new TzLogFile();
    /**
     * Created once in onCreate to target EventService and reused for every event, so an extra set
     * for one event, such as ReasonCode or PrevMode, is still on the intent when a later event is
     * sent unless it is overwritten.
     */
    Intent eventIntent;

    public BlueToothConnectService() {
    }

    public static BlueToothConnectService getInstance() {
        return btServiceInstance;
    }

    public static void setOnboarding(boolean state) {
        IS_ONBOARDING = state;
    }

    /**
     * Returns the APP_MODE value last written by getAppConfigFromServer.
     */
    public String getAppModeFromStorage() {
        String appmode = SharedCommonStorage.getString(BlueToothConnectService.this, "APP_MODE");
        return appmode;
    }

    /**
     * Fetches the config for ProcessSPPData.deviceSerialNo and applies its changeMode as the app
     * mode. When that mode differs from ProcessSPPData.APP_MODE, an E08/8001 event carries the old
     * and new mode; the value is then stored under APP_MODE and set on ProcessSPPData. Example:
     * APP_MODE is 1 and the reply is {"config":{"changeMode":"2"}}; the event carries PrevMode "1"
     * and CurrentMode "2", then "2" is stored and APP_MODE becomes 2.
     */
    public void getAppConfigFromServer() {
        JSONObject objJSONData = null;
        JSONObject configObject = null;
        // Defaults to mode "1" for a reply without config.changeMode. A failed fetch keeps the
        // current mode.
        String valueFromServer = "1";
        try {
            objJSONData = getJSONObjectFromURL();
            // A missing or JSON-null config leaves configObject null, so the default "1" is
            // applied.
            if(objJSONData.has("config") && !objJSONData.isNull("config"))
                configObject = objJSONData.getJSONObject("config");
            if(configObject != null && configObject.has("changeMode"))
                valueFromServer = configObject.getString("changeMode");
        } catch (IOException e) {
            // null marks the fetch as failed, so the block that changes the mode is skipped.
            valueFromServer = null;
            console.debug(TAG, "[E] HTTP getAppConfigFromServer IOException " + e.toString());
        } catch (JSONException e) {
            valueFromServer = null;
            console.debug(TAG, "[E] HTTP getAppConfigFromServer JSONException " + e.toString());
        }
        console.debug(TAG, "APP_MODE Value from Server : " + valueFromServer);
        if (valueFromServer != null && !valueFromServer.equals("")) {
            // parseInt needs a decimal integer string. Modes are compared as numbers, so a reply
            // of "02" with APP_MODE 2 sends no event, yet "02" is what gets stored.
            if (ProcessSPPData.APP_MODE != Integer.parseInt(valueFromServer)){
                String appmode =  Integer.toString(ProcessSPPData.APP_MODE);
                try
                {
                    // triggering mode change event
                    eventIntent.putExtra("EventType", "E08");
                    eventIntent.putExtra("EventCode", "8001");
                    eventIntent.putExtra("PrevMode", appmode);
                    eventIntent.putExtra("CurrentMode", valueFromServer);
                    context.startService(eventIntent);
                }
                catch (Exception e)
                {
                    Log.e("Excep in trigger event", String.valueOf(e));
                }
            }
            // Stored even when the mode has not changed, so storage holds the last usable value
            // the server sent.
            SharedCommonStorage.putString(BlueToothConnectService.this, "APP_MODE", valueFromServer);
            ProcessSPPData.APP_MODE = Integer.parseInt(valueFromServer);
        }
    }

    /**
     * Builds the request URL from ProcessSPPData.deviceSerialNo, sends a GET with a 15 s connect
     * timeout and a 10 s read timeout, reads the reply line by line, adding "\n" to each line, and
     * parses the text as a JSON object. Network errors inside the try are only logged here, so
     * parsing still runs on whatever text was collected.
     */
    public JSONObject getJSONObjectFromURL() throws IOException, JSONException {
        HttpURLConnection urlConnection;
        URL urlToRequest;
        String deviceSerialNo = ProcessSPPData.deviceSerialNo;
        String url = "https://config-api.example/v1/app/config/" + deviceSerialNo;
        urlToRequest = new URL(url);
        String jsonString = new String();
        try {
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);//10,000 milliseconds.
            urlConnection.setConnectTimeout(15000);//15,000 milliseconds
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(urlToRequest.openStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line+"\n");
            }
            br.close();
            jsonString = sb.toString();
            System.out.println("JSON: " + jsonString);
        } catch (MalformedURLException e) {
            console.debug(TAG, "[E] HTTP getJSONObjectFromURL Exception " + e.toString());
        } catch (IOException e) {
            console.debug(TAG, " [E] HTTP getJSONObjectFromURL Exception " + e.toString());
        }
        return new JSONObject(jsonString);
    }

    /**
     * Keeps both values in memory and in SharedCommonStorage, so the getters can restore them
     * after the in-memory copies are lost.
     */
    public void setMetaData(String username, String appVersion) {
        app_username = username;
        app_version = appVersion;
        SharedCommonStorage.putString(BlueToothConnectService.this, "APP_USERNAME", app_username);
        SharedCommonStorage.putString(BlueToothConnectService.this, "APP_VERSION", app_version);
    }

    public String getUsername() {
        if(app_username == null || app_username.equals(""))
            app_username = SharedCommonStorage.getString(BlueToothConnectService.this, "APP_USERNAME");
        return app_username;
    }

    public String getAppVersion() {
        if(app_version == null || app_version.equals(""))
            app_version = SharedCommonStorage.getString(BlueToothConnectService.this, "APP_VERSION");
        return app_version;
    }

    /**
     * Refreshes IS_LOG_ENABLED from LoggingState for ctx; the debug line at the top logs the value
     * from before the refresh.
     */
    public void isLogEnabled(Context ctx) {
        console.debug(TAG, "isLogEnabled | IS_LOG_ENABLED : "+IS_LOG_ENABLED);
        try{
            IS_LOG_ENABLED = LoggingState.getLoggingState(ctx);
            // The debug log is written only once its file is open.
            if (IS_LOG_ENABLED)
                console.CreateLogFile();
        } catch (Exception e) {
            console.error(TAG, "[ERROR] enableLog | "+e.getMessage());
        }
    }

    /**
     * Starts bonding through createBond, found by reflection, then checks the bond state every 100
     * ms up to 20 times, so it returns once bonded or after about 2 s. Every failure, including a
     * reflection failure, is only logged.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            console.debug(TAG, "pairDevice | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | BondState : "+device.getBondState());
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            int timeout = 20;
            while (timeout > 0) {
                if (device.getBondState() == STATE_BONDED) {//BOND_BONDED
                    console.debug(TAG, "pairDevice | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | BondState : "+device.getBondState());
                    break;
                }
                Thread.sleep(100);
                timeout--;
            }
        } catch (Exception e) {
            console.error(TAG, e.getMessage());
        }
    }

    /**
     * Targets the device named by Bluetooth.remoteBTdevicename: that name becomes devicename, the
     * bonded device with that name is looked up, and its bond is removed if one is found.
     */
    public void unpairDeviceRequest(JSONArray serialNos) {
        console.debug(TAG, "unpairDeviceRequest | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | BTdeviceName : "+Bluetooth.remoteBTdevicename);
        devicename = Bluetooth.remoteBTdevicename;
        BluetoothDevice btDevice = getPairedDevice();
        if (btDevice != null) {
            unpairDevice(btDevice);
        }
    }

    /**
     * Same pattern as pairDevice, but calls removeBond and waits for STATE_NOTBONDED; 3600 checks
     * of 100 ms can block the calling thread for about 6 minutes.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            console.debug(TAG, "unpairDevice | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | BondState : "+device.getBondState());
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            int timeout = 3600;
            while (timeout > 0) {

                if (device.getBondState() == STATE_NOTBONDED) {
                    console.debug(TAG, "unpairDevice | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | BondState : "+device.getBondState());
                    break;
                }
                Thread.sleep(100);
                timeout--;
            }
        } catch (Exception e) {
            console.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns the first bonded device whose name equals devicename, ignoring case, and records its
     * address in deviceaddress. Returns null when none matches or the adapter call throws; a
     * device with a null name never matches, because equalsIgnoreCase(null) is false.
     */
    public BluetoothDevice getPairedDevice() {
        console.debug(TAG, "getPairedDevice | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
        BluetoothDevice btdevice = null;
        try {
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            BluetoothDevice device1;
            while (iterator.hasNext()) {
                device1 = iterator.next();
                if (devicename.equalsIgnoreCase(device1.getName())) {
                    deviceaddress = device1.getAddress();
                    btdevice = device1;
                    console.debug(TAG, "getPairedDevice | devicename : "+device1.getName()+ " | deviceaddress: "+deviceaddress);
                    break;
                }
            }
        } catch (Exception e) {
            console.error(TAG, "getPairedDevice | "+e.getMessage());
        }
        return btdevice;
    }

    /**
     * Same lookup as getPairedDevice, but when no bonded device matches it restarts discovery
     * (cancel, then start) and returns null, so the caller starts no connection on that call.
     */
    public BluetoothDevice findDevice() {
        console.debug(TAG, "findDevice | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
        boolean bFound = false;
        BluetoothDevice btdevice = null;
        try {
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (devicename.equalsIgnoreCase(device.getName())) {
                    deviceaddress = device.getAddress();
                    btdevice = device;
                    bFound = true;
                    console.debug(TAG, "findDevice | devicename : "+device.getName()+ " | deviceaddress: "+deviceaddress+" | bFound : "+bFound);
                    break;
                }
            }
            if(!bFound) {
                btAdapter.cancelDiscovery();
                btAdapter.startDiscovery();
            }
        } catch (Exception e) {
            console.error(TAG, "findDevice | "+e.getMessage());
        }
    return btdevice;
    }

    /**
     * Teardown order matters. The write queue is emptied first. The disconnect callback
     * (SPPDISCONNECT) fires only while isDeviceConnected is still true. The helper threads and the
     * socket are closed before the flags are cleared.
     */
    public void DeviceDisconnected() {
        console.debug(TAG, "DeviceDisconnected | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | mState : "+mState);
        try {
            // The boolean from LockSPPWrite is not checked; the flag is held either way and is
            // released right after the queue is cleared.
            LockSPPWrite(200);
            listSPPWrite.clear();
            UnlockSPPWrite();
            // A disconnect indication always carries errorcode 0 and no data.
            objResponseConnectionData = new ResponseConnectionData();
            objResponseConnectionData.errorcode = 0;
            objResponseConnectionData.responseconndata = null;
            // stopBackgroundService clears isDeviceConnected before calling stopSelf, so the
            // onDestroy that follows reaches this check with false and sends no SPPDISCONNECT.
            if (isDeviceConnected) {
                if (Interface.objDLConnetionCallBack != null)
                    Interface.objDLConnetionCallBack.DLConnectionIndication(SPPDISCONNECT, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
            }
            if(InternetChkThreadInstance != null)
            {
                InternetChkThreadInstance.close();
                InternetChkThreadInstance = null;
            }
            if(ProcessSPPdataInstance != null)
            {
                ProcessSPPdataInstance.close();
                ProcessSPPdataInstance = null;
            }
            // close shuts the thread's streams and socket; its run loop stops once
            // isDeviceConnected is cleared below or when a stream call throws IOException.
            if (connectedThreadInstance != null) {
                connectedThreadInstance.close();
                connectedThreadInstance = null;
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                console.error(TAG, "Exception DeviceDisconnected sleep. " + e.toString() + "\n");
            }
        } catch (Exception e) {
            console.error(TAG, "Exception DeviceDisconnected " + e.toString() + "\n");
        }
        // Reached even when a step above threw, because the outer catch only logs.
        isConnectionRunning = false;
        setDeviceConnected(false);
        mState = STATE_NONE;
        console.debug(TAG, "DeviceDisconnected : End | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | mState : "+mState);
    }

    /**
     * Returns whether the device is connected or not
     */
    public static boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    /**
     * Method used to set device connected status
     *
     * @param isDeviceConnectedState
     */
    public static void setDeviceConnected(boolean isDeviceConnectedState) {
        isDeviceConnected = isDeviceConnectedState;
    }

    /**
     * Indicate that the connection attempt failed.
     */
    private void connectionFailed() {
        // ConnectThread.run can call this several times for one attempt, once per failed try;
        // repeated calls are harmless because it only resets the flags and the state.
        console.debug(TAG, "connectionFailed | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | mState : "+mState);
        isConnectionRunning = false;
        setDeviceConnected(false);
        setState(STATE_NONE);
    }

    /**
     * Indicate that the connection was lost.
     */
    private void connectionLost() {
        console.debug(TAG, "connectionLost | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | mState : "+mState);
        // Called from ConnectedThread.run when a stream call throws IOException; unlike
        // DeviceDisconnected, it sends no callback and does not close the helpers itself.
        isConnectionRunning = false;
        setDeviceConnected(false);
        // The helper threads end with the link; the next link starts new ones.
        InternetChkThreadInstance = null;
        ProcessSPPdataInstance = null;
        setState(STATE_NONE);
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        console.debug(TAG, "setState | "+mState+" -> "+state);
        mState = state;
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Clearing isDeviceConnected first also ends the ConnectedThread and InternetChkThread loops,
     * which run only while it is true.
     */
    public void stopBackgroundService() {
        console.debug(TAG, "stopBackgroundService | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected+" | mState : "+mState);
        setDeviceConnected(false);
        setState(STATE_NONE);
        stopSelf();
    }

    /**
     * Keeps the application context, sends the E07/7001 start event, starts the heartbeat manager
     * with time, then publishes this instance for getInstance. The event step and the heartbeat
     * step each catch their own exception, so one failing does not skip the other.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The service is being created
        context = this.getApplicationContext();
        hbIns = new TzHeartbeatManager(this, "TZ_FROM_BG");
        try {
            // Built once here and reused by every later event in this class.
            eventIntent = new Intent(context, EventService.class);
            eventIntent.putExtra("EventType", "E07");
            eventIntent.putExtra("EventCode", "7001");
            context.startService(eventIntent);
        }
        catch (Exception e)
        {
            Log.e("Excep in trigger event", String.valueOf(e));
        }
        try{
            if(hbIns!=null){
                hbIns.initializeManager(time);
            }
        }
        catch (Exception e)
        {
            LOG.d("Exception in initializing heartbeat :"+e,"");
        }
        btServiceInstance = this;
        setState(STATE_NONE);
    }

    /**
     * The service is starting, due to a call to startService()
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // Expects extras that contain actionType. START_REDELIVER_INTENT, returned below, makes
        // the system deliver the last intent again if the process is killed, so the same action
        // runs again on restart.
        String action = intent.getExtras().getString("actionType");
        console.debug(TAG, "onStartCommand : "+ startId +" | Action : "+action+" | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
        isLogEnabled(BlueToothConnectService.this);
        // A request is handled only when no attempt is running, unless the broadcast receiver has
        // flagged a device-initiated connection, which overrides the guard. Example: a
        // Connect_Device that arrives while a ConnectThread is still connecting goes to the outer
        // else and does nothing.
        if (!isConnectionRunning || BluetoothBroadcastReceiver.isDeviceInitConnection) {
            isConnectionRunning = true;
            console.debug(TAG, "onStartCommand IF CASE ISCONNECTION RUNNING: " + startId + " | Action : "+action+" | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
            if ("Device_DisConnected".equals(action)) {
                console.debug(TAG, "onStartCommand ACTION == DEVICE DISCONNECTED : "+action+" | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
                setState(STATE_NONE);
                // No connection is started for a disconnect, so the guard is released.
                if (!isDeviceConnected)
                    isConnectionRunning = false;
            }
            if (!isDeviceConnected) {
                console.debug(TAG, "onStartCommand IF CASE IS_DEVICE_CONNECTED: " + startId + " | Action : "+action+" | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
                // Connects by name. If the device is not bonded, findDevice starts discovery and
                // returns null, so no thread starts and isConnectionRunning stays true until a
                // later action such as Device_Not_Found clears it.
                if ("Connect_Device".equals(action)) {
                    BluetoothDevice btDevice = findDevice();
                    if (btDevice != null) {
                        if (connectThreadInstance != null) {
                            console.debug(TAG, "connectThreadInstance is not null, so manually cancelling it...");
                            connectThreadInstance.close();
                            connectThreadInstance = null;
                        }

                        connectThreadInstance = new ConnectThread(btDevice, true);
                        connectThreadInstance.start();
                    }
                }
                // These three actions connect to the address given in the deviceAddress extra
                // rather than looking the device up by name.
                if ("Device_Connected".equals(action) || "Device_Found".equals(action) || "Device_Paired".equals(action) ) {
                    console.debug(TAG, "onStartCommand IF CASE IS_DEVICE_CONNECTED || DEVICE_FOUND || DEVICE_PAIRED: " + startId + " | Action : "+action+" | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
                    String deviceAddress = intent.getExtras().getString("deviceAddress");
                    BluetoothDevice btDevice = btAdapter.getRemoteDevice(deviceAddress);
                    // ConnectThread.close only clears the guard flag, so a previous thread already
                    // inside run keeps going; only its reference is dropped here.
                    if (connectThreadInstance != null) {
                        console.debug(TAG, "connectThreadInstance is not null, so manually cancelling it...");
                        connectThreadInstance.close();
                        connectThreadInstance = null;
                    }
                    connectThreadInstance = new ConnectThread(btDevice, true);
                    connectThreadInstance.start();
                }
            } else {
                // A link is already up, so the guard is released and the caller gets an SPPCONNECT
                // indication with errorcode 7 instead of a new connection; a disconnect request in
                // this branch also stops the service.
                console.debug(TAG, "onStartCommand ELSE CASE IS_DEVICE_CONNECTED | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
                isConnectionRunning = false;
                objResponseConnectionData = new ResponseConnectionData();
                objResponseConnectionData.errorcode = 7;
                if (Interface.objDLConnetionCallBack != null)
                    Interface.objDLConnetionCallBack.DLConnectionIndication(SPPCONNECT, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
                if (isDeviceConnected && "Device_DisConnected".equals(action))
                    stopSelf();
            }
        } else {
            console.debug(TAG, "onStartCommand  ELSE CASE ISCONNECTION RUNNING | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
            // While an attempt is in progress, a disconnect request stops the service only when a
            // link is already up.
            if (isDeviceConnected && "Device_DisConnected".equals(action)) {
                stopSelf();
                isConnectionRunning = false;
            }
        }
        // Checked after every branch above, whatever the guard state, so Device_Not_Found always
        // clears the guard, reports SPPCONNECT with errorcode 5 when a callback is registered, and
        // stops the service.
        if("Device_Not_Found".equals(action))
        {
            isConnectionRunning = false;
            objResponseConnectionData = new ResponseConnectionData();
            objResponseConnectionData.errorcode = 5;
            if (Interface.objDLConnetionCallBack != null)
                Interface.objDLConnetionCallBack.DLConnectionIndication(SPPCONNECT, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
            stopSelf();
        }
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Stops the heartbeat, sends the E07/7002 stop event, then tears the link down through
     * DeviceDisconnected.
     */
    @Override
    public void onDestroy() {
        console.debug(TAG, "onDestroy | isConnectionRunning : "+isConnectionRunning+" | isDeviceConnected : "+isDeviceConnected);
        super.onDestroy();
        // The service is no longer used and is being destroyed
        hbIns.stopHbManager();
        try
        {
            eventIntent.putExtra("EventType", "E07");
            eventIntent.putExtra("EventCode", "7002");
            context.startService(eventIntent);
        }
        catch (Exception e)
        {
            Log.e("Excep in trigger event", String.valueOf(e));
        }
        DeviceDisconnected();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind, so the service is driven through startService
        // intents.
        return null;
    }

    /**
     * Spin lock on isSPPreading: it checks every 10 ms until the flag is false, then sets it.
     * nTimeout is in ms; with 200 it gives up after 21 checks (about 210 ms) and returns false,
     * but still sets the flag, so UnlockSPPRead must follow in either case.
     */
    public static boolean LockSPPRead(int nTimeout) {
        boolean lockfalg = true;
        try
        {
            while(isSPPreading != false)
            {
                Thread.sleep(10);
                if((nTimeout -= 10) < 0) {
                    lockfalg = false;
                    break;
                }
            }
            isSPPreading = true;
        }
        catch (Exception e)
        {
        }
        return lockfalg;
    }

    public static void UnlockSPPRead() {
        isSPPreading = false;
    }

    /**
     * Returns true when the flag became free within nTimeout ms; with 200 it gives up after 21
     * checks of 10 ms and returns false.
     */
    public static boolean LockSPPWrite(int nTimeout) {
        boolean lockfalg = true;
        try
        {
            // Same spin-wait as LockSPPRead, but over listSPPWrite, and the flag is tested and taken
            // in one atomic step. The flag is taken even after a timeout, so UnlockSPPWrite must
            // always follow.
            while(!isSPPwriting.compareAndSet(false, true))
            {
                Thread.sleep(10);
                if((nTimeout -= 10) < 0) {
                    lockfalg = false;
                    isSPPwriting.set(true);
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        return lockfalg;
    }

    public static void UnlockSPPWrite() {
        isSPPwriting.set(false);
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket btSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * Runs on the ConnectThread that creates it, so the 500 ms pause delays that thread. It
         * takes the socket's streams, which are left null if that fails (run and write check for
         * this), and empties the write queue before handing the version command to
         * Bluetooth.WriteSPP, so data queued for an earlier link is dropped before it.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType) {
            btSocket = socket;
            console.debug(TAG, "create ConnectedThread: " + socketType);
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = btSocket.getInputStream();
                tmpOut = btSocket.getOutputStream();
            } catch (IOException e) {
                console.error(TAG, "temp sockets not created : " + e.toString());
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            // reset the Write buffer
            BlueToothConnectService.LockSPPWrite(200);
            listSPPWrite.clear();
            BlueToothConnectService.UnlockSPPWrite();
            // send the Version command
            Bluetooth objbluetooth = new Bluetooth();
            objbluetooth.WriteSPP("[5,1,300]".getBytes());
        }

        /**
         * Polls instead of blocking. Each pass reads only when available() reports bytes, then
         * sends at most one queued item through write, then sleeps 10 ms, so a cleared
         * isDeviceConnected is seen within about one pass.
         */
        public void run()
        {
            String tm;
            String tmp;
            console.info(TAG, "BEGIN mConnectedThread");

            console.debug(TAG, "Reading writing\n");
            int totalreadbytes;
            int localindex;
            while (isDeviceConnected) {
                try {
                    if (mmInStream != null && mmInStream.available() > 0) {
                        // Read from the InputStream
                        byte[] l_ReceivedData = new byte[1024];//Max size of received data is 1024, so limiting buffer
                        // read may return fewer than 1024 bytes; totalreadbytes holds the actual
                        // count that the loop and the copy below use.
                        totalreadbytes = mmInStream.read(l_ReceivedData);
                        tm = "";
                        tmp = "";
                        for (int i = 0; i < totalreadbytes; i++) {
                            //showing each byte separately
                            tm = tm + (char) l_ReceivedData[i];
                            tmp = tmp + String.format("%02X ", l_ReceivedData[i]) + " ";
                        }
                        console.debug(TAG, "Rx SPP: " + tm);
                        // showing hex value
                        console.debug(TAG, "["+ tmp + "]\n");
                        // localindex keeps the starting position, because the wrap branch resets
                        // wrIndex to 0 partway through.
                        localindex = wrIndex;
                        try {
                            // A chunk that reaches or passes the end is split. Example with
                            // SPPBUFFERSIZE 5120, wrIndex 5000 and 200 bytes: 120 bytes fill
                            // 5000..5119, 80 remain, wrIndex becomes 0, those 80 go to 0..79, and
                            // wrIndex ends at 80. A chunk ending exactly at 5120 copies
                            // everything, then 0 bytes, leaving wrIndex at 0.
                            if ((wrIndex + totalreadbytes) >= SPPBUFFERSIZE) {
                                console.info("kk","buffer end ");
                                System.arraycopy(l_ReceivedData, 0, SPPReceivedData, wrIndex, (SPPBUFFERSIZE - localindex));
                                totalreadbytes -= (SPPBUFFERSIZE - localindex);//remaining byte count
                                wrIndex = 0;
                                System.arraycopy(l_ReceivedData, (SPPBUFFERSIZE - localindex), SPPReceivedData, wrIndex, totalreadbytes);
                                wrIndex += totalreadbytes;
                            } else {
                                console.info("kk","buffering  ");
                                System.arraycopy(l_ReceivedData, 0, SPPReceivedData, wrIndex, totalreadbytes);
                                console.info("totalreadbytes",String.format("%s",totalreadbytes));
                                wrIndex += totalreadbytes;
                            }
                        } catch (Exception e) {
                            console.debug(TAG, "Exception REC  :" + e.toString());
                        }
                    }
                    // Called on every pass, whether or not anything was read, so queued data goes
                    // out even while the device is silent.
                    write();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    // An IOException from available or read counts as a lost link: the flags are
                    // cleared through connectionLost and the loop exits.
                    console.error(TAG, "disconnected : " + e.toString());
                    isConnectionRunning = false;
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         */
        public void write() {
            try {
                // Returns early, without taking the lock, when the queue is empty or there is no
                // output stream.
                if (listSPPWrite == null || mmOutStream == null || listSPPWrite.size() <= 0)
                    return;
                // The head is taken off under the lock and sent after the lock is released, so
                // threads adding to the queue do not wait on the socket write; the finally
                // releases the flag even if get or remove throws.
                BlueToothConnectService.LockSPPWrite(200);
                WriteSPPArray objWriteByteArray;
                try {
                    objWriteByteArray = listSPPWrite.get(0);
                    listSPPWrite.remove(0);
                } finally {
                    UnlockSPPWrite();
                }
                // Sends only the first count bytes of data.
                mmOutStream.write(objWriteByteArray.data, 0, objWriteByteArray.count);
                String tm = "";
                String tmp = "";
                for(int i=0;i<objWriteByteArray.count;i++)
                {
                    tm = tm + (char) objWriteByteArray.data[i];
                    tmp = tmp + String.format("%02X ", objWriteByteArray.data[i]) + " ";
                }
                console.debug(TAG, "Tx SPP: "+ tm+"\n");
                console.debug(TAG, "[" + tmp + "]\n");
            } catch (Exception e) {
                console.error(TAG, "Exception during write : " + e.toString());
            }
        }

        /**
         * Clears the connection guard, then closes the input stream, the output stream and the
         * socket in that order; an IOException from one skips the closes after it.
         */
        public void close() {
            try {
                isConnectionRunning = false;
                console.debug(TAG, "ConnectedThread close.\n");
                mmInStream.close();
                mmOutStream.close();
                btSocket.close();
            } catch (IOException e) {
                isConnectionRunning = false;
                console.debug(TAG, "Exception ConnectedThread cancel. " + e.toString() + "\n");
            }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        // Socket for the outgoing connection
        BluetoothSocket btSocket = null;
        private final BluetoothDevice btdevice;
        private String mSocketType;
        /**
         * Set only when the normal connect fails and a reflective channel-1 socket is tried; run
         * then starts ConnectedThread on whichever of btSocket and fallbackSocket reports
         * connected.
         */
        private BluetoothSocket fallbackSocket;

        /**
         * Creates the socket on the calling thread: secure or insecure according to the flag (both
         * calls in this class pass true), and, if that throws, a socket from the reflected
         * createRfcommSocket on channel 1. If both fail, btSocket stays null, errorcode 6 is
         * reported, and run later does nothing.
         */
        public ConnectThread(BluetoothDevice btdevice, boolean secure) {
            this.btdevice = btdevice;

            mSocketType = secure ? "Secure" : "Insecure";
            console.debug(TAG, "connect to: " + btdevice);
            console.info(TAG, "Step 3: obtaining BT socket");
            // Get a BluetoothSocket for a outgoing connection
            try {
                if (secure) {
                    console.debug(TAG, "creating secure socket try 1: " + btdevice);
                    btSocket = btdevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
                } else {
                    console.debug(TAG, "creating insecure socket try 1: " + btdevice);
                    btSocket = btdevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                }
            } catch (Exception e) {
                console.error(TAG, "Socket Type: " + secure + "create() failed : " + e.toString());
                try
                {
                    console.debug(TAG, "creating secure socket try 2: " + btdevice);
                    Method m = btdevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                    btSocket = (BluetoothSocket) m.invoke(btdevice, 1);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    isConnectionRunning = false;
                    connectionFailed();
                    objResponseConnectionData = new ResponseConnectionData();
                    objResponseConnectionData.errorcode = 6;
                    if (Interface.objDLConnetionCallBack != null)
                        Interface.objDLConnetionCallBack.DLConnectionIndication(SPPCONNECT, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
                }
            }
        }

        public void run() {
            // Pauses 2 s before connecting, on this thread rather than the one that started it.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // run does nothing when no socket was created or a device is already connected.
            if(btSocket != null) {
                console.debug(TAG, "btSocketStatus : " + btSocket.isConnected());
                if (!isDeviceConnected) {
                    console.debug(TAG, "bluetooth socket not null");
                    // Always cancel discovery because it will slow down a connection
                    btAdapter.cancelDiscovery();
                    try {
                        // This is a blocking call and will only return on a successful connection or an exception
                        console.debug(TAG, "BT connect via btSocket.connect().....");
                        btSocket.connect();
                        // Set before ConnectedThread starts below, because that thread's loop runs
                        // only while isDeviceConnected is true.
                        setDeviceConnected(true);
                    } catch (IOException ex) {
                        // Each failed try calls connectionFailed; the two fallbacks below run the
                        // same reflective channel-1 connect twice.
                        connectionFailed();
                        console.error(TAG, "Final exception...on normal try." + ex.toString());
                        try {
                            console.debug(TAG, "fallbacksocket try 1.\n");
                            Class<?> clazz = btSocket.getRemoteDevice().getClass();
                            Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                            Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                            Object[] params = new Object[]{Integer.valueOf(1)};
                            fallbackSocket = (BluetoothSocket) m.invoke(btSocket.getRemoteDevice(), params);
                            fallbackSocket.connect();
                            console.debug(TAG, "connected to bluetooth socket via fallback 1");
                            setDeviceConnected(true);
                        } catch (Exception e) {
                            connectionFailed();
                            try {
                                console.error(TAG, "fallbacksocket 2." + e.toString() + "\n");

                                Class<?> clazz = btSocket.getRemoteDevice().getClass();
                                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                                Object[] params = new Object[]{Integer.valueOf(1)};
                                fallbackSocket = (BluetoothSocket) m.invoke(btSocket.getRemoteDevice(), params);
                                fallbackSocket.connect();
                                console.debug(TAG, "connected to bluetooth socket via fallback 2");
                                setDeviceConnected(true);
                            } catch (Exception e2) {
                                // All three tries failed: errorcode 6 is reported, both sockets
                                // are closed, the failure event is sent, and run returns without
                                // starting any thread.
                                connectionFailed();
                                try {
                                    console.error(TAG, "socket failure : " + e2.toString() + "\n");
                                    connectionFailed();
                                    objResponseConnectionData = new ResponseConnectionData();
                                    objResponseConnectionData.errorcode = 6;
                                    if (Interface.objDLConnetionCallBack != null)
                                        Interface.objDLConnetionCallBack.DLConnectionIndication(SPPCONNECT, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
                                    // Close the socket
                                    btSocket.close();
                                    if (fallbackSocket != null) {
                                        try {
                                            fallbackSocket.close();
                                        } catch (Exception fx) {

                                        }
                                    }
                                } catch (IOException e3) {
                                    console.error(TAG, "socket during connection failure " + e3.toString() + "\n");
                                    console.error(TAG, "unable to close()  socket during connection failure : " + e3.toString());
                                }
                                // The failure event E03/3008 is sent whether or not the close
                                // succeeded.
                                String DeviceName = BluetoothBroadcastReceiver.remoteBluetoothDeviceName;
                                try
                                {
                                    // triggering connection failure event
                                     eventIntent.putExtra("EventType", "E03");
                                     eventIntent.putExtra("EventCode", "3008");
                                     eventIntent.putExtra("ReasonCode", "1");
                                     eventIntent.putExtra("deviceName",DeviceName);
                                    context.startService(eventIntent);
                                }
                                catch (Exception e1)
                                {
                                    Log.e("Excep in trigger event", String.valueOf(e1));
                                }
                                isConnectionRunning = false;
                                return;
                            }
                        }
                    }

                    console.debug(TAG, "socket connected\n");
                    // A new link starts with a zeroed ring buffer, both indices at 0 and both
                    // ProcessSPPData timeout flags cleared, so no bytes or timeouts from a
                    // previous link carry over.
                    Arrays.fill(SPPReceivedData, (byte) 0);
                    ProcessSPPData.ChkTCPtimeout = false;
                    ProcessSPPData.ChkUDPtimeout = false;
                    wrIndex = rdIndex = 0;
                    // Start the thread to manage the connection and perform transmissions
                    if (connectedThreadInstance != null) {
                        console.debug(TAG, "connectedThreadInstance is not null, so manually cancelling it...");
                        connectedThreadInstance.close();
                        connectedThreadInstance = null;
                    }
                    // btSocket is preferred; fallbackSocket is used only when the normal socket is
                    // not connected.
                    if (btSocket.isConnected()) {
                        console.debug(TAG, "Starting connectedThread via btSocket");
                        connectedThreadInstance = new ConnectedThread(btSocket, mSocketType);
                        connectedThreadInstance.setPriority(Thread.MAX_PRIORITY);//MAX_PRIORITY
                        connectedThreadInstance.start();
                        String DeviceName = BluetoothBroadcastReceiver.remoteBluetoothDeviceName;
                        try
                        {
                            // triggering connection event
                            eventIntent.putExtra("EventType", "E03");
                            eventIntent.putExtra("EventCode", "3004");
                            eventIntent.putExtra("deviceName",DeviceName);
                            context.startService(eventIntent);
                        }
                        catch (Exception e)
                        {
                            Log.e("Excep in trigger event", String.valueOf(e));
                        }
                    } else if (fallbackSocket.isConnected()) {
                        console.debug(TAG, "Starting connectedThread via fallbackSocket");
                        connectedThreadInstance = new ConnectedThread(fallbackSocket, mSocketType);
                        connectedThreadInstance.setPriority(Thread.MAX_PRIORITY);
                        connectedThreadInstance.start();
                        String DeviceName = BluetoothBroadcastReceiver.remoteBluetoothDeviceName;
                        try {
                            // triggering connection event
                            eventIntent.putExtra("EventType", "E03");
                            eventIntent.putExtra("EventCode", "3004");
                            eventIntent.putExtra("deviceName",DeviceName);
                            context.startService(eventIntent);
                        }
                        catch (Exception e)
                        {
                            Log.e("Excep in trigger event", String.valueOf(e));
                        }
                    }
                    // Helpers are started only when their reference is null, so a reconnect after
                    // connectionLost, which nulls both references, starts new ones.
                    if(InternetChkThreadInstance == null) {
                        InternetChkThreadInstance = new InternetChkThread();
                        InternetChkThreadInstance.start();
                    }
                    if(ProcessSPPdataInstance == null) {
                        ProcessSPPdataInstance = new ProcessSPPData(context);
                        ProcessSPPdataInstance.start();
                    }
                    // The remote address and name are published on Bluetooth and sent in the
                    // success indication as responseconndata[0] and [1], with errorcode 0.
                    Bluetooth.RemoteBTAddress = btdevice.getAddress();
                    Bluetooth.RemoteBTName = btdevice.getName();
                    objResponseConnectionData = new ResponseConnectionData();
                    objResponseConnectionData.responseconndata = new String[2];
                    objResponseConnectionData.errorcode = 0;
                    objResponseConnectionData.responseconndata[0] = btdevice.getAddress();
                    objResponseConnectionData.responseconndata[1] = btdevice.getName();
                    if (Interface.objDLConnetionCallBack != null)
                        Interface.objDLConnetionCallBack.DLConnectionIndication(SPPCONNECT, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
                    // Clearing the guard lets onStartCommand accept the next action; since
                    // isDeviceConnected is now true, a new connect request gets errorcode 7.
                    isConnectionRunning = false;
                }
            }
        }

        /**
         * Only clears the guard flag and logs; the socket and any connect call in progress are
         * left as they are.
         */
        public void close() {
            isConnectionRunning = false;
            console.debug(TAG, "ConnectThread close.\n");
        }
    }

    /**
     * While a device is connected, fetches a fixed web page every 3 s and sets isInternet to
     * whether that fetch succeeded. The loop ends once isDeviceConnected is false, at most one 3 s
     * sleep later, or when the sleep is interrupted.
     */
    private class InternetChkThread extends Thread {
        public InternetChkThread() {
        }

        @Override
        public void run() {
            try {
                while (isDeviceConnected) {
                    try {
                        // Open a connection, typecast the Object to be an HttpURLConnection.
                        URL url = new URL("http://www.google.com");
                        HttpURLConnection urlconnection = (HttpURLConnection) url.openConnection();
                        // We get the data here
                        urlconnection.getContent();
                        urlconnection.disconnect();
                        isInternet = true;
                    } catch (Exception e) {
                        isInternet = false;
                        console.error(TAG, "Exception Internet " + e.toString() + "\n");
                    }
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
                console.error(TAG, "Internet Check Exception " + e.toString() + "\n");
            }
        }

        public void close() {

        }
    }
}
