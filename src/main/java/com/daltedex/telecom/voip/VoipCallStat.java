/*
 * Collects diagnostics for a single VoIP call: identity, device and network context, timestamps
 * for each call phase, SIP and RTP counters, and several '|'-terminated trace strings that grow
 * through repeated add calls. The constructor fills device and network context from NetworkUtils,
 * the telephony service, the WalkieTalkie callback's user agent and the last selected edge, and
 * stamps inviteStartTime with the construction time. After that, callers feed state through
 * setters and add methods. setCallbackType and setIncomingNumber interact through callType, and
 * setVoipCallQuality either replaces or merges quality depending on isNeedAddStat. Round-trip
 * samples collect in two public lists that getListMax and getListAverage summarize.
 */
package com.daltedex.telecom.voip;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.EmulatorDetector;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class VoipCallStat {

    /**
     * Labels for the call phase. lastState starts at VOIPCALL_STATE_BEFOREINVITE and changes only
     * through setLastState.
     */
    public final static String VOIPCALL_STATE_BEFOREINVITE = "before invite";
    public final static String VOIPCALL_STATE_BEFORERINGING = "before ringing";
    public final static String VOIPCALL_STATE_RINGING = "ringing";
    public final static String VOIPCALL_STATE_TALKING = "talking";

    /**
     * Possible callType values. setCallbackType lifts callType to at least 2 (the value of
     * VOIPCALL_TYPE_C2P_C2C), and setIncomingNumber records nothing while callType is below 2.
     */
    public final static int VOIPCALL_TYPE_C2C = 0;
    public final static int VOIPCALL_TYPE_C2P = 1;
    public final static int VOIPCALL_TYPE_C2P_C2C = 2;

    // code flow
    private String codeFlow = "";

    /**
     * The only string field with no initial value, so it stays null until setCallId runs.
     */
    private String callId;
    /**
     * statusFlow, infoFlow, postKidsFlow and invalidGpInfo are traces in which each added entry
     * ends with '|'; their set methods replace the whole trace instead of appending.
     */
    private String statusFlow = "";
    private int callType = 0;

    private String infoFlow = "";
    private String postKidsFlow = "";
    private String invalidGpInfo = "";

    private String gapStat = "";

    /**
     * Set directly or derived from the underscore-separated parts of the id passed to setCallId.
     */
    private String caller  = "";
    private String callee = "";
    private String wifiBssid = "";
    private String networkName = "";
    private int networkType = 0;

    private String edgeIp = "";
    private String imei = "";

    /**
     * Stays -1 unless the constructor finds a version field in the user agent.
     */
    private int appversion = -1;
    /**
     * Holds the channel field parsed from the user agent, or an empty string when no such field is
     * found.
     */
    private String channelcode = "";
    private String macAddress = "";
    private String city = "";

    /**
     * Written only by setIncomingNumber, and only while callType is at least 2. Its getter is
     * getIncmoingNumber.
     */
    private String callback_number = "";
    private String callback_type = "";

    private String latitude = "";
    private String longitude = "";

    private int callC2XType = 0;

    private int isAnswer = 0;
    private String finalBev = "";
    private int isRoaming = 0;

    /**
     * Times are milliseconds since the epoch. The constructor stamps inviteStartTime; the others
     * stay 0 until a setter runs.
     */
    private long inviteStartTime = 0L;
    private long ringStartTime = 0L;
    private long realRingStartTime = 0L;
    private long talkStartTime = 0L;
    private long finishTime = 0L;
    private long optionsReqTime = 0L;
    private long executeRequestTime = 0L;
    private long optionsRespTime = 0L;
    private String rtpServerCands = "";
    private long rtpSelectedTime = 0L;
    private String rtpSelection = "";

    private String platform = "a"; // "e" when running on an emulator


    private String lastState = VOIPCALL_STATE_BEFOREINVITE;
    /**
     * When nonzero, a later setVoipCallQuality merges into the stored quality instead of replacing
     * it.
     */
    private int isNeedAddStat = 0;

    private String r1Ip = "";
    private String r2Ip = "";

    private int codec = 0;

    /**
     * These counters are overwritten by their setters, not incremented, so callers pass running
     * totals.
     */
    private long talkSendSuccCount = 0;
    private long talkSendFailCount = 0;
    private long talkRecvSuccCount = 0;
    private long talkRecvFailCount = 0;
    private long sipReqTotal = 0;
    private long sip2xxRsp = 0;
    private long sipOtherRsp = 0;
    private long sipNoRsp = 0;

    private String sdkChannel = "";
    private int sdkVersion = 0;

    /**
     * Null until setVoipCallQuality receives a non-null value, and getQulity returns 0 until then.
     */
    private VoipCallQuality voipCallQuality;

    public static final int VOIPCALL_NOANSWERED = 0;
    public static final int VOIPCALL_INCOMING = 1;
    public static final int VOIPCALL_RECOVERED = 2;

    public static final int VOIPCALL_OUTGOING = 0;
    public static final int VOIPCALL_ANSWERED = 1;
    public static final int VOIPCALL_CALLBACK = 2;
    public static final int VOIPCALL_CALLBACK_2G = 3;
    public static final int VOIPCALL_CONFERENCE = 4;

    public String getCodeFlow() {
        return codeFlow;
    }

    /**
     * Appends rather than replaces: "" becomes "a|" after setCodeFlow("a"), then "a|b|" after
     * setCodeFlow("b").
     */
    public void setCodeFlow(String codeFlow) {
        this.codeFlow = this.codeFlow + codeFlow + "|";
    }

    public String getCallId() {
        return this.callId;
    }

    public String getSdkChannel() {
        return sdkChannel;
    }

    public void setSdkChannel(String sdkChannel) {
        this.sdkChannel = sdkChannel;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * The regex "_1$" strips only a trailing "_1": "alice_bob_1" gives callId "alice_bob", and
     * "alice_bob" is kept whole. For the input "_1", split drops the trailing empty strings and
     * returns no elements, so the else branch keeps "_1". A null argument throws.
     */
    public void setCallId(String string) {
        String[] array = string.split("_1$");
        if (array.length >= 1)
            this.callId = array[0];
        else
            this.callId = string;

        // Splits the original string, not the trimmed id, so "alice_bob_1" gives caller "alice"
        // and callee "bob". If the string has no underscore, caller and callee keep their earlier
        // values.
        array = string.split("_");
        if (array.length >= 2) {
            caller = array[0];
            callee = array[1];
        }
    }

    public String getStatusFlow() {
        return statusFlow;
    }

    public void addStatusFlow(String status) {
        // Each status ends with '|': "" becomes "x|", then "x|y|".
        statusFlow = statusFlow + status + "|";
    }

    public void setStatusFlow(String status) {
        // Replaces the whole trace, discarding anything added before.
        this.statusFlow = status;
    }

    public String getInfoFlow() {
        return infoFlow;
    }

    public String getPostKidsFlow() {
        return postKidsFlow;
    }

    public void addInfoFlow(String status) {
        infoFlow = infoFlow + status + "|";
    }

    public void setInfoFlow(String status) {
        infoFlow = status;
    }

    public void addPostKidsFlow(String status) {
        postKidsFlow = postKidsFlow + status + "|";
    }

    /**
     * Appends to the same field that setInvalidGpInfo overwrites.
     */
    public void addInvlidGpFlow(String status) {
        invalidGpInfo = invalidGpInfo + status + "|";
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int type) {
        callType = type;
    }

    /**
     * Delegates to the stored VoipCallQuality and returns 0 when none has been set.
     */
    public float getQulity() {
        TLog.d("VOIPENGINE", "getQulity....2");
        if (voipCallQuality != null)
            return voipCallQuality.qulity();
        return 0;
    }

    public void setVoipCallQuality(VoipCallQuality callQuality) {
        // A null argument is ignored. The first non-null value is stored. After that, a new value
        // is merged with add only when isNeedAddStat is nonzero, and otherwise replaces the stored
        // one.
        if (callQuality != null) {
            if (isNeedAddStat != 0 && voipCallQuality != null) {
                voipCallQuality.add(callQuality);
            } else {
                voipCallQuality = callQuality;
            }
        }
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String string) {
        caller = string;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String string) {
        callee = string;
    }

    public String getWifiBssid() {
        return wifiBssid;
    }

    public void setWifiBssid(String string) {
        wifiBssid = string;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String string) {
        networkName = string;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int type) {
        networkType = type;
    }

    public int getAppversion() {
        return appversion;
    }

    public void setAppversion(int version) {
        appversion = version;
    }

    public String getChannelcode() {
        return channelcode;
    }

    public void setChannelcode(String string) {
        channelcode = string;
    }

    public String getEdgeIp() {
        return edgeIp;
    }

    public void setEdgeIp(String string) {
        edgeIp = string;
    }

    public String getIncmoingNumber() {
        return callback_number;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String string) {
        imei = string;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String string) {
        macAddress = string;
    }

    public String getLastState() {
        return lastState;
    }

    public int getCallC2XType() {
        return callC2XType;
    }

    public void setCallC2XType(int c2xType) {
        callC2XType = c2xType;
    }

    public void setLastState(String string) {
        lastState = string;
    }

    public String getFinalBev() {
        return finalBev;
    }

    public void setFinalBev(String string) {
        finalBev = string;
    }

    public int getIsAnswer() {
        return isAnswer;
    }

    public void setIsAnswer(int answer) {
        isAnswer = answer;
    }

    public void setIncomingNumber(String string) {
        // Does nothing while callType is below 2, so setCallbackType must run first for a callback
        // number to be recorded. When it records, it adds "callbackincoming" to both statusFlow
        // and infoFlow.
        if (callType >= 2) {
            addStatusFlow("callbackincoming");
            addInfoFlow("callbackincoming");
            // TextUtils.isEmpty also covers null, so both null and "" are stored as "empty".
            if (!TextUtils.isEmpty(string))
                callback_number = string;
            else
                callback_number = "empty";
        }
    }

    public void setCallbackType(String string) {
        // Null or empty input is stored as "unknown".
        if (!TextUtils.isEmpty(string))
            callback_type = string;
        else
            callback_type = "unknown";
        // Raises callType to 2 but keeps any larger value, such as 3 or 4.
        if (callType < 2)
            callType = 2;

    }

    public String getCallbackType() {
        return callback_type;
    }

    public int getIsRoaming() {
        return isRoaming;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String string) {
        city = string;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String la) {
        latitude = la;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String lon) {
        longitude = lon;
    }

    public long getInviteStartTime() {
        return inviteStartTime;
    }

    public void setInviteStartTime(long startTime) {
        inviteStartTime = startTime;
    }

    public long getRingStartTime() {
        return ringStartTime;
    }

    public void setRingStartTime(long startTime) {
        ringStartTime = startTime;
    }

    public long getRealRingStartTime() {
        return realRingStartTime;
    }

    public void setRealRingStartTime(long startTime) {
        realRingStartTime = startTime;
    }

    public long getTalkStartTime() {
        return talkStartTime;
    }

    public void setTalkStartTime(long startTime) {
        talkStartTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long startTime) {
        finishTime = startTime;
    }


    public long getTalkSendSuccCount() {
        return talkSendSuccCount;
    }

    public void setTalkSendSuccCount(long value) {
        talkSendSuccCount = value;
    }

    public long getTalkSendFailCount() {
        return talkSendFailCount;
    }

    public void setTalkSendFailCount(long value) {
        talkSendFailCount = value;
    }

    public long getTalkRecvSuccCount() {
        return talkRecvSuccCount;
    }

    public void setTalkRecvSuccCount(long value) {
        talkRecvSuccCount = value;
    }

    public long getTalkRecvFailCount() {
        return talkRecvFailCount;
    }

    public void setTalkRecvFailCount(long value) {
        talkRecvFailCount = value;
    }

    public long getSipReqTotal() {
        return sipReqTotal;
    }

    public void setSipReqTotal(long value) {
        sipReqTotal = value;
    }

    public long getSip2xxRsp() {
        return sip2xxRsp;
    }

    public void setSip2xxRsp(long value) {
        sip2xxRsp = value;
    }

    public long getSipOtherRsp() {
        return sipOtherRsp;
    }

    public void setSipOtherRsp(long value) {
        sipOtherRsp = value;
    }

    public long getSipNoRsp() {
        return sipNoRsp;
    }

    public void setSipNoRsp(long value) {
        sipNoRsp = value;
    }

    public VoipCallQuality getVoipCallQuality() {
        return voipCallQuality;
    }


    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String string) {
        platform = string;
    }

    public String getRtpSelection() {
        return rtpSelection;
    }

    public void setRtpSelection(String string) {
        rtpSelection = string;
    }

    public long getOptionsReqTime() {
        return optionsReqTime;
    }

    public void setOptionsReqTime(long time) {
        optionsReqTime = time;
    }

    public void setExecuteRequestTime(long time) {
        executeRequestTime = time;
    }

    public long getExecuteRequestTime() {
        return executeRequestTime;
    }

    public long getOptionsRespTime() {
        return optionsRespTime;
    }

    public void setOptionsRespTime(long time) {
        optionsRespTime = time;
    }

    public String getRtpServerCands() {
        return rtpServerCands;
    }

    public void setRtpServerCands(String candsString) {
        rtpServerCands = candsString;
    }

    public long getRtpSelectedTime() {
        return rtpSelectedTime;
    }

    public void setRtpSelectedTime(long time) {
        rtpSelectedTime = time;
    }

    public int getIsNeedAddStat() {
        return isNeedAddStat;
    }

    public void setIsNeedAddStat(int need) {
        isNeedAddStat = need;
    }

    public String getInvalidGpInfo() {
        return invalidGpInfo;
    }

    public void setInvalidGpInfo(String msg) {
        invalidGpInfo = msg;
    }

    public String getR1Ip() {
        return r1Ip;
    }

    public void setR1Ip(String string) {
        r1Ip = string;
    }

    public String getR2Ip() {
        return r2Ip;
    }

    public void setR2Ip(String string) {
        r2Ip = string;
    }

    public String getGapStat() {
        return gapStat;
    }

    public void setGapStat(String msg) {
        gapStat = msg;
    }


    public int getCodec() {
        return codec;
    }

    public void setCodec(int value) {
        codec = value;
    }

    /**
     * Most context is captured once, at construction, for the network and device state at that
     * moment. inviteStartTime is therefore the time the object was created.
     */
    public VoipCallStat(Context context) {
        LogUtil.d("VOIPENGINE", "voipCallstat create");
        networkName = NetworkUtils.getNetName(context);
        networkType = NetworkUtils.getNetworkPlatType(context);
        TelephonyManager tManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can throw, for example when the phone-state permission is missing. Any
        // exception leaves imei empty instead of failing construction.
        try {
            imei = tManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            imei = "";
        }

        // A null BSSID leaves wifiBssid at its default empty string.
        if (NetworkUtils.getWifiBssid(context) != null)
            wifiBssid = NetworkUtils.getWifiBssid(context);

        sdkVersion = Integer.valueOf("10242");
        // Falls back to a fixed default when the preference has no channel_code entry.
        sdkChannel = PrefEssentialUtil.getKeyString("channel_code", "TouchPal");

        String channel = "";
        String versionCode = "";
        {
            // user agent fields are separated by '/': the second is the version, the fourth the channel
            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            // Worked example: "A/123/x/chan/rest" becomes "123/x/chan/rest", which gives
            // versionCode "123". The rest "x/chan/rest" is reduced to "chan/rest", which gives
            // channel "chan". The channel needs a '/' after it, so "A/123/x/chan" leaves channel
            // empty. A null callback or an empty user agent leaves both values empty.
            if (callback != null) {
                String userAgentStr = callback.getUserAgent();
                if (!TextUtils.isEmpty(userAgentStr)) {
                    int pos = userAgentStr.indexOf('/');
                    if (pos != -1) {
                        userAgentStr = userAgentStr.substring(pos + 1);
                        pos = userAgentStr.indexOf('/');
                        if (pos != -1) {
                            versionCode = userAgentStr.substring(0, pos);
                            userAgentStr = userAgentStr.substring(pos + 1);
                            pos = userAgentStr.indexOf('/');
                            if (pos != -1) {
                                userAgentStr = userAgentStr.substring(pos + 1);
                                pos = userAgentStr.indexOf('/');
                                if (pos != -1) {
                                    channel = userAgentStr.substring(0, pos);
                                }
                            }
                        }
                    }
                }
            }
        }

        channelcode = channel;
        // A version field that is not numeric makes Integer.valueOf throw NumberFormatException
        // out of the constructor. An empty field leaves appversion at -1.
        if (!TextUtils.isEmpty(versionCode))
            appversion = Integer.valueOf(versionCode);
        macAddress = NetworkUtils.getLocalMacAddressFromIp();
        // Takes the address of whatever edge EdgeSelector chose last, which may have been chosen
        // before this call.
        edgeIp = EdgeSelector.getLastSelectEdge().getAddress().getHostAddress();
        inviteStartTime = new Date().getTime();
        if (EmulatorDetector.isRunOnEmulator())
            platform = "e";
        LogUtil.d("VOIPENGINE", "voipCallstat create end");
    }

    /**
     * Public and mutable, filled by addC2c and addC2p. Callers may also change them directly.
     */
    public ArrayList<Integer> rttC2CList = new ArrayList<>();
    public ArrayList<Integer> rttC2PList = new ArrayList<>();

    public void addC2c(int rt) {
        rttC2CList.add(rt);
    }

    public void addC2p(int count) {
        rttC2PList.add(count);
    }

    /**
     * Sorts the list it is given in place, so the caller's list order changes. For [30, 10, 20]
     * the list becomes [10, 20, 30] and 30 is returned. Only an empty list yields 0, so a list of
     * negative values still returns its largest element.
     */
    public int getListMax(ArrayList<Integer> inList) {
        int max = 0;
        if (inList.size() > 0) {
            Collections.sort(inList);
            max = inList.get(inList.size() - 1);
        }
        return max;
    }

    /**
     * Uses integer division, so the result is truncated: [10, 20, 25] sums to 55, and 55 / 3 gives
     * 18. An empty list returns 0 without dividing.
     */
    public int getListAverage(ArrayList<Integer> inList) {
        int avg = 0;
        int sum = 0;
        int count = inList.size();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                sum += inList.get(i);
            }
            avg = sum / count;
        }
        return avg;
    }

}
