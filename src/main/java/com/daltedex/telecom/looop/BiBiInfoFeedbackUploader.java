/*
 * Sends one pending text payload as a JSON POST to a fixed upload endpoint. Callers store the
 * payload with set and later call upload. Upload does nothing when no payload is pending, goes
 * through an HTTP proxy when ProxyProvider supplies one, and logs the response code. Each stored
 * value gets one attempt.
 */
package com.daltedex.telecom.looop;

import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

class BiBiInfoFeedbackUploader {
    /**
     * An empty string means nothing is pending; set overwrites any earlier value that was not yet
     * uploaded.
     */
    private static String CONTENT_STRING = "";

    public static void set(String s) {
        CONTENT_STRING = s;
    }

    //We clear CONTENT_STRING anyway after upload.
    public static void upload() {
        if (CONTENT_STRING.length() == 0)
            return;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://upload.example/upload_bibi_battery_info?platform=Android");
            // A non-null address routes the connection through that HTTP proxy; null means a
            // direct connection.
            SockAddr proxyAddr = ProxyProvider.getHttpProxy();
            if (proxyAddr != null) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(proxyAddr.ip, proxyAddr.port));
                urlConnection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Host", "upload.example");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.setDoOutput(true);
            // Ten seconds to establish the connection.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setUseCaches(false);
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(CONTENT_STRING.getBytes());
            out.flush();
            out.close();

            // Reading the response code completes the request; the code is only logged, so an
            // error status is not retried and the payload is still cleared.
            int retCode = urlConnection.getResponseCode();
            TLog.d("LooopAssist", "BiBiInfoFeedbackUploader retCode=" + retCode);
        } catch (Exception e) {
            TLog.w("LooopAssist", "BiBiInfoFeedbackUploader fail");
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            //Clear it anyway.
            CONTENT_STRING = "";
        }
    }
}
