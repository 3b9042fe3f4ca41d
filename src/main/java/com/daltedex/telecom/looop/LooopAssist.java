/*
 * Connects this Android app to the LooopLA proxy layer by answering AbsLooopAssist callbacks with
 * accounts built from stored preferences and with network, SIM, screen, battery and version facts,
 * and by reacting to account errors and disconnects. Account lists are rebuilt by each
 * getAccountSize call and then read by index through getAccount(protocol, id), so the size call
 * has to come first. startSipProxy and onLooopReady log in and start a local proxy for protocols 2
 * and 3, and pass a loopback result to EdgeSelector or ProxyProvider. resumeProxy and
 * onHttpDisconnect later try to resume those proxies. Receivers for screen, connectivity, app-move
 * and battery broadcasts are registered once, in the constructor.
 */
package com.daltedex.telecom.looop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.looop.AbsLooopAssist;
import com.daltedex.looop.Account;
import com.daltedex.looop.LooopLA;
import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefNonEssentialUtil;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.engine.KernelProxy;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LooopAssist extends AbsLooopAssist {
    private static final String TAG = "LooopAssist";
    /**
     * Filled by getAccountSize(3) or setAccounts(3, ...) and read by getAccount(3, id). It stays
     * null until a reset, set or size call, and getAccount reads it without a null check, so one
     * of those calls must run first.
     */
    private List<Account> httpAccountsForLooopCB = null;
    /**
     * getAccountSize(2) builds this list with at most two entries. With both flag bits set, index
     * 0 is the "andes" account and index 1 is the "dialer" account.
     */
    private List<Account> sipAccountsForLooopCB = null; //bibi和voip账号列表
    /**
     * Holds the last result of startSipProxy or resumeProxy, kept even when it is not on the
     * loopback address. resumeProxy acts only while this is non-null.
     */
    private SockAddr currentSipProxy = null;

    /**
     * The receiver field initializers run before this body, so prepareReceiver registers non-null
     * objects. WalkieTalkie.getContext() must already return a context at this point.
     */
    public LooopAssist() {
        prepareReceiver();
    }

    @Override
    public Context getContext() {
        return WalkieTalkie.getContext();
    }

    @Override
    public int getLogStatus() {
        // Reads the "log_switch" preference and gives 0 when it is unset.
        int value = PrefNonEssentialUtil.getKeyInt("log_switch", 0);
        Log.i("xxxxx", "getLogStatus:" + value);

        return value;
    }

    /**
     * Uses empty lists rather than null, so getAccount returns null instead of failing on a null
     * list.
     */
    public void resetCBAccounts() {
        httpAccountsForLooopCB = new ArrayList<>();
        sipAccountsForLooopCB = new ArrayList<>();
    }

    public void resetAccounts() {
        httpAccountsForLooopCB = new ArrayList<>();
        sipAccountsForLooopCB = new ArrayList<>();
        PrefEssentialUtil.setKey("account_user_id", "");
        PrefEssentialUtil.setKey("phone_number", "");
    }

    /**
     * Protocol 3 replaces the HTTP-named list, and any other value, not only 2, replaces the
     * SIP-named list. The given list is stored by reference.
     */
    public void setAccounts(int protocal, ArrayList<Account> accounts) {
        if (protocal == 3) {
            httpAccountsForLooopCB = accounts;
        } else {
            sipAccountsForLooopCB = accounts;
        }
    }

    public SockAddr getCurrentSipProxy() {
        return currentSipProxy;
    }

    /**
     * Does nothing unless LooopLA is initialized and a SIP proxy was started earlier.
     */
    public void resumeProxy() {
        LogUtil.d(TAG, "resume proxy enter..");

        if (LooopLA.isInitialized()) {
            if (currentSipProxy != null) {
                // The resumed address replaces the stored one. A null result clears
                // currentSipProxy, so later resumeProxy calls do nothing until startSipProxy runs
                // again.
                currentSipProxy = LooopLA.resumeProxy(currentSipProxy);

                if (currentSipProxy == null) {
                    LogUtil.e(TAG, "LooopAssist resumeSipProxy error");
                } else if (LOCALHOST_IP.equals(currentSipProxy.ip) && currentSipProxy.port != 0) {
                    EdgeSelector.setSipStunServer(new InetSocketAddress(currentSipProxy.ip, currentSipProxy.port));
                } else {
                    LogUtil.e(TAG, "resumeSipProxy,get http host or port failed");
                }
            }
        }
    }

    /**
     * Returns null when LooopLA is not initialized or the proxy is not on the loopback address. A
     * non-loopback result is still kept in currentSipProxy for resumeProxy.
     */
    public SockAddr startSipProxy() {
        SockAddr ret = null;
        if (LooopLA.isInitialized()) {
            // Logs in for protocol 2 before starting its proxy, the same order onLooopReady uses
            // for protocol 3.
            LooopLA.login(2);
            currentSipProxy = LooopLA.startProxy(2);

            if (currentSipProxy == null) {
                TLog.e(TAG, "LooopAssist startSipProxy error. it is not 127.0.0.1 now it is: null");
            } else if (!LOCALHOST_IP.equals(currentSipProxy.ip)) {
                TLog.e(TAG, "LooopAssist  startSipProxy error. it is not 127.0.0.1 now it is: " + currentSipProxy.toString());
            } else {
                EdgeSelector.setSipStunServer(new InetSocketAddress(currentSipProxy.ip, currentSipProxy.port));
                ret = currentSipProxy;
            }
        }
        return ret;
    }

    @Override
    public int getAccountSize(final int protocol) {
        // Both lists are cleared on every call, so only the requested protocol's list gets filled:
        // after getAccountSize(2), getAccount(3, 0) returns null. An unknown protocol leaves both
        // lists empty and returns 0.
        resetCBAccounts();
        if (protocol == 3) {
            final String user_id = PrefEssentialUtil.getKeyString("account_user_id", "");
            // Missing preference keys give empty strings, so an unset user id yields the address
            // "@from.sip.example".
            final Account account = new Account(
                    "andes", user_id + '@' + EPFROM_SIP,
                    PrefEssentialUtil.getKeyString("password", ""), user_id,
                    PrefEssentialUtil.getKeyString("token_value", ""),
                    null, null,
                    PrefEssentialUtil.getKeyString("xiaomi_push_token", ""),
                    PrefEssentialUtil.getKeyString("huawei_push_token", ""),
                    null, null, "nickname", null,
                    PrefEssentialUtil.getKeyString("meizu_push_token", ""));

            httpAccountsForLooopCB.add(account);
            return httpAccountsForLooopCB.size();
        } else if (protocol == 2) {
            final String user_id = PrefEssentialUtil.getKeyString("account_user_id", "");
            final Account account_Bibi = new Account(
                    "andes", user_id + '@' + EPFROM_SIP,
                    PrefEssentialUtil.getKeyString("password", ""), user_id,
                    PrefEssentialUtil.getKeyString("token_value", ""),
                    null, null,
                    PrefEssentialUtil.getKeyString("xiaomi_push_token", ""),
                    PrefEssentialUtil.getKeyString("huawei_push_token", ""),
                    null, null, "nickname", null,
                    PrefEssentialUtil.getKeyString("meizu_push_token", ""));
            // This second account uses the stored phone number instead of the user id, under the
            // "dialer" service and the "reg.sip.example" domain.
            final String phone_num = PrefEssentialUtil.getKeyString("phone_number", "");
            final Account account_Dialer = new Account(
                    "dialer", phone_num + '@' + "reg.sip.example",
                    PrefEssentialUtil.getKeyString("password", ""), phone_num,
                    PrefEssentialUtil.getKeyString("token_value", ""),
                    null, null,
                    PrefEssentialUtil.getKeyString("xiaomi_push_token", ""),
                    PrefEssentialUtil.getKeyString("huawei_push_token", ""),
                    null, null, "nickname", null,
                    PrefEssentialUtil.getKeyString("meizu_push_token", ""));
            // Bit flags come from preferences and default to both bits. With the default, both
            // accounts are added and 2 is returned. With only ACCOUNT_VOIP set, the dialer account
            // alone sits at index 0 and 1 is returned.
            final int AccountFlag = PrefNonEssentialUtil.getKeyInt("looop_account_flag", WalkieTalkie.ACCOUNT_BIBI | WalkieTalkie.ACCOUNT_VOIP);

            if ((AccountFlag & WalkieTalkie.ACCOUNT_BIBI) == WalkieTalkie.ACCOUNT_BIBI) {
                Log.i(TAG, "add bibi account");
                sipAccountsForLooopCB.add(account_Bibi);
            }
            if ((AccountFlag & WalkieTalkie.ACCOUNT_VOIP) == WalkieTalkie.ACCOUNT_VOIP) {
                Log.i(TAG, "add voip account");
                sipAccountsForLooopCB.add(account_Dialer);
            }
            return sipAccountsForLooopCB.size();
        }
        return 0;
    }

    @Override
    public Account getAccount(final int protocol, final int id) {
        // id is checked only against the list size, so it must not be negative. The list entry
        // itself is returned, not a copy.
        if (protocol == 3 && id < httpAccountsForLooopCB.size()) {
            return httpAccountsForLooopCB.get(id);
        } else if (protocol == 2 && id < sipAccountsForLooopCB.size()) {
            Log.d(TAG, "getAccount: service: " + sipAccountsForLooopCB.get(id).service
                    + ", index: " + id + ", phone: " + sipAccountsForLooopCB.get(id).phone);
            return sipAccountsForLooopCB.get(id);
        }
        return null;
    }

    /**
     * Endpoint domains used by getEpTo, getEpFrom and the account builders above.
     */
    private final static String EPTO_SIP = "proxy.sip.example";
    private final static String EPTO_HTTP = "proxy.http.example";
    private final static String EPFROM_SIP = "from.sip.example";
    private static final String DEFAULT = "";

    @Override
    public String getEpFrom(final int protocol) {
        String epfrom = null;
        final String user_id = PrefEssentialUtil.getKeyString("account_user_id", DEFAULT);
        if (protocol == 3) {
            epfrom = user_id + '@' + EPTO_HTTP;
        } else if (protocol == 2) {
            epfrom = user_id + '@' + EPFROM_SIP;
        }
        return epfrom;
    }

    @Override
    public String getEpTo(final int protocol) {
        String epto = null;
        // Returns the domain alone, with no user part, and null for protocols other than 2 and 3.
        if (protocol == 3) {
            epto = EPTO_HTTP;
        } else if (protocol == 2) {
            epto = EPTO_SIP;
        }
        return epto;
    }

    public Account getAccount() {
        String user_id = PrefEssentialUtil.getKeyString("account_user_id", "");
        if (TextUtils.isEmpty(user_id)) {
            user_id = PrefEssentialUtil.getKeyString("phone_number", "");
        }

        final Account account = new Account(
                "dialer", user_id + '@' + "reg.sip.example",
                PrefEssentialUtil.getKeyString("password", ""), user_id,
                PrefEssentialUtil.getKeyString("token_value", ""),
                null, null,
                PrefEssentialUtil.getKeyString("xiaomi_push_token", ""),
                PrefEssentialUtil.getKeyString("huawei_push_token", ""),
                null, null, "nickname", null,
                PrefEssentialUtil.getKeyString("meizu_push_token", ""));
        return account;
    }

    /**
     * mIsAppForeground starts false, so this reports background until setAppForeground(true) is
     * called.
     */
    @Override
    public int getAppStatus() {
        // 1: foreground, 2: background
        return mIsAppForeground ? 1 : 2;
    }


    @Override
    public void onAccountError(final int protocol) {
        TLog.i(TAG, "onaccounterror: " + protocol);
        // The error is handled later on the MicroCallManager handler rather than on the calling
        // thread. The check inside covers a kernel proxy that is gone by the time the task runs.
        MicroCallManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (MicroCallManager.getInstance() == null || MicroCallManager.getInstance().getKernelProxy() == null) {
                    TLog.i(TAG, "onaccounterror MicroCallManager or KernelProxy is null !");
                    return;
                }
                MicroCallManager.getInstance().getKernelProxy().accountError();
            }
        });
    }

    @Override
    public void onSignalChanged() {
    }

    @Override
    public int getSysStatus() {
        // Returns 1 only when the screen is interactive and the app is in the foreground. A screen
        // that is off gives 2 whatever the foreground state.
        if (isScreenOn()) {
            if (mIsAppForeground) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 2;
        }
    }

    private boolean isScreenOn() {
        final PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                pm.isInteractive() : pm.isScreenOn();
    }

    @Override
    public void newBackgroundTask() {

    }

    @Override
    public double queryTimeRemaining() {
        // Returns a fixed value and measures nothing.
        return 10;
    }

    public void onLooopReady() {
        TLog.i(TAG, "onLooopReady");
        // Logs in and starts the protocol 3 proxy. Only a loopback result is published to
        // ProxyProvider and reported to MicroCallManager; otherwise ProxyProvider keeps whatever
        // it already held.
        LooopLA.login(3);
        SockAddr httpProxy = LooopLA.startProxy(3);

        if (httpProxy == null) {
            LogUtil.e(TAG, "LooopAssist onLooopReady setHttpProxy error. it is not 127.0.0.1 now it is: null");
        } else if (!LOCALHOST_IP.equals(httpProxy.ip)) {
            LogUtil.e(TAG, "LooopAssist onLooopReady setHttpProxy error. it is not 127.0.0.1 now it is: " + httpProxy.toString());
        } else {
            LogUtil.i(TAG, "LooopAssist onLooopReady and ProxyProvider.setHttpProxy");
            ProxyProvider.setHttpProxy(httpProxy);
            if (null != MicroCallManager.getInstance()) {
                MicroCallManager.getInstance().onLooopReady();
            }
        }
    }

    /**
     * Both receivers are created with the object and registered by prepareReceiver.
     * getBatteryLevel reads the last level recorded by mBatteryReceiver.
     */
    private LooopLAReceiver mReceiver = new LooopLAReceiver();
    private BatteryInfoBroadcastReceiver mBatteryReceiver = new BatteryInfoBroadcastReceiver();
    /**
     * Starts false and is read by getAppStatus and getSysStatus.
     */
    private boolean mIsAppForeground;

    private void prepareReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The move actions carry this app's package name as a prefix, so only broadcasts built
        // with that name match.
        intentFilter.addAction(getContext().getPackageName() + ".LOOOPLA.move_foreground");
        intentFilter.addAction(getContext().getPackageName() + ".LOOOPLA.move_background");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(mReceiver, intentFilter);
        // ACTION_BATTERY_CHANGED is sticky, so the battery receiver gets the current state at
        // registration instead of waiting for the next change.
        IntentFilter mfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getContext().registerReceiver(mBatteryReceiver, mfilter);
    }

    @Override
    public String getNetwork() {
        TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is the MCC followed by the MNC. Text shorter than three characters
        // returns "unknown".
        final String uri = tel.getNetworkOperator();
        final String DEFAULT = "unknown";
        int MCC_LENGTH = 3;
        if (TextUtils.isEmpty(uri) || uri.length() < MCC_LENGTH) {
            return DEFAULT;
        }

        String mcc = uri.substring(0, MCC_LENGTH);
        String mnc = uri.substring(MCC_LENGTH);
        // Only MCC "460" is mapped. For example, "46001" splits into "460" and "01" and matches
        // the second branch. Any other MNC, or any other MCC, returns "unknown".
        if ("460".equals(mcc)) {
            if ("00".equals(mnc) || "02".equals(mnc) || "04".equals(mnc) || "07".equals(mnc) || "08".equals(mnc)) {
                return "china_mobile";
            } else if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc) || "20".equals(mnc)) {
                return "china_unicom";
            } else if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) {
                return "china_telecom";
            } else {
                return DEFAULT;
            }
        } else {
            return DEFAULT;
        }
    }

    @Override
    public int getNetworkStatus() {
        // 256: wifi, 16: 2G, 32: 3G, 64: 4G, 0: none or other
        int status = 0;
        // A null manager or no active network gives 0.
        ConnectivityManager connectivityManager = (ConnectivityManager) WalkieTalkie.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return 0;
        }
        int type = networkInfo.getType();
        int subType = networkInfo.getSubtype();
        // WiMAX counts as Wi-Fi here. Mobile subtypes outside the three groups, and every other
        // network type, stay at 0.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX) {
            status = 256;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    status = 16;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    status = 32;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    status = 64;
                    break;
                default:
                    break;
            }
        }

        return status;
    }

    @Override
    public String getWifiIdentity() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Returns the connected access point's BSSID, or null when the manager or connection info
        // is missing. getWifiBssid returns the same value.
        return wifiManager != null && wifiManager.getConnectionInfo() != null
                ? wifiManager.getConnectionInfo().getBSSID() : null;
    }

    @Override
    public int getNetworkType() {
        // 1: wifi, 3: 2G mobile, 2: other mobile, 0: none or other
        int networkType = 2;
        ConnectivityManager connectivityManager = (ConnectivityManager) WalkieTalkie.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX) {
                    networkType = 1;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            networkType = 3;
                            break;
                    }
                } else {
                    networkType = 0;
                }
            } else {
                networkType = 0;
            }
        } else {
            networkType = 0;
        }
        return networkType;
    }

    @Override
    public String getWifiBssid() {
        return getWifiIdentity();
    }

    @Override
    public String getNetworkMcc() {
        String uri = null;
        // The operator is read only when READ_PHONE_STATE is not denied; without it, or with no
        // context, the result is "". Example: "12345" gives "123".
        if (WalkieTalkie.getContext() != null
                && WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_DENIED) {
            TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            uri = tel.getNetworkOperator();
        }

        final int MCC_LENGTH = 3;
        return TextUtils.isEmpty(uri) || uri.length() < MCC_LENGTH ? "" : uri.substring(0, MCC_LENGTH);
    }

    @Override
    public String getNetworkMnc() {
        String uri = null;
        if (WalkieTalkie.getContext() != null
                && WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_DENIED) {
            TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            uri = tel.getNetworkOperator();
        }
        final int MCC_LENGTH = 3;
        // Returns everything after the first three characters, so "12345" gives "45". It uses the
        // same permission gate as getNetworkMcc.
        return TextUtils.isEmpty(uri) || uri.length() < MCC_LENGTH ? "" : uri.substring(MCC_LENGTH);
    }

    @Override
    public String getSimMcc() {
        // Same as getNetworkMcc, but reads the SIM operator instead of the registered network.
        String uri = null;
        if (WalkieTalkie.getContext() != null
                && WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_DENIED) {
            TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            uri = tel.getSimOperator();
        }
        final int MCC_LENGTH = 3;
        return TextUtils.isEmpty(uri) || uri.length() < MCC_LENGTH ? "" : uri.substring(0, MCC_LENGTH);
    }

    @Override
    public String getSimMnc() {
        String uri = null;
        if (WalkieTalkie.getContext() != null
                && WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_DENIED) {
            TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            uri = tel.getSimOperator();
        }
        final int MCC_LENGTH = 3;
        return TextUtils.isEmpty(uri) || uri.length() < MCC_LENGTH ? "" : uri.substring(MCC_LENGTH);
    }

    @Override
    public String getGroupName() {
        return "dialer";
    }

    @Override
    public int getRoamingStatus() {
        boolean roamStatus = false;
        if (WalkieTalkie.getContext() != null
                && WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_DENIED) {
            TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission this reports 2, meaning not roaming.
            roamStatus = tel.isNetworkRoaming();
        }
        // 1: roaming, 2: not roaming
        return roamStatus ? 1 : 2;
    }

    @Override
    public String getUserAgent() {
        // Needs a MicroCallManager instance to exist at call time, since getInstance() is used
        // directly.
        return AppInfo.getUserAgent(MicroCallManager.getInstance().getAppInfo(), false);
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private int getCurVersionCode() {
        int curVersionCode = 0;
        try {
            curVersionCode = WalkieTalkie.getContext().getPackageManager()
                    .getPackageInfo(WalkieTalkie.getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.printStackTrace(e);
        }
        return curVersionCode;
    }

    @Override
    public String getConfigPath() {
        return getContext().getFilesDir().getAbsolutePath();
    }

    public void setAppForeground(boolean mIsAppForeground) {
        this.mIsAppForeground = mIsAppForeground;
    }

    @Override
    public void record(String type, String reason) {
        TLog.i(TAG, "record: path=[" + type + "], info=[" + reason + "]");
        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
        if (cb != null) {
            // The type is passed through and the reason goes last, with "looop_http_interval"
            // always in the middle. Nothing is forwarded when no callback is set.
            cb.record(type, "looop_http_interval", reason);
        }
    }

    @Override
    public void onInfoFeedback(String content) {
    }

    @Override
    public double getOsVersion() {
        // Keeps major.minor. "8.1.0" gives pos1 1 and pos2 3, cuts "8.1" and returns 8.1. "10" has
        // no dot, so pos2 is -1 and the whole string gives 10.0; "9.0" likewise gives 9.0.
        String str = Build.VERSION.RELEASE;
        int pos1 = str.indexOf('.', 0);
        int pos2 = str.indexOf('.', pos1 + 1);
        double v = 0;
        // A leading dot or an empty release string returns 0, and text that won't parse also falls
        // back to 0.
        if (pos1 != 0 && !str.isEmpty()) {
            pos1 = pos2 > 1 ? pos2 : str.length();
            String cutStr = str.substring(0, pos1);

            try {
                v = Double.valueOf(cutStr);
            } catch (NumberFormatException e) {
                v = 0;
            }
            Log.i(TAG, "getOsVersion: " + str + ", v=" + v);
        }
        return v;
    }

    @Override
    public double getBatteryLevel() {
        double level = mBatteryReceiver.get_level();
        Log.i(TAG, "getBatteryLevel: " + level);
        return level;
    }

    @Override
    public String getProductName() {
        return PRODUCT_NAME;
    }

    @Override
    public String getAppVersion() {
        // This fallback is used when the package lookup throws. On success the result is the
        // versionCode as text, such as "123", not the version name.
        String versionName = "1.0";
        try {
            PackageManager namager = getContext().getPackageManager();
            PackageInfo manager = namager.getPackageInfo(getContext().getPackageName(), 0);
            versionName = Integer.toString(manager.versionCode);
            Log.i(TAG, "getAppVersion: " + versionName);
        } catch (Exception e) {
            LogUtil.i(TAG, "getAppVersion error:");
            e.printStackTrace();
        }

        return versionName;
    }

    @Override
    public void onWriteReady() {
        final PowerManager mPowerManager;
        final PowerManager.WakeLock mWakeLock;

        LogUtil.i(TAG, "LooopAssist onWriteReady");
        mPowerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A new lock is made on each call, so it is not yet held and gets acquired. Overlapping
        // calls each hold their own lock until their own timer fires.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Acquire lock");

        if (!mWakeLock.isHeld()) {
            LogUtil.d(TAG, "Acquire lock on write ready");
            mWakeLock.acquire();
        }

        // Releases the lock from the Timer's thread 8 seconds later, keeping the CPU awake for
        // that window after the write-ready signal.
        java.util.Timer timer = new java.util.Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    LogUtil.d(TAG, "Release lock after on write ready");
                    mWakeLock.release();
                }
            }
        }, 8 * 1000);
    }

    @Override
    public void onSipDisconnect() {
        LogUtil.i(TAG, "LooopAssist onSipDisconnect");
        // Clears the retry count before the lost SIP connection is reported to KernelProxy.
        KernelProxy.resetRetryCount();
        KernelProxy.sipConnectLost();
    }

    @Override
    public void onHttpDisconnect() {
        // Runs on the MicroCallManager handler and tries to resume the proxy that ProxyProvider
        // last held.
        MicroCallManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                SockAddr mCurrentHttpProxy = ProxyProvider.getHttpProxy();
                // With no stored proxy nothing is attempted. Once a failed resume below has set it
                // to null, later disconnects only log until onLooopReady publishes a new proxy.
                if (mCurrentHttpProxy == null) {
                    LogUtil.e(TAG, "onHttpDisconnect error. currentHttpProxy is null");
                } else {
                    SockAddr httpProxy = LooopLA.resumeProxy(mCurrentHttpProxy);
                    if (httpProxy == null) {
                        LogUtil.e(TAG, "initLooop setHttpProxy error. it is not 127.0.0.1 now it is: null");
                        ProxyProvider.setHttpProxy(null);
                    } else if (LOCALHOST_IP.equals(httpProxy.ip) && httpProxy.port != 0) {
                        ProxyProvider.setHttpProxy(httpProxy);
                    } else {
                        LogUtil.e(TAG, "startHttpProxy,get http host or port failed");
                        ProxyProvider.setHttpProxy(null);
                    }
                }
            }
        });
    }

    /**
     * Every proxy result from LooopLA is compared against this address, and startSipProxy and
     * onLooopReady reject anything else.
     */
    public static final String LOCALHOST_IP = "127.0.0.1";

    /**
     * Returned by getProductName.
     */
    private static final String PRODUCT_NAME = "andes-sdk";

}
