/*
 * Sends a byte array to a URL with an HTTP POST on an AsyncTask worker thread, using the HTTP
 * proxy from ProxyProvider when one is set, and reads the response body as text. doInBackground
 * records the status in mResultCode and the body in mResultString. onPostExecute then hands both
 * to the listener on the main thread.
 */
package com.daltedex.telecom.actionmanager.backgroundtask;

import android.os.AsyncTask;

import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.looop.ProxyProvider;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UploadRawDataTask extends AsyncTask<Integer, Integer, Void> {
    private static final String TAG = "UploadRawDataTask";
    private static final int TIMEOUT_THRESHOLD_UPLOAD = 10000;

    private final IUploadRawDataTaskListener mListener;
    private final byte[] mRawData;
    private final URL mDstUrl;

    /**
     * Stays 0 if a non-timeout exception occurs before getResponseCode, and keeps the HTTP status
     * if one occurs after it.
     */
    private int mResultCode;
    /**
     * Null unless the response stream is opened and read.
     */
    private String mResultString;

    public UploadRawDataTask(IUploadRawDataTaskListener listener, byte[] rawData, URL url) {
        mListener = listener;
        mRawData = rawData;
        mDstUrl = url;
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        // Missing data or a missing URL skips the request and reports code 1 with a null result
        // string.
        if (mRawData == null || mDstUrl == null) {
            TLog.e(TAG,  "UploadRawDataTask: invalid argument, mRawData=[%s], mDstUrl=[%s]",
                    mRawData, mDstUrl);
            mResultCode = 1;
            return null;
        }

        final int FLAG_TIMEOUT = 408;
        HttpURLConnection urlConnection = null;
        try {
            TLog.d(TAG, String.format("doInBackground: dstUrl=[%s]", mDstUrl));
            SockAddr sockAddr = ProxyProvider.getHttpProxy();
            if (sockAddr != null) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sockAddr.ip, sockAddr.port));
                urlConnection = (HttpURLConnection) mDstUrl.openConnection(proxy);
            } else {
                urlConnection = (HttpURLConnection) mDstUrl.openConnection();
            }

            urlConnection.setRequestMethod("POST");
            // Needed before getOutputStream can be used to send a request body.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setConnectTimeout(TIMEOUT_THRESHOLD_UPLOAD);

            // The body has to be written and closed before getResponseCode, because reading the
            // response completes the request.
            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
            output.write(mRawData, 0, mRawData.length);
            output.flush();
            output.close();

            mResultCode = urlConnection.getResponseCode();
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            mResultString = "";
            // Lines are joined without separators, so line breaks in the response are lost; for
            // example "a\nb" becomes "ab".
            while((line = reader.readLine()) != null) {
                mResultString += line;
            }
        } catch (SocketTimeoutException e) {
            mResultCode = FLAG_TIMEOUT;
            TLog.w(TAG, String.format("doInBackground: e=[%s]", e.getMessage()));
        } catch (Exception e) {
            TLog.w(TAG, String.format("doInBackground: e=[%s]", e.getMessage()));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null) {
            mListener.onUploadResult(mResultCode, mResultString);
        }
    }

    public interface IUploadRawDataTaskListener {

        void onUploadResult(int resultCode, String result);
    }
}
