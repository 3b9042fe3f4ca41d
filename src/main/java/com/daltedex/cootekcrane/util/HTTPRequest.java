/*
 * Runs GET and POST requests off the caller's thread on one shared pool of daemon threads. Both
 * methods go through request, which opens the connection, writes a UTF-8 JSON body only when one
 * is given, reads the status code and then the body, and finally reports both to the listener on
 * the worker thread. Failures are logged, not thrown, and the listener is still called with
 * whatever code and content were reached. Each call opens its own connection, so there is no state
 * between requests apart from the pool.
 */
package com.daltedex.cootekcrane.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous HTTP requests of the crane SDK: GET and POST (a JSON body) run on a background thread; the listener
 * is called there with the HTTP status code and the body (the error body for other codes than 200), or with -1
 * and an empty body when the request could not be made.
 */
public class HTTPRequest {
    private static final String TAG = "HTTPRequest";
    /**
     * Both timeouts are in milliseconds: 15 s to connect, then 10 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * A cached pool starts a new thread whenever none is idle, so concurrent requests never wait
     * on one another; daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HTTPRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Called on the pool thread, never on the caller's thread, so a listener that touches UI must
     * post the result elsewhere itself.
     */
    public interface HTTPRequestListener {
        void onHttpResponse(int responseCode, String content);
    }

    public void GET(final String url, final HTTPRequestListener listener) {
        request("GET", url, null, listener);
    }

    public void POST(final String url, final String body, final HTTPRequestListener listener) {
        request("POST", url, body, listener);
    }

    private void request(final String method, final String url, final String body, final HTTPRequestListener listener) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // These defaults reach the listener unchanged when the URL is malformed or the
                // connection fails before a status code is read.
                int responseCode = -1;
                String content = "";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod(method);
                    conn.setDoInput(true);
                    // GET passes a null body, so nothing is written; a POST given a null body
                    // likewise sends no body and no Content-Type.
                    if (body != null) {
                        byte[] bytes = body.getBytes("UTF-8");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // Fixed-length streaming sends the exact Content-Length without buffering
                        // the whole body inside the connection.
                        conn.setFixedLengthStreamingMode(bytes.length);
                        OutputStream os = conn.getOutputStream();
                        os.write(bytes);
                        os.close();
                    }
                    // The code is stored before the body is read, so if reading the body fails the
                    // listener still gets the real code, e.g. 200 with an empty content.
                    responseCode = conn.getResponseCode();
                    // Codes of 400 and above come through the error stream, because getInputStream
                    // throws for them; the error stream can be null, which leaves the content
                    // empty.
                    InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                    if (is != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        FileUtil.copy(is, baos);
                        is.close();
                        content = baos.toString("UTF-8");
                    }
                } catch (IOException e) {
                    // The exception is only logged; control falls through to the listener call
                    // below.
                    Log.w(TAG, method + " " + url + " failed: " + e);
                } finally {
                    // The connection is released on success and on failure alike.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // A null listener is allowed; the request then runs only for its side effects.
                if (listener != null) {
                    listener.onHttpResponse(responseCode, content);
                }
            }
        });
    }
}
