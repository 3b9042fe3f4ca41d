/*
 * Manages log files on storage. Loading the class deletes three legacy log files at fixed sdcard
 * paths, and startLogToFile launches a logcat process that writes to andeslog.txt. transferLogFile
 * moves four named log files into .hist copies and then restarts logcat.
 */
package com.daltedex.telecom.tools.debug;

import android.util.Log;

import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.io.IOException;

public class Logcat
{
    private static final String TAG = "Logcat";

    /**
     * Runs once when the class is first used, so the legacy cleanup happens before any other
     * method here.
     */
    static
    {
        clearOldLogFile();
    }

    public static void startLogToFile()
    {
        try
        {
            Log.v(TAG,"startLogToFile");
            // Starts a separate logcat process using the threadtime format; the returned Process
            // is not kept, so nothing in this class stops it.
            Runtime.getRuntime().exec(String.format("logcat -f %s -v threadtime", StorageManager.getInst().getLogFile("andeslog.txt")));
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void transferLogFile()
    {
        doTransferLogFile("loooplog.txt");
        doTransferLogFile("pjsiplog.txt");
        doTransferLogFile("andeslog.txt");
        doTransferLogFile("crash.txt");

        // Called after the rotation so logging resumes into andeslog.txt, which was just moved
        // aside.
        startLogToFile();
    }

    private static void doTransferLogFile(final String fileName)
    {
        File currentFile = StorageManager.getInst().getLogFile(fileName);
        File historicFile = StorageManager.getInst().getLogFile(fileName + ".hist");
        // The copy comes before the delete so the current contents survive in the .hist file.
        FileUtils.copyFile(currentFile, historicFile);
        FileUtils.deleteFile(currentFile);
    }

    private static void clearOldLogFile()
    {
        File oldAndesLogcatFile = new File("/mnt/sdcard/andeslog.txt");
        File oldLooopLogFile = new File("/mnt/sdcard/loooplog.txt");
        File oldLogUtilFile = new File("/mnt/sdcard/logutil.txt");


        if (FileUtils.isFileExists(oldAndesLogcatFile))
        {
            FileUtils.deleteFile(oldAndesLogcatFile);
        }
        if (FileUtils.isFileExists(oldLooopLogFile))
        {
            FileUtils.deleteFile(oldLooopLogFile);
        }
        if (FileUtils.isFileExists(oldLogUtilFile))
        {
            FileUtils.deleteFile(oldLogUtilFile);
        }
    }
}
