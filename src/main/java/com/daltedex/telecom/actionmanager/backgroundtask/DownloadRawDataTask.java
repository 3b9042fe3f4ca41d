/*
 * Fetches the body of a URL with an HTTP GET on an AsyncTask worker thread, using the HTTP proxy
 * from ProxyProvider when one is set, and reports a status code plus the bytes to a listener.
 * doInBackground fills mRawData and returns the code. AsyncTask then calls onPostExecute on the
 * main thread, which passes both to the listener. The static copy helpers drain the response
 * stream into a byte array in 4 KB chunks.
 */
package com.daltedex.telecom.actionmanager.backgroundtask;

import android.os.AsyncTask;

import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.looop.ProxyProvider;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadRawDataTask extends AsyncTask<Integer, Integer, Integer> {
    private static final String TAG = "DownloadRawDataTask";
    /**
     * Milliseconds, used as the connect timeout.
     */
    private static final int TIMEOUT_THRESHOLD_DOWNLOAD = 10000;

    private final String mDownloadUrl;
    private final IDownloadRawDataTaskListener mListener;

    /**
     * Written on the worker thread and read in onPostExecute; stays null when the request fails
     * before the body is read.
     */
    private byte[] mRawData;

    public DownloadRawDataTask(String downloadUrl, IDownloadRawDataTaskListener listener) {
        mDownloadUrl = downloadUrl;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        final int FLAG_SUCCESS = 0;
        final int FLAG_EXCEPTION = 0;
        final int FLAG_NOT_FOUND = 404;
        final int FLAG_TIMEOUT = 408;

        // Replaced by the HTTP status on success, or by one of the flags above when an exception
        // is caught.
        int retCode = FLAG_SUCCESS;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mDownloadUrl);
            SockAddr sockAddr = ProxyProvider.getHttpProxy();
            if (sockAddr != null) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sockAddr.ip, sockAddr.port));
                urlConnection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setConnectTimeout(TIMEOUT_THRESHOLD_DOWNLOAD);

            // HttpURLConnection throws from getInputStream for error statuses
            // (FileNotFoundException for a 404), so those responses end in the catch blocks
            // instead of returning rspCode.
            int rspCode = urlConnection.getResponseCode();
            InputStream in = urlConnection.getInputStream();
            mRawData = toByteArray(in);
            in.close();
            retCode = rspCode;
        } catch (SocketTimeoutException e) {
            retCode = FLAG_TIMEOUT;
            TLog.e(TAG, String.format("doInBackground: exception: %s", e));
        } catch (FileNotFoundException e) {
            retCode = FLAG_NOT_FOUND;
            TLog.e(TAG, String.format("doInBackground: exception: %s", e));
        } catch (Exception e) {
            e.printStackTrace();
            retCode = FLAG_EXCEPTION;
            TLog.e(TAG, String.format("doInBackground: exception: %s", e));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return retCode;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        if (mListener != null) {
            mListener.onDownloadResult(integer, mRawData);
        }
    }

    public interface IDownloadRawDataTaskListener {
        void onDownloadResult(int resultCode, byte[] rawData);
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Returns the byte count, or -1 when it exceeds Integer.MAX_VALUE (2147483647); toByteArray
     * ignores this value.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        if (count > 2147483647L) {
            return -1;
        } else {
            return (int) count;
        }
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, new byte[1024 * 4]);
    }

    /**
     * Reads until read returns -1 and writes only the n1 bytes each read filled. For example, a
     * 5000-byte stream read with the 4096-byte buffer is written as 4096 and then 904 bytes,
     * returning 5000. Neither stream is closed here.
     */
    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count;
        int n1;
        for (count = 0L; -1 != (n1 = input.read(buffer)); count += (long) n1) {
            output.write(buffer, 0, n1);
        }

        return count;
    }
}
