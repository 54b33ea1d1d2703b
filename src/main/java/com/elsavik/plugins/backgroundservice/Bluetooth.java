/*
 * Keeps a static list of Bluetooth device names to connect to and hands connection and write work
 * to BlueToothConnectService. Names are added with SetRemoteDeviceName, or with
 * SetRemoteDeviceNameSingle, which also records the single current name. They are removed by
 * case-insensitive match. ConnectSPP either starts adapter discovery or sends the service a
 * Device_Found intent with an address. WriteSPP queues outgoing bytes on the service's write list
 * between its lock and unlock calls.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class Bluetooth
{
    public static final int STATE_BONDED = 12;
    public static String remoteBTdevicename = "";
    /**
     * Static, so every Bluetooth instance shares it. put does not check for existing entries, so
     * the same name can appear more than once.
     */
    public static JSONArray devicesToConnect = new JSONArray();
    static String RemoteBTName = "";
    static String RemoteBTAddress = "";
    static Context guiContext; //Reference value

    LogFile objBTLogFile = new LogFile();

    Bluetooth()
    {

    }

    public  void SetRemoteDeviceNameSingle(String BTname)
    {
        devicesToConnect.put(BTname);
        remoteBTdevicename = BTname;
    }

    public  void SetRemoteDeviceName(String BTname)
    {
        devicesToConnect.put(BTname);
    }

    public  void clearDeviceName(String BTname)
    {
        try
        {
            // Removes every case-insensitive match, not just the first. For example, with [A, a,
            // B] and "a", index 0 is removed, giving [a, B]. i-- then rechecks index 0 and removes
            // "a", leaving [B].
            for (int i = 0; i < devicesToConnect.length(); i++)
            {
                if (BTname.equalsIgnoreCase(devicesToConnect.getString(i)))
                {
                    devicesToConnect.remove(i);
                    // Stay on this index, the next entry has shifted into it
                    i--;
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("Bluetooth","[ERROR] clearDeviceName - SN | "+Log.getStackTraceString(e));
        }
    }

    public  void removeRemoteDeviceName()
    {
        devicesToConnect = new JSONArray();
        remoteBTdevicename = "";
    }

    public  void removeRemoteDeviceName(String BTname)
    {
        try
        {
            for (int i = 0; i < devicesToConnect.length(); i++)
            {
                if (BTname.equalsIgnoreCase(devicesToConnect.getString(i)))
                {
                    devicesToConnect.remove(i);
                    // Stay on this index, the next entry has shifted into it
                    i--;
                    // The single current name is cleared only when it matches the removed name.
                    if(remoteBTdevicename.equalsIgnoreCase(BTname))
                    {
                        remoteBTdevicename = "";
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("Bluetooth","[ERROR] removeRemoteDeviceName - SN | "+Log.getStackTraceString(e));
        }
    }

    public void ConnectSPP()
    {
        // Uses the service's static btAdapter. Discovery is started only when it is not already
        // running, so repeated calls do not restart it.
        if (!BlueToothConnectService.btAdapter.isDiscovering())
        {
            BlueToothConnectService.btAdapter.startDiscovery();
        }
    }

    public void ConnectSPP(Context context,String BTAddress, boolean secure)
    {
        // Connection work is delegated to the service through an intent carrying actionType
        // Device_Found and the target address.
        Intent serverIntent = new Intent(context, BlueToothConnectService.class);
        serverIntent.putExtra("actionType","Device_Found");
        serverIntent.putExtra("deviceAddress",BTAddress);
        context.startService(serverIntent);
    }

    public void WriteSPP(byte [] sppdata)
    {
        try {

            Log.i("Bluetooth", "writing  ");

            WriteSPPArray objWriteByteArray = new WriteSPPArray();
            // The buffer is always 256 bytes, and count records how many of them hold data; a
            // 10-byte input gives count 10. Input longer than 256 bytes makes arraycopy throw, and
            // the catch below logs it.
            objWriteByteArray.data = new byte[256];
            System.arraycopy(sppdata, 0, objWriteByteArray.data, 0, sppdata.length);
            objWriteByteArray.count = sppdata.length;
            // When the service's list is null, the data is dropped without logging. Otherwise the
            // add happens between LockSPPWrite and UnlockSPPWrite.
            if (BlueToothConnectService.listSPPWrite != null) {
                BlueToothConnectService.LockSPPWrite(200);
                BlueToothConnectService.listSPPWrite.add(objWriteByteArray);
                BlueToothConnectService.UnlockSPPWrite();
            }

        } catch(Exception e) {

            objBTLogFile.LogIT("Exception WriteSPP " + e.toString());
        }
    }
}
