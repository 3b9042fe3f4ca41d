/*
 * Gathers diagnostic material into an "output" storage directory and packages it for a feedback
 * report. organizeFeedbackLogs empties that directory and fills it with copies of five app logs
 * and their .hist companions, each capped near 30 MB, plus the ANR trace and the app's database
 * files. writeFeedbackReasonToFile adds the user's reason, and zipLogFiles compresses the
 * directory into output.zip. getCompletedReasonStr prefixes a reason with device, app version and
 * account details. Write the reason after organizeFeedbackLogs, which deletes the directory, and
 * before zipLogFiles, or it is left out of the archive.
 */
package com.daltedex.telecom.bugreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PackageUtil;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.ZipCompressor;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BugReportAttachmentsOrganizer {
    private static final String TAG = BugReportAttachmentsOrganizer.class.getSimpleName();

    private static final String ZIPPED_LOG_FILE_NAME = "output.zip";
    private static final String REASON_FILE_NAME = "feedback_reason.txt";

    /**
     * The 30 MiB cap (30 × 1024 × 1024 = 31,457,280 bytes) applies to each log and, jointly, to a
     * log plus its history file.
     */
    private static final int TRUNCATED_LOG_SIZE = 30 * 1024 * 1024;

    public void organizeFeedbackLogs() {
        StorageManager storageManager = StorageManager.getInst();
        File outputDir = storageManager.getDirectory("output");
        // An existing directory is deleted with its contents and fetched again with the extra true
        // argument, so files from an earlier report are not zipped.
        if (outputDir.exists()) {
            FileUtils.deleteDir(outputDir);
            outputDir = storageManager.getDirectory("output", true);
        }

        // copylogs

        String andesLogName = "andeslog.txt";
        String sdkLogName = "logutil_sdk.txt";
        String loooplogName = "loooplog.txt";
        String pjsiplogName = "pjsiplog.txt";
        String crashLog = "crash.txt";
        copyLogsToOutputDir(andesLogName);
        copyLogsToOutputDir(sdkLogName);
        copyLogsToOutputDir(loooplogName);
        copyLogsToOutputDir(pjsiplogName);
        copyLogsToOutputDir(crashLog);

        // truncate logs

        truncateLogFile(andesLogName);
        truncateLogFile(sdkLogName);
        truncateLogFile(loooplogName);
        truncateLogFile(pjsiplogName);
        truncateLogFile(crashLog);

        // copy trace file
        copyTraceFile();

        // copy database files
        copyDatabaseFiles();
    }

    /**
     * Copies a log into the output directory, and its .hist file too when the current log is under
     * the cap. Example: a 40 MB log is copied alone, while a 10 MB log brings its history along
     * for truncateLogFile to trim.
     */
    private void copyLogsToOutputDir(String logName) {
        StorageManager storageManager = StorageManager.getInst();
        File srcLogFile = storageManager.getLogFile(logName);
        File srcLogFileHist = storageManager.getLogFile(logName + ".hist");
        File dstLogFile = getLogFileInOutputDir(logName);
        File dstLogFileHist = getLogFileInOutputDir(logName + ".hist");

        // for larger than TRUNCATED_LOG_SIZE, only the log file is copied
        long fileLength = FileUtils.getFileLength(srcLogFile.getAbsolutePath());
        if (fileLength < TRUNCATED_LOG_SIZE) // copy the hist file as well
            FileUtils.copyFile(srcLogFileHist, dstLogFileHist);
        FileUtils.copyFile(srcLogFile, dstLogFile);
    }

    /**
     * Works on the copies in the output directory, leaving the live logs untouched. The history
     * copy is cut to the room left under the cap after the current log, then the current log is
     * cut to the cap. Example: a 10 MB log (10,485,760 bytes) leaves 31,457,280 − 10,485,760 =
     * 20,971,520 bytes for history. A log at or above the cap leaves nothing, so only the log
     * itself is truncated. The int cast cannot overflow because the value is below the cap.
     */
    private void truncateLogFile(String logFileName) {
        File lastLogFile = getLogFileInOutputDir(logFileName);
        File historyLogFile = getLogFileInOutputDir(logFileName + ".hist");
        long lastLogFileLen = FileUtils.getFileLength(lastLogFile.getAbsolutePath());
        long truncatedLenOfHisLog = TRUNCATED_LOG_SIZE - lastLogFileLen;
        if (truncatedLenOfHisLog > 0) {
            FileUtils.truncateFileFromEnd(historyLogFile.getAbsolutePath(), (int) truncatedLenOfHisLog);
        }
        FileUtils.truncateFileFromEnd(lastLogFile.getAbsolutePath(), TRUNCATED_LOG_SIZE);
    }

    private void copyTraceFile() {
        File traceFile = new File("/data/anr/traces.txt");
        File dstTraceFile = getLogFileInOutputDir("traces.txt");
        FileUtils.copyFile(traceFile, dstTraceFile);
    }

    /**
     * Copies every file in the app's private databases directory, found through the package name,
     * into output/databases. Nothing is copied when listFiles returns null, as it does for a
     * missing or unreadable directory.
     */
    private void copyDatabaseFiles() {
        String packageName = PackageUtil.getPackageName();
        File andesDbFile = new File("/data/data/" + packageName + "/databases/");
        File dstAndesDbFile = getLogFileInOutputDir("databases");
        TLog.i(getClass().getSimpleName(), "andesDbFile = [%s]; dstAndesDbFile = [%s]",
                andesDbFile, dstAndesDbFile);
        if (andesDbFile != null && dstAndesDbFile != null && andesDbFile.listFiles() != null) {
            FileUtils.copyFiles(andesDbFile.listFiles(), dstAndesDbFile);
        }
    }

    /**
     * Only builds a path under the output directory; it neither checks nor creates the file, and
     * callers use it as a copy or truncate target.
     */
    private File getLogFileInOutputDir(String logFileName) {
        File outputDir = StorageManager.getInst().getDirectory("output");
        String dstFilePath = outputDir.getAbsolutePath() + File.separator + logFileName;
        File dstHistLogFile = new File(dstFilePath);
        return dstHistLogFile;
    }

    public void zipLogFiles() {
        File outputDir = StorageManager.getInst().getDirectory("output");
        String dstFilePath = getZippedLogFilePath();
        doZipFile(outputDir.getAbsolutePath(), dstFilePath);
    }

    /**
     * An empty destination path skips everything. Otherwise any earlier archive is deleted before
     * zipping, and an IOException is printed rather than rethrown, so callers get no failure
     * signal.
     */
    private void doZipFile(String originalFilePath, String dstFilePath) {
        if (!TextUtils.isEmpty(dstFilePath)) {
            File dstFile = new File(dstFilePath);
            if (FileUtils.isFileExists(dstFile))
                dstFile.delete();
            try {
                long startTimestamp = System.currentTimeMillis();
                TLog.d(TAG, "before zip file: originalFilePath = " + originalFilePath
                        + ", dstFilePath = " + dstFilePath);
                ZipCompressor.zip(originalFilePath, dstFilePath);
                TLog.d(TAG, "after zip file: time cost = " + (System.currentTimeMillis() - startTimestamp));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places output.zip under getDirectory("/") rather than in the output directory being zipped.
     */
    public String getZippedLogFilePath() {
        return StorageManager.getInst().getDirectory("/") + File.separator + ZIPPED_LOG_FILE_NAME;
    }

    /**
     * Overwrites any earlier reason file in the output directory using the platform default
     * charset; reason must be non-null because getBytes is called on it.
     */
    public void writeFeedbackReasonToFile(String reason) {
        String outputDirPath = String.valueOf(StorageManager.getInst().getDirectory("output"));
        String filePath = outputDirPath + File.separator + REASON_FILE_NAME;

        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            fos.write(reason.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is the separator-framed device and account block, a blank line, then the reason;
     * a null reason yields the block and blank line only.
     */
    public String getCompletedReasonStr(String originalReason) {
        StringBuilder sb = new StringBuilder();
        sb.append(getUserBasicInfo());
        sb.append("\n\n");
        sb.append(originalReason == null ? "" : originalReason);
        return sb.toString();
    }

    /**
     * Each field sits on its own line with a blank line between fields, and unset preference
     * values show as empty strings.
     */
    private String getUserBasicInfo() {
        return "----------------------------" +
                String.format("\nBrand: %s", Build.BRAND) +
                String.format("\n\nManufacturer: %s", Build.MANUFACTURER) +
                String.format("\n\nModel: %s", Build.MODEL) +
                String.format("\n\nSystem: %s", Build.VERSION.RELEASE) +
                String.format("\n\nVersion: %s", getVersionInfo(WalkieTalkie.getContext().getApplicationContext())) +
                String.format("\n\nNick name: %s", PrefUtil.getKeyString("personal_nickname", "")) +
                String.format("\n\nPhone number: %s", PrefEssentialUtil.getKeyString("phone_number", "")) +
                String.format("\n\nUser ID: %s", PrefEssentialUtil.getKeyString("account_user_id", "")) +
                "\n----------------------------";
    }

    /**
     * Returns versionName followed by versionCode in parentheses; if the package lookup fails,
     * both stay empty and the result is "()".
     */
    private String getVersionInfo(Context context) {
        String version = "";
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode + "";
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.format("%s(%s)", versionName, version);
    }
}
