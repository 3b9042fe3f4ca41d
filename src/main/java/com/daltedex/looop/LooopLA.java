/*
 * Static JNI bridge that loads the "looop_android" library when the class is loaded and exposes
 * the native proxy and event calls. init runs Looop.init and creates the native object from the
 * app's package name and user serial, but only while not already initialized. release frees the
 * native side and clears the flag so a later init builds a new object. The three counters only
 * feed the log line in isInitialized.
 */
package com.daltedex.looop;

import android.content.Context;
import android.util.Log;

import com.daltedex.looop.util.UserSerialUtils;

public class LooopLA {

    private static final String TAG = "LooopLA";
    /**
     * Int codes matching the protocol parameter of startProxy, login and logout.
     */
    public static final int LOOOP_PROTOCOL_RAW = 1;
    public static final int LOOOP_PROTOCOL_SIP = 2;
    public static final int LOOOP_PROTOCOL_HTTP = 3;
    public static final int SIGNAL_STRENGTH_GOOD = 1;
    public static final int SIGNAL_STRENGTH_BAD = 2;
    public static final int SIGNAL_STRENGTH_NONE = 3;

    private static boolean sIsInitialized = false;
    private static AbsLooopAssist sAssist;

    /**
     * Handle returned by initNative; release does not reset it, so getLooopCorePtr returns the
     * last value after release.
     */
    private static long sNativeObject;

    static {
        System.loadLibrary("looop_android");
    }

    /**
     * Calls made while already initialized only increment sInitCallCount; Looop.init runs before
     * initNative creates the native object.
     */
    public static void init(AbsLooopAssist assist, Context context) {
        android.util.Log.i(TAG, "java LooopLA::init: " + sIsInitialized);

        sInitCallCount ++;

        if (!sIsInitialized) {
            Looop.init(context, assist);
            sAssist = assist;
            String serial = UserSerialUtils.getUserSerial(assist.getContext());
            android.util.Log.i(TAG, "java LooopLA::initNative " + assist.getContext().getPackageName() + serial);
            sNativeObject = LooopLA.initNative(assist, assist.getContext().getPackageName(), UserSerialUtils.getUserSerial(assist.getContext()));
            sIsInitialized = true;
            sInitLooopCount++;
        }
    }

    public static void release() {
        sReleaseLooopCount++;
        Log.i(TAG, "java LooopLA::release");
        // sReleaseLooopCount counts every call, but releaseNative runs only when an object is
        // live, so a repeated release is harmless to the native side.
        if (sIsInitialized) {
            releaseNative();
            sIsInitialized = false;
        }
    }

    /**
     * Diagnostic counters read only by the log message in isInitialized.
     */
    private static int sInitCallCount = 0;
    private static int sInitLooopCount = 0;
    private static int sReleaseLooopCount = 0;
    public static boolean isInitialized() {
        Log.i(TAG, "LooopLA isInitialized: " + sIsInitialized + ", init:"+sInitLooopCount+", release:"+sReleaseLooopCount+", called:"+sInitCallCount);
        return sIsInitialized;
    }

    public static long getLooopCorePtr() {
        return sNativeObject;
    }

    // apps native interface
    public static native void setEnv(String path);
    public static native SockAddr startProxy(int protocol);
    public static native SockAddr resumeProxy(SockAddr addr);
    public static native void stopProxy(SockAddr addr);

    public static native void sysStatusChanged();
    public static native void appStatusChanged();
    public static native void networkChanged();
    public static native void backgroundAlive();
    public static native void logStatusUpdate();
    public static native void accountUpdated();
    public static native void cloudMessageReceived();
    public static native int getSignalStrength();
    public static native void reloadConfig();
    public static native void login(int protocol);
    public static native void logout(int protocol);
    public static native boolean checkFile(String path);

    /**
     * Receives the package name as appId and returns the handle stored in sNativeObject.
     */
    private static native long initNative(AbsLooopAssist assist, String appId, String serial);
    private static native void releaseNative();

}
