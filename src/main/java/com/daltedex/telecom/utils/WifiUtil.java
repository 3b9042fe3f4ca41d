/*
 * Static helpers that read Wi-Fi state and the current connection's IP address, MAC and SSID from
 * a WifiManager. The manager is cached in a static field on the first call. After that, the
 * context argument is ignored. Each getter returns false, WIFI_STATE_UNKNOWN or null when the
 * manager or the connection info is missing.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class WifiUtil {

    public final static int WIFI_POWER_SAVE = 0;
    public final static int WIFI_AWAKE = 1;


    /**
     * Set on the first successful lookup and never reset.
     */
    private static WifiManager sWifiManager = null;

    /**
     * Throws NullPointerException when nothing is cached yet and context is null. If
     * getSystemService returns null, nothing is cached and the next call looks it up again.
     */
    private static WifiManager getWifiManager(Context context)
    {
        if (sWifiManager == null)
        {
            if (context != null)
                sWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            else
                throw new NullPointerException();
        }

        return sWifiManager;
    }

    public final static boolean isEnabled(Context context)
    {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null)
        {
            return false;
        }
        else
        {
            return wifiManager.isWifiEnabled();
        }
    }

    /**
     * Returns one of WifiManager's WIFI_STATE_* constants.
     */
    public final static int getstate(Context context)
    {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null)
        {
            return WifiManager.WIFI_STATE_UNKNOWN;
        }
        else
        {
            return wifiManager.getWifiState();
        }
    }

    public final static String getIPAddress(Context context)
    {
        String ipAddress = null;

        WifiInfo wifiInfo = null;

        WifiManager wifiManager = getWifiManager(context);

        if (wifiManager != null)
        {

            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null)
            {
                int address = wifiInfo.getIpAddress();

                //customize IP address form "int" to "xx.xx.xx.xx"
                ipAddress = String.format(Locale.US, "%d.%d.%d.%d",
                        (address & 0xff),
                        (address >> 8 & 0xff),
                        (address >> 16 & 0xff),
                        (address >> 24 & 0xff));
            }
            else
            {
                ipAddress = null;
            }
        }
        else
        {
            ipAddress = null;
        }

        return ipAddress;
    }

    public final static String getMACAddress(Context context)
    {
        String macAddress = null;

        WifiInfo wifiInfo = null;

        WifiManager wifiManager = getWifiManager(context);

        if (wifiManager != null)
        {

            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null)
            {
                // Returns the value exactly as WifiInfo reports it, which can be null.
                macAddress = wifiInfo.getMacAddress();
            }
            else
            {
                macAddress = null;
            }
        }
        else
        {
            macAddress = null;
        }

        return macAddress;
    }

    public final static String getSSID(Context context)
    {
        String ssid = null;

        WifiInfo wifiInfo = null;

        WifiManager wifiManager = getWifiManager(context);

        if (wifiManager != null)
        {

            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null)
            {
                // Android returns a UTF-8 SSID wrapped in double quotes, and that is passed
                // through unchanged.
                ssid = wifiInfo.getSSID();
            }
            else
            {
                ssid = null;
            }
        }
        else
        {
            ssid = null;
        }

        return ssid;
    }

}
