/*
 * Sets up and owns the pjsua2 native SIP endpoint. Before native init, it copies versioned
 * settings from a JSON file into preferences. It then builds the endpoint config from those
 * preferences, opens a TCP transport, creates one or both accounts against a selected edge
 * address, starts the library and ranks codecs. Native callbacks for transport state, playback,
 * offline voice, third-party video and timers are passed on to the EndpointListener. Timers go
 * through timerRunnable: the slot index travels as native user data and comes back in onTimer. The
 * constructor calls deinit on any failure, and deinit tears down accounts, the native endpoint and
 * the configs in that order.
 */
package com.daltedex.telecom.voip.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.utils.LibLoadUtils;
import com.daltedex.telecom.utils.PrefNonEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.VoipConstant;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnGroupMessageParam;
import org.pjsip.pjsua2.OnOfflineVoiceStatusParam;
import org.pjsip.pjsua2.OnTimerParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

@SuppressWarnings("WeakerAccess")
public class VoipEndpoint extends Endpoint {
    /**
     * Applied to both the log level and the console level in the constructor; higher pjlib levels
     * print more detail.
     */
    private final int LOG_LEVEL = 5;
    public static final String TAG = "VoipEndpoint";

    /**
     * Key pair read from the JSON config file; when the file's version is newer, the level is
     * copied into the pjsip_fec_level preference.
     */
    private static final String KEY_FEC_VERSION = "voip_fec_version";
    private static final String KEY_FEC_LEVEL = "voip_fec_level";
    /**
     * Looked up first in the app's private files directory, then in the bundled assets.
     */
    private static final String CONFIG_FILE = "sdk_sound_config.json";

    /**
     * Passed to setTsxTimeout just before libInit.
     */
    public static final int SIP_REQUEST_TIMEOUT = 8; //单位为Second

    private TransportConfig mSipTpConfig;
    private EndpointListener mEndpointListener;
    private Context mAppCtx;

    private MyLogWriter mlogWriter;
    /**
     * Keep-alive intervals in seconds; the constructor starts with KA_INTERVAL_BACKGROUND.
     */
    public static final int KA_INTERVAL_FOREGROUND = 30; //单位为Second
    public static final int KA_INTERVAL_BACKGROUND = 90;

    /**
     * Created only when the ACCOUNT_BIBI bit is set, and built with a last constructor argument of
     * false. Null when the bit is clear or after deleteAccount.
     */
    public PjAccount mAccount = null;
    /**
     * Created only when the ACCOUNT_VOIP bit is set, and differs from mAccount by passing true as
     * the last constructor argument.
     */
    public PjAccount dialerAccount = null;

    private PendingIntent mCpuLockIntent = null;



    private ArrayList<Long> mNextWakeup = new ArrayList<>();

    /**
     * Matched with contains() against installed codec ids in setupCodec. CODEC_G729 has no rate or
     * channel suffix, so it matches any id containing that text.
     */
    private static final String CODEC_OPUS = "opus/16000/1";
    private static final String CODEC_iLBC = "iLBC/8000/1";
    private static final String CODEC_G729 = "G729";

    /**
     * Kept in a field so the retriever handed to the native UA config stays referenced from Java
     * for the endpoint's lifetime.
     */
    private MyRetriever mSystemStatusRetriever;



    static {
        // Runs once when the class loads, before any pjsua2 call. If the system loader throws
        // UnsatisfiedLinkError, LibLoadUtils.loadLibrary is tried instead.
        try {
            Log.i(TAG, "load begin " + Build.CPU_ABI);
            System.loadLibrary("pjsua2");
            Log.i(TAG, "load end");
        } catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            LibLoadUtils.loadLibrary("pjsua2");
        }

    }

    /**
     * Kept so deinit can release the native config.
     */
    private EpConfig mEndPointConfig;


    /**
     * The order matters. Edge selection comes first, and a null result throws VoipTimeoutException
     * before any native object exists. checkConfigFile runs before the preference reads below.
     * libCreate precedes config, and libInit precedes the transport and accounts. libStart follows
     * account creation, and busy status, keep-alive, codecs and relay settings come after start.
     * Any exception triggers deinit on the partial state and is rethrown.
     */
    public VoipEndpoint(Context appCtx, EndpointListener cb,
                        UserInfo userInfo, AppInfo appInfo, VoipCallStat voipCallStat) throws Exception {
        mAppCtx = appCtx;
        mEndpointListener = cb;
        try {

            InetSocketAddress edgeAddr = new EdgeSelector().select(false);
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }

            LogUtil.d(TAG, edgeAddr.getAddress().getHostAddress() + ":" + edgeAddr.getPort());
            // Must run before the PrefUtil reads below so values copied from a newer config file
            // take effect on this start.
            checkConfigFile();
            LogUtil.d(TAG, "before libCreate");
            libCreate();

            mEndPointConfig = new EpConfig();

            mEndPointConfig.getLogConfig().setLevel(LOG_LEVEL);
            mEndPointConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

            mSystemStatusRetriever = new MyRetriever();
            mEndPointConfig.getUaConfig().setSystemStatusRetriever(mSystemStatusRetriever);

            LogConfig log_cfg = mEndPointConfig.getLogConfig();
            // Receives the call-stats object and is handed out through getLogWriter().
            mlogWriter = new MyLogWriter();
            mlogWriter.setVoipCallStat(voipCallStat);
            // A missing log_switch preference yields 0.
            int logSwitch = PrefNonEssentialUtil.getKeyInt("log_switch", 0);
            log_cfg.setLogDebug(logSwitch);

            // Sets the thread-id flag and clears the CR and newline flags, leaving all other
            // decoration bits as they were. Each log line then carries a thread id and no trailing
            // line break.
            log_cfg.setDecor((log_cfg.getDecor() | pj_log_decoration.PJ_LOG_HAS_THREAD_ID.swigValue())
                            & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

            UaConfig ua_cfg = mEndPointConfig.getUaConfig();
            ua_cfg.setUserAgent(AppInfo.getUserAgent(appInfo, false));
            // Main-thread-only with zero worker threads means native events are processed only
            // when run() calls libHandleEvents. At most 20 simultaneous calls are allowed.
            mEndPointConfig.getUaConfig().setMainThreadOnly(true);
            mEndPointConfig.getUaConfig().setThreadCnt(0);
            mEndPointConfig.getUaConfig().setMaxCalls(20);

            // Each earphone and speaker audio-processing value comes from preferences written by
            // checkConfigFile or setOption. If the key is absent, it falls back to the DEFAULT_*
            // constants.
            mEndPointConfig.getMedConfig().setEarphone_aec(PrefUtil.getKeyInt("conf_earphone_aec", DEFAULT_AEC));
            mEndPointConfig.getMedConfig().setEarphone_aec_latency(PrefUtil.getKeyInt("conf_earphone_aec_latency", DEFAULT_AEC_LATENCY));
            mEndPointConfig.getMedConfig().setEarphone_ns(PrefUtil.getKeyInt("conf_earphone_ns", DEFAULT_NS));
            mEndPointConfig.getMedConfig().setEarphone_nearend_agc(PrefUtil.getKeyInt("conf_earphone_nearend_agc", DEFAULT_NEAREND_AGC));
            mEndPointConfig.getMedConfig().setEarphone_nearend_agcgain(PrefUtil.getKeyInt("conf_earphone_nearend_agcgain", DEFAULT_NEAREND_AGCGAIN));
            mEndPointConfig.getMedConfig().setEarphone_farend_agc(PrefUtil.getKeyInt("conf_earphone_farend_agc", DEFAULT_FAREND_AGC));
            mEndPointConfig.getMedConfig().setEarphone_farend_agcgain(PrefUtil.getKeyInt("conf_earphone_farend_agcgain", DEFAULT_FAREND_AGCGAIN));

            mEndPointConfig.getMedConfig().setSpeaker_aec(PrefUtil.getKeyInt("conf_speaker_aec", DEFAULT_AEC));
            mEndPointConfig.getMedConfig().setSpeaker_aec_latency(PrefUtil.getKeyInt("conf_speaker_aec_latency", DEFAULT_AEC_LATENCY));
            mEndPointConfig.getMedConfig().setSpeaker_ns(PrefUtil.getKeyInt("conf_speaker_ns", DEFAULT_NS));
            mEndPointConfig.getMedConfig().setSpeaker_nearend_agc(PrefUtil.getKeyInt("conf_speaker_nearend_agc",DEFAULT_NEAREND_AGC));
            mEndPointConfig.getMedConfig().setSpeaker_nearend_agcgain(PrefUtil.getKeyInt("conf_speaker_nearend_agcgain",DEFAULT_NEAREND_AGCGAIN));
            mEndPointConfig.getMedConfig().setSpeaker_farend_agc(PrefUtil.getKeyInt("conf_speaker_farend_agc", DEFAULT_FAREND_AGC));
            mEndPointConfig.getMedConfig().setSpeaker_farend_agcgain(PrefUtil.getKeyInt("conf_speaker_farend_agcgain", DEFAULT_FAREND_AGCGAIN));

            // FEC is always on with fixed packet grouping; only the ratio below comes from
            // preferences.
            mEndPointConfig.getMedConfig().setFec_enabled(1);
            mEndPointConfig.getMedConfig().setGrp_pkts(7);
            mEndPointConfig.getMedConfig().setSrc_pkts(5);
            mEndPointConfig.getMedConfig().setSec_grp_pkts(18);
            // Echo-canceller tail length and both sound latencies are set to 0, and VAD is
            // disabled.
            mEndPointConfig.getMedConfig().setEcTailLen(0);
            mEndPointConfig.getMedConfig().setSndPlayLatency(0);
            mEndPointConfig.getMedConfig().setSndRecLatency(0);
            mEndPointConfig.getMedConfig().setNoVad(true);

            // The ratio string comes from pjsip_fec_level, which checkConfigFile overwrites only
            // when the file's FEC version is higher than the stored one.
            mEndPointConfig.getMedConfig().setFec_ratio(PrefUtil.getKeyString
                    ("pjsip_fec_level", VoipConstant.VOIP_FEC_LEVEL_CONFIG));
            mEndPointConfig.getMedConfig().setStream_type(AudioUtils.getStreamType());

            mEndPointConfig.getMedConfig().setVidPreviewEnableNative(false);

            // Test packet-drop percentages for receive and send; a missing preference gives 0, so
            // no packets are dropped.
            mEndPointConfig.getMedConfig().setRxDropPct(PrefUtil.getKeyInt("pjsip_test_rx_lost", 0));
            mEndPointConfig.getMedConfig().setTxDropPct(PrefUtil.getKeyInt("pjsip_test_tx_lost", 0));

            LogUtil.d(getClass(), "before libInit");
            this.setTsxTimeout(SIP_REQUEST_TIMEOUT); // 8 sec
            libInit(mEndPointConfig);

            mSipTpConfig = new TransportConfig();
            // A single TCP transport is opened after libInit and before the accounts that register
            // through it.
            transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, mSipTpConfig);

            LogUtil.d(getClass(), "new PJSIPCore new account");

            //account flag: bit 1 = normal account, bit 2 = dialer account
            int accountFlag = PrefNonEssentialUtil.getKeyInt("looop_account_flag", WalkieTalkie.ACCOUNT_BIBI | WalkieTalkie.ACCOUNT_VOIP);
            if ((accountFlag & WalkieTalkie.ACCOUNT_BIBI) == WalkieTalkie.ACCOUNT_BIBI)
            {
                mAccount = new PjAccount(cb, userInfo,
                    edgeAddr.getAddress().getHostAddress(),
                    edgeAddr.getPort(), appInfo, (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE), false);
            }

            if ((accountFlag & WalkieTalkie.ACCOUNT_VOIP) == WalkieTalkie.ACCOUNT_VOIP)
            {
                dialerAccount = new PjAccount(cb, userInfo,
                        edgeAddr.getAddress().getHostAddress(),
                        edgeAddr.getPort(), appInfo, (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE), true);
            }

            libStart();

            this.setBusyStatus(false);
            // Starts with the 90-second background keep-alive.
            this.setTcpKaInterval(KA_INTERVAL_BACKGROUND);

            // Runs after libStart, because it enumerates the codecs the initialised library has
            // installed.
            setupCodec();

            boolean enable = true;
            int testSeconds = 2;
            float goodRecvRate = 0.7f;
            float doubleModeRecvRate = 0.3f;
            // Relay test settings: enabled, a 2-second test, 0.7 as the good receive rate and 0.3
            // as the double-mode receive rate.
            this.setRelayConfig(enable, testSeconds, goodRecvRate, doubleModeRecvRate);
        } catch (Exception e) {
            // Runs on a partially built endpoint. The null checks in deinit cover configs and
            // accounts that were never assigned.
            deinit();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Pending timer callbacks, indexed by the slot number sent to native code as user data. A null
     * entry marks a free slot, and the list grows past its initial capacity of 5 as needed.
     */
    private ArrayList<java.lang.Runnable> timerRunnable = new ArrayList<>(5);

    /**
     * Recovers the slot from the user data and clears it before running the callback. A runnable
     * that reschedules itself can then reuse the same slot.
     */
    public void onTimer(OnTimerParam prm) {
        super.onTimer(prm);
        LogUtil.d(getClass(), "onTimer");
        int i = TimerIndex.getIndex(prm.getUserData());
        Runnable r = timerRunnable.get(i);
        timerRunnable.set(i, null);
        r.run();
    }

    /**
     * Native request forwarded to the listener; any exception is logged instead of propagating
     * back into the native caller.
     */
    public void onTimerSchedule(int msec, int poll_times){
        try {
            mEndpointListener.onTimerSchedule(msec, poll_times);
        } catch (Exception e){
            LogUtil.e(TAG, "onTimerSchedule exception: " + e.getMessage());
        }
    }

    public void onCpuAcquired() {

    }

    /**
     * Stores the runnable in the first null slot, or appends it if there is none. For example,
     * slots [A, null, B] put the new runnable at index 1, while [A, B] append it at index 2. A
     * failure from utilTimerSchedule is only logged.
     */
    public void timerSchedule(int prmMsecDelay, java.lang.Runnable runnable) {
        LogUtil.d(getClass(), "timerSchedule %d", prmMsecDelay);

        int i;
        for (i = 0; i < timerRunnable.size(); i++) {
            if (timerRunnable.get(i) == null) {
                break;
            }
        }
        if (i == timerRunnable.size()) {
            timerRunnable.add(runnable);
        } else {
            timerRunnable.set(i, runnable);
        }
        TimerIndex prmUserData = new TimerIndex(i);
        long l = prmMsecDelay;
        try {
            utilTimerSchedule(l, prmUserData);
        } catch (Exception e) {
            LogUtil.e(getClass(), "exception in utilTImerSchedule:" + e.getMessage());
        }
    }

    /**
     * Replaces each character other than ASCII letters, digits and dots with an underscore; null
     * or empty input gives "". Example: "ab c/1.2" becomes "ab_c_1.2".
     */
    private String trimUserAgentField(String field){
        if (TextUtils.isEmpty(field)){
            return "";
        }
        return field.replaceAll("[^a-zA-Z0-9.]", "_");
    }

    /**
     * Blocks in libHandleEvents for up to timeout milliseconds. With no worker threads configured,
     * this is where queued native events and timers are processed.
     */
    public void run(int timeout) {
        libHandleEvents(timeout);
    }

    /**
     * Calls libWakeup so a thread blocked in run() returns early.
     */
    public void wakeup() {
        libWakeup();
    }

    /**
     * Closes and nulls both accounts, so newAccount and newDialerAccount will create fresh ones
     * afterwards.
     */
    public void deleteAccount() {
        if (mAccount != null) {
            mAccount.close();
            mAccount = null;
        }

        if (dialerAccount != null) {
            dialerAccount.close();
            dialerAccount = null;
        }
    }

    /**
     * Requests a GC first, then closes the accounts, deletes the native endpoint, and only then
     * deletes the configs. The account fields keep their references here.
     */
    public void deinit() {
        LogUtil.d("VOIPENGINE", "[TID:" + Thread.currentThread().getId() + "]deinit start");
        Runtime.getRuntime().gc();
        LogUtil.d("VOIPENGINE", "deinit GC complete");

        if (mAccount != null) {
            mAccount.close();
        }
        if (dialerAccount != null) {
            dialerAccount.close();
        }
        delete();
        if (mEndPointConfig != null) {
            mEndPointConfig.delete();
        }
        if (mSipTpConfig != null) {
            mSipTpConfig.delete();
        }
        LogUtil.d("VOIPENGINE", "[TID:" + Thread.currentThread().getId() + "]deinit end");
    }

    /**
     * Ranks opus/16000/1 at 200, then iLBC/8000/1 at 190, then any G729 id at 128, and sets every
     * other installed codec to priority 0. Null entries and empty ids are skipped.
     */
    private void setupCodec() throws Exception {
        CodecInfoVector codecVec = codecEnum();
        LogUtil.d("VOIPENGINE", "codec size: " + codecVec.size());
        for (int i = 0; i < codecVec.size(); i++) {
            CodecInfo info = codecVec.get(i);
            if (info == null) {
                continue;
            }
            String codecId = info.getCodecId();
            if (TextUtils.isEmpty(codecId)) {
                continue;
            }
            LogUtil.d("VOIPENGINE", "installed codec: " + codecId);
            short priority = 0;
            // The G729 test runs first, so an id matching several patterns gets 128.
            if (codecId.contains(CODEC_G729)) {
                priority = 128;
            } else if (codecId.contains(CODEC_iLBC)) {
                priority = 190;
            } else if (codecId.contains(CODEC_OPUS)) {
                priority = 200;
            }
            codecSetPriority(codecId, priority);
        }
    }

    public PjAccount getAccount() {
        return mAccount;
    }

    public PjAccount getDialerAccount() {return dialerAccount;}

    /**
     * Returns false and does nothing if mAccount already exists. Otherwise it selects an edge,
     * throwing VoipTimeoutException if none is found, and builds the account. On failure the field
     * is reset to null and the exception is rethrown, so true means a new account was created.
     */
    public boolean newAccount(Context appCtx, EndpointListener cb,
                              UserInfo userInfo, AppInfo appInfo) throws Exception {
        boolean result = false;

        if (mAccount == null) {
            EdgeSelector creation = new EdgeSelector();
            InetSocketAddress edgeAddr = creation.select(false);
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }
            try {
                mAccount = new PjAccount(cb, userInfo,
                        edgeAddr.getAddress().getHostAddress(), edgeAddr.getPort(), appInfo,
                        (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE), false);
                result = true;
            } catch (Exception e) {
                mAccount = null;
                e.printStackTrace();
                throw e;
            }
        }

        return result;
    }

    /**
     * Same flow as newAccount for dialerAccount, passing true as the account's last constructor
     * argument.
     */
    public boolean newDialerAccount(Context appCtx, EndpointListener cb, UserInfo userInfo, AppInfo appInfo) throws Exception {
        boolean result = false;
        if (dialerAccount == null)
        {
            EdgeSelector creation = new EdgeSelector();
            InetSocketAddress edgeAddr = creation.select(false);

            if (edgeAddr == null)
            {
                throw new IVoipCore.VoipTimeoutException();
            }

            try {
                dialerAccount = new PjAccount(cb, userInfo,
                        edgeAddr.getAddress().getHostAddress(), edgeAddr.getPort(), appInfo,
                        (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE), true);
                result = true;
            } catch (Exception e)
            {
                dialerAccount = null;
                e.printStackTrace();
                throw e;
            }
        }

        return result;
    }

    /**
     * Base handling runs first, then the event is forwarded. A null listener is only logged.
     */
    public void onTransportState(OnTransportStateParam prm)
    {
        super.onTransportState(prm);

        if (mEndpointListener == null)
        {
            LogUtil.e("VOIPENGINE", "Invalid mEndpointListener:" + mEndpointListener);
        } else {
            mEndpointListener.onTransportState(prm);
        }
    }

    public void onPlaybackComplete()
    {
        if (mEndpointListener == null)
        {
            LogUtil.e("VOIPENGINE" , "Invalid mEndpointListener:" + mEndpointListener);
        } else {
            mEndpointListener.onPlaybackComplete();
        }
    }

    public void onReceiveGroupMessage(OnGroupMessageParam param) {
    }

    /**
     * Statuses 0 and 1 report zero duration and an empty buffer, while 2 and 3 pass the recorded
     * duration and audio. Any other status is logged and produces no callback.
     */
    public void onOfflineVoiceStatus(OnOfflineVoiceStatusParam prm) {
        int status = prm.getStatus();
        LogUtil.i("VOIPENGINE", "onOfflineVoiceStatus, status: %d", status);
        switch (status) {
            case 0:
                mEndpointListener.onRecordStatus(0, prm.getUserData(), 0, new byte[0]);
                break;
            case 1:
                mEndpointListener.onRecordStatus(1, prm.getUserData(), 0, new byte[0]);
                break;
            case 2:
                mEndpointListener.onRecordStatus(2, prm.getUserData(), prm.getDuration(), prm.getAudioBuf());
                break;
            case 3:
                mEndpointListener.onRecordStatus(3, prm.getUserData(), prm.getDuration(), prm.getAudioBuf());
                break;
        }
    }

    /**
     * Drops messages with an empty body or sender. Otherwise it reduces the From value to its bare
     * URI before forwarding.
     */
    public void onReceive3rdPartyVideoMessage(On3rdPartyVideoParam param) {
        if(TextUtils.isEmpty(param.getJsonBody()) || TextUtils.isEmpty(param.getFrom())) {
            LogUtil.e("VOIPENGINE", "Invalid 3rdparty video message, msgBody:"+param.getJsonBody()+", from:"+param.getFrom());
            return;
        }

        String userUri = param.getFrom();
        // Example: "\"x\" <sip:123@host;transport=tcp>" splits into ["\"x\" ", "123@host", "tcp"],
        // so "123@host" is forwarded. With fewer than two pieces, the whole From string is kept.
        String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
        if (strArray.length >= 2)
        {
            userUri = strArray[1];
        }

        mEndpointListener.onReceive3rdPartyVideoMessage(userUri, param.getJsonBody());
    }

    /**
     * The two recognised option codes write one value to both the earphone and speaker preference
     * keys. Every other code is logged and ignored, and the method returns true in all cases. The
     * constructor reads these keys, so only an endpoint built afterwards uses the new values.
     */
    public boolean setOption(int option, OptionParam optionParam) {
        if (option == 65538) {
            PrefUtil.setKey("conf_earphone_aec", optionParam.arg0);
            PrefUtil.setKey("conf_speaker_aec", optionParam.arg0);
        }
        else if (option == 65539) {
            PrefUtil.setKey("conf_earphone_aec_latency", optionParam.arg0);
            PrefUtil.setKey("conf_speaker_aec_latency", optionParam.arg0);
        }
        else {
            LogUtil.d(VoipEndpoint.TAG, "IGNORE THIS OPTION");
        }
        return true;
    }

    public MyLogWriter getLogWriter() {
        return mlogWriter;
    }

    ///////////////////////////////////////////////////////////////////////////
    // aec default config
    ///////////////////////////////////////////////////////////////////////////

    private static final int DEFAULT_AEC = 0;
    /**
     * Fallbacks used by the constructor when the matching conf_* preference is absent.
     */
    private static final int DEFAULT_AEC_LATENCY = 120;
    private static final int DEFAULT_NS = 2;
    private static final int DEFAULT_NEAREND_AGC = 3;
    private static final int DEFAULT_NEAREND_AGCGAIN = 5;
    private static final int DEFAULT_FAREND_AGC = 3;
    private static final int DEFAULT_FAREND_AGCGAIN = 5;

    /**
     * Key names inside the JSON config file. rtc_config holds a "default" object plus optional
     * objects named by lowercase manufacturer and model, each with "earphone" and "speaker"
     * sections.
     */
    private static final String KEY_WEBRTC_VERSION = "rtc_version";
    private static final String KEY_WEBRTC_CONFIG = "rtc_config";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_EARPHONE = "earphone";
    private static final String KEY_SPEAKER = "speaker";
    private static final String KEY_AEC = "aec";
    private static final String KEY_AEC_LATENCY = "aec_latency";
    private static final String KEY_NS = "ns";
    private static final String KEY_NEAREND_AGC = "nearend_agc";
    private static final String KEY_NEAREND_AGCGAIN = "nearend_agcgain";
    private static final String KEY_FAREND_AGC = "farend_agc";
    private static final String KEY_FAREND_AGCGAIN = "farend_agcgain";
    private static final String KEY_CARRIER_VERSION = "carrier_version";
    private static final String KEY_CARRIER_LIST = "carrier_list";
    private static final String KEY_POSTKIDS_VERSION = "postkids_version";
    private static final String KEY_POSTKIDS_LIST = "postkids_list";

    /**
     * Reads the config file, preferring a copy in the private files directory over the bundled
     * asset. Each of the four sections is applied only when its version exceeds the stored one. A
     * missing context skips the check. JSON and IO errors are logged, and writes already made stay
     * in place.
     */
    private void checkConfigFile() {
        Context ctx = WalkieTalkie.getContext();
        if (ctx==null) {
            LogUtil.w(TAG, "checking config file, context null");
            return;
        }
        InputStream is = null;
        try {
            // Resolves CONFIG_FILE inside the app's private files directory.
            File f = ctx.getFileStreamPath(CONFIG_FILE);
            if (f.exists()) {
                is = new FileInputStream(f);
            } else {
                is = ctx.getAssets().open(CONFIG_FILE);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int readCount = 0;
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            while ((readCount = is.read(buffer)) > 0) {
                baos.write(buffer, 0, readCount);
            }
            String config = baos.toString("utf-8");
            JSONObject jsonObject = new JSONObject(config);
            if (jsonObject.has(KEY_FEC_VERSION) && jsonObject.has(KEY_FEC_LEVEL)) {
                int fecVersion = jsonObject.getInt(KEY_FEC_VERSION);
                String fecLevel = jsonObject.getString(KEY_FEC_LEVEL);
                // A stored version that is absent counts as 0, so any positive file version
                // applies on first run. Example: a file version of 3 with 2 stored copies the
                // level and records 3; equal versions change nothing.
                if (fecVersion > PrefUtil.getKeyInt("pjsip_fec_version", 0)) {
                    PrefUtil.setKey("pjsip_fec_level", fecLevel);
                    PrefUtil.setKey("pjsip_fec_version", fecVersion);
                }
            }

            if (jsonObject.has(KEY_CARRIER_VERSION) && jsonObject.has(KEY_CARRIER_LIST)) {
                int carrierVersion = jsonObject.getInt(KEY_CARRIER_VERSION);
                String carrierList = jsonObject.getString(KEY_CARRIER_LIST);
                if (carrierVersion > PrefUtil.getKeyInt("pjsip_carrier_version", 0)) {
                    PrefUtil.setKey("pjsip_carrier_list", carrierList);
                    PrefUtil.setKey("pjsip_carrier_version", carrierVersion);
                }
            }

            if (jsonObject.has(KEY_POSTKIDS_VERSION) && jsonObject.has(KEY_POSTKIDS_LIST)) {
                int postkidsVersion = jsonObject.getInt(KEY_POSTKIDS_VERSION);
                String postkidsList = jsonObject.getString(KEY_POSTKIDS_LIST);
                if (postkidsVersion > PrefUtil.getKeyInt("pjsip_postkids_version", 0)) {
                    PrefUtil.setKey("pjsip_postkids_list", postkidsList);
                    PrefUtil.setKey("pjsip_postkids_version", postkidsVersion);
                }
            }

            if (jsonObject.has(KEY_WEBRTC_VERSION) && jsonObject.has(KEY_WEBRTC_CONFIG)) {
                int webrtcVersion = jsonObject.getInt(KEY_WEBRTC_VERSION);
                JSONObject json = jsonObject.getJSONObject(KEY_WEBRTC_CONFIG);
                if (webrtcVersion > PrefUtil.getKeyInt("pjsip_webrtc_version", 0)) {
                    // Example: manufacturer "ABC" with model "X1" gives the lookup key "abcx1".
                    String deviceKey = (Build.MANUFACTURER + Build.MODEL).toLowerCase();
                    JSONObject deviceCfg = null;
                    if (json.has(deviceKey)) {
                        deviceCfg = json.getJSONObject(deviceKey);
                    }
                    // The default object and its earphone and speaker sections must exist. A
                    // missing one throws JSONException, which ends the method before the version
                    // is stored.
                    JSONObject defaultCfg = json.getJSONObject(KEY_DEFAULT);

                    JSONObject deviceEarphone = null;
                    if (deviceCfg != null && deviceCfg.has(KEY_EARPHONE)) {
                        deviceEarphone = deviceCfg.getJSONObject(KEY_EARPHONE);
                    }
                    JSONObject defaultEarphone = defaultCfg.getJSONObject(KEY_EARPHONE);

                    // Each setting takes the device-specific value when present, otherwise the
                    // default value; a missing default key throws.
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_AEC)) {
                        PrefUtil.setKey("conf_earphone_aec", deviceEarphone.getInt(KEY_AEC));
                    } else {
                        PrefUtil.setKey("conf_earphone_aec", defaultEarphone.getInt(KEY_AEC));
                    }
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_AEC_LATENCY)) {
                        PrefUtil.setKey("conf_earphone_aec_latency", deviceEarphone.getInt(KEY_AEC_LATENCY));
                    } else {
                        PrefUtil.setKey("conf_earphone_aec_latency", defaultEarphone.getInt(KEY_AEC_LATENCY));
                    }
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_NS)) {
                        PrefUtil.setKey("conf_earphone_ns", deviceEarphone.getInt(KEY_NS));
                    } else {
                        PrefUtil.setKey("conf_earphone_ns", defaultEarphone.getInt(KEY_NS));
                    }
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_NEAREND_AGC)) {
                        PrefUtil.setKey("conf_earphone_nearend_agc", deviceEarphone.getInt(KEY_NEAREND_AGC));
                    } else {
                        PrefUtil.setKey("conf_earphone_nearend_agc", defaultEarphone.getInt(KEY_NEAREND_AGC));
                    }
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_NEAREND_AGCGAIN)) {
                        PrefUtil.setKey("conf_earphone_nearend_agcgain", deviceEarphone.getInt(KEY_NEAREND_AGCGAIN));
                    } else {
                        PrefUtil.setKey("conf_earphone_nearend_agcgain", defaultEarphone.getInt(KEY_NEAREND_AGCGAIN));
                    }
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_FAREND_AGC)) {
                        PrefUtil.setKey("conf_earphone_farend_agc", deviceEarphone.getInt(KEY_FAREND_AGC));
                    } else {
                        PrefUtil.setKey("conf_earphone_farend_agc", defaultEarphone.getInt(KEY_FAREND_AGC));
                    }
                    if (deviceEarphone!=null && deviceEarphone.has(KEY_FAREND_AGCGAIN)) {
                        PrefUtil.setKey("conf_earphone_farend_agcgain", deviceEarphone.getInt(KEY_FAREND_AGCGAIN));
                    } else {
                        PrefUtil.setKey("conf_earphone_farend_agcgain", defaultEarphone.getInt(KEY_FAREND_AGCGAIN));
                    }

                    JSONObject deviceSpeaker = null;
                    if (deviceCfg != null && deviceCfg.has(KEY_SPEAKER)) {
                        deviceSpeaker = deviceCfg.getJSONObject(KEY_SPEAKER);
                    }
                    JSONObject defaultSpeaker = defaultCfg.getJSONObject(KEY_SPEAKER);

                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_AEC)) {
                        PrefUtil.setKey("conf_speaker_aec", deviceSpeaker.getInt(KEY_AEC));
                    } else {
                        PrefUtil.setKey("conf_speaker_aec", defaultSpeaker.getInt(KEY_AEC));
                    }
                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_AEC_LATENCY)) {
                        PrefUtil.setKey("conf_speaker_aec_latency", deviceSpeaker.getInt(KEY_AEC_LATENCY));
                    } else {
                        PrefUtil.setKey("conf_speaker_aec_latency", defaultSpeaker.getInt(KEY_AEC_LATENCY));
                    }
                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_NS)) {
                        PrefUtil.setKey("conf_speaker_ns", deviceSpeaker.getInt(KEY_NS));
                    } else {
                        PrefUtil.setKey("conf_speaker_ns", defaultSpeaker.getInt(KEY_NS));
                    }
                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_NEAREND_AGC)) {
                        PrefUtil.setKey("conf_speaker_nearend_agc", deviceSpeaker.getInt(KEY_NEAREND_AGC));
                    } else {
                        PrefUtil.setKey("conf_speaker_nearend_agc", defaultSpeaker.getInt(KEY_NEAREND_AGC));
                    }
                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_NEAREND_AGCGAIN)) {
                        PrefUtil.setKey("conf_speaker_nearend_agcgain", deviceSpeaker.getInt(KEY_NEAREND_AGCGAIN));
                    } else {
                        PrefUtil.setKey("conf_speaker_nearend_agcgain", defaultSpeaker.getInt(KEY_NEAREND_AGCGAIN));
                    }
                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_FAREND_AGC)) {
                        PrefUtil.setKey("conf_speaker_farend_agc", deviceSpeaker.getInt(KEY_FAREND_AGC));
                    } else {
                        PrefUtil.setKey("conf_speaker_farend_agc", defaultSpeaker.getInt(KEY_FAREND_AGC));
                    }
                    if (deviceSpeaker!=null && deviceSpeaker.has(KEY_FAREND_AGCGAIN)) {
                        PrefUtil.setKey("conf_speaker_farend_agcgain", deviceSpeaker.getInt(KEY_FAREND_AGCGAIN));
                    } else {
                        PrefUtil.setKey("conf_speaker_farend_agcgain", defaultSpeaker.getInt(KEY_FAREND_AGCGAIN));
                    }

                    // Stored only after all fourteen settings are written, so an exception
                    // part-way leaves the old version and the section is applied again on the next
                    // check.
                    PrefUtil.setKey("pjsip_webrtc_version", webrtcVersion);
                }
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, "checking config file error: " + e.getMessage());
        } catch (IOException e) {
            LogUtil.d(TAG, "checking config file error: " + e.getMessage());
        } finally {
            // Closes whichever stream was opened, on success or failure; a close error is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.d(TAG, "checking config file error: " + e.getMessage());
                }
            }
        }
    }
}
