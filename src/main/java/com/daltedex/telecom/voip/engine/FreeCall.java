/*
 * Wraps one pjsua2 SIP call, placed or received, and turns the library's invite-state callbacks
 * into five numeric call states that are reported to the Kernel as JSON strings. An outgoing call
 * runs makeCall, then doMakeCall, which adds custom headers and sends the INVITE; each later
 * onCallState event goes to onInvStateChanged, which maps the state, updates the Kernel's shared
 * VoipCallStat and, on disconnect, uploads the stats and calls close. An incoming call is built
 * from a library call id; onIncomingCall answers 180 and starts a fresh VoipCallStat, and
 * acceptCall answers 200. Two delayed checks go through mKernel.scheduleRunnable: a response check
 * after CALLING, and a repeating no-RTP check once the call is confirmed. close deletes the tone
 * generator and the CallWrapper and removes the call from the Kernel, so anything that needs mCall
 * must run before it.
 */
package com.daltedex.telecom.voip.engine;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.usage.CallProcessUsageCollector;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.VoipCall;
import com.daltedex.telecom.voip.VoipCallQuality;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.VoipConstant;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallQualityChangeParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnGroupInfoParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.ToneDigit;
import org.pjsip.pjsua2.ToneDigitVector;
import org.pjsip.pjsua2.ToneGenerator;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_event_id_e;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * Both constructors hand this object to its CallWrapper and register it with AudioUtils as the
 * call audio listener; close unregisters it again.
 */
public class FreeCall implements IKernelCall, IInnerCall, IAudioChangeListener {
    private static final String TAG = "FreeCall";
    /**
     * mCallState moves through these values in order IDLE, CALLING, RINGING, TALKING,
     * DISCONNECTED, and they are passed as the from and to arguments of every onCallStateChange
     * report.
     */
    public static final int CALL_STATUS_IDLE = 1;
    public static final int CALL_STATUS_CALLING = 2;
    public static final int CALL_STATUS_RINGING = 3;
    public static final int CALL_STATUS_TALKING = 4;
    public static final int CALL_STATUS_DISCONNECTED = 5;

    /**
     * makeCall and doMakeCall read these as the category: CALL_DIRECT sends the "direct"
     * environment header, and any other value is treated as a callback. CALL_BACK is also the
     * value passed to every AudioUtils audio-focus request and release in this class.
     */
    public static final int CALL_DIRECT = 0;
    public static final int CALL_BACK = 1;
    public static final String CALL_DIRECT_STR = "direct";
    public static final String CALL_BACK_STR = "back";

    /**
     * Names of the custom SIP headers. The options, environment, audio-select and call-type
     * headers go on the outgoing INVITE, the invite header goes on an incoming 180, and the hangup
     * header goes on the hangup request.
     */
    public static final String OPTIONS_HEADER_NAME = "X-DalteDex-Options";
    public static final String CALL_HEADER_NAME = "X-DalteDex-Call";
    protected static final String ENV_HEADER_NAME = "X-DalteDex-Client-Env";
    protected static final String RTP_HEADER_NAME = "X-audio-select";
    private static final String C2PC2C_HEADER_NAME = "X-DalteDex-Invite";
    private static final String HANGUP_HEADER_NAME = "X-DalteDex-Hangup";

    /**
     * Labels passed to CallProcessUsageCollector.onCallProcessStateChanged at each step of the
     * call process, together with the SIP call id.
     */
    private static final String CALL_PROCESS_ON_INCOMING_CALL = "reason_on_incoming_call";
    private static final String CALL_PROCESS_OUT_GOING = "reason_out_going";

    private static final String CALL_PROCESS_ACCEPT_CALL = "reason_accept_call";

    private static final String CALL_PROCESS_HANGUP_CALLEE_CONNECTED = "reason_hangup_callee_connected";
    private static final String CALL_PROCESS_HANGUP_CALLER_CONNECTED = "reason_hangup_caller_connected";

    private static final String CALL_PROCESS_HANGUP_CALLEE_DISCONNECTED = "reason_hangup_callee_disconnected";
    private static final String CALL_PROCESS_HANGUP_CALLER_DISCONNECTED = "reason_hangup_caller_disconnected";
    private static final String CALL_PROCESS_HANGUP_CALLBACK = "reason_callback";
    private static final String CALL_PROCESS_HANGUP_NOT_ACCEPTABLE = "reason_not_acceptable";
    private static final String CALL_PROCESS_HANGUP_BUSY_EVERYWHERE = "reason_busy_everywhere";

    private static final String CALL_PROCESS_HANGUP_NETWORK_DISCONNECTED = "call_process_network_disconnected";
    private static final String CALL_PROCESS_HANGUP_AUTHENTICATION_FAILED = "call_process_authentication_failed";
    private static final String CALL_PROCESS_HANGUP_NO_RTP = "reason_no_rtp";



    /**
     * Default invite host, used by inviteUri when no domain is given.
     */
    public static final String SIP_INV_FORMAT = "%s@phone.example";
    public static final String C2P2C2C_FORMAT= "c2ptoc2c=%d";

    /**
     * These strings must match pjsip_inv_state.toString() exactly, because onInvStateChanged
     * compares the state's string form against them.
     */
    public static final String PJSIP_INV_STATE_NULL = "PJSIP_INV_STATE_NULL";
    public static final String PJSIP_INV_STATE_CALLING = "PJSIP_INV_STATE_CALLING";
    public static final String PJSIP_INV_STATE_INCOMING = "PJSIP_INV_STATE_INCOMING";
    public static final String PJSIP_INV_STATE_EARLY  = "PJSIP_INV_STATE_EARLY";
    public static final String PJSIP_INV_STATE_CONNECTING = "PJSIP_INV_STATE_CONNECTING";
    public static final String PJSIP_INV_STATE_CONFIRMED = "PJSIP_INV_STATE_CONFIRMED";
    public static final String PJSIP_INV_STATE_DISCONNECTED = "PJSIP_INV_STATE_DISCONNECTED";

    private static final String X_TIME_BONUS_HEADER = "x-time-bonus";

    /**
     * RTP packet count seen at the last no-RTP poll. The value -1 means no poll has taken a sample
     * yet, and it is what starts the first poll on confirm.
     */
    protected long lastMediaRxPkt = -1;
    protected Context mCtx;
    protected final Kernel mKernel;
    /**
     * Set to null by close. Most methods check for null, but getCallIdStr relies on its own catch
     * and returns null instead.
     */
    protected CallWrapper mCall;
    protected final Account mAccount;
    /**
     * Set when the disconnect or progress reason shows the call went C2P. It chooses between the
     * C2P and C2C no-RTP error codes and the C2X type written to the stats, and close clears it.
     */
    protected boolean isC2P = false;

    protected String mCalleeNum;
    /**
     * Set by doMakeCall for a callback category and reported as "mode" 1. Most disconnect paths
     * clear it before calling close, so close only passes a CallbackInfo to the Kernel when it is
     * still true, for example after hangUp with code 4.
     */
    protected boolean isCallBack;
    /**
     * Set when setSoundDevice throws inside doMakeCall. makeCall reads it to choose the
     * sound-device error text and code, then clears it.
     */
    protected boolean isSoundDevFault = false;

    private boolean mIsRecording;
    private long lastDingTime = 0;
    /**
     * Counts quality callbacks that report bad quality at exactly CALL_QUALITY_BAD_TRIGGER. The
     * count is copied into each VoipCallQuality collected for this call.
     */
    private int badCallQualityCBCnt = 0;
    private int badCallQualityDingCnt = 0;

    /**
     * Only one recorder exists at a time; startRecord deletes any earlier one before creating a
     * new one.
     */
    private AudioMediaRecorder mRecorder;

    /**
     * Fetched lazily the first time bad quality is reported on API 23 or higher.
     */
    private PowerManager mPowerManager;

    /**
     * Set from elapsedRealtime when the INVITE is prepared, and reset to -1 by close.
     * parseErrorCode measures the time to a "Declined" reply from this value.
     */
    protected long callStartTime;

    /**
     * Makes sure the one-time setup in setStreamPostkidAddr runs only on the first CONFIRMED event
     * of the call, even if CONFIRMED is reported again.
     */
    private boolean firstConfirm = true;

    private String mCallerNum;

    // 1: outgoing call, 2: incoming call
    private int mCallFrom = WalkieTalkie.CALL_FROM_NONE;

    /**
     * onCallQualityChange acts only when the reported duration equals these values exactly: 800
     * with bad quality, or 1500 with good quality. Any other duration is only logged.
     */
    public static final int CALL_QUALITY_BAD_TRIGGER = 800;
    public static final int DING_COOL_TIME = 180000;
    public static final int CALL_QUALITY_RECOVER_TIME = 1500;

    /**
     * Delays handed to mKernel.scheduleRunnable: one for the response check after CALLING, and one
     * between no-RTP polls.
     */
    public static final int CHECK_CALL_RESPONSE_INTERVAL = 7000;
    public static final int CHECK_NO_RTP_INTERVAL = 30000;



    /**
     * Incoming call, wrapping an existing library call id. mCall must be assigned before
     * getPhoneNumber runs, because the caller number is parsed from the call's remote contact. The
     * callee is this device's own stored number, read from the "phone_number" preference.
     */
    public FreeCall(Context ctx, Account account, Kernel kernel, int callId) {
        mCtx = ctx;
        mKernel = kernel;
        mAccount = account;
        mCall = new CallWrapper(this, account, callId);

        mCalleeNum = PrefEssentialUtil.getKeyString("phone_number", "");
        mCallerNum = getPhoneNumber();
        mCallFrom = WalkieTalkie.CALL_FROM_PEER;

        AudioUtils.setCallAudioChangeListener(this);
        LogUtil.d(TAG, String.format("FreeCall,CALL_FROM_PEER caller: %s, callee: %s", mCallerNum, mCalleeNum));
    }


    //outgoing
    public FreeCall(Context ctx, Account account, Kernel kernel, String calleeNum, String callerNum, boolean isCallBack){
        // Outgoing call: the CallWrapper is created without an id, the numbers come from the
        // caller, and isCallBack is set later in doMakeCall from the category. cid stays 0 until
        // setCid is called.
        mCtx = ctx;
        mKernel = kernel;
        mAccount = account;

        mCallerNum = callerNum;
        mCalleeNum = calleeNum;
        mCall = new CallWrapper(this, account);
        mCallFrom = WalkieTalkie.CALL_FROM_SELF;

        AudioUtils.setCallAudioChangeListener(this);
        LogUtil.d(TAG, String.format("FreeCall,CALL_FROM_SELF caller: %s, callee: %s", callerNum, calleeNum));

    }

    public CallWrapper getCall() {
        return mCall;
    }

    /**
     * External id given by setCid and copied into the CallWrapper. It is used in Kernel reports
     * and in removeCall; onInvStateChanged reads the same value back through
     * mCall.getExternalId().
     */
    protected int cid;
    protected int mCallState = CALL_STATUS_IDLE;
    /**
     * State seen at the previous event. onInvStateChanged updates both fields at its end, so the
     * "from" of each report is the state before the current event.
     */
    protected String oldPjSipState = PJSIP_INV_STATE_NULL;
    protected int oldCallState = CALL_STATUS_IDLE;

    /**
     * A disconnect whose reason is in timeoutReasons, or whose status code is 408 or 480, is
     * reported with code 606.
     */
    protected String[] timeoutReasons = { "Connection timed out", "connect to turn server timeout", "wait for trying timeout", "wait for result timeout", "Request Timeout" };
    protected int[] timeoutStatusCode = {408, 480};

    public int getCallStatus() {
        return mCallState;
    }

    /**
     * Not supported for this call type; it always returns false.
     */
    public boolean setCallOption(int cid, int option, OptionParam optionParam) {
        return false;
    }

    public boolean isCallBack() {
        return isCallBack;
    }

    /**
     * Takes the user part of the remote contact with the greedy pattern "sip:(.*)@", so the match
     * runs up to the last '@'. For example, "<sip:12345@host>" gives "12345". It returns "" when
     * mCall is null, when getInfo fails, or when nothing matches.
     */
    public String getPhoneNumber() {
        if ( mCall == null ) {
            return "";
        } else {
            CallInfo callInfo = null;
            try {
                callInfo = mCall.getInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String incomingNum = "";
            if(callInfo == null) {
                return incomingNum;
            }
            Pattern p = Pattern.compile ("sip:(.*)@");
            Matcher m = p.matcher(callInfo.getRemoteContact());

            if(m.find()) {
                incomingNum = m.group(1);
            }
            LogUtil.d(TAG, "real incomingNum: " + incomingNum);
            return incomingNum;
        }
    }

    public String getCallerNum() {
        return mCallerNum;
    }

    public String getCalleeNum() {
        return mCalleeNum;
    }


    @Override
    public int getCallType() {
        return WalkieTalkie.FREE_CALL;
    }

    public int getCallCategory() { return mCallFrom; }

    /**
     * The id is also pushed into the wrapper, so mCall.getExternalId() returns the same value that
     * cid holds.
     */
    public void setCid(int cid) {
        this.cid = cid;
        mCall.setExternalId(cid);
    }

    public int getCid() {
        return cid;
    }

    /**
     * This library callback and the empty ones below are accepted and ignored for this call type.
     */
    @Override
    public void onCallMediaEvent(OnCallMediaEventParam prm) {

    }

    @Override
    public String getPeerId() {
        return null;
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {

    }

    @Override
    public void onNotifyConnected() {

    }

    @Override
    public void onNotifyDisconnected() {

    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {

    }

    @Override
    public void onTalkState(OnTalkStateParam prm) {

    }

    @Override
    public void onReceiveTalkerInfo(OnGroupInfoParam prm) {

    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm) {

    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm) {

    }

    /**
     * Passes stream teardown on to the Kernel with this call's wrapper.
     */
    @Override
    public void onStreamDestroy() {
        if(mKernel != null) {
            mKernel.onStreamDestroy(mCall);
        }
    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {

    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {

    }

    /**
     * This call type never swaps its wrapper: it reports no wrapper here, and replaceCallWrapper
     * does nothing.
     */
    @Override
    public boolean hasCallWrapper() {
        return false;
    }

    @Override
    public void replaceCallWrapper(CallWrapper cw) {

    }

    /**
     * The Kernel is told only while the call is TALKING. For example, isBad with duration 800
     * reports bad quality and increments badCallQualityCBCnt, while isBad with duration 801 does
     * neither. The counter goes up in any call state.
     */
    @Override
    public void onCallQualityChange(OnCallQualityChangeParam prm) {
        boolean isBad = prm.getIsQualityBad();
        long duration = prm.getDuration();
        TLog.d(TAG, "onCallQualityChange isBad: " + isBad + ", duration: " + duration);

        if (mCallState == CALL_STATUS_TALKING && mKernel != null) {
            if (isBad && duration == CALL_QUALITY_BAD_TRIGGER) {
                mKernel.onCallQualityChange(cid, true);
            } else if (!isBad && duration == CALL_QUALITY_RECOVER_TIME) {
                mKernel.onCallQualityChange(cid, false);
            }
        }

        if (isBad && duration == CALL_QUALITY_BAD_TRIGGER) {
            badCallQualityCBCnt++;
        }

        // Log whether the device is in Doze mode while quality is bad
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isBad) {
                if (mPowerManager == null) {
                    mPowerManager = (PowerManager)mCtx.getSystemService(Context.POWER_SERVICE);
                }
                TLog.i(TAG, "onCallQualityChange is in Doze model: " + mPowerManager.isDeviceIdleMode());
            }
        }
    }

    /**
     * When the invite is CONFIRMED, EARLY or CONNECTING and the first media is audio and either
     * active or on remote hold, this connects the tone generator and the microphone to the call,
     * and the call to the speaker. Including EARLY lets audio flow before the answer. Each
     * matching callback starts these transmissions again.
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            if (mCall != null) {
                CallInfo ci = mCall.getInfo();
                LogUtil.d(TAG, "FreeCall,onCallMediaState state:"+ci.getState().toString());
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ||
                        ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY ||
                        ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    // Connect the call to sound device
                    CallMediaInfoVector cmiv = ci.getMedia();
                    // Only media index 0 is checked; doMakeCall requests exactly one audio stream
                    // and no video.
                    if (cmiv != null && cmiv.size() > 0) {
                        CallMediaInfo cmi = cmiv.get(0);
                        if (cmi != null && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                                || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                                // connect ports
                                Media m = mCall.getMedia(0);
                                if (m != null) {
                                    AudioMedia am = AudioMedia.typecastFromMedia(m);
                                    try {
                                        // Created once per call and kept until close, so
                                        // playDigits only works after media has been connected at
                                        // least once.
                                        if (mToneGen == null) {
                                            mToneGen = new ToneGenerator();
                                            mToneGen.createToneGenerator();
                                        }
                                        mToneGen.startTransmit(am);
                                        mKernel.getEndpoint().audDevManager().getCaptureDevMedia().startTransmit(am);
                                        am.startTransmit(mKernel.getEndpoint().audDevManager().getPlaybackDevMedia());
                                    } catch (Exception e) {
                                        LogUtil.e(TAG, "FreeCall,onCallMediaState exception occured");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    // The flag is cleared before close, so close passes no CallbackInfo on this
                    // path.
                    if (isCallBack) {
                        isCallBack = false;
                    }
                    close();
                }
            }
        } catch (Exception e) {
            // Any failure while wiring media ends the call through the generic error report.
            onCallUnknownException(e);
        }
    }

    /**
     * Tone generator that plays DTMF tones into the call. It is created in onCallMediaState and
     * deleted in close.
     */
    protected ToneGenerator mToneGen = null;

    /**
     * Queues each digit with 200 ms on and 300 ms off, so "12" takes about one second. Nothing
     * happens before the tone generator exists, and playback errors are only logged.
     */
    public void playDigits(char[] digits) {
        if (mToneGen != null) {
            ToneDigitVector dv = new ToneDigitVector();
            for (char digit : digits) {
                ToneDigit d = new ToneDigit();
                d.setDigit(digit);
                d.setOn_msec((short)200);
                d.setOff_msec((short)300);
                d.setVolume((short)0);
                dv.add(d);
            }
            try {
                mToneGen.playDigits(dv);
            } catch (Exception e) {
                LogUtil.e("VOIPENGINE", "playDigits failed, exception : " + e.getMessage());
            }
        }
    }

    /**
     * Reports IDLE to CALLING with code 100 before the INVITE is sent, so listeners see "calling"
     * even if the INVITE fails at once. On failure it reports CALLING to DISCONNECTED with code
     * 999 and an error_code, records the stats, uploads them and closes.
     */
    public void makeCall(int category, String domain, String options) {
        JSONObject param = new JSONObject();
        try {
            param.put("code", 100);
            param.put("reason", "calling");
            param.put("mode", category == CALL_BACK ? 1 : 0);
            onCallStateChange(cid, mCallState, CALL_STATUS_CALLING, param.toString());
            mCallState = CALL_STATUS_CALLING;
            oldCallState = mCallState;
            // doMakeCall sets isCallBack before any of its early returns, so the failure report
            // below reflects the requested category.
            if (!doMakeCall(category, domain, options)) {
                String errReason;
                if(isSoundDevFault == true){
                    errReason = "sound device error";
                }else {
                    errReason = "state call error";
                }
                int errCode;
                if(isSoundDevFault == true){
                    errCode = VoipCall.ERR_REASON_SOUND_DEVICE_FAULT;
                }else {
                    errCode = VoipCall.ERR_INVITE_CALL_RETURN_FALSE;
                }
                param.put("code", 999);
                param.put("reason",errReason);
                param.put("mode", !isCallBack ? 0 : 1);
                // A failed callback always reports the callback-specific error code, even when the
                // sound device was the cause.
                if(isCallBack) {
                    param.put("error_code", VoipCall.ERR_STATE_CALL_ERROR_CALLBACK);
                } else {
                    param.put("error_code", errCode);
                }
                if (isCallBack) {
                    isCallBack = false;
                }
                if (isSoundDevFault) {
                    isSoundDevFault = false;
                }
                onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
                mCallState = CALL_STATUS_DISCONNECTED;
                if (isCallBack) {
                    isCallBack = false;
                }
                if(mKernel != null) {
                    mKernel.getVoipCallStat().setCodeFlow(String.valueOf(999));
                    // The final behaviour stores errCode even for callbacks, so the stats keep the
                    // sound-device or invite failure that the report replaced.
                    mKernel.getVoipCallStat().setFinalBev("" + errCode);
                }
                // The upload must come before close, because close deletes mCall and
                // doSavaAndUploadCallData returns early when mCall is null.
                doSavaAndUploadCallData();
                close();
            }
        } catch (JSONException e) {
            // A JSON failure skips the state reports and close, and only uploads.
            e.printStackTrace();
            doSavaAndUploadCallData();
        }
    }

    /**
     * Builds the INVITE headers in a fixed order (environment, audio-select, options, call type)
     * and sends it. It returns false, without throwing, when the account is null, when the sound
     * device cannot be set, or when the library's makeCall throws.
     */
    protected boolean doMakeCall(int category, String domain, String options) {
        callStartTime = SystemClock.elapsedRealtime();
        String header = null;
        if (category == CALL_DIRECT) {
            isCallBack = false;
            header = mKernel.makeInviteHeader(CALL_DIRECT_STR);
        } else {
            isCallBack = true;
            header = mKernel.makeInviteHeader(CALL_BACK_STR);
        }

        // mAccount must be a PjAccount. Its edge address becomes the audio-select header whenever
        // it is non-null.
        String rtp_header = ((PjAccount)mAccount).getEdgeAddr();
        CallOpParam prm = new CallOpParam();

        if (header != null) {
            SipHeader h = new SipHeader();
            h.setHName(ENV_HEADER_NAME);
            h.setHValue(header);
            prm.getTxOption().getHeaders().add(h);
        }

        if (rtp_header != null) {
            SipHeader h = new SipHeader();
            h.setHName(RTP_HEADER_NAME);
            h.setHValue(rtp_header);
            prm.getTxOption().getHeaders().add(h);
        }

        if (options != null) {
            SipHeader h = new SipHeader();
            h.setHName(OPTIONS_HEADER_NAME);
            h.setHValue(options);
            prm.getTxOption().getHeaders().add(h);
        }

        // The call-type header is always added and carries the FREE_CALL type number.
        SipHeader h = new SipHeader();
        h.setHName("X-Call-Type");
        h.setHValue(String.valueOf(WalkieTalkie.FREE_CALL));
        prm.getTxOption().getHeaders().add(h);

        // For example, callee "123" with no domain gives "sip:123@" followed by the default host.
        String target = inviteUri(mCalleeNum, domain);

        if (mAccount == null) {
            LogUtil.d(TAG, "makeCall,account is null");
            return false;
        }

        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);
        // The sound device must be set up before the INVITE. If it fails, isSoundDevFault is set
        // so makeCall can report a device error.
        try {
            mKernel.setSoundDevice();
        }catch (Exception e){
            LogUtil.e(TAG, "makeCall,setSoundDevice exception:" + e.getMessage());
            isSoundDevFault = true;
            return false;
        }
        if (mKernel != null) {
            mKernel.getVoipCallStat().setLastState("before invite");
            mKernel.getVoipCallStat().setCaller(mCallerNum);
            mKernel.getVoipCallStat().setCallee(mCalleeNum);
        }

        try {
            // The process step is recorded only after makeCall returns without throwing.
            mCall.makeCall(target, prm);
            // collect the call process
            CallProcessUsageCollector.onCallProcessStateChanged(
                    mKernel.getVoipCallStat().getCallId(), CALL_PROCESS_OUT_GOING);
        } catch(Exception e) {
            LogUtil.e(TAG, "makeCall exception:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Maps a hang-up reason code to a SIP status, a hangup header and a JSON report code. For a
     * user hangup the report code is 603 or 604 if the call was talking (caller or callee side)
     * and 601 or 602 otherwise. It then marks the call DISCONNECTED, reports it, records the stats
     * and uploads them, all before mCall.hangup, because close nulls the wrapper. Unknown codes
     * send a default CallOpParam with "hangup" as both final values.
     */
    public void hangUp(int code) throws JSONException {
        LogUtil.d(TAG, "hangup code: " + code);
        CallOpParam cop = new CallOpParam();
        JSONObject param = new JSONObject();

        String finalBev = "hangup";
        String finalInfo = "hangup";
        SipHeader h = new SipHeader();
        h.setHName(HANGUP_HEADER_NAME);

        switch (code) {
            case WalkieTalkie.CODE_USER_HANGUP:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=hangup");
                cop.getTxOption().getHeaders().add(h);
                // oldCallState, not mCallState, decides "connected", because it holds the state
                // reached by the last invite event.
                if(oldCallState == CALL_STATUS_TALKING) {
                    if(mCallFrom == WalkieTalkie.CALL_FROM_SELF) {
                        param.put("code", 603);
                        if(mKernel != null) {
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(603));
                        }
                        // collect the call process
                        CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                                , CALL_PROCESS_HANGUP_CALLER_CONNECTED);
                    } else if(mCallFrom == WalkieTalkie.CALL_FROM_PEER) {
                        param.put("code", 604);
                        if(mKernel != null) {
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(604));
                        }
                        // collect the call process
                        CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                                , CALL_PROCESS_HANGUP_CALLEE_CONNECTED);
                    }
                } else {
                    if(mCallFrom == WalkieTalkie.CALL_FROM_SELF) {
                        param.put("code", 601);
                        if(mKernel != null) {
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(601));
                        }
                        // collect the call process
                        CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                                , CALL_PROCESS_HANGUP_CALLER_DISCONNECTED);
                    } else if(mCallFrom == WalkieTalkie.CALL_FROM_PEER) {
                        param.put("code", 602);
                        if(mKernel != null) {
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(602));
                        }
                        // collect the call process
                        CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                                , CALL_PROCESS_HANGUP_CALLEE_DISCONNECTED);
                    }
                }
                param.put("reason", "hang up");
                break;
            case WalkieTalkie.CODE_BUSY_EVERYWHERE:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_EVERYWHERE);
                h.setHValue("reason=Busy Everywhere");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 607);
                param.put("reason", "Busy Everywhere");
                finalInfo = "Busy Everywhere";
                // "Abnormal" is added to the info flow only when the Kernel reports fewer than 2
                // current free calls.
                if (mKernel.getCurrentFreeCallCnt() < 2) {
                    mKernel.getVoipCallStat().addInfoFlow("Abnormal");
                }
                // collect the call process
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_HANGUP_BUSY_EVERYWHERE);
                break;
            case WalkieTalkie.CODE_NOT_ACCEPTABLE:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE);
                h.setHValue("reason=not acceptable");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 608);
                param.put("reason", "not acceptable");
                finalInfo = "not acceptable";
                // collect the call process
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_HANGUP_NOT_ACCEPTABLE);
                break;
            case WalkieTalkie.CODE_CALLBACK:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=switch2callback");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 609);
                param.put("reason", "switch2callback");
                finalBev = "switchcallback";
                finalInfo = "switchcallback";
                // collect the call process
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_HANGUP_CALLBACK);
                break;
            case WalkieTalkie.CODE_NO_RTP:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=no rtp");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 999);
                param.put("reason", "no rtp");
                // The error_code and final behaviour depend on whether the call had switched to
                // C2P.
                if(isC2P) {
                    param.put("error_code", VoipCall.ERR_REASON_C2P_NO_RTP);
                } else {
                    param.put("error_code", VoipCall.ERR_REASON_C2C_NO_RTP);
                }
                finalInfo = "no rtp";
                if(isC2P) {
                    finalBev = "1005";
                } else {
                    finalBev = "1004";
                }
                // collect the call process
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_HANGUP_NO_RTP);
                break;
            case WalkieTalkie.CODE_NETWORK_DISCONNECTED:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=Network is disconnect");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 999);
                param.put("reason", "Network is disconnect");
                param.put("error_code", VoipCall.ERR_REASON_NETWORK_DISCONNECT);
                finalInfo = "Network is disconnect";
                finalBev = "1016";
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_HANGUP_NETWORK_DISCONNECTED);
                break;
            case WalkieTalkie.CODE_AUTHENTICATION_FAILED:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=Authentication Failed");
                param.put("code", 999);
                param.put("reason", "Authentication Failed");
                param.put("error_code", VoipCall.ERR_REASON_AUTH_FAILED);
                finalInfo = "Authentication Failed";
                finalBev = "4010";
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_HANGUP_AUTHENTICATION_FAILED);
                break;
            default:
                break;
        }

        // The state is set first, so the report below goes from the last invite state to
        // DISCONNECTED.
        mCallState = CALL_STATUS_DISCONNECTED;
        // With code 4 the callback flag is forced on, so close hands the Kernel a CallbackInfo.
        if (code == 4) {
            isCallBack = true;
        }
        // "mode" is always 0 in hang-up reports, whatever the callback flag says.
        param.put("mode", 0);
        if (getCallIdStr() != null) {
            param.put("call_id", getCallIdStr());
        }
        onCallStateChange(cid, oldCallState, mCallState, param.toString());
        mKernel.getVoipCallStat().addInfoFlow(finalInfo);
        mKernel.getVoipCallStat().setFinalBev(finalBev);
        doSavaAndUploadCallData();
        // If hangup throws, only the upload is repeated; close is not reached on that path.
        try {
            mCall.hangup(cop);
            // Audio focus is released for every code except 2.
            if (code != 2)
                AudioUtils.releaseAudioFocus(CALL_BACK);
            close();
        } catch (Exception e) {
            doSavaAndUploadCallData();
            LogUtil.e(TAG, "makeCall,hangup exception:" + e.getMessage());
        }
    }


    /**
     * Uses the default host format unless a non-empty domain is given. For example, number "123"
     * with domain "d" gives "sip:123@d".
     */
    protected String inviteUri(String number, String domain) {
        String invFormat = SIP_INV_FORMAT;
        LogUtil.d(TAG, "number: "+number);
        if(domain != null && !domain.equals(""))
            invFormat = "%s@" + domain;

        String target_domain = String.format(invFormat, number);

        String targetUri = String.format("sip:%s", target_domain);
        return targetUri;
    }

    /**
     * Reads the call info, stores the call id in the stats and, for transaction events only, keeps
     * the whole received SIP message for header parsing. It then hands over to onInvStateChanged.
     * Any exception ends the call through onCallUnknownException.
     */
    @Override
    public void onCallState(OnCallStateParam prm) {
        String rxSipMsg = null;
        try {

            CallInfo ci = mCall.getInfo();

            LogUtil.i(TAG, "onCallState state = " + ci.getState()
                    + ",statevalue="+ ci.getState().swigValue() + ",stateText = " + ci.getStateText()
                    + " ,reason = " + ci.getLastReason());

            if (mKernel != null) {
                mKernel.getVoipCallStat().setCallId(getCallId());
            }

            if (prm.getE().getType() == pjsip_event_id_e.PJSIP_EVENT_TSX_STATE){
                rxSipMsg = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg();
            }

            // Every CALLING event of an outgoing call schedules a check; if the invite is still
            // NULL or CALLING when the check runs, the call is ended.
            if (mCallFrom == WalkieTalkie.CALL_FROM_SELF && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                LogUtil.i(TAG, "schedule check");
                mKernel.scheduleRunnable(new Runnable() {
                    @Override
                    public void run() {
                        checkResponseInterval();
                    }
                }, CHECK_CALL_RESPONSE_INTERVAL);
            }

            // The transaction's status code feeds the stats code flow and the 408/480 timeout
            // test.
            int statusCode = prm.getE().getBody().getTsxState().getTsx().getStatusCode();
            onInvStateChanged(ci, rxSipMsg, false, statusCode);

        } catch (Exception e) {
            onCallUnknownException(e);
        }
    }

    /**
     * Every state report to the Kernel goes through here; with no Kernel it is only logged.
     */
    protected void onCallStateChange(int cid, int from, int to, String param){
        if(mKernel == null) {
            TLog.e(TAG, "kernel is null");
        } else {
            if (mKernel != null) {
                mKernel.onCallStateChange(cid, from, to, param);
            }
        }
    }

    /**
     * Central state machine: it maps the pjsip state string to a call state, updates the shared
     * VoipCallStat on every event, and reports each transition with code, reason, mode, call id
     * and, when present, the time bonus as extra_param.
     */
    protected void onInvStateChanged(CallInfo ci, String rxSipMsg, boolean isFromMediaState, int statusCode)
            throws JSONException {

        // The time bonus and the end-call override in getReason are both parsed from the raw
        // received message, so they are null or unchanged for non-transaction events.
        String timeBonus = findTimeBonus(rxSipMsg);
        String callIdStr = getCallIdStr();
        String reason = getReason(ci, rxSipMsg);
        LogUtil.d(TAG, "onInvStateChanged, state: " + ci.getState() + " ; last reason: " + reason);
        // These two reasons mark the call as C2P for the rest of the call, until close resets the
        // flag.
        if (reason.equals("Switching to C2P") || reason.equals("Session Progress")) {
            isC2P = true;
        }

        VoipCallStat voipCallStat = mKernel.getVoipCallStat();
        voipCallStat.addStatusFlow(ci.getStateText());
        voipCallStat.setCodeFlow("" + statusCode);
        voipCallStat.addInfoFlow(ci.getLastReason());
        voipCallStat.setCallC2XType(isC2P ? 1 : 0);
        // A start time of 0 means unset, so each ring time is recorded only at the first matching
        // reason.
        if (voipCallStat.getRingStartTime() == 0 && VoipCall.isVirtualRing(reason)) {
            long time = new Date().getTime();
            voipCallStat.setRingStartTime(time);
        }
        if (voipCallStat.getRealRingStartTime() == 0 && VoipCall.isRealRing(reason)) {
            long time = new Date().getTime();
            voipCallStat.setRealRingStartTime(time);
        }

        String newPjSipState = ci.getState().toString();

        // Every non-empty reason is recorded as a process step, except in CALLING.
        if (!"".equals(ci.getLastReason()) && ci.getLastReason() != null
                && !PJSIP_INV_STATE_CALLING.equals(newPjSipState)) {
            CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                    , ci.getLastReason());
        }

        //CALLING,
        if(PJSIP_INV_STATE_CALLING.equals(newPjSipState)) {
            // 呼叫状态
            mCallState = CALL_STATUS_CALLING;
            // Stats progress label; ringing and talking follow in later states.
            voipCallStat.setLastState("before ringing");

            JSONObject param = new JSONObject();
            param.put("code", 100);
            param.put("reason", ci.getLastReason());
            param.put("mode", isCallBack ? 1 : 0);
            if (callIdStr != null) {
                param.put("call_id", callIdStr);
            }
            if (timeBonus != null) {
                param.put("extra_param", timeBonus);
            }
            // Reports the previous state to CALLING with code 100.
            onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());


        }
        //EARLY,
        else if(PJSIP_INV_STATE_EARLY.equals(newPjSipState)) {
            // 震铃状态
            mCallState = CALL_STATUS_RINGING;
            voipCallStat.setLastState("ringing");
            // Audio focus is requested once ringing starts and again on confirm; it is released on
            // disconnect.
            AudioUtils.requestAudioFocus(CALL_BACK);

            JSONObject param = new JSONObject();
            param.put("code", 180);
            param.put("reason", ci.getLastReason());
            param.put("mode", isCallBack? 1 : 0);
            if (callIdStr != null) {
                param.put("call_id", callIdStr);
            }
            if (timeBonus != null) {
                param.put("extra_param", timeBonus);
            }
            onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

        }
        //CONNECTING,
        else if(PJSIP_INV_STATE_CONNECTING.equals(newPjSipState)){
            // CONNECTING only records the step; mCallState and the listeners are left unchanged.
            CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                    , ci.getLastReason());

        }
        //CONFIRMED,
        else if(PJSIP_INV_STATE_CONFIRMED.equals(newPjSipState)) {
            // 通话状态
            setStreamPostkidAddr(ci);
            // Starts in the current hands-free mode; later changes arrive through
            // onAudioSpeakerModeChange.
            mCall.setCallSpeaker(AudioUtils.isHandsFree(mCtx));
            mCallState = CALL_STATUS_TALKING;
            AudioUtils.requestAudioFocus(CALL_BACK);

            JSONObject param = new JSONObject();
            param.put("code", 200);
            param.put("reason", ci.getLastReason());
            param.put("mode", isCallBack ? 1 : 0);
            if (callIdStr != null) {
                param.put("call_id", callIdStr);
            }
            if (timeBonus != null) {
                param.put("extra_param", timeBonus);
            }
            onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

            // setStreamPostkidAddr has usually taken the first sample already, so this runs only
            // if that poll did not store one.
            if (lastMediaRxPkt < 0) {
                checkNoRtp();
            }
        }
        //DISCONNECTED,
        else if (PJSIP_INV_STATE_DISCONNECTED.equals(newPjSipState)) {
            // The guard stops a second report when hangUp, makeCall, checkResponseInterval or the
            // exception handler already marked the call DISCONNECTED.
            if (mCallState != CALL_STATUS_DISCONNECTED) {
                AudioUtils.releaseAudioFocus(CALL_BACK);
                mCallState = CALL_STATUS_DISCONNECTED;

                JSONObject param = new JSONObject();
                // Checked in order against the reason, which may have been replaced by the
                // server's end-call code. For example, "Request Terminated" gives 601, "Connection
                // timed out" gives 606, and an unlisted reason with status 480 also gives 606.
                if ("Request Terminated".equals(reason)) {
                    param.put("code", 601);
                } else if ("Decline".equals(reason)) {
                    param.put("code", 602);
                } else if ("Normal call clearing".equals(reason)) {
                    param.put("code", 603);
                } else if ("Decline".equals(reason)) {
                    param.put("code", 604);
                } else if ("No User Response".equals(reason)){
                    param.put("code", 605);
                } else if (Arrays.asList(timeoutReasons).contains(reason)
                        || isTimeoutStatusCode(statusCode)) {
                    // 拨号超时
                    param.put("code", 606);
                } else {
                    param.put("code", 999);
                }
                param.put("reason", reason);
                param.put("mode", isCallBack ? 1 : 0);
                if (callIdStr != null) {
                    param.put("call_id", callIdStr);
                }

                // On a callback call, "Busy here" counts as success: it is reported as 486 and the
                // ring times are set to now.
                if ("Busy here".equals(reason) && isCallBack) {
                    param.put("code", 486);
                    param.put("reason", "Busy here");
                    voipCallStat.addInfoFlow("callbacksuccess");
                    voipCallStat.setRingStartTime(new Date().getTime());
                    voipCallStat.setRealRingStartTime(new Date().getTime());
                    voipCallStat.addStatusFlow("callbacksuccess");
                    voipCallStat.setFinalBev("callbacksuccess");

                } else if (!(reason.equals("Normal call clearing")
                        || reason.equals("Request Terminated")
                        || reason.equals("No User Response"))) {
                    voipCallStat.setFinalBev("" + parseErrorCode(reason));
                    param.put("error_code", parseErrorCode(reason));
                } else {
                    voipCallStat.setFinalBev(reason);
                }

                if (timeBonus != null) {
                    param.put("extra_param", timeBonus);
                }
                // Uploads while mCall still exists, then clears the callback flag before close, so
                // close passes no CallbackInfo here.
                doSavaAndUploadCallData();
                if (isCallBack) {
                    isCallBack = false;
                }

                onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());
                close();
            }
        } else {
            LogUtil.d(TAG, "enter default, sth bad happened!");
        }

        // Updated after every event, including unrecognised states.
        oldPjSipState = newPjSipState;
        oldCallState = mCallState;
    }

    /**
     * Linear search of the timeout codes, 408 and 480.
     */
    private boolean isTimeoutStatusCode(int statusCode) {
        for (int code : timeoutStatusCode) {
            if (code == statusCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the library's last reason. On DISCONNECTED with a received message, a line
     * starting with the end-call key replaces it: one character after the key is skipped, the next
     * five are taken and trimmed. For example, key plus " 40401" gives "40401". Lines shorter than
     * key plus 6 are ignored, the last matching line wins, and a null reason becomes "".
     */
    protected String getReason(CallInfo ci, String rxSipMsg) {
        String reason = ci.getLastReason();

        if (rxSipMsg != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            final String X_CALL_CODE_KEY = "X-DalteDex-End-Call:";
            String[] lineContent = rxSipMsg.split("\r\n");
            for (int i = 0; i < lineContent.length; i++) {
                // skip the key and the following space, then take the 5-character code
                if (lineContent[i] != null && lineContent[i].startsWith(X_CALL_CODE_KEY) && lineContent[i].length() >= X_CALL_CODE_KEY.length() + 6) {
                    reason = lineContent[i].substring(X_CALL_CODE_KEY.length() + 1, X_CALL_CODE_KEY.length() + 6).trim();
                }
            }
        }

        if (reason == null) {
            reason = "";
        }

        return reason;
    }

    /**
     * A fresh VoipCallStat is started only when this call id differs from the Kernel's previous
     * one; the old stats are saved first. This way a repeated call for the same id keeps its
     * stats. The call is then answered with 180 Ringing, plus the invite header when converting
     * from C2P.
     */
    public void onIncomingCall(boolean isC2PConvert) {
        if (mCall != null) {
            CallInfo ci = null;
            String callId = null;
            try {
                ci = mCall.getInfo();
                callId = ci.getCallIdString().trim();
            }catch (Exception e){
                //Do nothing here
            }
            if((mKernel != null && mKernel.getPreCallIdString() == null) || !mKernel.getPreCallIdString().equals(callId)) {
                if (mKernel.getVoipCallStat() != null){
                    mKernel.saveCallStatInfo();
                }
                // C2X type 2 marks a C2P-converted incoming call; checkResponseInterval attaches
                // quality only for types 0 and 1.
                VoipCallStat voipCallStat = new VoipCallStat(WalkieTalkie.getContext());
                if (isC2PConvert) {
                    voipCallStat.setCallC2XType(2);
                }
                voipCallStat.setRingStartTime(new Date().getTime());
                voipCallStat.setRealRingStartTime(new Date().getTime());
                voipCallStat.setCallType(1);
                String acocuntNum =
                        PrefEssentialUtil.getKeyString("phone_number"," noaccount");
                if (!acocuntNum.equals("")) {
                    voipCallStat.setCallee(acocuntNum.substring(1));
                }
                if(ci != null && ci.getCallIdString() != null && callId != null) {
                    voipCallStat.setCallId(ci.getCallIdString());
                }

                String incomingNumber = getPhoneNumber();
                if (incomingNumber != null && !incomingNumber.equals("")) {
                    // The parsed caller number also loses its first character before being stored.
                    voipCallStat.setCaller(incomingNumber.substring(1));
                }
                mKernel.setVoipCallStat(voipCallStat);
            }

            // Incoming calls are never callbacks.
            isCallBack = false;
            CallOpParam co = new CallOpParam(true);
            co.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            if (isC2PConvert) {
                SipHeader h = new SipHeader();
                h.setHName(C2PC2C_HEADER_NAME);
                h.setHValue(String.format("type=c2ptoc2c;hangup=true"));
                co.getTxOption().getHeaders().add(h);
            }
            try {
                // collect the call process
                CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr()
                        , CALL_PROCESS_ON_INCOMING_CALL);
                mCall.answer(co);
            } catch(Exception e) {
                LogUtil.e(TAG, "acceptCall ring exception:" + e.getMessage());
            }

        }
    }

    /**
     * The sound device is set before answering. If that fails, recordSoundErr reports the failure
     * and closes the call, which is never answered; otherwise it answers with 200 OK.
     */
    public void acceptCall(int cid) {

        try {
            mKernel.setSoundDevice();
        }catch (Exception e){
            LogUtil.e(TAG, "makeCall,setSoundDevice exception:" + e.getMessage());
            recordSoundErr();
            return;
        }
        CallOpParam co = new CallOpParam(true);
        co.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            // collect the call process
            CallProcessUsageCollector.onCallProcessStateChanged(getCallIdStr(),
                    CALL_PROCESS_ACCEPT_CALL);
            mCall.answer(co);
        } catch(Exception e) {
            LogUtil.e(TAG, "acceptCall ok exception:" + e.getMessage());
        }

    }

    /**
     * Stops and deletes the tone generator, deletes the wrapper, asks the Kernel to remove the
     * call, unregisters the audio listener and resets the per-call flags. The numbers are swapped
     * for incoming calls, where mCalleeNum holds this device's number. In both cases the
     * CallbackInfo gets this device's number first and the remote number second.
     */
    protected void close() {
        LogUtil.d(TAG, "close");
        if (mToneGen != null) {
            try {
                mToneGen.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The generator is deleted even if stop threw.
            mToneGen.delete();
            mToneGen = null;
        }
        if (mCall != null) {
            mCall.delete();
            mCall = null;
        }
        if(mCallFrom == WalkieTalkie.CALL_FROM_SELF) {
            mKernel.removeCall(cid, isCallBack ? new CallbackInfo(mCallerNum, mCalleeNum) : null);
        } else {
            mKernel.removeCall(cid, isCallBack ? new CallbackInfo(mCalleeNum, mCallerNum) : null);
        }
        AudioUtils.setCallAudioChangeListener(null);
        isCallBack = false;
        isC2P = false;
        callStartTime = -1;
    }

    /**
     * Returns null after close or when getInfo throws, without logging a stack trace.
     */
    public String getCallId() {
        String callid = null;
        if (mCall != null) {
            try {
                CallInfo callInfo = mCall.getInfo();
                if (callInfo != null) {
                    callid = callInfo.getCallIdString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return callid;
    }

    /**
     * Also returns null after close: the null mCall throws inside the try and the catch returns
     * null, with a printed stack trace.
     */
    protected String getCallIdStr() {
        String callid = null;
        try {
            if(mCall.getInfo() != null ) {
                callid = mCall.getInfo().getCallIdString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callid;
    }

    /**
     * Matches the header name case-insensitively but returns the value in its original case, taken
     * after exactly "name: ". For example, the line "X-Time-Bonus: 60" gives "60". The first match
     * wins, and an empty or null message gives null.
     */
    protected String findTimeBonus(String msg) {

        String s = null;
        if (msg == null || msg.isEmpty()) {
            return s;
        }
        String headerTag = "x-time-bonus: ";
        String[] headers = msg.split("\r\n");
        for (String h : headers) {
            String tempHeader = h.toLowerCase();
            if (tempHeader.startsWith(headerTag)) {
                return h.substring(headerTag.length());
            }
        }
        return s;
    }

    /**
     * Runs its setup only on the first confirm. The comma-separated preference list is shuffled
     * and joined with ';' (for example "a,b,c" may become "c;a;b") and passed with the first media
     * index and the change-interval and receive-rate constants. It also resets call quality, marks
     * the stats as answered and talking, and sets the talk start time.
     */
    protected void setStreamPostkidAddr(CallInfo ci) {
        if (firstConfirm) {
            if (ci.getMedia() != null && ci.getMedia().get(0) != null) {
                String postkidRank = "";
                String postkidList = PrefUtil.getKeyString("pjsip_postkids_list", "");
                String[] postkidsArray = postkidList.split(",");
                if (postkidList != null && postkidsArray.length > 0) {
                    List<String> list = Arrays.asList(postkidsArray);
                    Collections.shuffle(list);
                    for (String a : list) {
                        postkidRank += a;
                        postkidRank += ";";
                    }
                    // An empty preference splits into one empty entry, which gives ";" and trims
                    // to "".
                    postkidRank = postkidRank.substring(0, postkidRank.length() - 1);
                    LogUtil.i("postkid", "postkidRank: " + postkidRank);
                    mCall.setStreamPostkidAddr(ci.getMedia().get(0).getIndex(), postkidRank
                            , VoipConstant.VOIP_POSTKID_CHANGE_INTERVAL, VoipConstant.VOIP_GOOD_RECV_RATE_THRESHOLD);
                }
            }
            if (mKernel.getVoipCallStat().getVoipCallQuality() != null) {
                mKernel.getVoipCallStat().getVoipCallQuality().reset();
            }
            mKernel.getVoipCallStat().setLastState("talking");
            mKernel.getVoipCallStat().setIsAnswer(1);
            mKernel.getVoipCallStat().setTalkStartTime(new Date().getTime());
            firstConfirm = false;
        }

        if (lastMediaRxPkt < 0) {
            checkNoRtp();
        }
    }
    /**
     * Polls while the invite is CONFIRMED. It compares the received packet count with the last
     * sample and hangs up with CODE_NO_RTP if the count has not changed. For example, reading 500
     * and then 500 again one interval later ends the call; reading 500 and then 620 reschedules
     * the poll. Polling stops when the call is no longer confirmed, mCall is gone or an error
     * occurs.
     */
    protected void checkNoRtp() {
        if (mKernel != null && mCall != null && mCall.getId() >= 0) {
            try {
                CallInfo ci = mCall.getInfo();
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    long idx = ci.getMedia().get(0).getIndex();
                    long nowPkt = mCall.getStreamStat(idx).getRtcp().getRxStat().getPkt();
                    LogUtil.i(TAG, "now pkt is " + nowPkt);
                    if (lastMediaRxPkt == nowPkt) {
                        LogUtil.i(TAG, "No RTP in 30. hangup!");
                        VoipCallQuality voipCallQuality = mCall.collectCallStat();
                        voipCallQuality.setBadCallQualityCBCnt(badCallQualityCBCnt);
                        voipCallQuality.setBadCallQualityDingCnt(badCallQualityDingCnt);
                        hangUp(WalkieTalkie.CODE_NO_RTP);
                    } else {
                        lastMediaRxPkt = nowPkt;
                        mKernel.scheduleRunnable(new Runnable() {
                            @Override
                            public void run() {
                                checkNoRtp();
                            }
                        }, CHECK_NO_RTP_INTERVAL);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "checknoRtp exception:" + e.getMessage());
            }
        }
    }


    /**
     * Runs after the response delay. If the invite is still NULL or CALLING and the call is not
     * already disconnected, it records "state call error", reports a disconnect with
     * ERR_STATE_CALL_ERROR and closes. Any exception is only logged.
     */
    public void checkResponseInterval() {
        LogUtil.i(TAG, "start checkResponseInterval");
        if (mCall != null && mCallState != CALL_STATUS_DISCONNECTED) {
            try {
                pjsip_inv_state state = mCall.getInfo().getState();
                if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                    if(mKernel != null && mKernel.getVoipCallStat() != null){
                        mKernel.getVoipCallStat().addInfoFlow("state call error");
                        // 1001 is stored only when no final behaviour has been recorded yet, so an
                        // earlier, more specific one is kept.
                        if (mKernel.getVoipCallStat().getFinalBev().equals("")){
                            mKernel.getVoipCallStat().setFinalBev("1001");
                        }
                    }
                    if((mKernel != null && mKernel.getVoipCallStat() != null)
                            &&( mKernel.getVoipCallStat().getCallC2XType() == 0 ||
                            mKernel.getVoipCallStat().getCallC2XType() == 1)) {
                        VoipCallQuality voipCallQuality = mCall.collectCallStat();
                        if (voipCallQuality != null) {
                            voipCallQuality.setBadCallQualityCBCnt(badCallQualityCBCnt);
                            voipCallQuality.setBadCallQualityDingCnt(badCallQualityDingCnt);
                            mKernel.getVoipCallStat().setVoipCallQuality(voipCallQuality);
                        }
                    }
                    JSONObject param = new JSONObject();
                    param.put("code", 999);
                    param.put("reason", "state call error");
                    param.put("mode", !isCallBack ? 0 : 1 );
                    if (getCallIdStr() != null) {
                        param.put("call_id", getCallIdStr());
                    }
                    param.put("error_code", VoipCall.ERR_STATE_CALL_ERROR);
                    onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
                    mCallState = CALL_STATUS_DISCONNECTED;
                    if (isCallBack) {
                        isCallBack = false;
                    }
                    close();
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "checkResponseInterval exception " + e.getMessage());
            }
        }
    }

    /**
     * Common end for unexpected errors. The state is set first, so the report goes from
     * DISCONNECTED to DISCONNECTED. The call is closed without uploading stats here.
     */
    public void onCallUnknownException(Exception e) {
        LogUtil.e(TAG, "onCallUnknownException: " + e.getMessage());
        e.printStackTrace();
        JSONObject param = new JSONObject();
        try {
            param.put("code", 999);
            param.put("reason", "call unknown exception");
            if (getCallIdStr() != null) {
                param.put("call_id", getCallIdStr());
            }
            param.put("mode", isCallBack ? 1 : 0);
            param.put("error_code", VoipCall.ERR_REASON_UNKNOWN_EXCEPTION_INVITE);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        mCallState = CALL_STATUS_DISCONNECTED;
        onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
        if (isCallBack) {
            isCallBack = false;
        }
        close();
    }


    /**
     * The first matching branch wins, and "Declined" and "Decline" are separate reasons. For
     * "Declined", the time since callStartTime decides: 3000 ms gives the quick-decline code,
     * 10000 ms the long one. Unlisted reasons give ERR_DEFAULT.
     */
    protected int parseErrorCode(String reason) {

        int err;

        if (reason.startsWith("Media init error")) {
            err = VoipCall.ERR_CORE_MEDIA_INIT_ERR;
        }
        else if (reason.equals("Request Timeout")) {
            err = VoipCall.ERR_REASON_REQUEST_TIMEOUT;
        }
        else if (reason.equals("Connection reset by peer")) {
            err = VoipCall.ERR_REASON_CONNECTION_RESET_BY_PEER;
        }
        else if(reason.contains("End of file")) {
            err = VoipCall.ERR_REASON_EOF;
        }
        else if (reason.equals("Broken pipe")) {
            err = VoipCall.ERR_REASON_BROKE_PIPE;
        }
        else if ("Declined".equals(reason)) {
            long nowETime = SystemClock.elapsedRealtime();
            if ((nowETime - callStartTime) < 8000) { //ms
                err = VoipCall.ERR_REASON_QUICK_DECLINED;
            }
            else {
                err = VoipCall.ERR_REASON_LONG_DECLINED;
            }
        }
        else if ("Service Unavailable".equals(reason)) { //503
            err = VoipCall.ERR_REASON_SERVICE_UNAVAILABLE;
        }
        else if ("Connection timed out".equals(reason)) {
            err = 2004;
        }
        else if ("Version Expired".equals(reason)) {
            err = 4006;
        }
        else if ("Authentication Failed".equals(reason) || "User unknown".equals(reason)) {
            err = 4010;
        }
        else if ("Forbidden".equals(reason)) {
            err = VoipCall.ERR_REASON_FORBIDDEN;
        }

        else if (reason.contains("Loop Detected")){
            err = VoipCall.ERR_REASON_LOOP_DETECTED;
        }
        else if (reason.equals("can't find target")) {
            err = 2003;
        }
        else if (reason.startsWith("Transport failure")) {
            err = VoipCall.ERR_CORE_TRANSPORT_FAILURE;
        }
        else if (reason.equals("Server Maintain")) {
            err = VoipCall.ERR_REASON_SERVER_MAINTAIN;
        }
        else if (reason.equals("Flow failed")) {
            err = VoipCall.ERR_REASON_FLOW_FAILED;
        }
        else if ("Busy Everywhere".equals(reason)) {
            err = VoipCall.ERR_REASON_BUSY_EVERYWHERE;
        }
        else if ("connect to turn server timeout".equals(reason)) {
            err = VoipCall.ERR_STATE_CANT_TOUCH_TURN;
        }
        else if ("Request Timeout".equals(reason)) {
            err = VoipCall.ERR_REASON_REQUEST_TIMEOUT;
        }
        else if ("Black List".equals(reason)) {
            err = VoipCall.ERR_REASON_BLACKLIST;
        }
        else if ("Bad Request".equals(reason)) { //400
            err = VoipCall.ERR_REASON_BAD_REQUEST;
        }
        else if ("wait for result timeout".equals(reason)) {
            err = VoipCall.ERR_REASON_WAIT_FOR_RESULT_TIMEOUT;
        }
        else if ("wait for trying timeout".equals(reason)) {
            err = VoipCall.ERR_REASON_WAIT_FOR_TRYING_TIMEOUT;
        }
        else if ("Country Offline".equals(reason)) {
            err = VoipCall.ERR_REASON_COUNTRY_OFFLINE;
        }
        else if ("Country Unsupported".equals(reason)) {
            err = VoipCall.ERR_REASON_COUNTRY_UNSUPPORT;
        }
        else if ("Excessive Calls".equals(reason)) {
            err = VoipCall.ERR_REASON_EXCESSIVE_CALLS;
        }
        else if ("Invalid Caller".equals(reason)) {
            err = VoipCall.ERR_REASON_INVALID_CALLER;
        }
        else if ("Harassing".equals(reason)) {
            err = VoipCall.ERR_REASON_HARASSING;
        }
        else if ("limit".equals(reason)) {
            err = VoipCall.ERR_BYE_LIMIT;
        }
        else if ("Fixed Number Unsupported".equals(reason)) {
            err = VoipCall.ERR_CALLEE_NUMBER_UNSUPPORT;
        }
        else if ("Callee Type Unsupported".equals(reason)) {
            err = VoipCall.ERR_CALLEE_TYPE_UNSUPPORT;
        }
        else if ("Callee User Offline".equals(reason)) {
            err = VoipCall.ERR_CALLEE_OFFLINE;
        }
        else if ("Callee User Is Not TouchPal".equals(reason)) {
            err = VoipCall.ERR_REASON_CALLEE_TOUCHPAL;
        }
        else if ("Caller location info empty".equals(reason)) {
            err = VoipCall.ERR_REASON_CALLER_LOCATION;
        }
        else if ("Gone".equals(reason)) {  //410
            err = VoipCall.ERR_REASON_GONE;
        }
        else if ("Decline".equals(reason)) {
            err = VoipCall.ERR_REASON_DECLINE;
        }
        else if ("Network is unreachable".equals(reason)) {
            err = VoipCall.ERR_REASON_NETWORK_UNREACHED;
        }
        else if ("Call Not Allow".equals(reason)) {
            err = VoipCall.ERR_REASON_CALL_NOT_ALLOW;
        }
        else if ("Caller only c2c".equals(reason)) {
            err = VoipCall.ERR_REASON_CALLER_ONLY_C2C;
        }
        else {
            err = VoipCall.ERR_DEFAULT;
        }
        return err;
    }

    public void startRecord(String filename) {
        try {
            // Creates the parent directory if needed and gives up when the path has no parent or
            // mkdirs fails.
            File filePath = new File(filename);
            File dirPath = filePath.getParentFile();
            if (dirPath == null) {
                LogUtil.e(TAG, "startRecord, invalid dir");
                return;
            }

            if (!dirPath.exists()) {
                boolean ok = dirPath.mkdirs();
                if (!ok) {
                    LogUtil.e(TAG, "startRecord, mkdir failed");
                    return;
                }
            }

            LogUtil.d(TAG, "startRecord, dirPath:" + dirPath.getAbsolutePath()
                    + " absoluteFileName:" + filePath.getAbsolutePath());

            mIsRecording = true;
            // Any earlier recorder is deleted first, so only one file is written at a time.
            if (mRecorder != null) {
                mRecorder.delete();
                mRecorder = null;
            }

            mRecorder = new AudioMediaRecorder();
            mRecorder.createRecorder(filePath.getAbsolutePath());
            // Record it
            AudioMedia media = mKernel.getEndpoint().audDevManager().getCaptureDevMedia();
            if (media != null) {
                media.startTransmit(mRecorder);
            }
            if (mCall != null) {
                Media m = mCall.getMedia(0);
                if (m != null) {
                    AudioMedia am = AudioMedia.typecastFromMedia(m);
                    am.startTransmit(mRecorder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsRecording = false;
        }
    }

    /**
     * Disconnects both sources before deleting the recorder. It does nothing beyond clearing the
     * flag when no recorder exists.
     */
    public void stopRecord() {
        LogUtil.d(TAG, "stopRecord");
        try {
            mIsRecording = false;

            if (mRecorder != null) {
                AudioMedia media = mKernel.getEndpoint().audDevManager().getCaptureDevMedia();
                if (media != null) {
                    media.stopTransmit(mRecorder);
                }
                if (mCall != null) {
                    Media m = mCall.getMedia(0);
                    if (m != null) {
                        AudioMedia am = AudioMedia.typecastFromMedia(m);
                        am.stopTransmit(mRecorder);
                    }
                }
                mRecorder.delete();
                mRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when answering fails on the sound device: it reports code 999 with the sound-device
     * error, stores final behaviour "1018", uploads and closes.
     */
    private void recordSoundErr(){
        JSONObject param = new JSONObject();
        try {
            param.put("code", 999);
            param.put("reason", "sound device error");
            param.put("mode", 0);
            if (getCallIdStr() != null) {
                param.put("call_id", getCallIdStr());
            }
            param.put("error_code", VoipCall.ERR_REASON_SOUND_DEVICE_FAULT);
            onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
            mCallState = CALL_STATUS_DISCONNECTED;
            if (isCallBack) {
                isCallBack = false;
            }
            if (mKernel != null) {
                mKernel.getVoipCallStat().setCodeFlow(String.valueOf(999));
                mKernel.getVoipCallStat().setFinalBev("1018");
            }
            doSavaAndUploadCallData();
            close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applied only while TALKING; before that, the confirm step sets the speaker from
     * AudioUtils.isHandsFree.
     */
    @Override
    public void onAudioSpeakerModeChange(boolean isSpeaker) {
        if (mCallState == CALL_STATUS_TALKING) {
            TLog.i(TAG, "onAudioSpeakerModeChange isSpeaker " + isSpeaker);
            mCall.setCallSpeaker(isSpeaker);
        }
    }

    /**
     * Collects the call's quality, adds both bad-quality counters, saves it into the shared stats
     * and uploads the stat list through the WalkieTalkie callback. It needs mCall, so callers run
     * it before close.
     */
    private void doSavaAndUploadCallData() {
        TLog.i(TAG, "doSavaAndUploadCallData");
        if( mCall == null) {
            TLog.e(TAG, "doSavaAndUploadCallData call is null!");
            return;
        }
        VoipCallQuality callQuality = mCall.collectCallStat();
        if (callQuality != null) {
            callQuality.setBadCallQualityCBCnt(badCallQualityCBCnt);
            callQuality.setBadCallQualityDingCnt(badCallQualityDingCnt);
            mKernel.getVoipCallStat().setVoipCallQuality(callQuality);
        }
        mKernel.saveCallStatInfo();
        if (WalkieTalkie.getCallback() != null) {
            WalkieTalkie.getCallback().uploadVoipState(LogUtil.getVoipCallStatLst());
        }
    }
}
