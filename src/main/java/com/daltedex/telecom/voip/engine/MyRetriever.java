/*
 * Answers PJSIP's system-status queries: whether a regular phone call is in progress, from
 * TPTelephonyManager and logged at debug level, and whether the network is Wi-Fi, via NetworkUtils
 * with the app context.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.telephony.TPTelephonyManager;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;

import org.pjsip.pjsua2.SystemStatusRetriever;

/**
 * Custom sub-class to report phone call and Wi-Fi status
 */
class MyRetriever extends SystemStatusRetriever {

    @Override
    public boolean getPhoneCallStatus() {
        boolean isOn = TPTelephonyManager.getInst().isOnTraditionalCall();
        LogUtil.d("VOIPENGINE", "isOnTraditionalCall: %s", isOn);
        return isOn;
    }

    @Override
    public boolean isWifi() {
        return NetworkUtils.isWifi(WalkieTalkie.getContext());
    }
}
