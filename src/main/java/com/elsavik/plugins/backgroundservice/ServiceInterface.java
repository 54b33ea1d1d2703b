/*
 * Links a Bluetooth data logger to the plugin layer. init creates the shared Interface once and
 * registers this object for its connection and basic-channel callbacks. The public methods then
 * pass serial numbers, connect and disconnect requests, VIN and vehicle-data requests, and
 * authentication to that Interface. Replies come back asynchronously through
 * DLConnectionIndication and DLBasicChannelResponse. These turn event and error codes into flags
 * and a connectionResponse string, or into JSON kept in the static VINObject and vehicleData,
 * instead of returning results. The static fields are shared by every instance, while the flags
 * belong to each instance.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInterface implements Serializable,Interface.DLConnectionCallBack,Interface.DLBasicChannelCallBack
{
    private static final String TAG = ServiceInterface.class.getSimpleName();
    /**
     * Starts null and is created only by init, so every method that calls through it needs init to
     * have run first.
     */
    public static Interface objInterface;
    static PowerManager.WakeLock wakeLock;

    private Handler resultHandler;
    public int AuthenticationRetryCount=0;
    public boolean AuthenticationSuccess=false;
    public boolean AuthenticationFailed=false;
    public static String BTAddress;
    public static String BTName;
    public String RetryPass="";
    public static String BTCurrentPassword;
    public static String BTNewPassword;
    public  static String dataPath;
    public static String dataFile = "dlsdata";
    public String distext = "";
    /**
     * Becomes true once an indication is final, and is set back to false while an onboarding retry
     * is under way.
     */
    public boolean isConnectionResponse = false;
    /**
     * Null until the first connection indication, then one of DISCONNECTED, DEVICE_FOUND,
     * CONNECTED, CONNECTION_FAILED or DEVICE_NOT_FOUND.
     */
    public String connectionResponse = null;
    public boolean isDeviceFounded = false;
    public boolean isBasicChannelResponse = false;
    public String basicChannelResponse = null;
    public boolean isVINResponse = false;
    /**
     * Records which path started the current connection attempt; DLConnectionIndication checks it
     * when deciding whether to retry.
     */
    private int connectTrigger = BluetoothService.DASHBOARD_CONNECT;
    /**
     * With connectionTry set to 1 by an onboarding connect, one retry is allowed: 1 < 2 lets it
     * through and raises the count to 2, which blocks the next retry.
     */
    private final int MAX_RETRY = 2;
    public static JSONArray DevSerialNums = null;
    public static List<AuthenticData>listAuthenticData=new ArrayList<>();
    /**
     * Set to 1 when a device-found indication arrives and to 2 on any disconnect event, whatever
     * its error code.
     */
    static int connectionresult=0;

    public ServiceInterface()
    {

    }

    protected void init()
    {
        if(objInterface == null)
        {
            objInterface=new Interface();
        }
        // Registration runs on every init, including when another instance already created the
        // Interface.
        objInterface.DLRegisterConnectionCallback(this);
        objInterface.DLRegisterBasicChannelCallback(this);
        Log.d(TAG,"init | isDeviceFounded : "+ isDeviceFounded +" | isConnectionResponse : "+ isConnectionResponse +" | connectionResponse : "+ connectionResponse);
    }

    public void setDeviceSerialNo(String serialNo)
    {
        Log.d(TAG,"setDeviceSerialNo SINGLE - START");
        objInterface.DLSetRemoteDeviceName(serialNo);
        Log.d(TAG,"setDeviceSerialNos SINGLE| serialNo : "+serialNo);
    }

    public void setDeviceSerialNo(JSONArray serialNos)
    {
        Log.d(TAG,"setDeviceSerialNos START");
        DevSerialNums = serialNos;
        objInterface.DLSetRemoteDeviceName(serialNos);
        Log.d(TAG,"setDeviceSerialNos | serialNos : "+serialNos);
    }

    public boolean isDeviceConnected()
    {
        return BlueToothConnectService.isDeviceConnected;
    }

    /**
     * The receiver is told the trigger and the SPP connect is started before connectTrigger
     * changes. The outcome arrives later through DLConnectionIndication. ONBOARD and PAIRING reset
     * connectionTry to 1. NOTFOUND and FAILED, which are used by retries, leave it unchanged so
     * that the count keeps rising.
     */
    public void connectDevice(int triggerSource)
    {
        BluetoothBroadcastReceiver.updateConnectTrigger(triggerSource);
        objInterface.DLConnectSPP();
        connectTrigger = triggerSource;
        if(connectTrigger == BluetoothService.ONBOARD_CONNECT)
        {
            connectionTry = 1;
            BlueToothConnectService.setOnboarding(true);
            // Onboarding also puts ProcessSPPData into real-time mode.
            ProcessSPPData.APP_MODE = ProcessSPPData.REALTIME_MODE;
        }
        if(connectTrigger == BluetoothService.PAIRING_CONNECT)
        {
            connectionTry = 1;
            BlueToothConnectService.setOnboarding(false);

        }
        if(connectTrigger == BluetoothService.DASHBOARD_CONNECT)
        {
            BlueToothConnectService.setOnboarding(false);
        }
        Log.d(TAG,"connectDevice | serialNos : "+ DevSerialNums +" | connectTrigger : "+ connectTrigger + " | connectionTry : "+connectionTry);
    }

    public void registerDevice(JSONArray serialNos,Context bgServiceContext)
    {
        BluetoothBroadcastReceiver.registerDevice(serialNos,bgServiceContext);
        Log.d(TAG,"registerDevice | serialNo : "+ serialNos.toString() +" | connectionResponse : "+ connectionResponse);
    }

    public void setMetaData(String username,String appVersion)
    {
        BlueToothConnectService.getInstance().setMetaData(username, appVersion);
    }

    public void disconnectDevice(Context bgServiceContext)
    {

        // The service instance may be absent, so it is stopped only when present.
        if(BlueToothConnectService.getInstance() != null)
        {
            BlueToothConnectService.getInstance().stopBackgroundService();
        }

        objInterface.DLRemoveRemoteDeviceName();
        BluetoothBroadcastReceiver.deregisterDevice(bgServiceContext);
        Log.d(TAG,"disconnectDevice - ALL | isDeviceFounded : "+ isDeviceFounded + " | isConnectionResponse : " +isConnectionResponse+" | connectionResponse : "+ connectionResponse);
    }

    public void disconnectDevice(JSONArray serialNos,Context bgServiceContext)
    {
        if(BlueToothConnectService.getInstance() != null)
        {
            BlueToothConnectService.getInstance().stopBackgroundService();
        }
        // The receiver takes the serials first: the array may be the device list itself, which
        // DLRemoveRemoteDeviceName empties.
        BluetoothBroadcastReceiver.deregisterDevice(serialNos,bgServiceContext);
        objInterface.DLRemoveRemoteDeviceName(serialNos);
        Log.d(TAG,"disconnectDevice - SNs | isDeviceFounded : "+ isDeviceFounded + " | isConnectionResponse : " +isConnectionResponse+" | connectionResponse : "+ connectionResponse);
    }

    public void unpairDevice(JSONArray serialNos)
    {
        // Unlike the disconnect methods, this call does not check getInstance for null.
        BlueToothConnectService.getInstance().unpairDeviceRequest(serialNos);
        Log.d(TAG,"unpairDevice | isDeviceFounded : "+ isDeviceFounded + " | isConnectionResponse : " +isConnectionResponse+" | connectionResponse : "+ connectionResponse);
    }

    public void getVehicleVIN()
    {
        objInterface.DLSendVINReqMsg();
        Log.d(TAG,"VIN Request");
    }

    /**
     * Sends seven requests back to back. Each answer arrives on its own in DLBasicChannelResponse
     * and is stored in vehicleData under its event number.
     */
    public void getVehicleData()
    {
        objInterface.DLSendMILInfoReqMsg();
        objInterface.DLSendCurrentDTCReqMsg();
        objInterface.DLSendOdometerReqMsg();
        objInterface.DLSendBatteryVtlgReqMsg();
        objInterface.DLSendDeviceInfoReqMsg();
        objInterface.DLSendDeviceTimeReqMsg();
        objInterface.DLSendTripInfoReqMsg();
        Log.d(TAG,"getVehicleData");
    }

    public static JSONObject VINObject =null;
    public static JSONObject vehicleData =null;
    /**
     * Static, so the retry count is shared by every instance.
     */
    static int connectionTry = 0;

    /**
     * Event 1 reports a connection outcome, 2 a disconnect and 3 authentication. The local flags
     * describe only this call, while isDeviceFounded is a field kept from earlier calls. All of
     * these feed connectionResponse at the end.
     */
    @Override
    public void DLConnectionIndication(int event, int errorcode, String[] responsedata)
    {
        boolean isDeviceFoundEvent = false;
        boolean connectionSuccess = false;
        boolean disconnected = false;
        Log.d(TAG,"DLConnectionIndication | "+event+" | "+errorcode+" | "+responsedata);

        if(event==1)
        {
            if(errorcode == 0)
            {
                // responsedata[1] must contain a '-', and the part after the first one becomes
                // BTName; for example, "DL-1234" gives "1234". responsedata[0] is taken as the
                // address.
                String[] temp= responsedata[1].split("-");
                BTAddress=responsedata[0];
                BTName = temp[1];
                connectionresult=1;
                isDeviceFoundEvent = true;
                isDeviceFounded = true;
                isConnectionResponse = true;
            }
            else if(errorcode == 5)
            {
                //DeviceNotConnected
                isDeviceFounded = false;
                connectionSuccess = false;
                // Retries only while onboarding, from an onboarding or retry trigger, and while
                // below MAX_RETRY.
                if(BlueToothConnectService.IS_ONBOARDING && (connectTrigger == BluetoothService.ONBOARD_CONNECT || connectTrigger == BluetoothService.NOTFOUND_CONNECT || connectTrigger == BluetoothService.FAILED_CONNECT) && connectionTry < MAX_RETRY)
                {
                    // Keeping this false holds the indication open while the retry runs.
                    isConnectionResponse = false;
                    connectionTry++;
                    // The NOTFOUND trigger does not reset connectionTry, so this re-entry counts
                    // toward the limit.
                    connectDevice(BluetoothService.NOTFOUND_CONNECT);
                }
                else
                    isConnectionResponse = true;
            }
            else if(errorcode == 6)
            {
                //DeviceBondFailed
                isDeviceFounded = true;
                connectionSuccess = false;
                if(BlueToothConnectService.IS_ONBOARDING && (connectTrigger == BluetoothService.ONBOARD_CONNECT || connectTrigger == BluetoothService.NOTFOUND_CONNECT || connectTrigger == BluetoothService.FAILED_CONNECT) && connectionTry < MAX_RETRY)
                {
                    isConnectionResponse = false;
                    connectionTry++;
                    connectDevice(BluetoothService.FAILED_CONNECT);
                }
                else
                    isConnectionResponse = true;
            }
            else if(errorcode == 7)
            {
                // Error code 7 counts as a successful connection.
                isDeviceFounded = true;
                isConnectionResponse = true;
                connectionSuccess = true;
            }
        }
        else if (event==2)
        {
            connectionresult = 2;
            if(errorcode==0)
            {
                //Device Disconnected
                isConnectionResponse = true;
                disconnected = true;
            }
        }
        else if (event==3)
        {
            if(errorcode==0)
            {
                // Setting AuthenticationSuccess or AuthenticationFailed only ever makes it true;
                // neither is cleared in this class.
                AuthenticationSuccess=true;
                connectionSuccess = true;
            }
            else
                AuthenticationFailed=true;
            isConnectionResponse = true;
        }

        // Checked in order: a disconnect wins, then a device-found event, then the stored
        // isDeviceFounded decides between CONNECTED/CONNECTION_FAILED and DEVICE_NOT_FOUND. For
        // example, after a device was found, event 3 with error 0 gives CONNECTED and any other
        // error gives CONNECTION_FAILED.
        connectionResponse = (disconnected)?"DISCONNECTED":(isDeviceFoundEvent)?"DEVICE_FOUND":(isDeviceFounded)?((connectionSuccess)?"CONNECTED":"CONNECTION_FAILED"):"DEVICE_NOT_FOUND";
        Log.d(TAG,"DLConnectionIndication | isDeviceFoundEvent : "+isDeviceFoundEvent +"  | isDeviceFounded : "+isDeviceFounded);
        Log.d(TAG,"DLConnectionIndication | disconnected : "+disconnected +" | connectionSuccess : "+connectionSuccess +" | isConnectionResponse : "+isConnectionResponse);
        Log.d(TAG,"DLConnectionIndication | connectionResponse : "+ connectionResponse +" | serialNos : "+DevSerialNums+" | connectTrigger : "+ connectTrigger + " | connectionTry : "+connectionTry);
    }

    /**
     * Updates distext, then sends the event to the VIN or vehicle-data builder; events not listed
     * change only distext. Any exception is logged and not rethrown.
     */
    @Override
    public void  DLBasicChannelResponse(int event, int errorcode, String[] responsedata)
    {
        Log.d(TAG,"DLBasicChannelResponse | "+event+" | "+errorcode+" | "+responsedata);
        try
        {
            if (errorcode == 0)
            {
                if (responsedata != null)
                {
                    for (int i = 0; i < responsedata.length; i++)
                    {
                        // distext is never cleared on success, so it grows across responses; for
                        // example, ["A"] then ["B"] gives "A,B,". An error code replaces the whole
                        // text.
                        distext += responsedata[i]+",";
                    }
                }
            }
            else
            {
                distext = "errorcode: " + errorcode;
            }

            switch (event)
            {
                case 257:
                    formVehicleData(event,errorcode,responsedata);
                    break;
                case 258:
                    formVehicleData(event,errorcode,responsedata);
                    break;
                case 260:
                    formVINObject(event,errorcode,responsedata,distext);
                    break;
                case 261:
                    formVehicleData(event,errorcode,responsedata);
                    break;
                case 262:
                    formVehicleData(event,errorcode,responsedata);
                    break;
                case 301:
                    formVehicleData(event,errorcode,responsedata);
                    break;
                case 302:
                    formVehicleData(event,errorcode,responsedata);
                    break;
                case 303:
                    formVehicleData(event,errorcode,responsedata);
                    break;
            }
            Log.d(TAG,"DLBasicChannelResponse | distext : "+distext);
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void formVINObject(int event, int errorcode, String[] responseData,String display)
    {
        try
        {
            Log.d(TAG,"Form VIN Object");
            // Replaces VINObject completely on each response, and sets isVINResponse only after
            // the object is built.
            VINObject = formResponseObject(event,errorcode,"VIN",responseData);
            isVINResponse = true;
        }
        catch (JSONException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    // Keeps each response under its command id, in the shape of VINObject
    public void formVehicleData(int event, int errorcode, String[] responseData)
    {
        try
        {
            Log.d(TAG,"Form Vehicle Data");
            // Created on first use and not cleared here. Each command id keeps only its latest
            // response, so two 257 replies leave one "257" entry.
            if (vehicleData == null)
                vehicleData = new JSONObject();
            vehicleData.put(String.valueOf(event),formResponseObject(event,errorcode,"values",responseData));
            isBasicChannelResponse = true;
        }
        catch (JSONException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds {"channel":"5","commandId":event,"isSuccess":errorcode==0,"data":{key:[values]}},
     * with the channel stored as a string.
     */
    private JSONObject formResponseObject(int event, int errorcode, String key, String[] responseData) throws JSONException
    {
        JSONObject response = new JSONObject();
        response.put("channel","5");
        response.put("commandId",event);
        response.put("isSuccess",errorcode == 0);
        JSONObject data = new JSONObject();
        // wrap turns the values into a JSON array, so they read as such once the result is text
        data.put(key,JSONObject.wrap(responseData));
        response.put("data",data);
        return response;
    }

    public void authenticateDevice()
    {
        // Passing null makes the serial serve as the password.
        AttemptAuthentication(null);
        Log.d(TAG,"authenticateDevice");
    }

    // The serial of the connected device is also its default password
    public void AttemptAuthentication(String retryPassword)
    {
        // Removes every "DL-" from the stored remote name; for example, "DL-1234" becomes "1234".
        String serialNo = Bluetooth.remoteBTdevicename.replace("DL-", "");
        objInterface.DLSendAuthentication(serialNo, (retryPassword != null) ? retryPassword : serialNo);
    }

    // Looks up stored authentication data for the device name; always returns false
    public boolean Authenticate(String btname,String macaddr)
    {
        int i=0;
        try
        {
            if(listAuthenticData != null)
            {
                if(!listAuthenticData.isEmpty())
                {
                    // After the loop, i is the index of the first name that matches ignoring case,
                    // or the list size when none matches.
                    for(i=0;i<listAuthenticData.size();i++)
                    {
                        AuthenticData authenticDataObject=listAuthenticData.get(i);
                        if(btname.equalsIgnoreCase(authenticDataObject.devname))
                            break;
                    }
                }
            }
            // An i below the size means a match was found.
            if(!listAuthenticData.isEmpty() && i<listAuthenticData.size())
            {
                AuthenticData authentData=listAuthenticData.get(i);
            }
            else
            {
                AuthenticData authenticObject=new AuthenticData();
                authenticObject.devname=btname;
                authenticObject.macAddr=macaddr;
                authenticObject.Password=btname;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }
}
