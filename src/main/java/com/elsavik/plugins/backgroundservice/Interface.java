/*
 * Turns app requests into bracketed, comma-separated text frames and writes them over SPP through
 * one shared Bluetooth object. It also holds static callback references that code elsewhere reads
 * to deliver responses. Each frame begins with a number that the section headers call the channel:
 * 255 for authentication, then 5, 6, 7 and 9. The callbacks are static fields, so registering
 * through any Interface instance replaces the listener for every instance. The device-name methods
 * keep deviceSerialNos in step with the names set on Bluetooth, and the two-argument
 * authentication reads the remote address Bluetooth holds at the moment of the call.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class Interface {

	/**
	 * Log tag for class.
	 */
	private static final String TAG = "BT"
			+ Interface.class.getSimpleName();

	/**
	 * Interface callback class
	 */

	public interface DLConnectionCallBack {
		void DLConnectionIndication(int eventid, int errorcode, String[] responseconndata);
	}

	public interface DLBasicChannelCallBack {
		void DLBasicChannelResponse(int event, int errorcode, String[] responsedata );
	}

	public interface DLAdvanceChannelCallBack {
		/**
		 * The only callback that passes raw bytes alongside the string fields.
		 */
		void DLAdvanceChannelResponse(int event, int errorcode, String[] responsedata, byte []databytes );
	}

	public interface DLHistoryCallBack {
		void DLHistoryDataIndication(int event, int errorcode, String[] responsedata );
	}

	public interface DLCustomizeChannelCallBack {
		void DLCustomizeChannelResponse(int event, int errorcode, String[] responsedata );
	}

	public interface DLReceiveCallBack {
		/**
		 * Receives the data as one string, with no event or error code.
		 */
		void DLReceiveIndication( String rawdata );
	}

	/**
	 * These are static, so one listener of each kind serves every Interface instance. Each is null
	 * until registered and again after unregistering.
	 */
	static DLConnectionCallBack objDLConnetionCallBack = null;
	static DLBasicChannelCallBack objDLResponseCallBack = null;
	static DLAdvanceChannelCallBack objDLAdvResponseCallBack = null;
	static DLHistoryCallBack objDLHistoryCallBack = null;
	static DLCustomizeChannelCallBack objDLCustoizeResponseCallBack = null;
	static DLReceiveCallBack objDLReceiveCallBack = null;

	/**
	 * Shared by all Interface instances; every frame in this class is written through it.
	 */
	static Bluetooth objBluetooth = new Bluetooth();

	public static boolean IsHealthReceived = false;
	/**
	 * Holds the serials of the named devices without the DL- prefix. The name methods below
	 * replace it, append to it or trim it.
	 */
	public static JSONArray deviceSerialNos = new JSONArray();
	/**
	 * Holds the last address sent by the two-argument DLSendAuthentication, with its colons
	 * removed.
	 */
	public static String addr = "";

	public Interface() {
		Log.d(TAG, "Interface Constructor");
	}

    /**************************************** Connection ********************************************/

	/**
	 * This function is use to register a callback function
	 *
	 * @param callbackClass  : Class object, which will have function which need to be called
	 */
	public void DLRegisterConnectionCallback(DLConnectionCallBack callbackClass ){

		// Replaces any earlier listener, because only one is held at a time.
		objDLConnetionCallBack = callbackClass;
	}

	public void DLUnregisterConnectionCallback(){
		objDLConnetionCallBack = null;
	}

	public void DLRegisterBasicChannelCallback(DLBasicChannelCallBack callbackClass ){
		objDLResponseCallBack = callbackClass;
	}

	public void DLUnregisterBasicChannelCallback(){
		objDLResponseCallBack = null;
	}

	public void DLRegisterAdvanceChannelCallback(DLAdvanceChannelCallBack callbackClass ){
		objDLAdvResponseCallBack = callbackClass;
	}

	public void DLUnregisterAdvanceChannelCallback(){
		objDLAdvResponseCallBack = null;
	}

	public void DLRegisterHistoryCallback(DLHistoryCallBack callbackClass ){
		objDLHistoryCallBack = callbackClass;
	}

	public void DLUnregisterHistoryChannelCallback(){
		objDLHistoryCallBack = null;
	}

	public void DLRegisterCustomizeChannelCallback(DLCustomizeChannelCallBack callbackClass ){
		objDLCustoizeResponseCallBack = callbackClass;
	}

	public void DLUnregisterCustomizeChannelCallback(){
		objDLCustoizeResponseCallBack = null;
	}

	public void DLSetContext(Context inContext){
		// Stored in a static field of Bluetooth, so it applies to every Bluetooth instance and not
		// only objBluetooth.
		Bluetooth.guiContext = inContext;
	}

	/**
	 * To set the remote device name.
	 * */
	public void DLSetRemoteDeviceName(String serialNo) {

		// The device name is the serial with a DL- prefix, so serial 1234 gives DL-1234.
		String BTName = "DL-" + serialNo;

		try {
			// Clears the name and then sets it. This overload calls SetRemoteDeviceNameSingle,
			// while the array overload calls SetRemoteDeviceName for each entry.
			objBluetooth.clearDeviceName(BTName);

			objBluetooth.SetRemoteDeviceNameSingle(BTName);

			// Appends the bare serial, as the array overload keeps them, to the existing list
			// instead of replacing it, so repeated calls with the same serial add duplicates.
			deviceSerialNos.put(serialNo);

			Log.d(TAG, "DLSetRemoteDeviceName - SINGLE | serialNo : " + serialNo);

		}catch (Exception e) {
			Log.e(TAG, "[ERROR] DLSetRemoteDeviceName - SINGLE | " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Registers every serial in the array as a DL- name and then adopts the array as the list.
	 */
	public void DLSetRemoteDeviceName(JSONArray serialNos) {

		try{
			for (int i = 0; i < serialNos.length(); i++) {
				String BTName = "DL-" + serialNos.getString(i);
				objBluetooth.clearDeviceName(BTName);
				objBluetooth.SetRemoteDeviceName(BTName);
			}

			// Stores the caller's array itself, so later changes the caller makes to it show up in
			// deviceSerialNos. A JSONException part way through leaves the earlier names set but
			// the list unchanged, because this line runs only after the loop.
			deviceSerialNos = serialNos;

			Log.d(TAG, "DLSetRemoteDeviceName | serialNos : " + serialNos);
		}catch (JSONException e){
			Log.e(TAG, "[ERROR] DLSetRemoteDeviceName | " + Log.getStackTraceString(e));
		}

	}
	
	/**
     * To remove the remote device name.
     * */
	public void DLRemoveRemoteDeviceName() {

		objBluetooth.removeRemoteDeviceName();

		// A fresh array keeps the list matching the names that were just removed.
		deviceSerialNos = new JSONArray();

		Log.d(TAG, "DLRemoveRemoteDeviceName - ALL");
	}

	/**
	 * The name removal uses each serial as given, while list entries are matched ignoring case, so
	 * abc also drops ABC from the list.
	 */
	public void DLRemoveRemoteDeviceName(JSONArray serialNos) {
		try {

			for (int i = 0; i < serialNos.length(); i++) {

				String sno = serialNos.getString(i);

				objBluetooth.removeRemoteDeviceName("DL-"+sno);

				for (int j = 0; j < deviceSerialNos.length(); j++) {
					if (sno.equalsIgnoreCase(deviceSerialNos.getString(j))) {
						deviceSerialNos.remove(j);
						// Stay on this index, the next entry has shifted into it
						j--;
					}
				}

			}

			Log.d(TAG, "DLRemoveRemoteDeviceName - SN");

		}catch (JSONException e){
			Log.e(TAG, "[ERROR] DLRemoveRemoteDeviceName - SN | " + Log.getStackTraceString(e));
		}
	}


	/**
	 * this function is use to connect to device.
	 * */
	public boolean DLConnectSPP()
	{
		// Always returns true, whatever the outcome of ConnectSPP.
		objBluetooth.ConnectSPP();

		Log.d(TAG, "DLConnectSPP");

		return true;
	}

	public boolean DLGetConnectionStatus() {

		Log.d(TAG, "DLGetConnectionStatus | isDeviceConnected : " + BlueToothConnectService.isDeviceConnected);

		// Reads a static flag of BlueToothConnectService and sends nothing to the device.
		return BlueToothConnectService.isDeviceConnected;

	}

	public void DLSendAuthentication(String btSerialNo, String btPassword, String btAddress){

		// Fields are joined as given. For example, serial 1234, address AABBCCDDEEFF and password
		// pw give [255,1,1,3,1234,AABBCCDDEEFF,pw].
		String authframe = "[" + 255 + "," + 1 + "," + 1 + "," + 3 + "," + btSerialNo
				+ "," + btAddress + "," + btPassword + "]";

		Log.d(TAG, "DLSendAuthentication | serialNo : " + btSerialNo + " | address : " + btAddress);

		// getBytes uses the default charset, which is UTF-8 on Android.
		objBluetooth.WriteSPP(authframe.getBytes());
	}

	public void DLSendAuthentication(String btSerialNo, String btPassword){

		// A colon-separated address such as AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF. The result
		// is also kept in the static addr.
		if (!Bluetooth.RemoteBTAddress.equalsIgnoreCase(""))
			addr = Bluetooth.RemoteBTAddress.replace(":", "");
		else
			addr = "";

		String authframe = "[" + 255 + "," + 1 + "," + 1 + "," + 3 + "," + btSerialNo
				+ "," + addr + "," + btPassword + "]";

		Log.d(TAG, "DLSendAuthentication | serialNo : " + btSerialNo + " | address : " + addr);

		objBluetooth.WriteSPP(authframe.getBytes());
	}

	public void DLChangePassword(String btCurrentPwd, String btNewPwd){

		String addr;
		if(!Bluetooth.RemoteBTAddress.equalsIgnoreCase(""))
			addr = Bluetooth.RemoteBTAddress.replace(":", "");
		else
			addr = "";

		String srno;
		// The serial is the second dash-separated part of the remote name, so DL-1234 gives 1234.
		if(!Bluetooth.RemoteBTName.equalsIgnoreCase(""))
			srno = Bluetooth.RemoteBTName.split("-")[1];
		else
			srno = "";

		// The frame carries sub-code 2 with field count 4, then the serial, the address, the
		// current password and the new one, for example [255,1,2,4,1234,AABBCCDDEEFF,old,new].
		String authframe = "[" + 255 + "," + 1 + "," + 2 + "," + 4 + "," + srno
				+ "," + addr + "," + btCurrentPwd + "," + btNewPwd + "]";

		objBluetooth.WriteSPP(authframe.getBytes());
	}

    /**************************************** CHANNEL 5 ********************************************/

	/**
	 * Requests the value of a single PID from the device.
	 *
	 * @param requestframecode : PID to request
	 */
	public void DLSendPIDReqMsg( int requestframecode){

		// Every channel 5 request has the form [5,1,code], so PID 12 gives [5,1,12]. The named
		// requests below use fixed codes from 256 upward.
		String sendFrame = "[" + 5 + "," + 1 + "," + requestframecode + "]";

		objBluetooth.WriteSPP(sendFrame.getBytes());
	}

	public void DLSendPIDSupportReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  256 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendMILInfoReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  257  + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendCurrentDTCReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  258 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
        
    }
    
    public void DLSendPendingDTCReqMsg(){
		String frame = "[" + 5 +"," + 1 + "," +  259 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendVINReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  260 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendOdometerReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  261 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}
	
	public void DLSendBatteryVtlgReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  262 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendHealthReqMsg(){

		String frame = "[" + 5 +"," + 1 + "," +  300 + "]";

		objBluetooth.WriteSPP(frame.getBytes());

	}

	public void DLSendDeviceInfoReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," +  301 + "]";

		objBluetooth.WriteSPP(frame.getBytes());

	}

	public void DLSendDeviceTimeReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," +  302  + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendTripInfoReqMsg() {

		String frame = "[" + 5 + "," + 1 + "," + 303 + "]";

		Log.d(TAG, "DLSendTripInfoReqMsg | " + frame);

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendGPSBasicReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," + 310  + "]";

		objBluetooth.WriteSPP(frame.getBytes());

	}

	public void DLSendGPSAdvanceReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," + 311  + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSendAccelStatusReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," + 320 + "]";

		objBluetooth.WriteSPP(frame.getBytes());

	}

	public void DLSendNormalAccelReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," + 321 + "]";

		objBluetooth.WriteSPP(frame.getBytes());

	}
	
	public void DLSendSensorAccelReqMsg(){

		String frame = "[" + 5 + "," + 1 + "," + 322 + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

    /********************************** CHANNEL 6 *********************************************/

	public void DLSetPIDstoMonitor( int dpid, int pids[]){

		// The fourth field counts the PIDs plus 2, one for the dpid and one for the 0 that follows
		// it.
		int numberOfBytes = 0;

		String frame 		= "["+6+",1,1,";

		int noOfpids = pids.length;

		numberOfBytes 		= numberOfBytes + 2;  /*Counting dpid and no. of pids being specified*/

		// For example, dpid 1 with pids {12,13} gives [6,1,1,4,1,0,12,13].
		frame += (numberOfBytes + noOfpids) + "," + dpid + "," + 0;

		for(int i=0; i<noOfpids; i++)
			frame += ","+ pids[i];

		frame += "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLErasePIDsfromMonitor( int dpid){

		// The erase frame carries a count of 1 and the dpid, so dpid 2 gives [6,1,3,1,2].
		String frame = "["+6+",1,3,1," + dpid + "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLSetEIDstoMonitor(int eids[]){

		String frame 		= "["+6+",1,4,";

		int noOfEpids = eids.length;

		// The count is the number of EIDs alone, so {3,4} gives [6,1,4,2,3,4].
		frame += noOfEpids;

		for(int i=0; i<noOfEpids; i++)
			frame += ","+eids[i];

		frame += "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

	public void DLEraseEIDsfromMonitor(int eids[]){

		String frame 		= "["+6+",1,5,";

		int noOfEpids = eids.length;

		// The erase frame uses the same layout with sub-code 5, so {3,4} gives [6,1,5,2,3,4].
		frame += noOfEpids;

		for(int i=0; i<noOfEpids; i++)
			frame += ","+eids[i];

		frame += "]";

		objBluetooth.WriteSPP(frame.getBytes());
	}

    /********************************** CHANNEL 7 *********************************************/

	public void DLStartSendingTripData(){

		// Channel 7 frames are fixed. Sub-codes 1 to 12 come in groups of four (start, stop, more,
		// resend) for trip data, device events and incidental data in that order.
		objBluetooth.WriteSPP("[7,1,1]".getBytes());

	}

	public void DLStopSendingTripData(){

		objBluetooth.WriteSPP("[7,1,2]".getBytes());
	}

	public void DLSendMoreTripData(){

		objBluetooth.WriteSPP("[7,1,3]".getBytes());
	}

	public void DLResendTripData(){

		objBluetooth.WriteSPP("[7,1,4]".getBytes());
	}

	public void DLStartSendingDeviceEvent(){

		objBluetooth.WriteSPP("[7,1,5]".getBytes());
	}

	public void DLStopSendingDeviceEvent(){

		objBluetooth.WriteSPP("[7,1,6]".getBytes());
	}

	public void DLSendMoreDeviceEvent(){

		objBluetooth.WriteSPP("[7,1,7]".getBytes());
	}

	public void DLResendDeviceEvent(){

		objBluetooth.WriteSPP("[7,1,8]".getBytes());
	}

	public void DLStartSendingIncidentalData(){

		objBluetooth.WriteSPP("[7,1,9]".getBytes());
	}

	public void DLStopSendingIncidentalData(){

		objBluetooth.WriteSPP("[7,1,10]".getBytes());
	}

	public void DLSendMoreIncidentalData(){

		objBluetooth.WriteSPP("[7,1,11]".getBytes());
	}

	public void DLResendIncidentalData(){

		objBluetooth.WriteSPP("[7,1,12]".getBytes());
	}


    /********************************** CHANNEL 9 *********************************************/

	public void DLGetConfigurationParam(String configuration) {

		// The count is the number of comma-separated items, so "10,20,30" gives
		// [9,1,1,3,10,20,30].
		int noofparam = configuration.split(",").length;

		objBluetooth.WriteSPP(("[9,1,1," + noofparam + "," + configuration + "]").getBytes());
	}

	public void DLSetConfigurationParam(String configuration) {

		int noofparam = configuration.split(",").length;

		// Uses the same layout as the get request but with sub-code 2.
		objBluetooth.WriteSPP(("[9,1,2," + noofparam + "," + configuration + "]").getBytes());
	}

	/********************************** RAW DATA *********************************************/

	/**
	 * This function is use to register a callback function
	 *
	 * @param callbackClass  : Class object, which will have function which need to be called
	 */
	public void DLRegisterReceiveCallback(DLReceiveCallBack callbackClass ){

		// Replaces any earlier raw-data listener.
		objDLReceiveCallBack = callbackClass;

	}

	public void DLUnregisterReceiveCallback(){

		objDLReceiveCallBack = null;

	}

	public void DLSendDataonSPP( byte[] data ){

		// Writes the bytes exactly as given, without adding any bracket framing.
		objBluetooth.WriteSPP(data);

	}
}
