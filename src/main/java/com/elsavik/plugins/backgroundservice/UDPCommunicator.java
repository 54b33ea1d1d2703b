/*
 * Runs a UDP client whose replies remove acknowledged rows from the database. ConnectUDP resolves
 * the server, replaces the shared socket and starts one reader thread per instance. That thread
 * calls ReadUDP about every 100 ms; ReadUDP waits up to a second for a datagram and deletes the
 * row keyed by its first comma-separated field. WriteUDP sends to the last resolved address and
 * port, and CloseUDP closes the socket and stops the reader. The socket, address and port are
 * static, so all instances share them.
 */
package com.elsavik.plugins.backgroundservice;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class UDPCommunicator {
    private UDPReadThread UDPReadThreadIns = null;
    static volatile boolean IsUDPConnected= false;
    static  DatagramSocket UDPCliSocket;
    static int UDPServerPortI;
    static byte[] writebufUDP = new byte[1024];
    static byte[] readbufUDP;
    static InetAddress UDPIPAddress;
    TzDatabaseManager DbInstance;

    /**
     * Returns 0 once a socket is open, 3 when the socket cannot be created, and 2 when the host
     * cannot be resolved or another error occurs. A non-numeric port throws before the try.
     */
    public int ConnectUDP(String UDPServerIP, String UDPServerPortS,TzDatabaseManager dbIns){
        DbInstance = dbIns;
        System.out.println("connect udp called");
        UDPServerPortI =  Integer.parseInt(UDPServerPortS);
        try {
            // The host is resolved before a socket is opened, and the socket of the last connect is
            // closed.
            UDPIPAddress = InetAddress.getByName(UDPServerIP);
            if (UDPCliSocket != null)
                UDPCliSocket.close();
            UDPCliSocket = new DatagramSocket();
            if(UDPCliSocket!=null) {
                IsUDPConnected = true;
                // The thread is reused across reconnects: it reads the static socket on each pass,
                // so it picks up the new one.
                if(UDPReadThreadIns == null) {
                    UDPReadThreadIns = new UDPReadThread();
                    UDPReadThreadIns.start();
                }
                return 0;
            }

        } catch (SocketException e) {
            return 3;
        } catch (UnknownHostException e) {
            return 2;
        } catch ( Exception e) {
            return 2;
        }

        return 3;
    }

    private class UDPReadThread extends Thread {



        public UDPReadThread()
        {

        }
        private volatile boolean isRunning = true;
        public void close() {
            isRunning = false;
            IsUDPConnected = false;
        }
        /**
         * ReadUDP swallows its own errors, so the loop ends only when either flag clears or sleep
         * is interrupted.
         */
        @Override
        public void run() {
            try{
                while(IsUDPConnected && isRunning)
                {
                    ReadUDP();
                    sleep(100);
                }
            }

            catch(Exception e )
            {

            }

        }
    }

    public void ReadUDP() {
        readbufUDP = new byte[256];
        DatagramPacket receivePacket;
        try {
            receivePacket = new DatagramPacket(readbufUDP, readbufUDP.length);
            // waiting for Server to write


            UDPCliSocket.setSoTimeout(1000);

            UDPCliSocket.receive(receivePacket);
            String modifiedSentence = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());
            Log.d("FROMSERVER"," Ack received successfully : " + modifiedSentence );

            // A reply "12345,OK" yields the key "12345"; a reply with no comma is used whole.
            List<String> ackarray = Arrays.asList(modifiedSentence.split(","));
            int acksize = ackarray.size();
            Log.d("FROMSERVER"," Ack array count : " + acksize );
            String timestamptodelete = ackarray.get(0);
            Log.d("FROMSERVER"," key to delete  : " + timestamptodelete );
            int delres = DbInstance.delete(timestamptodelete);
            if(delres==1){
                Log.d("FROM DB"," deleted one row : ");
                boolean res = DbInstance.CloseDB();
                if(res){
                    Log.d("**** FROM DB"," DB CLOSED ****: ");
                }
            }

            readbufUDP = null;
        }
        catch (Exception e) {

        }
    }


    /**
     * Before any ConnectUDP the socket is null, so the send throws and 0 is returned.
     */
    public int WriteUDP(byte[] writestrUDP,int length) {
        try {

            Log.d("DATA"," READY TO SEND " );
            DatagramPacket sendPacket = new DatagramPacket(writestrUDP, length,UDPIPAddress,UDPServerPortI );
            UDPCliSocket.send(sendPacket);
            return 1;

        } catch (Exception e) {
            return 0;
        }
    }

    public int CloseUDP() {
        try {
            if(UDPCliSocket!=null) {
                UDPCliSocket.close();
                UDPCliSocket = null;
                IsUDPConnected = false;
                if(UDPReadThreadIns!=null)
                {
                    UDPReadThreadIns.close();
                    UDPReadThreadIns = null;
                }
                return 0;
            }
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }



}
