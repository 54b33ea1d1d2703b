/*
 * Runs a background service that drives a Bluetooth link to a vehicle device through a
 * ServiceInterface and reports its state as JSON. setConfig reads an "action" string and an
 * optional "data" object and hands them to a handler. The handlers connect, register, disconnect,
 * remove or unpair devices, switch logging, ask for the VIN or vehicle data, or store a key/value
 * pair. doWork and initialiseLatestResult turn flags on the shared ServiceInterface into result
 * fields and save the connection state through ConnectionStatusCache. All fields are static, so
 * every instance and call shares one ServiceInterface, serial list, user metadata and device name.
 */
package com.elsavik.plugins.backgroundservice;

import android.util.Log;

import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothService extends BackgroundService {

    private static final String TAG = BluetoothService.class.getSimpleName();
    /**
     * Serial numbers from the last connect, register or unpair request that carried a "serialNos"
     * array. Stays null until then, and removeDevice never changes it.
     */
    static JSONArray serialNos = null;
    /**
     * Holds the value from the last connectDevice call that carried it, empty until then. doWork
     * passes it to setMetaData after each consumed connection response.
     */
    static String username = "";
    /**
     * Like username, kept from the last connectDevice call that carried it and passed to
     * setMetaData in doWork.
     */
    static String appVersion = "";
    /**
     * Built lazily by whichever method first finds it null. getVIN and getData do nothing until
     * some other method has created it.
     */
    static ServiceInterface serviceInterface = null;
    static boolean initializedConnectDevice = false;
    /**
     * Remote device name with "DL-" removed. Only doWork sets it, and it stays null until doWork
     * sees a response or a stale cached CONNECTED state.
     */
    static String deviceConnected = null;

    // Triggers
    public static final int NO_TRIGGER = 0;
    /**
     * Read from the "trigger" field in connectDevice. ONBOARD_CONNECT and PAIRING_CONNECT make it
     * pass only the first serial number, and every other value passes the whole array.
     */
    public static final int ONBOARD_CONNECT = 100;
    public static final int DASHBOARD_CONNECT = 101;
    public static final int PAIRING_CONNECT = 111;
    public static final int NOTFOUND_CONNECT = 205;
    public static final int FAILED_CONNECT = 206;

    //Actions to be allowed
    private static final String ACTION_CONNECT_DEVICE = "CONNECT_DEVICE";
    /**
     * setConfig matches these strings exactly and case-sensitively, and an action with no branch
     * there is ignored without a log line.
     */
    private static final String ACTION_DISCONNECT_DEVICE = "DISCONNECT_DEVICE";
    private static final String ACTION_DEREGISTER_ALL_DEVICES = "DEREGISTER_ALL_DEVICES";
    private static final String ACTION_REMOVE_DEVICE = "REMOVE_DEVICE";
    private static final String ACTION_PAIR_DEVICE = "PAIR_DEVICE";
    private static final String ACTION_UNPAIR_DEVICE = "UNPAIR_DEVICE";
    private static final String ACTION_REGISTER_DEVICE = "REGISTER_DEVICE";
    private static final String ACTION_LOGGING = "LOGGING";
    private static final String ACTION_GET_VIN = "GET_VIN";
    private static final String ACTION_GET_STORED_ITEM = "GET_STORED_ITEM";
    private static final String ACTION_SET_STORED_ITEM = "SET_STORED_ITEM";
    private static final String ACTION_GET_DATA = "GET_DATA";

    //Device states
    private static final String STATE_DEVICE_CONNECTED = "DEVICE_CONNECTED";
    /**
     * These strings are saved through ConnectionStatusCache and returned under "connectionStatus".
     */
    private static final String STATE_DEVICE_CONNECTING = "DEVICE_CONNECTING";
    private static final String STATE_DEVICE_DISCONNECTED = "DEVICE_DISCONNECTED";
    private static final String STATE_DEVICE_NOT_INSTALLED = "DEVICE_NOT_INSTALLED";
    private static final String STATE_DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND";


    /**
     * Builds each periodic result. It reads the cached state, treats a live link as a CONNECTED
     * response, maps any pending connection response to a new state and then adds VIN and vehicle
     * data when flagged. Each pending flag is cleared once copied, so a response appears in one
     * result only. connectionStatus and deviceConnected are put last, so a JSONException returns
     * only what was added before it.
     */
    @Override
    protected JSONObject doWork() {
        JSONObject returnResult = new JSONObject();

        String deviceConnectionStatus = "";

        // Retrieve device connection status
        try {
            // The cache returns null when nothing is stored, so deviceConnectionStatus may be null
            // from here on. A failed read leaves it as the empty string.
            deviceConnectionStatus = ConnectionStatusCache.getDeviceConnectionState(this);
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] doWork | " + Log.getStackTraceString(err));
        }

        Log.d(TAG, "[START] doWork | deviceConnectionStatus : " + deviceConnectionStatus);

        try {
            // Check if connection response is available to process and if device is active
            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            // A live link counts as a fresh CONNECTED response on every call, so each poll while
            // connected re-saves the state and resends the metadata.
            if (serviceInterface.isDeviceConnected()) {
                serviceInterface.connectionResponse = "CONNECTED";
                serviceInterface.isConnectionResponse = true;
            }

            if (serviceInterface != null) {
                Log.d(TAG, " [PRE] doWork | isConnectionResponse : " + serviceInterface.isConnectionResponse + " | connectionResponse : " + serviceInterface.connectionResponse + " | deviceConnected : " + deviceConnected);
                if (serviceInterface.isConnectionResponse) {
                    // Only a non-null response updates and saves the state. An unrecognised string
                    // matches no branch, so the cached state is saved again unchanged, but the
                    // string is still reported as connectionResult.
                    if (serviceInterface.connectionResponse != null) {
                        if (serviceInterface.connectionResponse.equals("CONNECTED")) {
                            deviceConnectionStatus = STATE_DEVICE_CONNECTED;
                            // String.replace removes every "DL-" in the name, not just a leading
                            // one; for example "DL-1234" becomes "1234".
                            deviceConnected = Bluetooth.remoteBTdevicename.replace("DL-", "");
                        } else if (serviceInterface.connectionResponse.equals("DISCONNECTED")) {
                            deviceConnectionStatus = STATE_DEVICE_DISCONNECTED;
                            deviceConnected = Bluetooth.remoteBTdevicename.replace("DL-", "");
                        } else if (serviceInterface.connectionResponse.equals("CONNECTION_FAILED")) {
                            // A failed connection is saved as disconnected, the same as a
                            // DISCONNECTED response.
                            deviceConnectionStatus = STATE_DEVICE_DISCONNECTED;
                            deviceConnected = Bluetooth.remoteBTdevicename.replace("DL-", "");
                        } else if (serviceInterface.connectionResponse.equals("DEVICE_NOT_FOUND")) {
                            deviceConnectionStatus = STATE_DEVICE_NOT_FOUND;
                            deviceConnected = Bluetooth.remoteBTdevicename.replace("DL-", "");
                        }
                        try {
                            ConnectionStatusCache.saveDeviceConnectionState(this, deviceConnectionStatus);
                        } catch (Exception err) {
                            Log.e(TAG, "[ERROR] doWork | " + Log.getStackTraceString(err));
                        }
                    }
                    returnResult.put("connectionResult", serviceInterface.connectionResponse);
                    // Cleared so the same response is not reported again unless a live link sets
                    // it on the next call.
                    serviceInterface.isConnectionResponse = false;
                    // Pushes the username and appVersion from the last connectDevice call after
                    // each consumed response.
                    serviceInterface.setMetaData(username, appVersion);
                }

                // VIN and vehicle data are reported once per update, like connectionResult.
                if (serviceInterface.isVINResponse) {
                    returnResult.put("vinResult", ServiceInterface.VINObject);
                    serviceInterface.isVINResponse = false;
                }
                if (serviceInterface.isBasicChannelResponse) {
                    returnResult.put("vehicleData", ServiceInterface.vehicleData);
                    serviceInterface.isBasicChannelResponse = false;
                }

                // if cached status is Connected and service status is not connected
                // set cached state to disconnected
                if (deviceConnectionStatus != null && deviceConnectionStatus.equals(STATE_DEVICE_CONNECTED) && !serviceInterface.isDeviceConnected()) {
                    deviceConnectionStatus = STATE_DEVICE_DISCONNECTED;
                    deviceConnected = Bluetooth.remoteBTdevicename.replace("DL-", "");
                    try {
                        ConnectionStatusCache.saveDeviceConnectionState(this, deviceConnectionStatus);
                    } catch (Exception err) {
                        Log.e(TAG, "[ERROR] doWork | " + Log.getStackTraceString(err));
                    }
                }

                Log.d(TAG, " [POST] doWork | isConnectionResponse : " + serviceInterface.isConnectionResponse + " | connectionResponse : " + serviceInterface.connectionResponse + " | deviceConnected : " + deviceConnected);
            }

            // In org.json, put with a null value removes the key. So connectionStatus and
            // deviceConnected are absent from the result while either is null.
            returnResult.put("connectionStatus", deviceConnectionStatus);
            returnResult.put("deviceConnected", deviceConnected);
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] doWork | " + Log.getStackTraceString(err));
            return returnResult;
        }

        Log.d(TAG, "[END] doWork | deviceConnectionStatus : " + deviceConnectionStatus + " | deviceConnected : " + deviceConnected);

        return returnResult;
    }

    /**
     * Reports only the cached connection state. When the cache holds nothing, the null value adds
     * no key and the config comes back empty.
     */
    @Override
    protected JSONObject getConfig() {
        JSONObject config = new JSONObject();

        String deviceConnectionStatus = "";

        // Retrieve device connection status
        try {
            deviceConnectionStatus = ConnectionStatusCache.getDeviceConnectionState(this);
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] getConfig | " + Log.getStackTraceString(err));
        }

        Log.d(TAG, "[START] getConfig | deviceConnectionStatus : " + deviceConnectionStatus);

        try {
            config.put("connectionStatus", deviceConnectionStatus);
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] getConfig | " + Log.getStackTraceString(err));
            return config;
        }

        Log.d(TAG, "[END] getConfig | deviceConnectionStatus : " + deviceConnectionStatus);
        return config;
    }

    /**
     * Reads "action" and an optional "data" object and calls the matching handler on the calling
     * thread. data stays null when "data" is absent and is passed on as it is. A JSONException
     * while reading either field stops dispatch and is only logged.
     */
    @Override
    protected void setConfig(JSONObject config) {
        String ACTION = null;
        JSONObject data = null;

        Log.d(TAG, "[START] setConfig | ACTION : " + ACTION);

        try {
            if (config.has("action"))
                ACTION = config.getString("action");

            if (config.has("data"))
                data = config.getJSONObject("data");

            if (ACTION != null) {

                if (ACTION.equals(ACTION_CONNECT_DEVICE)) { // Connect to a device
                    connectDevice(data);
                } else if (ACTION.equals(ACTION_DISCONNECT_DEVICE)) { // Disconnect current device
                    disconnectDevice();
                } else if (ACTION.equals(ACTION_DEREGISTER_ALL_DEVICES)) {  // Disconnect all paired devices
                    deregisterAllDevices();
                } else if (ACTION.equals(ACTION_REMOVE_DEVICE)) {  // Remove selected devices
                    removeDevice(data);
                } else if (ACTION.equals(ACTION_REGISTER_DEVICE)) {  // Register device
                    registerDevice(data);
                } else if (ACTION.equals(ACTION_UNPAIR_DEVICE)) {  // Unpair device
                    unpairDevice(data);
                } else if (ACTION.equals(ACTION_LOGGING)) {  // Update logging state
                    enableLog(data);
                } else if (ACTION.equals(ACTION_GET_VIN)) {  // Request vehicle VIN
                    getVIN();
                } else if (ACTION.equals(ACTION_GET_DATA)) {  // Request vehicle data
                    getData();
                } else if (ACTION.equals(ACTION_SET_STORED_ITEM)) {  // Update storage value
                    setStoredItem(data);
                }
            }
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] setConfig | " + Log.getStackTraceString(err));
        }
        
        Log.d(TAG, "[END] setConfig | ACTION : " + ACTION);
    }

    /**
     * Builds the first result. It seeds the cache with DEVICE_NOT_INSTALLED when the cache is
     * empty, creates the ServiceInterface if needed and flags a live link as a pending CONNECTED
     * response for doWork. connectionStatus and serialNo are added only when a registered device
     * ID is stored, so with no registration the result is empty.
     */
    @Override
    protected JSONObject initialiseLatestResult() {
        JSONObject latestResult = new JSONObject();

        String deviceId = "";
        String deviceConnectionStatus = "";

        // Retrieve Device ID
        try {
            // The device ID and the state are read in one try, so a failed device ID read also
            // skips seeding the state.
            deviceId = SharedStorage.getRegisteredDevice(this);
            deviceConnectionStatus = ConnectionStatusCache.getDeviceConnectionState(this);

            // The cache reads an empty state as null, as in connectDevice.
            if (deviceConnectionStatus == null || deviceConnectionStatus.equals("")) {
                ConnectionStatusCache.saveDeviceConnectionState(this, STATE_DEVICE_NOT_INSTALLED);
                deviceConnectionStatus = STATE_DEVICE_NOT_INSTALLED;
            }
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] initialiseLatestResult | " + Log.getStackTraceString(err));
        }

        Log.d(TAG, "[START] initialiseLatestResult | deviceConnectionStatus : " + deviceConnectionStatus + " |  deviceId : " + deviceId);

        try {
            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            // Only sets the pending flag here and reports nothing yet. doWork later turns it into
            // connectionResult.
            if (serviceInterface.isDeviceConnected()) {
                serviceInterface.connectionResponse = "CONNECTED";
                serviceInterface.isConnectionResponse = true;
            }

            if (deviceId != null && !deviceId.equals("")) {
                latestResult.put("connectionStatus", deviceConnectionStatus);
                latestResult.put("serialNo", deviceId);
            }
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] initialiseLatestResult | " + Log.getStackTraceString(err));
            return latestResult;
        }

        Log.d(TAG, "[END] initialiseLatestResult | deviceConnectionStatus : " + deviceConnectionStatus + " |  deviceId : " + deviceId);
        return latestResult;
    }

    // Invoked when timer is enabled
    @Override
    protected void onTimerEnabled() {
        Log.d(TAG, "[START] onTimerEnabled");
    }

    // Invoked when timer is disabled
    @Override
    protected void onTimerDisabled() {
        Log.d(TAG, "[START] onTimerDisabled");
    }

    /**
     * Copies serialNos, trigger, username and appVersion from data into the fields. It then starts
     * a connection only when no link is live and at least one serial is known, and with a live
     * link it queues a CONNECTED response for doWork instead. Missing fields keep earlier static
     * values, so serials from an earlier call are reused. The trigger defaults to
     * DASHBOARD_CONNECT.
     */
    protected void connectDevice(JSONObject data) {
        String deviceConnectionStatus = "";
        int triggerSource = DASHBOARD_CONNECT;

        // Retrieve device connection status
        try {
            deviceConnectionStatus = ConnectionStatusCache.getDeviceConnectionState(this);

            // Seeds DEVICE_NOT_INSTALLED the same way initialiseLatestResult does. Here the local
            // state is only written to the log.
            if (deviceConnectionStatus == null || deviceConnectionStatus.equals("")) {
                ConnectionStatusCache.saveDeviceConnectionState(this, STATE_DEVICE_NOT_INSTALLED);
                deviceConnectionStatus = STATE_DEVICE_NOT_INSTALLED;
            }
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] connectDevice | " + Log.getStackTraceString(err));
        }

        Log.d(TAG, "[START] connectDevice | deviceConnectionStatus : " + deviceConnectionStatus + " |  triggerSource : " + triggerSource);

        try {
            if (data.has("serialNos")) {
                serialNos = data.getJSONArray("serialNos");
            }

            if (data.has("trigger")) {
                triggerSource = data.getInt("trigger");
            }

            if (data.has("username")) {
                username = data.getString("username");
            }

            if (data.has("appVersion")) {
                appVersion = data.getString("appVersion");
            }

            Log.d(TAG, "[INFO] connectDevice | Connecting Device SerialNo : " + serialNos + " |  triggerSource : " + triggerSource + " |  username : " + username + " |  appVersion : " + appVersion);

            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            if (!serviceInterface.isDeviceConnected() && serialNos != null && serialNos.length() > 0) {

                // Example: trigger 100 with ["A","B"] passes "A" alone, and trigger 101 with the
                // same array passes both serials.
                if (triggerSource == ONBOARD_CONNECT || triggerSource == PAIRING_CONNECT) {
                    serviceInterface.setDeviceSerialNo(serialNos.getString(0));
                } else {
                    serviceInterface.setDeviceSerialNo(serialNos);
                }
                serviceInterface.connectDevice(triggerSource); // Trigger a new ble service
            } else if (serviceInterface.isDeviceConnected()) {
                serviceInterface.connectionResponse = "CONNECTED";
                serviceInterface.isConnectionResponse = true;
            }
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] connectDevice | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] connectDevice | deviceConnectionStatus : " + deviceConnectionStatus + " |  triggerSource : " + triggerSource + " | serialNos : " + serialNos);
    }

    /**
     * Replaces serialNos when data carries them, then registers the serials with the service and
     * saves them through SharedStorage. Nothing is registered while a link is live or while no
     * serials are known. A bad serialNos field is logged, and the previous serials are used
     * instead.
     */
    protected void registerDevice(JSONObject data) {
        Log.d(TAG, "[START] registerDevice");

        try {
            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            try {
                if (data.has("serialNos")) {
                    serialNos = data.getJSONArray("serialNos");
                }
            } catch (JSONException err) {
                Log.e(TAG, "[ERROR] registerDevice | " + Log.getStackTraceString(err));
            }

            if (!serviceInterface.isDeviceConnected() && serialNos != null && serialNos.length() > 0) {
                // Register the devices with the service and in storage
                serviceInterface.registerDevice(serialNos, this);
                // Saves the array as its JSON text, for example ["A","B"].
                SharedStorage.registerDevice(this, serialNos.toString());
            }

        } catch (Exception err) {
            Log.e(TAG, "[ERROR] registerDevice | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] registerDevice | serialNos : " + serialNos);
    }

    /**
     * Disconnects through the service, then clears the registration in SharedStorage. serialNos is
     * left as it is and only logged.
     */
    protected void disconnectDevice() {
        Log.d(TAG, "[START] disconnectDevice");

        try {
            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            serviceInterface.disconnectDevice(this);
            SharedStorage.unregisterDevice(this);

        } catch (Exception err) {
            Log.e(TAG, "[ERROR] disconnectDevice | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] disconnectDevice | serialNos : " + serialNos);
    }

    /**
     * Makes the same two calls, in the same order, as disconnectDevice.
     */
    protected void deregisterAllDevices() {
        Log.d(TAG, "[START] deregisterAllDevices");

        try {
            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            serviceInterface.disconnectDevice(this);
            SharedStorage.unregisterDevice(this);

        } catch (Exception err) {
            Log.e(TAG, "[ERROR] deregisterAllDevices | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] deregisterAllDevices | serialNos : " + serialNos);
    }

    /**
     * Disconnects only the listed serials and removes them from BluetoothReceiverStorage and
     * SharedStorage. When data has no serialNos, an empty array is passed to all three calls. The
     * static serialNos is not changed.
     */
    protected void removeDevice(JSONObject data) {
        Log.d(TAG, "[START] removeDevice");
        JSONArray serialNosToRemove = new JSONArray();
        try {
            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            try {
                if (data.has("serialNos")) {
                    serialNosToRemove = data.getJSONArray("serialNos");
                }
            } catch (JSONException err) {
                Log.e(TAG, "[ERROR] removeDevice | " + Log.getStackTraceString(err));
            }
            Log.d(TAG, "[INFO] removeDevice | Removing Device SerialNo : " + serialNosToRemove);
            serviceInterface.disconnectDevice(serialNosToRemove, this);
            BluetoothReceiverStorage.unregisterSelectedDevices(serialNosToRemove, this);
            SharedStorage.unregisterSelectedDevices(serialNosToRemove, this);
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] removeDevice | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] removeDevice | serialNos : " + serialNosToRemove);
    }

    /**
     * Sets the serials on the service, then unpairs and disconnects them in that order, and
     * finally clears the SharedStorage registration. Without a serialNos field it acts on the
     * serials kept from earlier calls, which may still be null.
     */
    protected void unpairDevice(JSONObject data) {
        Log.d(TAG, "[START] unpairDevice");

        try {
            if (data.has("serialNos")) {
                serialNos = data.getJSONArray("serialNos");
            }
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] unpairDevice | " + Log.getStackTraceString(err));
        }

        // Kept as a separate try so a parse failure above is only logged and the unpair steps
        // still run.
        try {

            if (serviceInterface == null) {
                serviceInterface = new ServiceInterface();
                serviceInterface.init();
            }

            serviceInterface.setDeviceSerialNo(serialNos);
            serviceInterface.unpairDevice(serialNos);
            serviceInterface.disconnectDevice(serialNos, this);
            SharedStorage.unregisterDevice(this);

        } catch (Exception err) {
            Log.e(TAG, "[ERROR] unpairDevice | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] unpairDevice | serialNos : " + serialNos);
    }

    /**
     * A missing or unreadable "enable" value switches logging off, because the flag defaults to
     * false.
     */
    protected void enableLog(JSONObject data) {
        Log.d(TAG, "[START] enableLog");
        boolean shouldEnableLog = false;
        try {
            if (data.has("enable")) {
                shouldEnableLog = data.getBoolean("enable");
            }
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] enableLog | " + Log.getStackTraceString(err));
        }

        try {
            LoggingState.updateLoggingState(this, shouldEnableLog);
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] enableLog | " + Log.getStackTraceString(err));
        }
        Log.d(TAG, "[END] enableLog | shouldEnableLog : " + shouldEnableLog);
    }

    /**
     * Sends the request only once the service exists. doWork reports the answer as vinResult when
     * isVINResponse is true.
     */
    protected void getVIN() {
        Log.d(TAG, "[START] getVIN");
        try {
            if (serviceInterface != null) {
                serviceInterface.getVehicleVIN();
            }
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] getVIN | " + Log.getStackTraceString(err));
        }
    }

    /**
     * Sends the request only once the service exists. doWork reports the answer as vehicleData
     * when isBasicChannelResponse is true.
     */
    protected void getData() {
        Log.d(TAG, "[START] getData");
        try {
            if (serviceInterface != null) {
                serviceInterface.getVehicleData();
            }
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] getData | " + Log.getStackTraceString(err));
        }
    }

    /**
     * A missing or unreadable key or value stays an empty string, and the write is still made.
     */
    protected void setStoredItem(JSONObject data) {
        Log.d(TAG, "setStoredItem");
        String key = "";
        String value = "";
        try {
            if (data.has("key")) {
                key = data.getString("key");
            }
            if (data.has("value")) {
                value = data.getString("value");
            }
        } catch (JSONException err) {
            Log.e(TAG, "[ERROR] setStoredItem | " + Log.getStackTraceString(err));
        }

        try {
            SharedCommonStorage.putString(this, key, value);
        } catch (Exception err) {
            Log.e(TAG, "[ERROR] setStoredItem | " + Log.getStackTraceString(err));
        }
    }
}
