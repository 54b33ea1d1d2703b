/*
 * Relays data between the Bluetooth object's WriteSPP and a network server over TCP or UDP, and
 * also posts JSON over HTTP. connectTCP and ConnectUDP open a socket kept in static fields and
 * start a polling thread. That thread calls ReadTCP or ReadUDP, which wrap each received payload
 * in a frame (fixed header bytes, a length byte, a fixed byte, the data, an end byte) and pass it
 * to WriteSPP. WriteTCP and WriteUDP send outbound bytes on the same sockets, so a connect call
 * must come first. The static connected flags are shared with the threads, and CloseTCP or
 * CloseUDP clears them to end the loops.
 */
package com.elsavik.plugins.backgroundservice;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPandUDP {

    LogFile objtcpudpLog = new LogFile();

    /**
     * These socket and stream fields are static, so every TCPandUDP instance drives the same
     * single TCP connection; connectTCP fills them and CloseTCP closes them.
     */
    static Socket TCPCliSocket;
    static InputStream SockIn;
    static OutputStream SockOut;
    static InputStreamReader in;
    static OutputStreamWriter out;
    /**
     * Read by the polling thread on each pass, and volatile so that a clear made on another thread
     * is seen there.
     */
    static volatile boolean IsTCPConnected = false;

    static DatagramSocket UDPCliSocket;
    static InetAddress UDPIPAddress;
    static int UDPServerPortI;
    static volatile boolean IsUDPConnected = false;
    /**
     * Replaced with a new 256-byte array on each ReadUDP call and set to null after a frame is
     * forwarded.
     */
    static  byte[] readbufUDP;
    static byte[] writebufUDP = new byte[1024];


    Bluetooth objBTtcpudp = new Bluetooth();

    /**
     * The reader threads are held per instance while the sockets are static, but clearing a shared
     * connected flag from any instance ends every running loop.
     */
    private TCPReadThread TCPReadThreadIns = null;
    private UDPReadThread UDPReadThreadIns = null;

    public TCPandUDP()
    {

    }

    /**
     * Returns 0 when connected, 1 when the host cannot be resolved, 2 on an I/O failure and 3 on
     * any other exception.
     */
    public int connectTCP(String TCPServerIP, String TCPServerPortS)
    {
        int returnflagint=2;
        // The port is parsed outside the try, so a non-numeric port throws NumberFormatException
        // to the caller instead of returning a code.
        int TCPServerPortI = Integer.parseInt(TCPServerPortS);
        try {

            // A connection still open from before is closed first.
            CloseTCP();
            objtcpudpLog.LogIT(" [N] Connecting with TCP server\n");
            // Blocks until the connection is made; a port outside 0 to 65535 makes the constructor
            // throw IllegalArgumentException, which returns 3.
            TCPCliSocket = new Socket(TCPServerIP, TCPServerPortI);
            SockIn = TCPCliSocket.getInputStream();
            SockOut = TCPCliSocket.getOutputStream();
            in = new InputStreamReader(SockIn);
            out = new OutputStreamWriter(SockOut);
            objtcpudpLog.LogIT(" [N] Connected to TCP server\n");
            if (TCPCliSocket != null) {
                returnflagint = 0;
                IsTCPConnected=true;
                // When a socket already existed, CloseTCP above has set the old thread to null, so
                // a successful reconnect starts a fresh reader.
                if(TCPReadThreadIns==null) {
                    TCPReadThreadIns = new TCPReadThread();
                    TCPReadThreadIns.start();
                }
            }

        } catch (UnknownHostException e) {
            returnflagint = 1;
            objtcpudpLog.LogIT("UnknownHostException in ConnectTCP" + e.toString() + "\n");
        } catch (IOException e) {
            returnflagint = 2;
            objtcpudpLog.LogIT("IOException in ConnectTCP" + e.toString() + "\n");
        } catch (Exception e) {
            returnflagint = 3;
            objtcpudpLog.LogIT(" [E] Exception in ConnectTCP" + e.toString() + "\n");
        }
        return returnflagint;
    }

    // Frames the TCP server response and writes it over SPP; a command matching the
    // current config or firmware version is answered with a reject frame instead
    public void ReadTCP()
    {

        // Rebuilt on every call from the current ProcessSPPData values; a version of "2.1" gives
        // "#SET,UPDT,2.1$".
        String confVersionCheckStr = String.format("#SET,UPDT,%s$", ProcessSPPData.cfgVersionFromHealth);
        String fwVersionCheckStr = String.format("#SET,UPDT,%s$", ProcessSPPData.fwVersionFromHealth);
        // A fixed frame, decoded from hex on each call and sent unchanged whatever command was
        // received.
        byte[]  RejecByteArr = hexStringToByteArray("5B322C352C312C152C235345542C455849542C31343731343937313336245D");
        try
        {
            // Checking available() lets the 100 ms polling loop return at once when nothing is
            // waiting, instead of blocking in read.
            if (SockIn.available() > 0)
            {
                byte[] tcpstrframebyte = { 0x5B, 0x32, 0x2C, 0x35, 0x2C, 0x31, 0x2C };
                byte[] tcpendframebyte = { 0x5D };

                // Only the bytes already buffered go into this frame; anything that arrives later
                // is framed on a later pass.
                int datalength = SockIn.available();
                byte[] dataary = new byte[datalength];
                SockIn.read(dataary); // Data read
                byte[] bytes = new byte[2];
                // The loop runs for index 0 only, so bytes[0] holds the low 8 bits of the data
                // length: 20 bytes gives 20, but 300 gives 44.
                for (int i = 0; i < bytes.length-1; i++) {
                    bytes[i] = (byte) dataary.length;
                }
                bytes[1] = 0x2C;

                // Frame size is 7 header bytes, 2 length bytes, the data and 1 end byte, so 20
                // data bytes make a 30-byte frame.
                byte[] finalTCPframe = new byte[tcpstrframebyte.length + bytes.length + dataary.length + tcpendframebyte.length];
                System.arraycopy(tcpstrframebyte, 0, finalTCPframe, 0, tcpstrframebyte.length);
                System.arraycopy(bytes, 0, finalTCPframe, tcpstrframebyte.length, bytes.length);
                System.arraycopy(dataary, 0, finalTCPframe, tcpstrframebyte.length + bytes.length, dataary.length);
                System.arraycopy(tcpendframebyte, 0, finalTCPframe,tcpstrframebyte.length + bytes.length + dataary.length, tcpendframebyte.length );

                String fotaCmd = new String(dataary);
                // Matches when the received text ends with either check string.
                if(fotaCmd.endsWith(confVersionCheckStr)|| fotaCmd.endsWith(fwVersionCheckStr)){
                    objtcpudpLog.LogIT("[N] : Skipping FOTA | " + fotaCmd + "\n");
                    objtcpudpLog.LogIT("[TX] : " + new String(RejecByteArr) + "\n");
                    objBTtcpudp.WriteSPP(RejecByteArr);
                }
                else{
                    objtcpudpLog.LogIT("[N] : Triggering FOTA \n");
                objtcpudpLog.LogIT("[TX] : " + new String(finalTCPframe) + "\n");
                objBTtcpudp.WriteSPP(finalTCPframe);
                 }

                // Set after either branch, so a rejected command counts as a response too.
                ProcessSPPData.isTCPResponsecome = true;

            }

        }
        catch (Exception e)
        {
            objtcpudpLog.LogIT(" [E] Exception in ReadTCP"+ e.toString()+"\n");
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "1F" gives 31. An odd-length
     * string throws an index exception at its last character.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes the first length bytes of the array and returns 0, or 3 on any failure, which
     * includes being called before any connect while SockOut is still null.
     */
    public int WriteTCP(byte[] writestrTCP, int length)
    {
        int returnflagint = 0;
        try
        {
            SockOut.write(writestrTCP,0,length);
        }
        catch(IOException e)
        {
            returnflagint = 3;
            objtcpudpLog.LogIT(" [E] IOException in WriteTCP"+ e.toString()+"\n");
        }
        catch (Exception e)
        {
            returnflagint = 3;
            objtcpudpLog.LogIT(" [E] Exception in WriteTCP"+ e.toString()+"\n");
        }
        return returnflagint;
    }

    /**
     * Closing the read thread makes it leave its loop after its current sleep, even when a new
     * connection is made meanwhile. Returns 2 if there is no socket or closing fails.
     */
    public int CloseTCP()
    {
        int returnflagint = 0;
        try
        {
            // TCPCliSocket keeps its reference after closing, so the else branch returning 2 is
            // taken only before the first connect.
            if(TCPCliSocket!=null)
            {
                in.close();
                SockOut.close();
                TCPCliSocket.close();
                objtcpudpLog.LogIT(" [N] Closing TCP Socket\n");
                // The flag is cleared before the thread is stopped, so the reader loop ends at its
                // next check even if close below is not reached.
                IsTCPConnected=false;
                if(TCPReadThreadIns!=null) {
                    TCPReadThreadIns.close();
                    TCPReadThreadIns=null;
                }
            }
            else
            {
                returnflagint = 2;
            }
        }
        catch (Exception e)
        {
            returnflagint = 2;
            objtcpudpLog.LogIT(" [E] Exception in CloseTCP"+ e.toString()+"\n");
        }
        return returnflagint;
    }

    //UDP Socket Functions

    public int ConnectUDP(String UDPServerIP, String UDPServerPortS)
    {
        // Returns 0 when the socket opens, 3 on a SocketException (the initial value is kept) and
        // 2 for an unresolvable host or any other exception.
        int returnflagint=3;
        // Parsed outside the try, so a non-numeric port throws NumberFormatException to the
        // caller; the value is stored statically for WriteUDP.
        UDPServerPortI = Integer.parseInt(UDPServerPortS);
        objtcpudpLog.LogIT("Connecting UDP.\n");
        try{

            // Nothing is sent here; the socket only gets a local port. The server address is
            // resolved and stored for WriteUDP, before a socket is opened. A socket still open
            // from before is closed.
            UDPIPAddress = InetAddress.getByName(UDPServerIP);
            if (UDPCliSocket != null)
                UDPCliSocket.close();
            UDPCliSocket = new DatagramSocket();
            if (UDPCliSocket != null) {
                objtcpudpLog.LogIT("Connected UDP.\n");
                returnflagint = 0;
                IsUDPConnected=true;
                // ConnectUDP closes the old socket directly rather than through CloseUDP, so a
                // reader thread that is still running is kept and reads from the new socket
                // through the static field.
                if(UDPReadThreadIns==null) {
                    UDPReadThreadIns = new UDPReadThread();
                    UDPReadThreadIns.start();
                }
            }

        }catch (SocketException e) {
            objtcpudpLog.LogIT("SocketException in ConnectUDP" + e.toString() + ".\n");
        }
        catch (UnknownHostException e) {
            returnflagint = 2;
            objtcpudpLog.LogIT("UnknownHostException in ConnectUDP" + e.toString() + ".\n");
        }
        catch (Exception e) {
            returnflagint = 2;
            objtcpudpLog.LogIT("ConnectUDP Exception "+ e.toString()+"\n");
        }
        return returnflagint;
    }

    public void ReadUDP()
    {
        // The header differs from the TCP one only in its second byte; the end byte is the same.
        byte[] strframebyte = { 0x5B, 0x31, 0x2C, 0x35, 0x2C, 0x31, 0x2C };
        byte[] endframebyte = { 0x5D };
        // A datagram longer than 256 bytes is cut to this length by receive.
        readbufUDP=new byte[256];
        try {
            DatagramPacket receivePacket = new DatagramPacket(readbufUDP, readbufUDP.length);
            // With a 1-second timeout, receive throws when nothing arrives. The empty catch below
            // swallows that, so the thread simply polls again; other failures are logged.
            UDPCliSocket.setSoTimeout(1000);
            UDPCliSocket.receive(receivePacket);

            // Frame size is 10 bytes plus this length, so a full 256-byte datagram gives 266
            // bytes, and its length byte, the low 8 bits of 256, is 0.
            int datalength = receivePacket.getLength();

            // getData returns the whole 256-byte buffer, so only datalength bytes are copied
            // below.
            byte[] dataary = receivePacket.getData();
            byte[] bytes = new byte[2];
            for (int i = 0; i < bytes.length-1; i++) {
                bytes[i] = (byte) datalength;
            }
            bytes[1] = 0x2C;

            byte[] finalUDPframe = new byte[strframebyte.length + bytes.length + datalength + endframebyte.length];

            System.arraycopy(strframebyte, 0, finalUDPframe, 0, strframebyte.length);
            System.arraycopy(bytes, 0, finalUDPframe, strframebyte.length, bytes.length);
            System.arraycopy(dataary, 0, finalUDPframe, strframebyte.length + bytes.length, datalength);
            System.arraycopy(endframebyte, 0, finalUDPframe, strframebyte.length + bytes.length + datalength, endframebyte.length);

            ProcessSPPData.isUDPResponsecome = true;

            String datastr = new String(finalUDPframe);
            objtcpudpLog.LogIT("Read UDP data: "+datastr+"\n");
            String tm="",tmp="";
            // Each byte is logged as two hex digits and two spaces, so the byte 10 appears as "0A
            // ".
            for (int i = 0; i < finalUDPframe.length; i++)
            {
                tm+=(char) finalUDPframe[i];
                tmp+=String.format("%02X ", finalUDPframe[i])+" ";
            }

            objtcpudpLog.LogIT("UDP data to write to Device HEX: ["+tmp+"]\n");
            objBTtcpudp.WriteSPP(finalUDPframe);
            readbufUDP=null;

        }
        catch (SocketTimeoutException e)
        {

        }
        catch (Exception e)
        {
            objtcpudpLog.LogIT("ReadUDP Exception "+ e.toString()+"\n");
        }
    }

    /**
     * Returns 0 once the datagram is sent and 1 on any failure, including a call before ConnectUDP
     * while the socket and address are still unset.
     */
    public int WriteUDP(byte[] writestrUDP, int length)
    {
        int returnflagint;
        try
        {
            objtcpudpLog.LogIT("Write UDP data on BUS.\n");
            DatagramPacket sendPacket = new DatagramPacket(writestrUDP, length, UDPIPAddress, UDPServerPortI);
            UDPCliSocket.send(sendPacket);
            returnflagint = 0;

        }
        catch (Exception e)
        {
            returnflagint = 1;
            objtcpudpLog.LogIT("WriteUDP Exception "+ e.toString()+"\n");

        }
        return returnflagint;
    }

    /**
     * Returns 0 after closing, or 1 when there is no socket or closing fails.
     */
    public int CloseUDP() {
        int returnflagint =0;
        try {
            if(UDPCliSocket != null)
            {
                UDPCliSocket.close();
                // Setting the field to null makes a second CloseUDP return 1; a receive blocked on
                // the closed socket throws and is logged by ReadUDP.
                UDPCliSocket=null;
                objtcpudpLog.LogIT("Closing UDP socket\n");
                IsUDPConnected=false;
                if(UDPReadThreadIns!=null) {
                    UDPReadThreadIns.close();
                    UDPReadThreadIns=null;
                }
            }
            else
            {
                returnflagint = 1;
            }
        }
        catch (Exception e)
        {
            returnflagint = 1;
            objtcpudpLog.LogIT("CloseUDP Exception "+ e.toString()+"\n");
        }
        return returnflagint;
    }

    /**
     * Sends {"data": message, "identifier": identifier} as a POST and returns the response body
     * for HTTP 200; any other status or an I/O or URL failure returns "".
     */
    public String postBTServer(String serverURL, String message , String identifier) {
        String server_response = "";
        objtcpudpLog.LogIT(" [N] URL : "+serverURL+"\n");

        try {
            URL url = new URL(serverURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // getOutputStream already opens the connection, so the request body is written before
            // connect is called.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("data", message);
                obj.put("identifier", identifier);

                // JSON goes as UTF-8.
                wr.write(obj.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

            }
            catch (JSONException joe)
            {
                objtcpudpLog.LogIT(" [E] HTTP postBTServer Exception "+ joe.toString()+"\n");
            }


            // HttpURLConnection ignores connect on a connection that is already open, so this call
            // changes nothing here.
            urlConnection.connect();

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                server_response = readStream(urlConnection.getInputStream());
            }

        } catch (MalformedURLException urlException) {

            objtcpudpLog.LogIT(" [E] HTTP postBTServer Exception "+ urlException.toString()+"\n");


        } catch (IOException e) {

            objtcpudpLog.LogIT(" [E] HTTP postBTServer Exception "+ e.toString()+"\n");

        }



        return server_response;
    }

    /**
     * Returns what was read before an I/O error, or "" when nothing was read; the reader is closed
     * in every case, which also closes the given stream.
     */
    public String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine drops line endings, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ioe) {
            objtcpudpLog.LogIT(" [E] HTTP readStream Exception "+ ioe.toString()+"\n");

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Polls ReadTCP every 100 ms until close is called or the shared TCP flag is cleared; an
     * interrupt during sleep ends the loop without logging.
     */
    private class TCPReadThread extends Thread
    {
        private volatile boolean isRunning = true;
        public TCPReadThread()
        {
        }
        /**
         * Clears the shared static flag as well, which also stops the loop of a thread belonging
         * to any other instance.
         */
        public void close()
        {
            isRunning = false;
            IsTCPConnected=false;
        }
        public void run()
        {
            try
            {
                while (IsTCPConnected && isRunning)
                {
                    ReadTCP();
                    Thread.sleep(100);
                }
            }
            catch (Exception e)
            {

            }

        }
    }

    /**
     * Same loop as the TCP reader, but each pass can block for up to the 1-second receive timeout
     * plus the 100 ms sleep, so stopping can take about 1.1 seconds.
     */
    private class UDPReadThread extends Thread
    {
        private volatile boolean isRunning = true;
        public UDPReadThread()
        {
        }
        public void close()
        {
            isRunning = false;
            IsUDPConnected = false;
        }
        public void run()
        {
            try
            {
                while (IsUDPConnected && isRunning)
                {
                    ReadUDP();
                    Thread.sleep(100);
                }
            }
            catch (Exception e)
            {
                objtcpudpLog.LogIT("UDPReadThread Exception "+ e.toString()+"\n");
            }

        }
    }

}
