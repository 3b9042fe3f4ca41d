package com.meltetor.dolly;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // the crane SDK (DaltedexCrane.setInitializeCallback + initialize) starts here when it joins the build
    }

    public static Context getContext() {
        return context;
    }
}
