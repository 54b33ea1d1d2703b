/*
 * Appends timestamped lines to Fitcar_Debug_Log.txt in a folder on external storage and echoes
 * each line to logcat. The stream and writer are static, so all instances share one open file.
 * CreateLogFile must run first, because debug, error and info write nothing, not even to logcat,
 * while fOut is null. closeFile clears fOut so that a later CreateLogFile reopens the file in
 * append mode.
 */
package com.elsavik.plugins.backgroundservice;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TzLogFile {


    static String sdcard = Environment.getExternalStorageDirectory().getPath();
    static FileOutputStream fOut = null;
    static OutputStreamWriter myOutWriter = null;
    static String baseFolder = "FitcarJL_Logs";
    /**
     * hh is a 12-hour clock with no AM/PM field, so 14:05 is written as 02:05.
     */
    SimpleDateFormat stampformat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");

    TzLogFile() {

    }

    public void CreateLogFile() {
        try {
            File makedir = new File(sdcard + "/" + baseFolder);
            makedir.mkdir();
            File myFile = new File(sdcard + "/" + baseFolder + "/Fitcar_Debug_Log.txt");
            // The file is opened only once per process until closeFile runs, since fOut is static.
            if (fOut == null) {
                fOut = new FileOutputStream(myFile, true);
                myOutWriter = new OutputStreamWriter(fOut);
                debug("LOG", "Log File Created.\n");
            }
        } catch (Exception e) {
            Log.i("LOG", e.toString());
        }
    }

    public void debug(String TAG, String str) {
        try {
            if (fOut != null) {
                String format = stampformat.format(new Date());
                myOutWriter.write(format + " : [debug] " + TAG + " | " + str + "\n");
                myOutWriter.flush();
                Log.d(TAG, str);

            }
        } catch (Exception e) {
            // CreateLogFile reopens only when fOut is null, so after a failed write on an open
            // stream this call only repeats the folder creation.
            CreateLogFile();
            Log.d(TAG, e.toString());
        }
    }



    public void error(String TAG, String str) {
        try {
            if (fOut != null) {
                String format = stampformat.format(new Date());
                myOutWriter.write(format + " : [error]" + TAG + " | " + str + "\n");
                myOutWriter.flush();
                Log.e(TAG, str);
            }
        } catch (Exception e) {
            CreateLogFile();
            Log.e(TAG, e.toString());
        }
    }

    public void info(String TAG, String str) {
        try {
            if (fOut != null) {
                String format = stampformat.format(new Date());
                myOutWriter.write(format + " : [info] " + TAG + " | " + str + "\n");
                myOutWriter.flush();
                Log.i(TAG, str);
            }
        } catch (Exception e) {
            CreateLogFile();
            Log.i(TAG, e.toString());
        }
    }

    public void closeFile() {
        try {
            if (myOutWriter != null) {
                myOutWriter.close();
            }
            if (fOut != null) {
                fOut.close();
                // myOutWriter keeps its closed reference; nulling fOut alone is what makes the
                // write methods skip.
                fOut = null;
            }

        } catch (Exception e) {
            Log.i("LOG", e.toString());
        }
    }
}
