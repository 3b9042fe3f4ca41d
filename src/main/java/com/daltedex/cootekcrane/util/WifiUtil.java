/*
 * Reads Wi-Fi facts through one cached WifiManager: whether Wi-Fi is on, the adapter state, and
 * the IP address, MAC address and SSID of the current connection. Every public method goes through
 * getWifiManager, so the first usable Context fixes the manager for the whole process. When the
 * manager or the connection info is missing, the getters return null, false or WIFI_STATE_UNKNOWN.
 */
package com.daltedex.cootekcrane.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * WIFI 工具类
 *
 */
public class WifiUtil {

    /**
     * Filled on first use and never reset, so any Context passed after it is set is ignored.
     */
    private static WifiManager sWifiManager = null;

    public static final int WIFI_AWAKE = 1;

    public static final int WIFI_POWER_SAVE = 0;

    private static WifiManager getWifiManager(Context ctx) {
        if (sWifiManager == null) {
            // A null Context only fails while nothing is cached. After the first success, any
            // Context works, even null.
            if (ctx == null) {
                throw new NullPointerException();
            }
            sWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        }
        return sWifiManager;
    }

    /**
     * 判断WIFI是否已开启
     *
     * @param ctx 上下文
     * @return WIFI是否已开启
     */
    public static final boolean isEnabled(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        return wm == null ? false : wm.isWifiEnabled();
    }

    /**
     * 获取WIFI状态
     *
     * @param ctx 上下文
     * @return WIFI状态
     */
    public static final int getstate(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        return wm == null ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
    }

    /**
     * 获取当前连接的IP地址
     *
     * @param ctx 上下文
     * @return IP地址
     */
    public static final String getIPAddress(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        String strIP = null;
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                int ipAddress = info.getIpAddress();
                // The lowest byte is printed first and each shift brings the next byte down, so
                // 0x0101A8C0 becomes 192.168.1.1. Locale.US keeps the digits ASCII.
                strIP = String.format(Locale.US, "%d.%d.%d.%d",
                        ipAddress & 0xFF,
                        ipAddress >> 8 & 0xFF,
                        ipAddress >> 16 & 0xFF,
                        ipAddress >> 24 & 0xFF);
            }
        }
        return strIP;
    }

    /**
     * 获取MAC地址
     *
     * @param ctx         上下文
     * @return MAC地址
     */
    public static final String getMACAddress(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        String strMAC = null;
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                strMAC = info.getMacAddress();
            }
        }

        return strMAC;
    }

    /**
     * 获取SSID
     *
     * @param ctx 上下文
     * @return SSID
     */
    public static final String getSSID(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        String strSSID = null;
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                strSSID = info.getSSID();
            }
        }
        return strSSID;
    }
}
