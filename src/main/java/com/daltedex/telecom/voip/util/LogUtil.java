/*
 * Every log call formats its message and prints it to logcat. While sLogToFile is set, each call
 * also appends a timestamped line through a Writer that stays open in sWriters, one per file.
 * initialize() sets that flag from the preferences and closes the writers when it is off. Moving
 * and deleting a file take the same sWriters lock and drop that file's writer first, so the next
 * line reopens the file in append mode. The call statistics sit in a separate list with a lock of
 * its own.
 */
package com.daltedex.telecom.voip.util;

import android.util.Log;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefNonEssentialUtil;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The VoIP engine's log, through android.util.Log. While the log switch (option 99, "log_switch") is on, it is
 * also kept in the log files of the bug report: the engine's (tag "PJSIP") in pjsiplog.txt, the rest in
 * logutil_sdk.txt; looop writes loooplog.txt itself. A file grown too big is moved to its ".hist" copy
 * (LogSizeCheckReceiver). It also collects the statistics of the calls until they are taken for upload.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";
    private static final String PJSIP_TAG = "PJSIP";
    static final String SDK_LOG_FILE = "logutil_sdk.txt";
    static final String LOOOP_LOG_FILE = "loooplog.txt";
    static final String PJSIP_LOG_FILE = "pjsiplog.txt";
    private static final String HISTORY_SUFFIX = ".hist";
    /**
     * Limit on kept call statistics; addVoipCallStat drops the oldest past it.
     */
    private static final int MAX_VOIP_CALL_STATS = 100;

    /**
     * volatile, so log() on any thread sees the current switch without taking a lock.
     */
    private static volatile boolean sLogToFile = false;
    /**
     * Open appenders keyed by file name; every read and change of this map runs under its own
     * monitor.
     */
    private static final Map<String, Writer> sWriters = new HashMap<>();
    private static final List<String> sVoipCallStats = new ArrayList<>();

    /**
     * Reads the log switch: the log files are kept while it is on.
     */
    public static void initialize() {
        // The preference is read only when prefInfo is set; otherwise file logging stays off.
        boolean logToFile = PrefNonEssentialUtil.prefInfo != null && PrefNonEssentialUtil.getKeyInt("log_switch", 0) != 0;
        sLogToFile = logToFile;
        // Turning the switch off closes the open writers; turning it on opens nothing here,
        // because writeToFile opens each file when its first line arrives.
        if (!logToFile) {
            closeWriters();
        }
        Log.i(TAG, "initialize: logToFile = " + logToFile);
    }

    public static void v(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    /**
     * The Class overloads derive the tag with TLog.tagOf, then log like the String-tag forms.
     */
    public static void v(Class<?> cls, String msg, Object... args) {
        v(TLog.tagOf(cls), msg, args);
    }

    public static void d(Class<?> cls, String msg, Object... args) {
        d(TLog.tagOf(cls), msg, args);
    }

    public static void i(Class<?> cls, String msg, Object... args) {
        i(TLog.tagOf(cls), msg, args);
    }

    public static void w(Class<?> cls, String msg, Object... args) {
        w(TLog.tagOf(cls), msg, args);
    }

    public static void e(Class<?> cls, String msg, Object... args) {
        e(TLog.tagOf(cls), msg, args);
    }

    public static void printStackTrace(Throwable throwable) {
        if (throwable != null) {
            // Logs at ERROR under this class's own tag, so with file logging on the trace goes to
            // logutil_sdk.txt.
            log(Log.ERROR, TAG, Log.getStackTraceString(throwable));
        }
    }

    // ---------------------------------------- call statistics ----------------------------------------

    /**
     * Keeps the statistics (JSON) of a call that ended, the oldest dropped beyond 100.
     */
    public static void addVoipCallStat(String stat) {
        if (stat == null) {
            return;
        }
        synchronized (sVoipCallStats) {
            sVoipCallStats.add(stat);
            // With 100 kept, adding one makes 101, and the entry at index 0, the oldest, is
            // removed.
            while (sVoipCallStats.size() > MAX_VOIP_CALL_STATS) {
                sVoipCallStats.remove(0);
            }
        }
    }

    /**
     * Takes the statistics kept so far for upload: they are handed over once.
     */
    public static List<String> getVoipCallStatLst() {
        synchronized (sVoipCallStats) {
            // Copying and clearing under one lock puts a stat added meanwhile in exactly one
            // batch, this one or the next.
            List<String> stats = new ArrayList<>(sVoipCallStats);
            sVoipCallStats.clear();
            return stats;
        }
    }

    // ---------------------------------------- log files ----------------------------------------

    public static String getLooopLogFilePath() {
        File file = getLogFile(LOOOP_LOG_FILE);
        // Null when there is no app context to resolve the storage path through.
        return file == null ? null : file.getAbsolutePath();
    }

    public static String getPjsipLogFilePath() {
        File file = getLogFile(PJSIP_LOG_FILE);
        return file == null ? null : file.getAbsolutePath();
    }

    public static void transferLooopLogFile() {
        transferLogFile(LOOOP_LOG_FILE);
    }

    public static void transferPjsipLogFile() {
        transferLogFile(PJSIP_LOG_FILE);
    }

    public static void deleteOldLooopLogFile() {
        deleteLogFile(LOOOP_LOG_FILE);
    }

    public static void deleteOldPjsipLogFile() {
        deleteLogFile(PJSIP_LOG_FILE);
    }

    /**
     * Moves the log |fileName| to its ".hist" copy (replacing the older one); logging starts a new file.
     */
    private static void transferLogFile(String fileName) {
        synchronized (sWriters) {
            File file = getLogFile(fileName);
            if (file == null) {
                return;
            }
            // The writer is dropped before the move, so the next line opens a new file instead of
            // writing into the moved one.
            close(sWriters.remove(fileName));
            File history = new File(file.getAbsolutePath() + HISTORY_SUFFIX);
            // When no log exists yet, nothing is copied and the older .hist stays.
            if (FileUtils.isFileExists(file)) {
                FileUtils.copyFile(file, history);
                FileUtils.deleteFile(file);
            }
        }
    }

    /**
     * Deletes the log |fileName| and its ".hist" copy.
     */
    private static void deleteLogFile(String fileName) {
        synchronized (sWriters) {
            File file = getLogFile(fileName);
            if (file == null) {
                return;
            }
            // Dropping the writer first makes the next log line create a new file instead of
            // writing into the deleted one.
            close(sWriters.remove(fileName));
            FileUtils.deleteFile(file);
            FileUtils.deleteFile(new File(file.getAbsolutePath() + HISTORY_SUFFIX));
        }
    }

    private static File getLogFile(String fileName) {
        // Without an app context no path can be resolved; every caller here treats null as no file
        // and stops.
        if (WalkieTalkie.getContext() == null) {
            return null;
        }
        return StorageManager.getInst().getLogFile(fileName);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        // Formatting and logcat output come before the switch check, so logcat gets every line
        // whether or not files are on.
        String text = TLog.format(msg, args);
        Log.println(priority, tag, text);
        if (sLogToFile) {
            // Only the tag PJSIP goes to pjsiplog.txt; any other tag, this class's own included,
            // goes to logutil_sdk.txt.
            writeToFile(PJSIP_TAG.equals(tag) ? PJSIP_LOG_FILE : SDK_LOG_FILE, priority, tag, text);
        }
    }

    private static void writeToFile(String fileName, int priority, String tag, String text) {
        synchronized (sWriters) {
            try {
                Writer writer = sWriters.get(fileName);
                // The file is opened on its first line, in append mode, so lines written earlier
                // are kept.
                if (writer == null) {
                    File file = getLogFile(fileName);
                    if (file == null) {
                        return;
                    }
                    writer = new FileWriter(file, true);
                    sWriters.put(fileName, writer);
                }
                String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // The level letter is indexed by priority minus VERBOSE: VERBOSE (2) gives 'V',
                // INFO (4) gives 'I', ERROR (6) gives 'E'. The five wrappers pass only VERBOSE to
                // ERROR, so the index stays within 0 to 4.
                writer.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + text + "\n");
                // Flushing after every line pushes it to the file before the next call.
                writer.flush();
            } catch (IOException e) {
                // On a write error this line is lost, and the writer is closed and forgotten, so
                // the next line reopens the file instead of using the failed stream.
                close(sWriters.remove(fileName));
            }
        }
    }

    private static void closeWriters() {
        synchronized (sWriters) {
            for (Writer writer : sWriters.values()) {
                close(writer);
            }
            sWriters.clear();
        }
    }

    /**
     * Accepts null, so callers can pass the result of sWriters.remove directly; a failing close is
     * ignored.
     */
    private static void close(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
