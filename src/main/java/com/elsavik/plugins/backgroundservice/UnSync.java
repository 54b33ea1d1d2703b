package com.elsavik.plugins.backgroundservice;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnSync {


    List<String> unsyncrecordsarray = new ArrayList<String>();
    boolean CheckUnsync = true;
    UDPCommunicator objUDP;

    /**
     * Resends column 2 of every stalled row. Send results are ignored, so rows stay until a reply
     * deletes them. CheckUnsync becomes false only when no stalled rows remain.
     */
    public void startUnsync(TzDatabaseManager DbIns,UDPCommunicator objUDPCommunicator){
            Log.d("STALLED RECORDS"," CALLED !!!!!!!!!!!!");
            objUDP = objUDPCommunicator;
            Cursor stallres = DbIns.stalledRecords();

            if(stallres.getCount() > 0){
                while (stallres.moveToNext()) {
                    String RecordToSend = stallres.getString(2);
                    Log.d("ITERATING"," RECORD   :    "+ RecordToSend);
                    byte[] writestrUDP = RecordToSend.getBytes();
                    int length = writestrUDP.length;
                    objUDP.WriteUDP(writestrUDP,length);
                    Log.d("RECORD :  "+ RecordToSend,"  SENT TO UDPCOMMUNICATOR ");

                }
        }

        if(stallres.getCount()== 0){
            CheckUnsync = false;
        }
        stallres.close();
    }


}
