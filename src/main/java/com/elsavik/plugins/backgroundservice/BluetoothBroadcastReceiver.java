/*
 * Receives Bluetooth adapter and device broadcasts, checks the reporting device against a target
 * name or the registered name list, and passes the outcome on as intents: an "actionType" extra to
 * BlueToothConnectService and "EventType"/"EventCode" extras to EventService. Static fields carry
 * state between broadcasts and the static methods: the connect trigger, the match flag, and
 * pending flags that the next onReceive replays into BluetoothReceiverStorage. registerDevice and
 * deregisterDevice change Bluetooth.devicesToConnect in memory at once, and also write storage
 * when given a non-null context. updateConnectTrigger selects how matching works, and a
 * discovery-finished broadcast sets it back to NO_TRIGGER.
 */
package com.elsavik.plugins.backgroundservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothBroadcastReceiver.class.getSimpleName();
    /**
     * Overwritten with the receiving context on every broadcast.
     */
    public static Context serviceContext = null;
    /**
     * With ONBOARD_CONNECT or PAIRING_CONNECT, only Bluetooth.remoteBTdevicename is matched; with
     * any other value, any name in Bluetooth.devicesToConnect matches and becomes the new target
     * name.
     */
    static int connectTrigger = BluetoothService.NO_TRIGGER;
    /**
     * Recomputed on found, connected and bond events, and cleared when discovery starts; a match
     * during a scan stays set for the rest of it. Discovery-finished reads it to decide whether to
     * report Device_Not_Found.
     */
    static boolean isDeviceFound = false;
    /**
     * Pending flags set by the static register and deregister methods; the next onReceive applies
     * each one to storage and clears it.
     */
    static boolean shouldRegisterDevice = false;
    static boolean shouldDergisterDevice = false;
    static boolean shouldDergisterAllDevices = false;
    /**
     * The register list holds full device names with the "DL-" prefix, as built in registerDevice;
     * the deregister list holds the raw serials to remove, as unregisterSelectedDevices expects.
     */
    static JSONArray serialNoToRegisterDevices = new JSONArray();
    static JSONArray serialNoToDeregisterDevices = new JSONArray();
    static int connectOccurance = 0;
    /**
     * False after a found event and true after an ACL connection.
     */
    public static boolean isDeviceInitConnection = false;
    /**
     * Name of the device in the last disconnect, pairing request or bond event, sent to
     * EventService as "deviceName".
     */
    public static String remoteBluetoothDeviceName = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including a JSON parse error, is logged by the outer catch and ends
        // handling of this broadcast; nothing is rethrown.
        try {
            serviceContext = context;
            final String action = intent.getAction();
            // Adapter-level broadcasts (state change, discovery started or finished) carry no
            // device, so this is null there; only the device-level branches read it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Fresh intents on every broadcast, so extras from one branch never leak into another.
            Intent serverIntent = new Intent(context, BlueToothConnectService.class);
            Intent eventIntent = new Intent(context, EventService.class);

            Log.d(TAG, "Device Registration | shouldRegisterDevice : " + shouldRegisterDevice + " | serialNoToRegisterDevice : " + serialNoToRegisterDevices);
            // Order matters when several flags are pending together. Deregister-all runs last, so
            // it wins and leaves storage empty; a later registration clears the deregister flags.
            if(shouldRegisterDevice){
                // serialNoToRegisterDevices holds the whole merged list, so this overwrites
                // storage and does not append to it.
                BluetoothReceiverStorage.registerDevice(context, serialNoToRegisterDevices.toString());
                shouldRegisterDevice = false;
            }
            if(shouldDergisterDevice){
                BluetoothReceiverStorage.unregisterSelectedDevices(serialNoToDeregisterDevices, context);
                shouldDergisterDevice = false;
            }

            if(shouldDergisterAllDevices){
                BluetoothReceiverStorage.unregisterDevice(context);
                shouldDergisterAllDevices = false;
            }



            // Only fully on and fully off are reported, as E02 with 2001 or 2002; intermediate
            // states such as turning on fall to default and send nothing.
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                int extraAction = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (extraAction){
                    case BluetoothAdapter.STATE_OFF:
                        try{
                            eventIntent.putExtra("EventType", "E02");
                            eventIntent.putExtra("EventCode", "2002");
                            context.startService(eventIntent);
                        }catch(Exception ex){
                            Log.e("Excep in trigger event", String.valueOf(ex));
                        }
                        break;
                    case  BluetoothAdapter.STATE_ON:
                        try{
                            eventIntent.putExtra("EventType", "E02");
                            eventIntent.putExtra("EventCode", "2001");
                            context.startService(eventIntent);
                        }catch(Exception ex){
                            Log.e("Excep in trigger event", String.valueOf(ex));
                        }
                        break;
                    default:
                        break;
                }
            }


            // When the in-memory list is empty, it is rebuilt from storage so that registered
            // names still match.
            if (Bluetooth.devicesToConnect.length() < 1) {
                String remoteBTString = BluetoothReceiverStorage.getRegisteredDevice(context);
                Bluetooth.devicesToConnect = new JSONArray(remoteBTString);
                Log.d(TAG, "Registered Device Names : " + Bluetooth.devicesToConnect);
            }


            Log.d(TAG, action + " | devicesToConnect : " + Bluetooth.devicesToConnect + " | isDeviceFound : " + isDeviceFound + " | connectTrigger : " + connectTrigger + " | connectOccurance : " + connectOccurance);


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                isDeviceInitConnection = false;
                Log.d(TAG, "ACTION FOUND | DEVICE NAME : " + device.getName());
                // A match found earlier in this scan stays found when other devices turn up.
                boolean foundInThisScan = isDeviceFound;
                isDeviceFound = false;
                // Trigger-driven matching compares one target name, ignoring case; otherwise a
                // registered name matches and is adopted as the target, so a later
                // Device_Not_Found or disconnect reports that name.
                if (connectTrigger == BluetoothService.ONBOARD_CONNECT || connectTrigger == BluetoothService.PAIRING_CONNECT) {
                    Log.d(TAG, "ACTION FOUND CONNECT_TRIGGER_CHECK : " + connectTrigger + "IsDeviceFound :" + isDeviceFound);
                    if (Bluetooth.remoteBTdevicename.equalsIgnoreCase(device.getName())) {
                        Log.d(TAG, "ACTION FOUND REMOTE_BT_DEVICE_NAME CHECK " + " | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound + "REMOTE BT NAME" + Bluetooth.remoteBTdevicename);
                        isDeviceFound = true;
                    }
                } else {

                    if (isInDevicesList(Bluetooth.devicesToConnect, device.getName())) {
                        Bluetooth.remoteBTdevicename = device.getName();
                        isDeviceFound = true;
                        Log.d(TAG,"ACTION FOUND CHECKING ( IS IN DEVICE LIST ) | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound );
                    }
                }

                if (isDeviceFound) {
                    Log.d(TAG, "ACTION FOUND ...... DeviceFound........ CASE GOING TO START SERVICE ......");
                    serverIntent.putExtra("actionType", "Device_Found");
                    serverIntent.putExtra("deviceName", device.getName());
                    serverIntent.putExtra("deviceAddress", device.getAddress());
                    context.startService(serverIntent);

                }
                // Example: a scan finds registered "DL-A1", then an unrelated phone. For the
                // phone, foundInThisScan is true and the recomputed flag is false, so the flag
                // ends true and discovery-finished sends no Device_Not_Found.
                isDeviceFound = isDeviceFound || foundInThisScan;

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                isDeviceInitConnection = true;
                Log.d(TAG, "CONNECTED | DEVICE NAME : " + device.getName());
                // This result replaces the flag and is not combined with earlier matches from the
                // scan, unlike the found branch.
                isDeviceFound = false;
                Log.d(TAG, "ACTION_ACL_CONNECTED  | CONNECT_TRIGGER :      " + connectTrigger + " IsDeviceFound :" + isDeviceFound);
                if (connectTrigger == BluetoothService.ONBOARD_CONNECT || connectTrigger == BluetoothService.PAIRING_CONNECT) {
                    Log.d(TAG, "ACTION_ACL_CONNECTED CHECKING CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound + "remoteBTdevicename :" + Bluetooth.remoteBTdevicename);
                    if (Bluetooth.remoteBTdevicename.equalsIgnoreCase(device.getName())) {
                        isDeviceFound = true;
                        Log.d(TAG, "ACTION_ACL_CONNECTED CHECKING REMOTE BT DEVICE NAME | REMOTE BT NAME : " + Bluetooth.remoteBTdevicename + "IsDeviceFound :" + isDeviceFound + "CONNECT_TRIGGER : " + connectTrigger);

                    }
                }
                else {
                    if (isInDevicesList(Bluetooth.devicesToConnect, device.getName())) {
                        Log.d(TAG, "ACTION_ACL_CONNECTED ELSE CASE isInDevicesList(Bluetooth.devicesToConnect, device.getName()) IsDeviceFound :" + isDeviceFound);
                        Bluetooth.remoteBTdevicename = device.getName();
                        isDeviceFound = true;
                    }
                }

                Log.d(TAG, "ACTION_ACL_CONNECTED IF ELSE CASE RESULT" + "IsDeviceFound :" + isDeviceFound);
                if (isDeviceFound) {
                    Log.d(TAG, "ACTION_ACL_CONNECTED AND if(isDeviceFound) CASE .......GOING TO START SERVICE....... IsDeviceFound :" + isDeviceFound);

                    serverIntent.putExtra("actionType", "Device_Connected");
                    serverIntent.putExtra("deviceName", device.getName());
                    serverIntent.putExtra("deviceAddress", device.getAddress());
                    context.startService(serverIntent);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
                if (!isDeviceFound) {
                    serverIntent.putExtra("actionType", "Device_Not_Found");
                    // This is the last target name, which may come from an earlier match or be
                    // empty.
                    serverIntent.putExtra("deviceName", Bluetooth.remoteBTdevicename);
                    context.startService(serverIntent);

                    try{
                        eventIntent.putExtra("EventType", "E03");
                        eventIntent.putExtra("EventCode", "3009");
                        context.startService(eventIntent);
                    }catch(Exception ex){
                        Log.e("Excep in trigger event", String.valueOf(ex));
                    }
                    isDeviceFound = false;
                }
                connectTrigger = BluetoothService.NO_TRIGGER;

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.d(TAG, "ACTION_DISCOVERY_STARTED | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound);
                // Clearing at scan start stops a match from the previous scan from suppressing
                // this scan's not-found report.
                isDeviceFound = false;
            }else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)){
                // Disconnect requests are ignored.
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "DISCONNECTED | DEVICE NAME : " + device.getName());
                // No trigger check here: a device disconnecting counts if it is in the in-memory
                // list or in the list freshly read from storage.
                if (isInDevicesList(Bluetooth.devicesToConnect, device.getName()) || isInDevicesList(new JSONArray(BluetoothReceiverStorage.getRegisteredDevice(context)), device.getName())) {
                    Bluetooth.remoteBTdevicename = device.getName();
                    serverIntent.putExtra("actionType", "Device_DisConnected");
                    serverIntent.putExtra("deviceName", device.getName());
                    serverIntent.putExtra("deviceAddress", device.getAddress());
                    context.startService(serverIntent);
                    remoteBluetoothDeviceName=device.getName();
                    try{
                        eventIntent.putExtra("EventType", "E03");
                        eventIntent.putExtra("EventCode", "3006");
                        eventIntent.putExtra("deviceName", remoteBluetoothDeviceName);
                        context.startService(eventIntent);
                    }catch(Exception ex){
                        Log.e("Excep in trigger event", String.valueOf(ex));
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Every pairing request is reported as E03/3001, with no name or trigger check.
                remoteBluetoothDeviceName=device.getName();
                try{
                    eventIntent.putExtra("EventType", "E03");
                    eventIntent.putExtra("EventCode", "3001");
                    eventIntent.putExtra("deviceName", remoteBluetoothDeviceName);
                    context.startService(eventIntent);
                }catch(Exception ex){
                    Log.e("Excep in trigger event", String.valueOf(ex));
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                device.getBondState();
                // Missing extras default to ERROR, which matches neither BOND_BONDED nor
                // BOND_NONE, so nothing is sent.
                int extraBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int extraPreviousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                Log.d(TAG, "ACTION_BOND_STATE_CHANGED | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound);
                isDeviceFound = false;
                if (connectTrigger == BluetoothService.ONBOARD_CONNECT || connectTrigger == BluetoothService.PAIRING_CONNECT) {
                    Log.d(TAG,"ACTION_BOND_STATE_CHANGED CHECKING | CONNECT_TRIGGER : "+connectTrigger+"IsDeviceFound :"+isDeviceFound);
                    if(Bluetooth.remoteBTdevicename.equalsIgnoreCase(device.getName())) {
                        Log.d(TAG,"ACTION_BOND_STATE_CHANGED REMOTE_BT_DEVICE_NAME CHECK | CONNECT_TRIGGER : "+connectTrigger+"IsDeviceFound :"+isDeviceFound+"REMOTE BT NAME"+Bluetooth.remoteBTdevicename);
                        isDeviceFound = true;
                    }
                } else  {
                    Log.d(TAG, "ACTION_BOND_STATE_CHANGED ELSE CASE | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound);
                    if (isInDevicesList(Bluetooth.devicesToConnect, device.getName())) {

                        Bluetooth.remoteBTdevicename = device.getName();
                        isDeviceFound = true;
                    }
                }

                if (isDeviceFound){
                    Log.d(TAG, "ACTION_BOND_STATE_CHANGED IF isdevicefound CASE | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound);
                    // Bonding sends Device_Paired plus E03/3002. A bonded-to-none change sends
                    // only E03/3003. Other changes, such as BOND_BONDING, send nothing.
                    if (extraBondState == BluetoothDevice.BOND_BONDED) {
                        Log.d(TAG, "ACTION_BOND_STATE_CHANGED IF isdevicefound and state == BluetoothDevice.BOND_BONDED  CASE | CONNECT_TRIGGER : " + connectTrigger + "IsDeviceFound :" + isDeviceFound + "STATE" + extraBondState);
                        remoteBluetoothDeviceName=device.getName();
                        serverIntent.putExtra("actionType", "Device_Paired");
                        serverIntent.putExtra("deviceName", device.getName());
                        serverIntent.putExtra("deviceAddress", device.getAddress());
                        context.startService(serverIntent);

                        try{
                            eventIntent.putExtra("EventType", "E03");
                            eventIntent.putExtra("EventCode", "3002");
                            eventIntent.putExtra("deviceName", remoteBluetoothDeviceName);
                            context.startService(eventIntent);
                        }catch(Exception ex){
                            Log.e("Excep in trigger event", String.valueOf(ex));
                        }


                    } else if (extraBondState == BluetoothDevice.BOND_NONE && extraPreviousBondState == BluetoothDevice.BOND_BONDED) {
                        remoteBluetoothDeviceName=device.getName();
                        try{
                            eventIntent.putExtra("EventType", "E03");
                            eventIntent.putExtra("EventCode", "3003");
                            eventIntent.putExtra("deviceName", remoteBluetoothDeviceName);
                            context.startService(eventIntent);
                        }catch(Exception ex){
                            Log.e("Excep in trigger event", String.valueOf(ex));
                        }

                    }
                }
            }

        }catch (Exception e){
            Log.e(TAG, "[ERROR] onReceive | " + Log.getStackTraceString(e));
        }

    }


    /**
     * Takes effect on the next found, connected or bond broadcast and holds until discovery
     * finishes.
     */
    public static void updateConnectTrigger(int triggerSource){
        Log.d(TAG, "Connect Trigger : " + triggerSource);
        connectTrigger = triggerSource;
    }

    /**
     * Adds "DL-" plus each serial to the in-memory list unless it is already there (ignoring
     * case). Example: list ["DL-A1"], serials ["a1","B2"] gives ["DL-A1","DL-B2"], because "DL-a1"
     * counts as a duplicate.
     */
    public static void registerDevice(JSONArray serialNos, Context bgServiceContext){
        Log.d(TAG, "Register Device");
        Log.d(TAG, "START: Devices to Connect : " + Bluetooth.devicesToConnect);
        try{
            // When the list is non-null this is the same JSONArray object, so the put calls below
            // change Bluetooth.devicesToConnect in place.
            JSONArray deviceIds = Bluetooth.devicesToConnect != null ? Bluetooth.devicesToConnect : new JSONArray();

            if(serialNos != null && serialNos.length() > 0){
                for(int i = 0; i < serialNos.length(); i++){
                    String btDeviceName = "DL-" + serialNos.getString(i);

                    boolean alreadyExists = false;
                    for(int j = 0; j < deviceIds.length(); j++){
                        if(btDeviceName.equalsIgnoreCase(deviceIds.getString(j))){
                            alreadyExists = true;
                        }
                    }

                    if(!alreadyExists){
                        deviceIds.put(btDeviceName);
                    }
                }
                Log.d(TAG, "DevicesIDs : " + deviceIds);
            }
            // Both fields now refer to one array; the flag makes the next onReceive write it to
            // storage again.
            serialNoToRegisterDevices = deviceIds;
            Bluetooth.devicesToConnect = deviceIds;
            shouldRegisterDevice = true;
            // The list stored here is whole, so deregistrations still pending are already in it
            // and must not run after it.
            shouldDergisterDevice = false;
            shouldDergisterAllDevices = false;
            // With a null context the list is saved only when the next broadcast replays the
            // pending flag.
            if(bgServiceContext != null) {
                // Save Devices ID
                Log.d(TAG, "Registering Device : " + deviceIds);
                BluetoothReceiverStorage.registerDevice(bgServiceContext, deviceIds.toString());
            }
        }catch(JSONException ex){
            Log.e(TAG, "[ERROR] registerDevice | " + Log.getStackTraceString(ex));
        }

        Log.d(TAG, "END: Devices to Connect : " + Bluetooth.devicesToConnect);
    }

    /**
     * Clears storage now when a context is given, and sets the flag so the next broadcast clears
     * it again. Bluetooth.devicesToConnect is left as it is.
     */
    public static void deregisterDevice(Context bgServiceContext){
        Log.d(TAG, "Deregister Device");


        if (bgServiceContext != null) {
            BluetoothReceiverStorage.unregisterDevice(bgServiceContext);
        }
        shouldDergisterAllDevices = true;
    }

    /**
     * Matching in memory is exact and case-sensitive, while storage removal ignores case. Example:
     * ["DL-A1","DL-B2","DL-C3"] with serials ["B2","C3"] removes index 1 twice and leaves
     * ["DL-A1"].
     */
    public static void deregisterDevice(JSONArray serialNos, Context bgServiceContext){
        Log.d(TAG, "Deregister Device - SN");
        try{
            for(int i = 0; i < Bluetooth.devicesToConnect.length(); i++){
                String devName = Bluetooth.devicesToConnect.getString(i);

                for(int j = 0; j < serialNos.length(); j++){
                    if(devName.equals("DL-" + serialNos.getString(j))){
                        Bluetooth.devicesToConnect.remove(i);
                        // Stay on this index, the next entry has shifted into it
                        i--;
                        break;
                    }
                }
            }
        }catch(JSONException ex){
            Log.e(TAG, "[ERROR] isInDevicesList | " + Log.getStackTraceString(ex));

        }
        // Kept so the next onReceive repeats the removal on storage; the raw serials are stored
        // because the storage method adds the prefix itself.
        serialNoToDeregisterDevices = serialNos;
        shouldDergisterDevice = true;
        if (bgServiceContext != null) {
            BluetoothReceiverStorage.unregisterSelectedDevices(serialNos, bgServiceContext);
        }

    }

    /**
     * Compares names ignoring case and returns false on an empty list or a JSONException.
     * deviceName must not be null, since the NullPointerException from equalsIgnoreCase is not
     * caught here.
     */
    public static boolean isInDevicesList(JSONArray devicesToConnect, String deviceName){
        boolean ckeckstatus = false;
        try{
            for(int i = 0; i < devicesToConnect.length(); i++){
                if(deviceName.equalsIgnoreCase(devicesToConnect.getString(i))){
                    ckeckstatus = true;
                    break;
                }
            }
        }catch(JSONException ex){
            Log.e(TAG, "[ERROR] isInDevicesList | " + Log.getStackTraceString(ex));

        }

        return ckeckstatus;
    }
}
