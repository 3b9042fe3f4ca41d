/*
 * uploadBugReport lets one upload run at a time. It sets mUploading, hands doUpload to the NETWORK
 * pool of BackgroundExecutor, clears the flag once doUpload returns or throws, and then posts the
 * result code to the listener through the main-thread handler. doUpload works in two phases. It
 * first builds the whole zip in memory, then sends it in one fixed-length POST whose HTTP status
 * decides the result.
 */
package com.daltedex.telecom.bugreport;

import android.os.Handler;
import android.os.Looper;

import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.looop.ProxyProvider;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.BackgroundExecutor;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Uploads a bug report: the logs, traces and databases gathered and zipped by BugReportAttachmentsOrganizer with
 * the user's description, POSTed (through looop's HTTP proxy when there is one). The listener is told on the main
 * thread: 200 uploaded, 4400 the report could not be made, 4401 the upload failed.
 */
public class BugReportUploader {
    private static final String TAG = "BugReportUploader";
    static final String UPLOAD_URL = "http://upload.example/upload_bug_report?platform=Android";
    public static final int RESULT_SUCCESS = 200;
    public static final int RESULT_NO_REPORT = 4400;
    public static final int RESULT_UPLOAD_FAILED = 4401;
    private static final int TIMEOUT = 30 * 1000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the caller's thread and cleared on a network thread, hence volatile. While it is set,
     * a new call returns at once and its listener is never called.
     */
    private volatile boolean mUploading;

    public void uploadBugReport(final String description, final IBugReportUploadListener listener) {
        if (mUploading) {
            TLog.w(TAG, "uploadBugReport: an upload is running, return!!!");
            return;
        }
        mUploading = true;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int resultCode;
                try {
                    resultCode = doUpload(description);
                } finally {
                    mUploading = false;
                }
                notifyFinished(listener, resultCode);
            }
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * RESULT_NO_REPORT when the organizer throws a RuntimeException or the zip can't be read.
     * RESULT_SUCCESS only for HTTP 200. RESULT_UPLOAD_FAILED for any other status or an
     * IOException.
     */
    private int doUpload(String description) {
        byte[] zipped;
        try {
            BugReportAttachmentsOrganizer organizer = new BugReportAttachmentsOrganizer();
            organizer.organizeFeedbackLogs();
            organizer.writeFeedbackReasonToFile(organizer.getCompletedReasonStr(description));
            organizer.zipLogFiles();
            // The zip is read whole into memory so its length is known before sending.
            zipped = FileUtils.readBytesFromFile(new File(organizer.getZippedLogFilePath()));
        } catch (RuntimeException e) {
            TLog.printStackTrace(e);
            zipped = null;
        }
        if (zipped == null) {
            TLog.e(TAG, "doUpload: no report made");
            return RESULT_NO_REPORT;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(UPLOAD_URL);
            // With a looop HTTP proxy address the request goes through it; otherwise it connects
            // directly.
            SockAddr proxyAddr = ProxyProvider.getHttpProxy();
            if (proxyAddr != null) {
                connection = (HttpURLConnection) url.openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddr.ip, proxyAddr.port)));
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            connection.setDoOutput(true);
            // 30 s each for connecting and for reading the response.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            // Announces the exact body length up front, so the connection streams the bytes
            // instead of buffering them first.
            connection.setFixedLengthStreamingMode(zipped.length);
            OutputStream out = connection.getOutputStream();
            out.write(zipped);
            out.close();
            // Waits for the server's answer. For example, 200 gives RESULT_SUCCESS, while 404 or
            // 500 give RESULT_UPLOAD_FAILED.
            int httpCode = connection.getResponseCode();
            TLog.i(TAG, "doUpload: %d bytes, http code = [%d]", zipped.length, httpCode);
            return httpCode == HttpURLConnection.HTTP_OK ? RESULT_SUCCESS : RESULT_UPLOAD_FAILED;
        } catch (IOException e) {
            TLog.e(TAG, "doUpload: " + e);
            return RESULT_UPLOAD_FAILED;
        } finally {
            // Releases the connection whether the upload succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null listener gets nothing. Otherwise onUploadFinished runs later on the main thread, not
     * on the upload thread.
     */
    private void notifyFinished(final IBugReportUploadListener listener, final int resultCode) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUploadFinished(resultCode);
            }
        });
    }
}
