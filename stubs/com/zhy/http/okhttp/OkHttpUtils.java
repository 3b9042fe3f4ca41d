/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which no registry serves: the calls the app
 * makes (form POST and GET with parameters, a string callback), handed on to okhttp3, with the
 * callbacks delivered on the main thread as the real library does.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient sClient = new OkHttpClient();
    private static Handler sMainHandler;

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static OkHttpClient getOkHttpClient() {
        return sClient;
    }

    public static synchronized Handler getDelivery() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
