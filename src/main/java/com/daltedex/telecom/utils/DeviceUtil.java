/*
 * Reads display and CPU facts from the application context and system properties: pixel size,
 * density, diagonal size in inches, dp-to-pixel conversion, and a two-way 32/64-bit
 * classification. Each method that needs a context logs an error and returns 0 when the context is
 * null.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

public final class DeviceUtil
{
    private static final String TAG = "DeviceUtil";
    public static final String PLATFORM_X32 = "x32";
    public static final String PLATFORM_X64 = "x64";

    private DeviceUtil()
    {
    }


    public static int getScreenWidth()
    {
        if (WalkieTalkie.getContext() == null)
        {
            Log.e(TAG, "context null");
            return 0;
        }
        WindowManager windowManager = (WindowManager) WalkieTalkie.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight()
    {
        if (WalkieTalkie.getContext() == null)
        {
            Log.e(TAG, "context null");
            return 0;
        }
        WindowManager windowManager = (WindowManager) WalkieTalkie.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getScreenDpi()
    {
        if (WalkieTalkie.getContext() == null)
        {
            Log.e(TAG, "context null");
            return 0;
        }
        WindowManager windowManager = (WindowManager) WalkieTalkie.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.densityDpi;
    }

    public static double getScreenSize()
    {
        if (WalkieTalkie.getContext() == null)
        {
            Log.e(TAG, "context null");
            return (double) 0;
        }
        DisplayMetrics dm = WalkieTalkie.getContext().getResources().getDisplayMetrics();
        // Diagonal in inches from pixels divided by densityDpi, e.g. 1920 by 1080 at 480 dpi gives
        // sides of 4 and 2.25 inches and a diagonal of about 4.59.
        double heightInch = getScreenHeight() / (double) dm.densityDpi;
        double widthInch = getScreenWidth() / (double) dm.densityDpi;
        return Math.sqrt(heightInch * heightInch + widthInch * widthInch);
    }

    private static final float DIFF = 0.5f;

    public static int dp2px(int dp)
    {
        if (WalkieTalkie.getContext() == null)
        {
            Log.e(TAG, "context null");
            return 0;
        }
        float scale = WalkieTalkie.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values, e.g. 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * scale + DIFF);
    }

    public static String getCpuArchitecture()
    {
        String cpuArchitecture = System.getProperty("os.arch");
        if (android.text.TextUtils.isEmpty(cpuArchitecture))
        {
            Log.e(TAG, "arch null");
            return DeviceUtil.PLATFORM_X32;
        }
        TLog.e(TAG, cpuArchitecture);
        // Any architecture string containing 64, such as aarch64 or x86_64, maps to x64; every
        // other value, and a missing property, maps to x32.
        return cpuArchitecture.contains("64") ? DeviceUtil.PLATFORM_X64 : DeviceUtil.PLATFORM_X32;
    }
}
