/*
 * Runs as a background thread that takes bytes one at a time from the Bluetooth service's shared
 * receive ring buffer and parses them into bracketed frames of the form
 * [channel,reqres,command,length,data]. Each complete frame goes to executecmd, which picks a
 * handler by channel: UDP, TCP or FTP forwarding, SMS, vehicle PID reads, advanced events, history
 * files, logger commands, custom commands or authentication. Handlers reply to the device with
 * WriteSPP frames or report through static callbacks on Interface. Vehicle values for the server
 * messages build up in the g* fields as each PID response triggers the next request, and a trip
 * end posts them and clears them. APP_MODE, the TCP and UDP timeout flags and the buffer indexes
 * are static and shared across threads and instances.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ProcessSPPData extends Thread
{

    static final int BOTH_MODE = 3;
    static final int COMMAND_CONSOLE_MODE = 4;
    static final int UDP_MODE = 5;
    static final int REALTIME_MODE = 1;
    static final int STORED_MODE = 2;
    /**
     * Static, so the whole process shares one mode. The constructor reads it from storage, a trip
     * end sets it to STORED_MODE, and it decides which UDP or TCP connects are allowed and whether
     * a trip start begins the PID request chain.
     */
    static int APP_MODE = REALTIME_MODE;
    static final String API_SERVER_URL = "https://api.telemetry.example";
    /**
     * Filled from fields 1 and 0 of a health response (PID 300).
     */
    static String cfgVersionFromHealth = "";
    static String fwVersionFromHealth = "";
    /**
     * Set from the remote device name with its "DL-" prefix removed, and sent as the second field
     * of every server message.
     */
    public static String deviceSerialNo = "";
    String MOBILE_PLATFORM = "Android";
    static TCPandUDP objTCPandUDP = new TCPandUDP();
    static FTPConn objFTP = new FTPConn();
    static LogFile objprocessLogFile = new LogFile();

    /**
     * Reset to true when each command field ends, and cleared only for the two channel 8 commands
     * that carry no length or data.
     */
    static boolean isLengthPresent = true;
    static boolean isTCPResponsecome = true;
    static boolean isUDPResponsecome = true;
    /**
     * Armed after a successful TCP write. While set, each loop pass in run compares TCPTimeout
     * with the clock, and on expiry sends the device an error frame with code 2. DISCONNECT and a
     * missing internet connection clear it.
     */
    static boolean ChkTCPtimeout = false;
    static boolean ChkUDPtimeout = false;
    static boolean TCPConnStatus = false;
    static boolean UDPConnStatus = false;
    /**
     * Deadlines in epoch milliseconds: send time plus 5 minutes for TCP and 1 minute for UDP.
     */
    static long TCPTimeout = 0;
    static long UDPTimeout = 0;
    Bluetooth objProcessbluetooth;
    final String TCP_SERVER_IP = "gateway.telemetry.example";
    final String TCP_SERVER_PORT = "9001";
    final String BT_SERVER_URL = "https://btgateway.telemetry.example/v1/bluetooth/message";

    final String FTP_SERVER_IP = "ftp.telemetry.example";
    final String FTP_SERVER_USERNAME = "FTP_USERNAME_PLACEHOLDER";
    final String FTP_SERVER_PWD = "FTP_PASSWORD_PLACEHOLDER";
    final String UDP_SERVER_IP = "udpgateway.telemetry.example";
    final String UDP_SERVER_PORT = "12015";

    int TRIP_END_CMD = 9;
    int TRIP_START_CMD = 8;
    /**
     * Event IDs sent to the device by checkAndEnableRealTimeMode. In a channel 6 event frame, an
     * ID of 9 triggers the trip end message and an ID of 8 starts the PID request chain.
     */
    int[] EPIDS_CONFIG = {TRIP_END_CMD, TRIP_START_CMD};
    /**
     * PIDs are sent as the command field on channel 5. GetPidValue converts values for commands
     * below 256, while ProcessBasicData copies the fields of larger commands unchanged.
     */
    int HEALTH_PID = 300;
    int FUEL_LEVEL_PID = 47;
    int VIN_PID = 260;
    int ODOMETER_PID = 261;
    int BASIC_GPS = 310;
    int CHECK_ENGINE_PID = 257;
    int PENDING_DTC_PID = 259;
    int CURRENT_DTC_PID = 258;
    int TRIP_INFO_PID = 303;
    /**
     * Counts fuel level retries after error code 2. It resets to 0 on authentication and on every
     * trip start, and once it passes maxFuelTry the chain moves on to VIN.
     */
    int fuelTry = 0;
    int maxFuelTry = 10;
    String messageToBTServer = "";

    /**
     * Written as the fourth field of the message posted to the server, and used to choose which
     * fields follow.
     */
    static final int TRIP_END_MESSAGE = 1;
    static final int ONBOARDING_MESSAGE = 3;
    static final int HEALTH_MESSAGE = 4;

    /**
     * These trip values are filled one response at a time as the chain runs, joined into the trip
     * end message, then cleared by reInitializeData. userName and deviceSerialNo are not cleared.
     */
    String tzlMessageTimeInMillis = "";
    String userName = "";
    String gAppVersion = "";
    String gSequenceNumber = "";
    String gVin = "";
    String gTripNumber = "";
    String gTripStartTimeMills = "";
    String gVehicleOdometer = "";
    String gStartLatitude = "";
    String gStartLongitude = "";
    String gCOG = "";
    String gHDOP = "";
    String tripEndHex = "";
    String gFuelLevel = "";
    String gCheckEngine = "";
    String gPendingDTC = "";
    String speedEvents = "";
    String gCurrentDTC = "";
    String gHealthResponse = "";

    /**
     * Command numbers on channel 8, handled by ProcessDataLoggerCommand.
     */
    final int CONNECT = 1;
    final int DISCONNECT = 2;
    final int DOWNLOAD = 3;
    final int REQTIME = 4;
    final int GETFOTAFILE = 5;
    final int DLTFOTAFILE = 6;

    /**
     * First payload field of a channel 8 CONNECT or DISCONNECT, naming the link to use.
     */
    final int UDP = 1;
    final int TCP = 2;
    final int FTP = 3;

    final int SENDSMS = 1;
    final int RECEIVESMS = 2;

    final int AUTHENTICATION = 3;
    final int SETPASSWORD = 4;


    /**
     * Parser states for run. WAIT_COMMA is only ever left again; no step enters it.
     */
    final int WAIT_STARTFRAME = 0;
    final int WAIT_COMMA = 1;
    final int WAIT_CHANNEL = 2;
    final int WAIT_REQRES = 3;
    final int WAIT_COMMAND = 4;
    final int WAIT_LENGTH = 5;
    final int WAIT_DATA = 6;
    public static Interface objInterface;
    /**
     * Kept as fields, not locals, because handlers read copiedbyte after a frame ends.
     * ProcessHistoryData uses it as the number of payload bytes.
     */
    int state = WAIT_STARTFRAME;
    int copiedbyte = 0;
    byte resbyte = 0;
    int unsignedByte = 0;
    private Context context;

    /**
     * Must be built with a Context, which ProcessBasicData needs to start EventService. The
     * Interface is static and only created when none exists yet, so a second instance reuses the
     * first one's.
     */
    public ProcessSPPData(Context context) {
        objProcessbluetooth = new Bluetooth();
        this.context = context;
        if (BlueToothConnectService.IS_LOG_ENABLED == true)
            objprocessLogFile.CreateLogFile();
        if (objInterface == null) {
            objInterface = new Interface();
        }
        readAppModeFromStorage();
    }

    /**
     * Skipped during onboarding. A null or empty stored value leaves APP_MODE as it is. A
     * non-numeric value throws NumberFormatException, which is logged, and the mode stays
     * unchanged.
     */
    public void readAppModeFromStorage() {
        try {
            if (!BlueToothConnectService.IS_ONBOARDING) {
                String appModeStorage = BlueToothConnectService.getInstance().getAppModeFromStorage();
                if (appModeStorage != null && !appModeStorage.equals("")) {
                    APP_MODE = Integer.parseInt(appModeStorage);
                }
            }
        } catch (Exception e) {
            objprocessLogFile.LogIT("Exception ProcessSPPData AppMode read from Storage " + e.toString() + ".\n");
        }
    }

    /**
     * Only logs the current mode; it does not stop the thread. run ends only when
     * BlueToothConnectService.isDeviceConnected turns false.
     */
    public void close() {
        objprocessLogFile.LogIT("APP_MODE - ProcessSPPData close : " + APP_MODE + "\n");
    }

    @Override
    public void run() {
        // Survives across loop passes because a frame arrives over many bytes. It decides whether
        // '[' restarts a frame, how the length field is read and how the data phase ends.
        boolean binarydata = false;
        StateMessage objstat = new StateMessage();
        // One 256-byte buffer is reused for every frame and zero-filled at each new '['. Handlers
        // read it in place, so its contents are only valid until the next frame starts.
        objstat.messagebytes = new byte[256];
        // Holds the ASCII bytes of the header field being read (channel, reqres, command or
        // length) until its ',' arrives, then is parsed and reused from index 0.
        byte[] collection = new byte[5];
        int collectionindex = 0;
        // SPPrecdatabyte returns at once when the buffer is empty, so this loop polls without
        // blocking. The timeout checks below still run on passes that receive nothing.
        while (BlueToothConnectService.isDeviceConnected) {
            try {
                if (SPPrecdatabyte() != 0) {
                    // In text frames a '[' always restarts parsing, even in the middle of a frame,
                    // which drops a partial frame. In binary frames '[' can be a payload byte and
                    // is kept.
                    if (binarydata == false && resbyte == '[')
                        state = WAIT_STARTFRAME;
                    switch (state) {
                        case WAIT_STARTFRAME:
                            if (resbyte == '[') {
                                Arrays.fill(objstat.messagebytes, (byte) 0);
                                collectionindex = 0;
                                copiedbyte = 0;
                                state = WAIT_CHANNEL;
                            } else {
                                // bytes outside a frame are dropped without checking the timeouts
                                continue;
                            }
                            break;
                        case WAIT_COMMA:
                            state = WAIT_CHANNEL;
                            break;
                        case WAIT_CHANNEL:
                            // Example: for "[5,2,47,2,1A]" the bytes '5' collect, the ',' parses
                            // channel 5 and the next field, 2, becomes ReqRes. A non-digit field
                            // makes parseInt throw, and the catch in the loop resets the parser.
                            if (resbyte == ',') {
                                state = WAIT_REQRES;
                                byte[] tmp = new byte[collectionindex];
                                System.arraycopy(collection, 0, tmp, 0, collectionindex);
                                String t = new String(tmp);
                                objstat.channel = Integer.parseInt(t);
                                collectionindex = 0;
                            } else {
                                collection[collectionindex] = resbyte;
                                collectionindex++;
                            }
                            break;
                        case WAIT_REQRES:
                            if (resbyte == ',') {
                                state = WAIT_COMMAND;
                                byte[] tmp = new byte[collectionindex];
                                System.arraycopy(collection, 0, tmp, 0, collectionindex);
                                String t = new String(tmp);
                                objstat.ReqRes = Integer.parseInt(t);
                                collectionindex = 0;
                            } else {
                                collection[collectionindex] = resbyte;
                                collectionindex++;
                            }
                            break;
                        case WAIT_COMMAND:
                            // A ']' also ends the command field, for frames that stop after the
                            // command.
                            if (resbyte == ',' || resbyte == ']') {
                                state = WAIT_LENGTH;
                                byte[] tmp = new byte[collectionindex];
                                System.arraycopy(collection, 0, tmp, 0, collectionindex);
                                String t = new String(tmp);
                                objstat.command = Integer.parseInt(t);
                                collectionindex = 0;
                                isLengthPresent = true;
                                // Channel 8 REQTIME and GETFOTAFILE frames end right after the
                                // command, so they run here without a length or data phase.
                                // messageData still holds the previous frame's text, which these
                                // two commands do not read.
                                if (objstat.channel == 8 && (objstat.command == REQTIME || objstat.command == GETFOTAFILE)) {
                                    isLengthPresent = false;
                                    String dataforlog = objstat.channel + "," + objstat.ReqRes + "," + objstat.command;
                                    binarydata = false;
                                    executecmd(objstat);
                                    state = WAIT_STARTFRAME;
                                    if (Interface.objDLReceiveCallBack != null) {
                                        Interface.objDLReceiveCallBack.DLReceiveIndication(dataforlog);
                                    }
                                }
                                // Binary frames carry a one-byte raw length and end after that
                                // many bytes. Channels 1 and 2 are always binary. Channel 7 is
                                // text only for commands 2, 5, 6, 7, 8 and 10. Channel 6 is binary
                                // only for command 6. All other channels are text.
                                if (isLengthPresent == true) {
                                    if (objstat.channel == 1 || objstat.channel == 2)
                                        binarydata = true;
                                    else if (objstat.channel == 7) {
                                        if (objstat.command == 2 || objstat.command == 5 || objstat.command == 6 || objstat.command == 7 || objstat.command == 8 || objstat.command == 10)
                                            binarydata = false;
                                        else
                                            binarydata = true;
                                    } else if (objstat.channel == 6) {
                                        if (objstat.command == 6)
                                            binarydata = true;
                                        else
                                            binarydata = false;
                                    } else
                                        binarydata = false;
                                    // ReqRes 3 and 6 are error responses, whose payload is a
                                    // decimal code, so they are always parsed as text.
                                    if (objstat.ReqRes == 3 || objstat.ReqRes == 6)
                                        binarydata = false;
                                }
                            } else {
                                collection[collectionindex] = resbyte;
                                collectionindex++;
                            }
                            break;
                        case WAIT_LENGTH:
                            // The collectionindex check lets a first length byte equal to ','
                            // (0x2C) count as a binary length of 44 instead of ending an empty
                            // field.
                            if (resbyte == ',' && collectionindex != 0) {
                                state = WAIT_DATA;
                                if (binarydata == true) {
                                    // Only the last collected byte is the binary length, read as
                                    // unsigned. Example: a byte 0xC8 is -56 as a Java byte, and
                                    // adding 256 gives 200.
                                    objstat.totalfield = collection[collectionindex - 1];
                                    if (objstat.totalfield < 0)
                                        objstat.totalfield += 256;
                                } else {
                                    byte[] tmp = new byte[collectionindex];
                                    System.arraycopy(collection, 0, tmp, 0, collectionindex);
                                    String t = new String(tmp);
                                    objstat.totalfield = Integer.parseInt(t);
                                }
                                collectionindex = 0;
                            } else {
                                collection[collectionindex] = resbyte;
                                collectionindex++;
                            }
                            break;
                        case WAIT_DATA:
                            if (binarydata == true) {
                                // Checked before the byte is stored, so the frame completes on the
                                // byte after the last payload byte. With totalfield 3, bytes 0 to
                                // 2 are stored, and the fourth byte (normally ']') triggers
                                // executecmd while copiedbyte is 3.
                                if (copiedbyte >= objstat.totalfield) {
                                    binarydata = false;
                                    executecmd(objstat);
                                    state = WAIT_STARTFRAME;
                                    String tmp = "";
                                    for (int i = 0; i < objstat.totalfield; i++) {
                                        tmp += String.format("%02X ", objstat.messagebytes[i]) + " ";
                                    }
                                    String dataforlog = objstat.channel + "," + objstat.ReqRes + "," + objstat.command + "," + objstat.totalfield + "," + tmp;
                                    objprocessLogFile.LogIT(" [RX] : [" + dataforlog + "]\n");
                                }
                            } else {
                                // Text frames end at the first ']' whatever the length field says,
                                // so a text payload cannot contain ']'. Bytes are decoded as UTF-8
                                // into messageData.
                                if (resbyte == ']') {
                                    byte[] tmp = new byte[copiedbyte];
                                    System.arraycopy(objstat.messagebytes, 0, tmp, 0, copiedbyte);
                                    String tmpstr = new String(tmp, "UTF-8");
                                    objstat.messageData = tmpstr;
                                    String dataforlog = objstat.channel + "," + objstat.ReqRes + "," + objstat.command + "," + objstat.totalfield + "," + objstat.messageData;
                                    objprocessLogFile.LogIT(" [RX] : [" + dataforlog + "]\n");
                                    binarydata = false;
                                    executecmd(objstat);
                                    state = WAIT_STARTFRAME;
                                    if (Interface.objDLReceiveCallBack != null) {
                                        Interface.objDLReceiveCallBack.DLReceiveIndication(dataforlog);
                                    }
                                }
                            }
                            // Runs after executecmd as well, so the terminating byte is stored and
                            // counted after the handler has already used copiedbyte. The next '['
                            // clears both.
                            objstat.messagebytes[copiedbyte] = resbyte;
                            copiedbyte++;
                            break;
                        default:
                            break;
                    }
                }
                // Reaching the deadline without anything clearing the flag sends the device a TCP
                // error frame with code 2 once, then disarms.
                if (ChkTCPtimeout == true) {
                    if (TCPTimeout < System.currentTimeMillis()) {
                        ChkTCPtimeout = false;
                        objprocessLogFile.LogIT(" [TX] : [2,6,1,1,2]\n");
                        objProcessbluetooth.WriteSPP("[2,6,1,1,2]".getBytes());
                    }
                }
                if (ChkUDPtimeout == true) {
                    if (UDPTimeout < System.currentTimeMillis()) {
                        ChkUDPtimeout = false;
                        objProcessbluetooth.WriteSPP("[1,6,1,1,2]".getBytes());
                    }
                }
            } catch (Exception e) {
                // Any parse or handler exception, such as a non-numeric header field, drops the
                // current frame and waits for the next '['. binarydata keeps its value, so a
                // following '[' only restarts the frame if it was text.
                state = WAIT_STARTFRAME;
                objprocessLogFile.LogIT("Exception ProcessSPPData " + e.toString() + ".\n");
            }
        }
    }

    /**
     * Reads one byte from the service's circular buffer. Equal read and write indexes mean it is
     * empty and the method returns 0. Otherwise it stores the byte in resbyte, moves rdIndex on
     * and wraps it to 0 at SPPBUFFERSIZE, then returns 1. Only this thread moves rdIndex.
     */
    private int SPPrecdatabyte() {
        int i = 0;
            if (BlueToothConnectService.rdIndex != BlueToothConnectService.wrIndex) {
                resbyte = BlueToothConnectService.SPPReceivedData[BlueToothConnectService.rdIndex];
                BlueToothConnectService.rdIndex++;
                if (BlueToothConnectService.SPPBUFFERSIZE <= BlueToothConnectService.rdIndex) {
                    BlueToothConnectService.rdIndex = 0;
                }
                i = 1;
            }
        return i;
    }

    /**
     * Checks connectivity by fetching content from a fixed public web address on the calling
     * thread. Any exception, including no network, is logged and returns false. Only SendUDPData
     * calls it; SendTCPData uses the service's isInternet flag instead.
     */
    private boolean DataConnectionAvailable() {
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlconnection = (HttpURLConnection) url.openConnection();
            urlconnection.getContent();
            urlconnection.disconnect();
            return true;
        } catch (Exception e) {
            objprocessLogFile.LogIT("Exception Internet " + e.toString() + "\n");
            return false;
        }
    }

    /**
     * Replies use frames [1,6,1,1,code]. Code 4 means no data connection. A non-zero result from
     * WriteUDP is passed on as the code. A result of 0 sends nothing now and arms the one-minute
     * UDP timeout, whose expiry reports code 2 from run.
     */
    private void SendUDPData(StateMessage objStateMach) {
        try {
            int resp = 0;
            objprocessLogFile.LogIT("Writing UDP " + "\n");
            if (!DataConnectionAvailable()) {
                ChkUDPtimeout = false;
                objProcessbluetooth.WriteSPP("[1,6,1,1,4]".getBytes());
            } else {
                resp = objTCPandUDP.WriteUDP(objStateMach.messagebytes, objStateMach.totalfield);

                if (resp == 0) {
                    ChkUDPtimeout = true;
                    UDPTimeout = System.currentTimeMillis() + (1 * 60000);
                } else {
                    objProcessbluetooth.WriteSPP(("[1,6,1,1," + resp + "]").getBytes());
                }
            }
        } catch (Exception e) {
            objprocessLogFile.LogIT("SendUDPData Exception: " + e.toString() + "\n");
        }
    }

    /**
     * Same scheme as UDP with frames [2,6,1,1,code], but it checks the isInternet flag rather than
     * making a network request, and the timer armed on success is five minutes.
     */
    private void SendTCPData(StateMessage objStateMach) {
        try {
            if (!BlueToothConnectService.isInternet) {
                ChkTCPtimeout = false;
                objprocessLogFile.LogIT(" [TX] : [2,6,1,1,4]\n");
                objProcessbluetooth.WriteSPP("[2,6,1,1,4]".getBytes());
            } else {
                int resp = objTCPandUDP.WriteTCP(objStateMach.messagebytes, objStateMach.totalfield);
                if (resp == 0) {
                    ChkTCPtimeout = true;
                    TCPTimeout = System.currentTimeMillis() + (5 * 60000);
                } else {
                    objprocessLogFile.LogIT(" [TX] : [2,6,1,1," + resp + "]\n");
                    objProcessbluetooth.WriteSPP(("[2,6,1,1," + resp + "]").getBytes());
                }
            }
        } catch (Exception e) {
            objprocessLogFile.LogIT("SendTCPData Exception: " + e.toString() + "\n");
        }
    }

    /**
     * Builds one comma-separated line whose first four fields are time, the constant 1, serial
     * number and message type, then type-specific fields, and posts it to the server URL. Health
     * messages are posted even when isInternet is false. The other types are only logged when it
     * is false.
     */
    private void sendBTServerData(int messageType) {
        userName=BlueToothConnectService.getInstance().getUsername();
        gAppVersion=BlueToothConnectService.getInstance().getAppVersion();
        if (messageType == TRIP_END_MESSAGE) {
            String hexPrepend = "5B362C322C362C332C392C392C";
            String hexAppend = "005D";
            // tripEndHex holds the space-separated hex pairs of a trip end event. Whitespace is
            // removed and fixed hex text is added before and after. The result overwrites
            // tripEndHex, which reInitializeData clears afterwards.
            tripEndHex = hexPrepend + tripEndHex.replaceAll("\\s+", "") + hexAppend;
            // Fields go in this exact order. Any empty g* value, for example when a PID read
            // failed, still takes its slot as an empty field, so every trip end line has the same
            // field count.
            messageToBTServer = String.format("%s,1,%s,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", tzlMessageTimeInMillis, deviceSerialNo, messageType, userName, gAppVersion, gSequenceNumber, gVin, gTripNumber, gTripStartTimeMills, gVehicleOdometer, gStartLatitude, gStartLongitude, gCOG, gHDOP, tripEndHex, gFuelLevel, gCheckEngine, gPendingDTC, speedEvents, gCurrentDTC, MOBILE_PLATFORM);
            if (BlueToothConnectService.IS_ONBOARDING) {
                BlueToothConnectService.setOnboarding(false);
            }
        } else if (messageType == ONBOARDING_MESSAGE) {
            // The onboarding flag is cleared here and again by the VIN branch of ProcessBasicData
            // after this returns.
            messageToBTServer = String.format("%s,1,%s,%d,%s,%s,%s,%s,%s", tzlMessageTimeInMillis, deviceSerialNo, messageType, userName, gAppVersion, gSequenceNumber, gVin, MOBILE_PLATFORM);
            BlueToothConnectService.setOnboarding(false);
        } else if (messageType == HEALTH_MESSAGE) {
            messageToBTServer = String.format("%s,1,%s,%d,%s,%s,%s,%s,%s", tzlMessageTimeInMillis, deviceSerialNo, messageType, userName, gAppVersion, gSequenceNumber, gHealthResponse, MOBILE_PLATFORM);
        }
        objprocessLogFile.LogIT(" [N] BT-Message : " + messageToBTServer + "\n");
        try {
            objprocessLogFile.LogIT(" [N]  : Sending Data to BTServer" + "\n");
            String resp = "";
            if (BlueToothConnectService.isInternet || messageType == HEALTH_MESSAGE) {
                resp = objTCPandUDP.postBTServer(BT_SERVER_URL, messageToBTServer, "");
                objprocessLogFile.LogIT(" [N]  : Response from postBTServer : " + resp + "\n");
            } else {
                objprocessLogFile.LogIT(" [E] No Internet Connection" + "\n");
            }

        } catch (Exception e) {
            objprocessLogFile.LogIT(" [E] " + "sendBTServerData Exception: " + e.toString() + "\n");
        }
    }

    /**
     * Called after every trip end so the next trip starts with empty fields. deviceSerialNo,
     * userName and fuelTry are left as they are.
     */
    private void reInitializeData() {
        tzlMessageTimeInMillis = "";
        gSequenceNumber = "";
        gAppVersion = "";
        gFuelLevel = "";
        gVin = "";
        gTripNumber = "";
        gTripStartTimeMills = "";
        gVehicleOdometer = "";
        gStartLatitude = "";
        gStartLongitude = "";
        gCOG = "";
        gHDOP = "";
        tripEndHex = "";
        gCheckEngine = "";
        gPendingDTC = "";
        speedEvents = "";
        gCurrentDTC = "";
        gHealthResponse = "";
    }

    /**
     * Expects messageData as three comma fields: a name and two integers passed to uploadfile. A
     * non-zero result goes back as [3,6,1,1,code]. A result of 0 sends nothing from here. Too few
     * fields or non-numbers throw, which executecmd logs.
     */
    private void UploadFile(StateMessage objStateMach) {
        if (objStateMach.messageData != null) {
            String[] ftpdata = objStateMach.messageData.split(",");
            int response = objFTP.uploadfile(ftpdata[0], Integer.parseInt(ftpdata[1]), Integer.parseInt(ftpdata[2]));
            if (response != 0) {
                String responseframe = "[3,6,1,1," + response + "]";
                objProcessbluetooth.WriteSPP(responseframe.getBytes());
            }
        }
    }

    /**
     * SENDSMS needs exactly two comma fields. Any other count gives response 1 without calling
     * SendSMS. Success answers [4,5,1,1,OK] and failure answers [4,5,1,1,code].
     */
    private void ProcessSMSCommand(StateMessage objStateMach) {
        OperationOnAPI objoperationonAPI = new OperationOnAPI();
        String resframe;
        if (objStateMach.command == SENDSMS) {
            String[] SMSdata = objStateMach.messageData.split(",");
            int response;
            if (SMSdata.length == 2) {
                response = objoperationonAPI.SendSMS(SMSdata[0], SMSdata[1]);
            } else
                response = 1;
            if (response == 0)
                resframe = "[4,5,1,1,OK]";
            else
                resframe = "[4,5,1,1," + response + "]";
            objProcessbluetooth.WriteSPP(resframe.getBytes());
        } else if (objStateMach.command == RECEIVESMS) {
            // The stored SMS are those of DLS/sms.srl.
            objoperationonAPI.ReadSMSDataFile();
            // RECEIVESMS returns one stored SMS per request, oldest first. It removes that entry
            // and rewrites the file before replying, so a repeated request gets the next one. An
            // empty list answers [4,6,2,1,1], and a null list sends no reply.
            if (OperationOnAPI.listSMSData != null) {
                if (OperationOnAPI.listSMSData.isEmpty()) {
                    resframe = "[4,6,2,1,1]";
                } else {
                    SMSdetail objSMSdetail = OperationOnAPI.listSMSData.get(0);
                    OperationOnAPI.listSMSData.remove(0);
                    OperationOnAPI.WriteSMSDataFile();
                    resframe = "[4,5,2,1," + objSMSdetail.SMSdata + "]";
                }
                objProcessbluetooth.WriteSPP(resframe.getBytes());
            }
        }
    }

    /**
     * Reports the result of AUTHENTICATION as event 3 or SETPASSWORD as event 4 to the connection
     * callback. A payload of "OK" sets error code 0. Only a successful authentication goes on to
     * enable the trip event monitoring.
     */
    private void ProcessAuthData(StateMessage objStateMach) {
        ResponseConnectionData objResponseConnectionData = new ResponseConnectionData();
        objResponseConnectionData.responseconndata = null;
        if (objStateMach.command == AUTHENTICATION) {
            objResponseConnectionData.eventid = 3;
            if (objStateMach.messageData.equalsIgnoreCase("OK")) {
                objResponseConnectionData.errorcode = 0;
                checkAndEnableRealTimeMode();
            }
        } else if (objStateMach.command == SETPASSWORD) {
            objResponseConnectionData.eventid = 4;
            if (objStateMach.messageData.equalsIgnoreCase("OK")) {
                objResponseConnectionData.errorcode = 0;
            }
        }
        // For error responses the payload is a decimal code that replaces errorcode. A non-numeric
        // payload throws here, before the callback, and executecmd logs it.
        if (objStateMach.ReqRes == 3) {
            objResponseConnectionData.errorcode = Integer.parseInt(objStateMach.messageData);
        }
        if (Interface.objDLConnetionCallBack != null) {
            Interface.objDLConnetionCallBack.DLConnectionIndication(objResponseConnectionData.eventid, objResponseConnectionData.errorcode, objResponseConnectionData.responseconndata);
        }
    }

    /**
     * Only in REALTIME_MODE or BOTH_MODE does it ask the device to monitor the trip end and trip
     * start events. It also starts a new sequence number and resets fuelTry. In other modes
     * authentication changes nothing here.
     */
    private void checkAndEnableRealTimeMode() {
        objprocessLogFile.LogIT(" [N] : " + "APP_MODE - checkAndEnableRealTimeMode : " + APP_MODE + "\n");
        if (APP_MODE == REALTIME_MODE || APP_MODE == BOTH_MODE) {
            // Enable the Trip Start and Trip End PID
            objprocessLogFile.LogIT(" [TX] : [6,1,4,2,9,8]\n");
            objInterface.DLSetEIDstoMonitor(EPIDS_CONFIG);
            gSequenceNumber = String.valueOf(System.currentTimeMillis());
            // Example: a device named "DL-12345" gives serial "12345". Names without the prefix
            // are used whole.
            deviceSerialNo = Bluetooth.remoteBTdevicename.replace("DL-", "");
            fuelTry = 0;
        }
    }

    /**
     * Splits the low 32 bits of value into four unsigned bytes, most significant first. Example:
     * 0x1AF8 gives [0, 0, 26, 248]. Higher bits of the long are dropped.
     */
    private int[] ConvertIntToByteArray(long value) {
        int[] b = new int[4];
        for (int i = 0; i < b.length; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (int) ((value >> offset) & 0xFF);
        }
        return b;
    }

    /**
     * Turns a hex PID value into a decimal string using integer arithmetic on its last one or two
     * bytes. "--" passes through unchanged, and PIDs with no formula here return the raw text.
     */
    private String GetPidValue(int Pid, String Rawvalue) {
        String sPid;
        long convertPid = 0;

        if (Rawvalue.equalsIgnoreCase("--"))
            sPid = "--";
        else {

            try {
                // A value that is not hex leaves convertPid at 0, so formula PIDs then report the
                // value for a zero input, such as -40 for a temperature.
                convertPid = Long.parseLong(Rawvalue, 16);
            } catch (Exception e) {
            }
            int FinalPid[] = ConvertIntToByteArray(convertPid);

            switch (Pid) {   // Convert the values based on PID Type. Convert only numaric values and provide raw data for others.
                case Constants.PID_SUPPORTED1:
                case Constants.PID_DTC_STATUS:
                case Constants.PID_FUEL_SYSTEM:
                case Constants.PID_COMMANDED_AIRSTATUS:
                case Constants.PID_OBD_STANDARDS_VEHICLE:
                case Constants.PID_SUPPORTED2:
                case Constants.PID_SUPPORTED3:
                case Constants.MONITOR_STATUS_CYCLE:
                    sPid = "0x" + Long.toHexString(convertPid);
                    break;

                case Constants.PID_ENGINE_LOAD:
                case Constants.PID_THROTTLE_POS:
                case Constants.PID_REL_THRO_POS:
                case Constants.PID_ABS_THRO_B:
                case Constants.PID_ABS_THRO_C:
                case Constants.PID_ACC_PEDAL_D:
                case Constants.PID_ACC_PEDAL_E:
                case Constants.PID_ACC_PEDAL_F:
                case Constants.PID_ETHANOL_FUEL_PC:
                    // Percent of 255. Example: "80" is 128, and 128*100/255 truncates to 50.
                    sPid = String.valueOf((FinalPid[3] * 100) / 255);
                    break;

                case Constants.PID_COOLANT_TEMP:
                case Constants.PID_INTAKE_TEMP:
                case Constants.PID_AMB_AIR_TEMP:
                    // Offset of 40. Example: "7B" is 123, giving 83.
                    sPid = String.valueOf(FinalPid[3] - 40);
                    break;

                case Constants.PID_BANK1_STFT:
                case Constants.PID_BANK1_LTFT:
                case Constants.PID_BANK2_STFT:
                case Constants.PID_BANK2_LTFT:
                    // Centred on 128. Example: "80" gives 0, "00" gives -100 and "FF" gives 99
                    // after truncation.
                    sPid = String.valueOf((FinalPid[3] - 128) * 100 / 128);
                    break;

                case Constants.PID_FUEL_PRESS:
                    sPid = String.valueOf((FinalPid[3] * 3));
                    break;

                case Constants.PID_INTAKE_PRESS:
                case Constants.PID_VEHICLE_SPEED:
                case Constants.PID_ENGINE_CYCLES:
                case Constants.PID_BARO_PRESSURE:
                    sPid = String.valueOf(FinalPid[3]);
                    break;

                case Constants.PID_ENGINE_RPM:
                    // Two bytes divided by 4. Example: "1AF8" gives (26*256+248)/4 = 1726.
                    sPid = String.valueOf(((FinalPid[2] * 256) + FinalPid[3]) / 4);
                    break;

                case Constants.PID_TIMING_ADV:
                    // Example: "90" is 144, so 144/2 - 64 = 8. Integer division drops half steps.
                    sPid = String.valueOf((FinalPid[3] / 2) - 64);
                    break;

                case Constants.PID_MAF_RATE:
                    sPid = String.valueOf(((FinalPid[2] * 256) + FinalPid[3]) / 100);
                    break;

                case Constants.PID_O2_SEN_B1S1:
                case Constants.PID_O2_SEN_B1S2:
                case Constants.PID_O2_SEN_B1S3:
                case Constants.PID_O2_SEN_B1S4:
                case Constants.PID_O2_SEN_B2S1:
                case Constants.PID_O2_SEN_B2S2:
                case Constants.PID_O2_SEN_B2S3:
                case Constants.PID_O2_SEN_B2S4:
                    sPid = Rawvalue;
                    break;

                case Constants.PID_ENGINE_RUN_TIME:
                case Constants.PID_MIL_DIST:
                case Constants.PID_MIL_CLEAR_DIST:
                case Constants.PID_MIL_TIME:
                case Constants.PID_MIL_CLEAR_TIME:
                    sPid = String.valueOf((FinalPid[2] * 256) + FinalPid[3]);
                    break;

                case Constants.PID_CAT_TEMP_B1S1:
                case Constants.PID_CAT_TEMP_B2S1:
                case Constants.PID_CAT_TEMP_B1S2:
                case Constants.PID_CAT_TEMP_B2S2:
                    // Two bytes divided by 10, minus 40. Example: "1130" is 4400, so 440 - 40 =
                    // 400.
                    sPid = String.valueOf(((FinalPid[2] * 256) + FinalPid[3]) / 10 - 40);
                    break;

                case Constants.PID_CMD_THRTL_ACTUATOR:
                default:
                    sPid = Rawvalue;
                    break;
            }
        }
        return sPid;
    }
    /**
     * Handles channel 5 PID responses. For commands below 256 only the first field is converted,
     * though the array is sized for every field. Larger commands copy all fields and may update
     * the trip g* fields. Whatever the outcome, each response in the chain triggers the request
     * for the next PID, and the basic response callback fires last.
     */
    private void ProcessBasicData(StateMessage objStateMach) {
        ResponseData objresponseData = new ResponseData();
        objresponseData.errorcode = 0;
        objresponseData.event = objStateMach.command;
        String dataforlog;
        dataforlog = "[" + objStateMach.channel + "," + objStateMach.ReqRes + "," + objStateMach.command + "," + objStateMach.totalfield + "," + objStateMach.messageData + "]";
        String resStr = "";
        if (objStateMach.ReqRes == 2) {
            String[] resdata = objStateMach.messageData.split(",");
            objresponseData.responsedata = new String[resdata.length];
            if (objStateMach.command >= 0 && objStateMach.command < 256) {
                objresponseData.responsedata[0] = GetPidValue(objStateMach.command, resdata[0]);
                // A fuel level response is the start of the trip chain. The VIN request goes out
                // before gFuelLevel is stored, which is harmless because the VIN reply is handled
                // on this same thread later.
                if (objStateMach.command == FUEL_LEVEL_PID) {
                    objprocessLogFile.LogIT(" [TX] : [5,1," + VIN_PID + "]\n");
                    objInterface.DLSendVINReqMsg();
                    gFuelLevel = objresponseData.responsedata[0];
                }
            } else {
                for (int i = 0; i < resdata.length; i++) {
                    objresponseData.responsedata[i] = resdata[i];
                    resStr = resStr + resdata[i];
                }
                // A health response needs at least six fields: 0 firmware version, 1 configuration
                // version, 4 trip number and 5 Bluetooth address. Fewer throws an index error at
                // field 5, caught by executecmd, so the authentication and health post are
                // skipped.
                if (objStateMach.command == HEALTH_PID) {
                    String TripNo = "";
                    objprocessLogFile.LogIT(" [N] : " + "APP_MODE - HEALTH RESPOSNE : " + APP_MODE + "\n");
                    String btAddress = objresponseData.responsedata[5];
                    try {
                        TripNo = objresponseData.responsedata[4];
                    } catch (Exception e) {
                        Log.e("EXCEP IN GETTING", " :  TRIPNO PROCESSSPP HB");
                    }
                    String btSerialNo = Bluetooth.remoteBTdevicename.replace("DL-", "");
                    objprocessLogFile.LogIT(" [TX] : [255, 1, 1, 3," + btSerialNo + "," + btAddress + "," + btSerialNo + "]\n");
                    // Sends the serial number as both the first and second argument, plus the
                    // address. The device's reply comes back on channel 255 to ProcessAuthData.
                    objInterface.DLSendAuthentication(btSerialNo, btSerialNo, btAddress);
                    cfgVersionFromHealth = objresponseData.responsedata[1];
                    fwVersionFromHealth = objresponseData.responsedata[0];
                    gHealthResponse = dataforlog;
                    tzlMessageTimeInMillis = String.valueOf(System.currentTimeMillis());
                    gSequenceNumber = String.valueOf(System.currentTimeMillis());
                    deviceSerialNo = Bluetooth.remoteBTdevicename.replace("DL-", "");
                    // Timestamp and sequence number are set just above so the health line gets
                    // fresh values. gHealthResponse holds the whole response as bracketed text.
                    sendBTServerData(HEALTH_MESSAGE);
                    if (BlueToothConnectService.IS_ONBOARDING == false) {
                        try {
                            BlueToothConnectService.getInstance().getAppConfigFromServer();
                        } catch (Exception e) {
                            objprocessLogFile.LogIT(" [E] : " + "APP_MODE on HEALTH PID : " + APP_MODE + "\n");
                        }
                    }

                    try {
                        String DeviceName = BluetoothBroadcastReceiver.remoteBluetoothDeviceName;
                        // Starts EventService with event type E03 and code 3005 for this
                        // connection, passing the device name and trip number. Failures are only
                        // written to logcat.
                        Intent eventIntent = new Intent(context, EventService.class);
                        try {

                            eventIntent.putExtra("EventType", "E03");
                            eventIntent.putExtra("EventCode", "3005");
                            eventIntent.putExtra("deviceName", DeviceName);
                            eventIntent.putExtra("TripNo", TripNo);
                            context.startService(eventIntent);
                        } catch (Exception e) {
                            Log.e("Excep in trigger event", String.valueOf(e));
                        }
                    }catch (Exception e){
                        Log.e("EXCEP CALL CONNECT EVNT", " :  IN PROCESSSPP HB");
                    }

                }
                if (objStateMach.command == VIN_PID) {
                    gVin = objresponseData.responsedata[0];
                    // During onboarding the VIN response is the point where the onboarding message
                    // is posted, with whatever sequence number and app version are already set.
                    if (BlueToothConnectService.IS_ONBOARDING) {
                        tzlMessageTimeInMillis = String.valueOf(System.currentTimeMillis());
                        sendBTServerData(ONBOARDING_MESSAGE);
                        BlueToothConnectService.setOnboarding(false);
                    }
                }
                if (objStateMach.command == ODOMETER_PID) {
                    gVehicleOdometer = objresponseData.responsedata[0];
                }
                // GPS fields 0 to 2 fill latitude, longitude and course, so fewer than three
                // fields throws. gHDOP is always reset to empty here.
                if (objStateMach.command == BASIC_GPS) {
                    gStartLatitude = objresponseData.responsedata[0];
                    gStartLongitude = objresponseData.responsedata[1];
                    gCOG = objresponseData.responsedata[2];
                    gHDOP = "";
                }
                if (objStateMach.command == CHECK_ENGINE_PID) {
                    gCheckEngine = dataforlog;
                }
                if (objStateMach.command == PENDING_DTC_PID) {
                    gPendingDTC = dataforlog;
                }
                if (objStateMach.command == CURRENT_DTC_PID) {
                    gCurrentDTC = dataforlog;
                }
                if (objStateMach.command == TRIP_INFO_PID) {
                    gTripNumber = objresponseData.responsedata[0];
                    gTripStartTimeMills = objresponseData.responsedata[1];
                }
            }
        } else if (objStateMach.ReqRes == 3) {
            objresponseData.errorcode = Integer.parseInt(objStateMach.messageData);
            // Fuel level error 2 retries the read after a 10-second sleep on this parsing thread,
            // while incoming bytes wait in the ring buffer. fuelTry 0 through 10 allow eleven
            // retries. After that, or on error 3, the chain moves to VIN. Other error codes stop
            // the chain.
            if (objStateMach.command == FUEL_LEVEL_PID) {
                gFuelLevel = "";
                if (objresponseData.errorcode == 2 && fuelTry <= maxFuelTry) {
                    try {
                        Thread.sleep(10000);//delay for 10 secs
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    objprocessLogFile.LogIT(" [TX] : [5,1," + FUEL_LEVEL_PID + "]\n");
                    objInterface.DLSendPIDReqMsg(FUEL_LEVEL_PID);
                    fuelTry++;
                }
                else if (objresponseData.errorcode == 3 || fuelTry > maxFuelTry) {
                    objprocessLogFile.LogIT(" [TX] : [5,1," + VIN_PID + "]\n");
                    objInterface.DLSendVINReqMsg();
                }
            }
            if (objStateMach.command == CHECK_ENGINE_PID) {
                gCheckEngine = "";
            }
            if (objStateMach.command == PENDING_DTC_PID) {
                gPendingDTC = "";
            }
            if (objStateMach.command == CURRENT_DTC_PID) {
                gCurrentDTC = "";
            }
        }

        // Chain order: VIN, odometer, basic GPS, check engine, pending DTC, current DTC, trip
        // info. These checks run for both success and error responses, so a failed step still
        // requests the next one.
        if (objStateMach.command == VIN_PID) {
            objprocessLogFile.LogIT(" [TX] : [5,1," + ODOMETER_PID + "]\n");
            objInterface.DLSendOdometerReqMsg();
        }
        if (objStateMach.command == ODOMETER_PID) {
            objprocessLogFile.LogIT(" [TX] : [5,1," + BASIC_GPS + "]\n");
            objInterface.DLSendGPSBasicReqMsg();
        }
        if (objStateMach.command == BASIC_GPS) {
            objprocessLogFile.LogIT(" [TX] : [5,1," + CHECK_ENGINE_PID + "]\n");
            objInterface.DLSendMILInfoReqMsg();
            
        }
        if (objStateMach.command == CHECK_ENGINE_PID) {
            objprocessLogFile.LogIT(" [TX] : [5,1," + PENDING_DTC_PID + "]\n");
            objInterface.DLSendPendingDTCReqMsg();
        }
        if (objStateMach.command == PENDING_DTC_PID) {
            objprocessLogFile.LogIT(" [TX] : [5,1," + CURRENT_DTC_PID + "]\n");
            objInterface.DLSendCurrentDTCReqMsg();
        }
        if (objStateMach.command == CURRENT_DTC_PID) {
            objprocessLogFile.LogIT(" [TX] : [5,1," + TRIP_INFO_PID + "]\n");
            objInterface.DLSendTripInfoReqMsg();
        }
        if (objStateMach.command == TRIP_INFO_PID) {
            objprocessLogFile.LogIT(" [N] : " + "APP_MODE - Before Server APP_MODE : " + APP_MODE + "\n");
        }

        if (objresponseData != null) {
            if (Interface.objDLResponseCallBack != null) {
                Interface.objDLResponseCallBack.DLBasicChannelResponse(objresponseData.event, objresponseData.errorcode, objresponseData.responsedata);
            }
        }
    }

    /**
     * Appends history records under a DLS folder on external storage. Commands 1 to 4 write to the
     * trip file, 5 to 8 to the event file and 9 to 12 to the incidental file. Other commands write
     * nothing, and the history callback still fires with a null data array.
     */
    public void ProcessHistoryData(StateMessage objStateMach) {
        ResponseData objresponseData = new ResponseData();
        objresponseData.errorcode = 0;
        FileOutputStream fOut = null;
        String sdcardpath = Environment.getExternalStorageDirectory().getPath();
        File makedir = new File(sdcardpath + "/DLS");
        makedir.mkdir();
        File tripFile = new File(sdcardpath + "/DLS/tripdata.txt");
        File eventFile = new File(sdcardpath + "/DLS/eventdata.txt");
        File incidentalFile = new File(sdcardpath + "/DLS/incidentaldata.txt");
        int i = 0;
        objresponseData.event = objStateMach.command;
        if (objStateMach.ReqRes == 2) {
            switch (objStateMach.command) {
                // Raw buffer writes use the parser's copiedbyte as the byte count. When this runs
                // it equals the payload length, because the terminating byte is stored only after
                // this returns.
                case 1:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(tripFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 1 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 2:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(tripFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 2 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 3:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(tripFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 3 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 4:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(tripFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 4 " + e.toString() + ".\n");
                        }
                    }
                    break;
                // Event records are text frames, so the decoded messageData is written with the
                // platform's default charset.
                case 5:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(eventFile, true);
                            fOut.write(objStateMach.messageData.getBytes());
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 5 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 6:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(eventFile, true);
                            fOut.write(objStateMach.messageData.getBytes());
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 6 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 7:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(eventFile, true);
                            fOut.write(objStateMach.messageData.getBytes());
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 7 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 8:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(eventFile, true);
                            fOut.write(objStateMach.messageData.getBytes());
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 8 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 9:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(incidentalFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 9 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 10:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(incidentalFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 10 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 11:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(incidentalFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 11 " + e.toString() + ".\n");
                        }
                    }
                    break;
                case 12:
                    if (i == 0) {
                        try {
                            fOut = new FileOutputStream(incidentalFile, true);
                            fOut.write(objStateMach.messagebytes, 0, copiedbyte);
                        } catch (Exception e) {
                            objprocessLogFile.LogIT("ProcessHistoryData 12 " + e.toString() + ".\n");
                        }
                    }
                    break;
            }
            // fOut is opened at most once per call, so one close covers every case. A failed close
            // is ignored.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e) {
                }
            }
        } else if (objStateMach.ReqRes == 3) {
            objresponseData.event = objStateMach.command;
            objresponseData.errorcode = Integer.parseInt(objStateMach.messageData);
        }
        if (Interface.objDLHistoryCallBack != null) {
            Interface.objDLHistoryCallBack.DLHistoryDataIndication(objresponseData.event, objresponseData.errorcode, null);
        }
    }

    /**
     * Runs a channel 8 logger command and always answers with one frame chosen by responsecode. 0
     * gives [8,5,cmd]. 1 to 5 give [8,6,cmd,1,code]. 6 carries the time and 7 the .bin file list.
     */
    public void ProcessDataLoggerCommand(StateMessage objStateMach) {
        int responsecode = 0;
        int totalfotafiles = 0;
        String timestr = "";
        String filelist = "";
        try {
            String[] loggerdata = null;
            // messageData is still the previous frame's text for REQTIME and GETFOTAFILE, but
            // neither reads loggerdata. CONNECT and DISCONNECT with no payload throw on the null
            // array and answer code 1.
            if (objStateMach.messageData != null) {
                loggerdata = objStateMach.messageData.split(",");
            }
            objprocessLogFile.LogIT(" [N] : " + "APP_MODE - ProcessDataLoggerCommand : " + APP_MODE + "\n");
            switch (objStateMach.command) {
                case CONNECT:
                    switch (Integer.parseInt(loggerdata[0])) {
                        case UDP:
                            // UDP connects only in UDP_MODE or STORED_MODE and TCP only in
                            // STORED_MODE or BOTH_MODE. Any other mode answers code 1 without
                            // opening a socket.
                            if (APP_MODE == UDP_MODE || APP_MODE == STORED_MODE) {
                                responsecode = objTCPandUDP.ConnectUDP(UDP_SERVER_IP, UDP_SERVER_PORT);
                            } else {
                                responsecode = 1;
                            }
                            break;
                        case TCP:
                            if (APP_MODE == STORED_MODE || APP_MODE == BOTH_MODE) {
                                responsecode = objTCPandUDP.connectTCP(TCP_SERVER_IP, TCP_SERVER_PORT);
                            } else {
                                responsecode = 1;
                            }
                            break;
                        case FTP:
                            responsecode = objFTP.ConnectFTP(FTP_SERVER_IP, FTP_SERVER_USERNAME, FTP_SERVER_PWD);
                            try {
                                String sdcardpath = Environment.getExternalStorageDirectory().getPath();
                                File makedir = new File(sdcardpath + "/DLS");
                                makedir.mkdir();
                            } catch (Exception e) {
                                objprocessLogFile.LogIT("[E] : Exception in Making DLS directory " + e.toString() + "\n");
                            }
                            break;
                    }
                    break;
                case DISCONNECT:
                    // DISCONNECT clears the matching timeout flag before closing, so no late
                    // timeout frame follows the disconnect.
                    switch (Integer.parseInt(loggerdata[0])) {
                        case UDP:
                            ChkUDPtimeout = false;
                            responsecode = objTCPandUDP.CloseUDP();
                            break;
                        case TCP:
                            ChkTCPtimeout = false;
                            responsecode = objTCPandUDP.CloseTCP();
                            break;
                        case FTP:
                            responsecode = objFTP.DisConnectFTP();
                            break;
                    }
                    break;
                case DOWNLOAD:
                    // The split is limited to two parts, so the second argument to downloadfile
                    // keeps any commas it contains.
                    String[] ftpdata = objStateMach.messageData.split(",", 2);
                    responsecode = objFTP.downloadfile(ftpdata[0], ftpdata[1]);
                    break;
                case REQTIME:
                    SimpleDateFormat stampformat = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
                    // Date.getTimezoneOffset gives minutes behind UTC. Negating it and dividing by
                    // 15 gives quarter hours ahead. Example: UTC+5:30 is -330, then 330, then 22,
                    // giving "yy/MM/dd,HH:mm:ss+22". UTC-5 gives -20, and the minus sign comes
                    // from the number itself.
                    long t = new Date().getTimezoneOffset();
                    t = -t;
                    t = (t / 15);
                    String Time = stampformat.format(new java.util.Date());
                    if (t >= 0) {
                        timestr = Time + "+" + t;
                    } else
                        timestr = Time + t;
                    responsecode = 6;
                    break;
                case GETFOTAFILE:
                    String filestosend = "";
                    String dlsrootpath = Environment.getExternalStorageDirectory().getPath() + "/DLS";
                    File[] files = new File(dlsrootpath).listFiles();
                    // no DLS folder: no files
                    if (files == null)
                        files = new File[0];
                    // Only names ending in ".bin" count. Each adds a leading comma, so two files
                    // give ",a.bin,b.bin" and the count goes before them in the reply.
                    for (File file : files) {
                        if (file.getName().endsWith(".bin")) {
                            filestosend = filestosend + "," + file.getName();//adding each new selected file at the end of filestosend
                            totalfotafiles++;
                        }
                    }
                    filelist = filestosend;
                    responsecode = 7;
                    break;
                case DLTFOTAFILE:
                    String sdcard = Environment.getExternalStorageDirectory().getPath();
                    String filename = sdcard + "/DLS/" + loggerdata[0];
                    File myFile = new File(filename);
                    // Code 5 stays unless the file exists inside the DLS folder, so a missing file
                    // and a name outside the folder get the same answer. A canonical path error
                    // leaves 5 as well.
                    responsecode = 5;

                    try {
                        if (isInsideFolder(new File(sdcard + "/DLS"), myFile) && myFile.exists()) {
                            myFile.delete();
                            responsecode = 0;
                        } else
                            responsecode = 5;
                    } catch (Exception e) {
                    }
                    break;
            }
        } catch (Exception e) {
            responsecode = 1;
        }

        String resframe = "";
        switch (responsecode) {
            case 0:
                resframe = "[8" + "," + "5" + "," + objStateMach.command + "]";
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                resframe = "[8" + "," + "6" + "," + objStateMach.command + "," + "1" + "," + responsecode + "]";
                break;
            case 6:
                resframe = "[8" + "," + "5" + "," + objStateMach.command + "," + "2" + "," + timestr + "]";
                break;
            case 7:
                if (totalfotafiles > 0) {
                    // filelist starts with ',' and has one before each file name
                    resframe = "[8" + "," + "5" + "," + objStateMach.command + "," + totalfotafiles + filelist + "]";
                } else {
                    resframe = "[8" + "," + "6" + "," + objStateMach.command + "," + "1" + "," + "5" + "]";
                }
                break;
        }
        objprocessLogFile.LogIT(" [TX] : " + resframe + "\n");
        objProcessbluetooth.WriteSPP(resframe.getBytes());
    }

    /**
     * Compares canonical paths with a trailing separator. "DLS/../x.bin" resolves outside and
     * fails, and a sibling folder such as "DLS2" does not match the "DLS" prefix.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Handles channel 6 responses. Commands 1 and 3 set or clear the dpidSet entry named by the
     * first field, counted from 1. Command 4 requests the fuel level. Command 6 parses a binary
     * event frame. Every response then goes to the advance callback.
     */
    private void ProcessAdvanceData(StateMessage objStateMach) {
        ResponseAdvData objresponseData = new ResponseAdvData();
        objresponseData.errorcode = 0;
        objresponseData.databytes = null;
        String[] advancedata = null;
        if (objStateMach.messageData != null) {
            advancedata = objStateMach.messageData.split(",");
        }
        try {
            switch (objStateMach.command) {
                case 1:
                    objresponseData.event = 1;
                    if (objStateMach.ReqRes == 2) {
                        // Example: a payload of "3" sets dpidSet[2]. A value of 0 or above the
                        // array size throws, which the catch below logs.
                        OperationOnAPI.dpidSet[Integer.parseInt(advancedata[0]) - 1] = true;
                    }
                    break;
                case 2:
                    objresponseData.event = 2;
                    if (objStateMach.ReqRes == 2) {
                        objresponseData.responsedata = new String[1];
                        objresponseData.responsedata[0] = objStateMach.messageData;
                    }
                    break;
                case 3:
                    objresponseData.event = 3;
                    if (objStateMach.ReqRes == 2) {
                        OperationOnAPI.dpidSet[Integer.parseInt(advancedata[0]) - 1] = false;
                    }
                    break;
                case 4:
                    objresponseData.event = 4;
                    if (objStateMach.ReqRes == 2) {
                        objprocessLogFile.LogIT(" [TX] : [5,1," + FUEL_LEVEL_PID + "]\n");
                        objInterface.DLSendPIDReqMsg(FUEL_LEVEL_PID);
                    }
                    break;
                case 5:
                    objresponseData.event = 5;
                    if (objStateMach.ReqRes == 2) {
                    }
                    break;
                case 6:
                    objresponseData.event = 6;
                    if (objStateMach.ReqRes == 2) {
                        int totalindex = 0;
                        int currentindex = 0;
                        byte[] eventdata = new byte[objStateMach.messagebytes.length];
                        // Event frame payload layout: ASCII decimal event ID, a comma, then a
                        // length byte, a comma, then that many raw bytes. The ID field is copied
                        // until its comma.
                        while (objStateMach.messagebytes[totalindex] != ',') {
                            eventdata[currentindex] = objStateMach.messagebytes[totalindex];
                            totalindex = totalindex + 1;
                            currentindex = currentindex + 1;
                        }
                        byte[] eidbytes = new byte[currentindex];
                        System.arraycopy(eventdata, 0, eidbytes, 0, currentindex);
                        Arrays.fill(eventdata, (byte) 0);
                        objresponseData.responsedata = new String[1];
                        objresponseData.responsedata[0] = "" + Integer.parseInt(new String(eidbytes));
                        totalindex++;
                        currentindex = 0;
                        while (objStateMach.messagebytes[totalindex] != ',') {
                            eventdata[currentindex] = objStateMach.messagebytes[totalindex];
                            totalindex = totalindex + 1;
                            currentindex = currentindex + 1;
                        }
                        // Only the first byte of the second field is the length, read as unsigned.
                        // Example: payload '9' ',' 0x03 ',' 0xAA 0xBB 0xCC gives ID 9 and
                        // databytes AA BB CC.
                        int length = eventdata[0] & 0xFF;
                        Arrays.fill(eventdata, (byte) 0);
                        totalindex++;
                        objresponseData.databytes = new byte[length];
                        String datalog = "";
                        for (currentindex = 0; currentindex < length; currentindex++) {
                            objresponseData.databytes[currentindex] = objStateMach.messagebytes[totalindex];
                            // Each byte is written as two hex digits and two spaces.
                            // sendBTServerData removes the spaces when it builds the trip end hex.
                            datalog = datalog + String.format("%02X ", objresponseData.databytes[currentindex]) + " ";
                            totalindex++;
                        }
                        String dataforlog = "[" + objStateMach.channel + "," + objStateMach.ReqRes + "," + objStateMach.command + "," + "3," + objresponseData.responsedata[0] + ", <binary>]";
                        objprocessLogFile.LogIT(" [RX] : " + dataforlog + "\n");
                        // A trip end event posts the trip message built from the collected fields,
                        // clears them and switches to STORED_MODE. While the mode stays stored,
                        // later trip starts do not restart the chain below.
                        if (Integer.parseInt(objresponseData.responsedata[0]) == TRIP_END_CMD) {
                            tripEndHex = datalog;
                            speedEvents = "";
                            tzlMessageTimeInMillis = String.valueOf(System.currentTimeMillis());
                            sendBTServerData(TRIP_END_MESSAGE);
                            reInitializeData();
                            APP_MODE=STORED_MODE;
                        }
                        // A trip start in a real-time mode begins a new chain with the fuel level
                        // read, a new sequence number and a zero retry count.
                        if (Integer.parseInt(objresponseData.responsedata[0]) == TRIP_START_CMD && (APP_MODE == REALTIME_MODE || APP_MODE == BOTH_MODE)) {
                            objprocessLogFile.LogIT(" [TX] : [5,1," + FUEL_LEVEL_PID + "]\n");
                            objInterface.DLSendPIDReqMsg(FUEL_LEVEL_PID);
                            gSequenceNumber = String.valueOf(System.currentTimeMillis());
                            fuelTry = 0;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            objprocessLogFile.LogIT("ProcessAdvanceData Exception " + e.toString() + "\n");
        }
        // Runs outside the try, so an error frame with no payload throws to executecmd and the
        // callback is skipped.
        if (objStateMach.ReqRes == 3) {
            objresponseData.errorcode = Integer.parseInt(advancedata[0]);
        }
        if (objresponseData != null) {
            if (Interface.objDLAdvResponseCallBack != null) {
                Interface.objDLAdvResponseCallBack.DLAdvanceChannelResponse(objresponseData.event, objresponseData.errorcode, objresponseData.responsedata, objresponseData.databytes);
            }
        }
    }

    /**
     * Channel 9 responses reuse the basic response callback. Success passes every comma field
     * unchanged, and errors pass the decimal code.
     */
    private void ProcessCustomizeCommand(StateMessage objStateMach) {
        ResponseData objresponseData = new ResponseData();
        objresponseData.errorcode = 0;
        objresponseData.event = objStateMach.command;
        if (objStateMach.ReqRes == 2) {
            String[] resdata = objStateMach.messageData.split(",");
            objresponseData.responsedata = new String[resdata.length];
            for (int i = 0; i < resdata.length; i++) {
                objresponseData.responsedata[i] = resdata[i];
            }
        } else if (objStateMach.ReqRes == 3) {
            objresponseData.errorcode = Integer.parseInt(objStateMach.messageData);
        }
        if (objresponseData != null) {
            if (Interface.objDLResponseCallBack != null) {
                Interface.objDLResponseCallBack.DLBasicChannelResponse(objresponseData.event, objresponseData.errorcode, objresponseData.responsedata);
            }
        }
    }

    /**
     * Runs on the parsing thread for every complete frame, so slow handlers such as network posts
     * or the fuel retry sleep hold up reading. Channels outside the listed ones are ignored.
     * Handler exceptions are logged here and do not reach the parser's own catch.
     */
    public void executecmd(StateMessage objStateMach) {
        try {
            switch (objStateMach.channel) {
                case 1:
                    SendUDPData(objStateMach);
                    break;
                case 2:
                    SendTCPData(objStateMach);
                    break;
                case 3:
                    UploadFile(objStateMach);
                    break;
                case 4:
                    ProcessSMSCommand(objStateMach);
                    break;
                case 5:
                    ProcessBasicData(objStateMach);
                    break;
                case 6:
                    ProcessAdvanceData(objStateMach);
                    break;
                case 7:
                    ProcessHistoryData(objStateMach);
                    break;
                case 8:
                    ProcessDataLoggerCommand(objStateMach);
                    break;
                case 9:
                    ProcessCustomizeCommand(objStateMach);
                    break;
                case 255:
                    ProcessAuthData(objStateMach);
                    break;
            }
        } catch (Exception e) {
            objprocessLogFile.LogIT("Exception executecmd " + e.toString() + ".\n");
        }
    }
}
