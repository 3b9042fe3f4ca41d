package com.meltetor.dolly;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.daltedex.cootekcrane.DaltedexCrane;
import com.daltedex.cootekcrane.IDaltedexCraneInitializeEventHandler;
import com.meltetor.dolly.util.Constants;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        DaltedexCrane.setInitializeCallback(new IDaltedexCraneInitializeEventHandler() {
            @Override
            public void onInitializeSuccessful(String userId) {
                Log.i("App", "crane ready, user " + userId);
            }

            @Override
            public void onInitializeFailed() {
                Log.w("App", "crane initialize failed");
            }
        });
        DaltedexCrane.initialize(this, Constants.CRANE_APP_ID, Constants.CRANE_API_KEY, Constants.CRANE_CHANNEL_CODE);
    }

    public static Context getContext() {
        return context;
    }
}
