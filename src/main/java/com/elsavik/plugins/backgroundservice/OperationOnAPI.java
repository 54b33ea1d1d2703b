/*
 * Sends DPID and EPID monitoring frames through its own Bluetooth instance, sends SMS messages,
 * and saves and loads a list of SMS entries with Java serialization. SetPIDs erases the DPIDs
 * flagged in dpidSet, splits up to 25 PIDs into frames of five per DPID, and records that layout
 * in the static dpidconfig. RemovePIDs rebuilds the layout from dpidconfig and sends it again
 * through SetPIDs. SetPIDs blocks its thread with sleeps of 400 ms per erase plus 1 s before each
 * new frame, so it must run off the UI thread. The SMS list is static, and WriteSMSDataFile and
 * ReadSMSDataFile use the same file and the same one-object-per-entry layout.
 */
package com.elsavik.plugins.backgroundservice;

import android.os.Environment;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationOnAPI implements Serializable{

	/*********************************************************************************
	 * This class to be used for all the API's for operations
	 */


	LogFile 	objlogfile		=	new	LogFile();

	/**
	 * Holds the DPID layout that SetPIDs built most recently; RemovePIDs reads it back.
	 */
	public static ArrayList<DpidConfigured> dpidconfig = new ArrayList<DpidConfigured>();
	public static ArrayList<EpidConfigured> epidconfig = new ArrayList<EpidConfigured>();

	public static List<SMSdetail> listSMSData = new ArrayList<SMSdetail>();

	/**
	 * When entry i is true, SetPIDs sends an erase frame for DPID i+1 before setting new ones.
	 */
	static boolean dpidSet[] = new boolean[5];
	static boolean epidSet[] = new boolean[5];

	private Bluetooth objbluetooth = new Bluetooth();

	/**
	 * To Set PIDs
	 * */
	public void SetPIDs(int [] pids)
	{
		try
		{
		int dpidnumber = 1;

		List<Integer> pidnumbers = new ArrayList<Integer>();
		List<String> Frame = new ArrayList<String>();

		// At most 25 PIDs are kept, five per DPID across up to five DPIDs.
		for (int i = 0; i < pids.length && i < 25; i++) {
			pidnumbers.add(pids[i]);
		}

			for (int i = 0; i < dpidSet.length; i++) {
                if (dpidSet[i]) {
                    objbluetooth.WriteSPP(("[6,1,3,1," + (i + 1) + "]").getBytes());
                    Thread.sleep(400);
                }
            }

            if (dpidconfig != null)
                dpidconfig.clear();

            // Pauses after the erases before any new frame is sent.
            Thread.sleep(1000);

			if (pidnumbers.size() != 0) {

				// The loop runs size/5 + 1 times, and the last pass handles the remainder. With 12
				// PIDs, passes 0 and 1 build full frames for DPIDs 1 and 2, and pass 2 builds one
				// with the 2 left over for DPID 3. With 10 PIDs the last pass has a remainder of 0
				// and adds nothing.
				for (int i = 0; i <= pidnumbers.size() / 5; i++) {
					DpidConfigured objdpidconfigured = new DpidConfigured();

					if (i == pidnumbers.size() / 5) {
						int lastpids = pidnumbers.size() % 5;

						if (lastpids != 0) {
							// The count is the remainder plus 2, so PIDs 30 and 31 on DPID 3 give
							// [6,1,1,4,3,0,30,31].
							String frametoadd = "[" + 6 + ",1," + 1 + ","
									+ (lastpids + 2) + "," + dpidnumber + ","
									+ 0;

							objdpidconfigured.pids = new int[lastpids];

							for (int j = 0; j < lastpids; j++) {
								frametoadd = frametoadd + ","
										+ String.valueOf(pidnumbers.get(i * 5 + j));
								objdpidconfigured.pids[j] = pidnumbers.get(i * 5 + j);
							}

							frametoadd = frametoadd + "]";
							objdpidconfigured.dpid = dpidnumber;
							dpidconfig.add(objdpidconfigured);
							Frame.add(frametoadd);
						}
					} else {
						// A full frame always has count 7, five PIDs plus 2.
						String frametoadd = "[" + 6 + ",1," + 1 + "," + 7 + ","
								+ dpidnumber + ","
								+ 0 + ","
								+ String.valueOf(pidnumbers.get(i * 5)) + ","
								+ String.valueOf(pidnumbers.get(i * 5 + 1)) + ","
								+ String.valueOf(pidnumbers.get(i * 5 + 2)) + ","
								+ String.valueOf(pidnumbers.get(i * 5 + 3)) + ","
								+ String.valueOf(pidnumbers.get(i * 5 + 4))
								+ "]";
						Frame.add(frametoadd);

						objdpidconfigured.dpid = dpidnumber;
						objdpidconfigured.pids = new int[5];
						objdpidconfigured.pids[0] = pidnumbers.get(i * 5);
						objdpidconfigured.pids[1] = pidnumbers.get(i * 5 + 1);
						objdpidconfigured.pids[2] = pidnumbers.get(i * 5 + 2);
						objdpidconfigured.pids[3] = pidnumbers.get(i * 5 + 3);
						objdpidconfigured.pids[4] = pidnumbers.get(i * 5 + 4);

						dpidconfig.add(objdpidconfigured);
						// Only full frames advance the DPID number, because the remainder frame is
						// always the last one.
						dpidnumber++;
					}
				}

				// All frames are built before any is sent, and each is sent after a 1 s pause.
				for (int i = 0; i < Frame.size(); i++) {

					Thread.sleep(1000);
					objbluetooth.WriteSPP(Frame.get(i).getBytes());
				}
			}

		}catch(Exception e)
		{
			// If an exception is thrown during sending, the frames not yet written are dropped,
			// while dpidconfig already holds the whole new layout.
			objlogfile.LogIT("SetPIDs Exception " + e.toString());
		}
	}

	/**
	 * To Remove PIDs
	 * */
	public void RemovePIDs(int[] pids){
		// The DPIDs are configured again with the configured pids less those given.
		List<Integer> remaining = new ArrayList<Integer>();
		// The PIDs left over are collected in their current order before SetPIDs runs, because
		// SetPIDs clears dpidconfig. Every occurrence of a listed PID is dropped.
		for (DpidConfigured objdpidconfigured : dpidconfig) {
			for (int pid : objdpidconfigured.pids) {
				boolean removed = false;
				for (int pidToRemove : pids)
					removed |= (pid == pidToRemove);
				if (!removed)
					remaining.add(pid);
			}
		}
		int[] remainingPids = new int[remaining.size()];
		for (int i = 0; i < remainingPids.length; i++)
			remainingPids[i] = remaining.get(i);
		SetPIDs(remainingPids);
	}

	/**
	 * To Set EPIDs
	 * */
	public void SetEIDs(int [] eids)
	{
		try {

			// The count field is eids.length + 1, so {3,4} gives [6,1,4,3,3,4].
			String frametosend = "["+6+",1,4,"+(eids.length+1);
			
			for (int i = 0; i < eids.length; i++) 
			{
				frametosend = frametosend + "," + eids[i];
			}

			frametosend = frametosend+"]";
			objbluetooth.WriteSPP(frametosend.getBytes());
		}
			catch(Exception e)
			{
				objlogfile.LogIT("SetEIDs Exception " + e.toString());
			}
	}


	/**
	 * To Remove EIDs
	 * */
	public void RemoveEIDs(int [] eids)
	{
		// Uses the same layout with sub-code 5, so {3,4} gives [6,1,5,3,3,4].
		String frametosend = "["+6+",1,5,"+(eids.length+1);

		for (int i = 0; i < eids.length; i++) 
		{
			frametosend = frametosend + "," + eids[i];
		}

		frametosend = frametosend+"]";

		objbluetooth.WriteSPP(frametosend.getBytes());
	}

	/**
	 * To Send SMS
	 * */
	public int SendSMS(String PhoneNumber, String Txtmessage)
	{
		 //If address is valid 
	        if (PhoneNumber != null && Txtmessage != null) 
	        { 
	            try 
	            { 
	            	// Use SmsManager 
	            	SmsManager sms = SmsManager.getDefault(); 
	            	sms.sendTextMessage(PhoneNumber, null, Txtmessage, null, null);	
	            } 
	            catch (Exception e) 
	            { 
	                objlogfile.LogIT("SendSMS " + e.toString() + ".\n");
	                return 2;
	            } 
	        } else 
	        {
	            return 1;
	        }
	        // Returns 0 once the message has been handed to SmsManager, 1 when the number or the
	        // text is null, and 2 when sending throws.
	        return 0;
	}

	/**
	 * Reads the stored SMS entries from file into listSMSData.
	 * */
	public void ReadSMSDataFile()
	{
		 ObjectInputStream input=null;
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		String filename 		= sdcard+"/DLS/sms.srl";

		// Cleared first, so a missing or unreadable file leaves the list empty.
		listSMSData.clear();

		try {
			
			input = new ObjectInputStream(new FileInputStream(filename)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only SMSdetail may be deserialized. Any other class stops the read, and the
					// entries read before it stay in the list.
					if (!SMSdetail.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in SMS data file");
					}
					return super.resolveClass(desc);
				}
			};
			SMSdetail smsDataObject;

			// reads until the end of the stream ends the loop with an exception
			while(true)
			{
			// Reading past the last object throws EOFException, which ends the loop through the
			// catch block.
			smsDataObject = (SMSdetail) input.readObject();
			listSMSData.add(smsDataObject);
			
			}
			
		}catch(Exception ex)
		{
			// input is still null when the file could not be opened, and the inner catch absorbs
			// that case.
			try{input.close();}catch(Exception e){}
			ex.printStackTrace();
		}
	}
	
	/**
	 * write SMS data to file
	 * */
	public static void WriteSMSDataFile()
		{
			
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			String filename 		= sdcard+"/DLS/sms.srl";
				
			File myFile = new File(filename);

			try{

				if(myFile.exists()){
					// The file is deleted and recreated so that it holds only the current list.
					myFile.delete();
				}
				
				myFile.createNewFile();
				ObjectOutput out = new ObjectOutputStream(new FileOutputStream(filename));
				
				for(int i=0;i<listSMSData.size();i++)
				{
					// Each entry is written as a separate object, which is what ReadSMSDataFile
					// reads one at a time until the stream ends.
					out.writeObject(listSMSData.get(i));
				}
							
				out.close();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}		
			
		}
	
}
