/*
 * Holds the app and device descriptors handed in at construction and builds the VoIP user agent
 * string from them. getUserAgent takes the text supplied by the WalkieTalkie callback, if one is
 * registered, and on an emulator swaps each "Android" in it for "Emulator".
 */
package com.daltedex.telecom.voip;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.utils.EmulatorDetector;
import com.daltedex.telecom.utils.TextUtils;

public class AppInfo {
    private String mVersion;
    private String mChannel;
    private String mManufacturer;
    private String mModel;
    private String mSystemVersion;

    public AppInfo(String version, String channel, String manufacturer, String model, String systemVersion) {
        this.mVersion = version;
        this.mChannel = channel;
        this.mManufacturer = manufacturer;
        this.mModel = model;
        this.mSystemVersion = systemVersion;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    public String getSystemVersion() {
        return mSystemVersion;
    }

    /**
     * The result is only the callback's user agent, possibly rewritten for emulators; with no
     * registered callback it is the empty string.
     */
    public static String getUserAgent(AppInfo appInfo, boolean isDialer){
        String packageName = appInfo.getChannel();
        String versionCode = trimUserAgentField(appInfo.getVersion());
        String manufacturer = trimUserAgentField(appInfo.getManufacturer());
        String model = trimUserAgentField(appInfo.getModel());
        String androidVersion = trimUserAgentField(appInfo.getSystemVersion());

        StringBuilder sb = new StringBuilder();

        String appUserAgent = null;
        // The callback is looked up on every call, so a callback registered later is picked up on
        // the next call.
        IWalkieTalkieCallback walkieTalkieCallback = WalkieTalkie.getCallback();
        if(walkieTalkieCallback != null){
            appUserAgent = walkieTalkieCallback.getUserAgent();
            sb.append(appUserAgent);
        }

        String voipUserAgent = sb.toString();
        // String.replace swaps every occurrence, so "Android/14 (Android)" becomes "Emulator/14
        // (Emulator)".
        if (EmulatorDetector.isRunOnEmulator()) {
            // For system checking
            voipUserAgent = voipUserAgent.replace("Android", "Emulator");
        }
        return voipUserAgent;
    }

    /**
     * Returns "" when TextUtils.isEmpty reports the value as empty. Otherwise each character
     * outside letters, digits and '.' becomes '_', so "Pixel 7 Pro" gives "Pixel_7_Pro" and "14.0"
     * stays "14.0".
     */
    private static String trimUserAgentField(String str) {
      return TextUtils.isEmpty(str) ? "" : str.replaceAll("[^a-zA-Z0-9.]", "_");
    }

}
