package com.elsavik.plugins.backgroundservice;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The stream and writer are static, so all LogFile instances append to one file.
 */
public class LogFile {

    /**
     * The path is read once, when the class loads.
     */
    static String sdcard = Environment.getExternalStorageDirectory().getPath();
    static FileOutputStream fOut=null;
    static OutputStreamWriter myOutWriter = null;
    static String baseFolder = "FitcarJL_Logs";
    /**
     * hh is a 12-hour clock with no AM/PM field, so 01:00 and 13:00 print the same.
     */
    SimpleDateFormat stampformat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");

    LogFile(){
    }

    /**
     * Creates the log folder and opens the log file for appending.
     * */
    public void CreateLogFile(){
        File makedir = new File(sdcard+"/"+baseFolder);
        // This creates only the last folder level and its result is not checked; a failure shows
        // up when the file is opened.
        makedir.mkdir();
        File myFile = new File(sdcard+"/"+baseFolder+"/Fitcar_Log.txt");
        try {
            // Opens only once; a second call is a no-op while the file is open.
            if (fOut == null) {
                fOut = new FileOutputStream(myFile, true);
                myOutWriter = new OutputStreamWriter(fOut);
            }
        }catch (Exception e) {
            Log.d("DLS", e.toString());
        }
    }

    /**
     * Writes a time-stamped entry to the log file, if it is open.
     * @param data
     * */
    public void LogIT(String data){
        try {
            if (fOut != null) {
                String format = stampformat.format(new Date());
                // No line separator is added, so entries run together unless data ends with one.
                myOutWriter.write(format+" :  DLS | "+data);
                myOutWriter.flush();
                Log.d("DLS", data);
            }
        }catch (Exception e) {
            // On a write failure it reopens the file; the failed entry is not written again.
            fOut = null;
            CreateLogFile();
            Log.d("DLS", e.toString());
        }
    }

    /**
     * closes the log files
     * */
    public void closeFile(){
        try{
            if(myOutWriter != null) {
                myOutWriter.close();
            }
            if(fOut != null) {
                fOut.close();
                fOut = null;
            }
        }catch (Exception e){
            Log.d("DLS", e.toString());
        }
    }
}
