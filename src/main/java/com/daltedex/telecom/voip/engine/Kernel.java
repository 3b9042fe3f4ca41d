/*
 * Runs a dedicated worker thread that owns the VoipEndpoint. In run() it polls that endpoint and
 * executes tasks that other threads post through runInWorkThread, one at a time through a single
 * slot guarded by this object's monitor. Registration is tracked by a four-value status that
 * changes through changeKernelStatus, whose leave and enter hooks tell the calls in mAllCalls and
 * the IKernelNotify listener whether the service is online. Calls are kept in mAllCallsReversed
 * under either a peer id or the decimal string of an integer cid, and most per-call methods look a
 * call up by cid and forward to it. Call statistics accumulate in one VoipCallStat, which
 * saveCallStatInfo flushes to a JSON record when a new call replaces it or a call ends. Endpoint
 * callbacks arrive through the listener interfaces and are mostly forwarded, while outgoing SIP
 * requests and the callback invite string are built here.
 */
package com.daltedex.telecom.voip.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.VoipCall;
import com.daltedex.telecom.voip.VoipCallQuality;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.baker.BakerMessageType;
import com.daltedex.telecom.voip.engine.facility.IWorkerThreadTaskRunner;
import com.daltedex.telecom.voip.model.PJSIPCSeqManager;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;
import com.daltedex.telecom.voip.util.VoipCoreUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioDevInfo;
import org.pjsip.pjsua2.AudioDevInfoVector;
import org.pjsip.pjsua2.AudioRawDataParam;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CarrierParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.SendArbitraryMessageParam;
import org.pjsip.pjsua2.SendInfoRequestParam;
import org.pjsip.pjsua2.SendQueryMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_state;
import org.pjsip.pjsua2.pjsua_vid_fps;
import org.pjsip.pjsua2.pjsua_vid_resolution;

/**
 * The constructor calls start(), so this thread is already looping in run() before any endpoint
 * exists. Until an endpoint is created it only sleeps on its own monitor, waking for posted tasks
 * or a notify.
 */
public class Kernel extends Thread implements EndpointListener, AudioRawDataListener, IWorkerThreadTaskRunner {

    private static final String TAG = "Kernel";

    /**
     * Passed to notifyCalls and onOnlineStateChange. enterIdle sends CONNECTED; leaveIdle,
     * enterNetworkError and enterStop send DISCONNECTED.
     */
    public static final boolean CONNECTED = true;
    public static final boolean DISCONNECTED = false;

    /**
     * Values of mStatus. changeKernelStatus moves between them and runs the matching hooks, but
     * doReconnect and onTransportState also assign mStatus directly, which skips those hooks and
     * their notifications.
     */
    public static final int STATUS_STOP = 0;
    public static final int STATUS_REGISTERING = 1;
    public static final int STATUS_IDLE = 2;
    public static final int STATUS_NETWORK_ERROR = 3;
    private static final String CONTENT_TYPE_OFFLINE_VOICE = "application/json;schema=talk";
    /**
     * Content type of every arbitrary message from both sendMessage overloads, including the
     * offline voice messages routed through sendOfflineVoiceMsg.
     */
    private static final String CONTENT_TYPE_ARBITRARY_MESSAGE = "application/json;schema=andes-system";
    /**
     * Content type of the carrier query built by sendQueryMessage.
     */
    private static final String CONTENT_TYPE_QUERY_CARRIER = "application/json;schema=query-carrier";
    /**
     * Keys of the carrier query body; sendQueryMessage fills them with version 1.1 and operate
     * query-carrier.
     */
    private static final String KEY_QUERY_VERSION = "version";
    private static final String KEY_QUERY_OPERATE = "operate";

    /**
     * Single-slot hand-off between runInWorkThread and run(). It is read and written only while
     * holding this object's monitor, and a non-null value means a task is posted that the worker
     * has not yet taken.
     */
    private WorkThreadTask mWorkThreadTask;
    private UserInfo mUserInfo;
    private VoipEndpoint mEndpoint = null;
    private int mStatus = STATUS_STOP;
    /**
     * mCallStatus and mCid describe the one call the kernel treats as current. onCallStateChange
     * updates them, and isCalling, onNetworkChange and eventAuthenticateFailed read them. mCid
     * starts at -1, which the mCid > 0 test in onNetworkChange treats as no call.
     */
    private int mCallStatus = FreeCall.CALL_STATUS_IDLE;
    private int mCid = -1;
    /**
     * Receiver of kernel events. onCallStateChange and onCallQualityChange check it for null, but
     * most other event methods call it directly, so it must be non-null while the kernel runs.
     */
    private IKernelNotify mNotifyListener = null;
    private Context mAppCtx;

    private AppInfo mAppInfo;

    private boolean mForeGround = true;
    private TimerHandler mRetryTimerHandle = null;
    /**
     * mAllCalls holds the calls registered through addCall, and notifyCalls walks only this set.
     * mAllCallsReversed maps both peer ids (from addCall) and cid strings (from makeCall, incoming
     * calls and callbacks) to calls, so calls stored only by cid are not reached by notifyCalls.
     */
    private Set<IKernelCall> mAllCalls = new HashSet<>();
    private Map<String, IKernelCall> mAllCallsReversed = new HashMap<>();
    /**
     * Edge address and port last applied by updateEdgeServer. A repeat of the same pair is skipped
     * unless the kernel is in network error; doReconnect does not update these fields.
     */
    private String lastEdgeAddr = "";
    private int lastEdgePort = 0;
    /**
     * True while the endpoint's deinit runs on the worker thread, so the polling step in run() is
     * skipped during teardown.
     */
    private boolean deinitling = false;
    /**
     * Set when doReconnect is requested while registration is in progress. onRegisterStateChanged
     * clears it on success, or replays one reconnect when that registration fails.
     */
    private boolean regPending = false;
    /**
     * lastTransportState and currentTp let onTransportState drop repeated callbacks and tell
     * whether a shutdown or disconnect concerns the transport last seen connected; an empty
     * currentTp means none is recorded.
     */
    private pjsip_transport_state lastTransportState;
    private String currentTp = "";
    /**
     * Statistics of the current call. getVoipCallStat creates it on demand, setVoipCallStat
     * replaces it, and saveCallStatInfo flushes it and sets it back to null.
     */
    private VoipCallStat voipCallStat;
    /**
     * Shared camera manager. It is handed the endpoint when one is created and receives camera
     * switch requests from setOption.
     */
    private CameraManager mCameraManager = CameraManager.getInstance();

    /**
     * Call id of the last flushed stat record, set by saveCallStatInfo and open to callers through
     * the setter.
     */
    private String preCallIdString;

    public void setPreCallIdString(String callIdString) {
        preCallIdString = callIdString;
    }

    public String getPreCallIdString() {
        return preCallIdString;
    }

    /**
     * Never returns null. After a flush it creates a fresh stat and attaches it to the endpoint's
     * log writer, so the kernel and the writer update the same object. If no endpoint exists yet,
     * the field is passed to the VoipEndpoint constructor in startRegisterTransaction instead.
     */
    public VoipCallStat getVoipCallStat() {
        if (voipCallStat == null) {
            voipCallStat = new VoipCallStat(WalkieTalkie.getContext());
            LogUtil.e(TAG, "getVoipCallStat new object");
            if (mEndpoint != null && mEndpoint.getLogWriter() != null) {
                mEndpoint.getLogWriter().setVoipCallStat(voipCallStat);
            }
        }
        return voipCallStat;
    }

    /**
     * Flushes the stat being replaced first, so starting a new call in makeCall keeps the previous
     * call's record instead of dropping it. It then points the log writer at the new object.
     */
    public void setVoipCallStat(VoipCallStat stat) {
        if (voipCallStat != null) {
            saveCallStatInfo();
        }
        this.voipCallStat = stat;
        if (mEndpoint != null && mEndpoint.getLogWriter() != null) {
            mEndpoint.getLogWriter().setVoipCallStat(stat);
        }
    }

    /**
     * Turns the current stat into one JSON record, stores it through LogUtil.addVoipCallStat and
     * clears the field, so the next getVoipCallStat starts an empty record. With no stat nothing
     * is stored, and two calls in a row store only one record because the second finds the field
     * null.
     */
    public void saveCallStatInfo() {
        LogUtil.d("VOIPENGINE", "saveCallStatInfo");
        if (voipCallStat == null) {
            LogUtil.d("VOIPENGINE", "saveCallStatInfo no call stat");
        }
        if (voipCallStat != null) {
            JSONObject jo = new JSONObject();
            try {
                // The finish time is the moment of the flush, not a time reported by the call.
                voipCallStat.setFinishTime(new Date().getTime());
                // Remembered here so the id stays available after the field is cleared below.
                preCallIdString = voipCallStat.getCallId();
                jo.put("callId", voipCallStat.getCallId());
                jo.put("callType", voipCallStat.getCallType());
                jo.put("infoFlow", voipCallStat.getInfoFlow());
                jo.put("postKidsFlow", voipCallStat.getPostKidsFlow());
                jo.put("gapStat", voipCallStat.getGapStat());
                jo.put("invalidInfo", voipCallStat.getInvalidGpInfo());
                jo.put("statusFlow", voipCallStat.getStatusFlow());
                jo.put("channel", voipCallStat.getChannelcode());
                jo.put("ver", voipCallStat.getAppversion());
                jo.put("imei", voipCallStat.getImei());
                jo.put("edge", voipCallStat.getEdgeIp());
                jo.put("callbackincoming", voipCallStat.getIncmoingNumber());
                jo.put("callbackType", voipCallStat.getCallbackType());
                jo.put("mac", voipCallStat.getMacAddress());
                jo.put("networkName", voipCallStat.getNetworkName());
                jo.put("networkType", voipCallStat.getNetworkType());
                jo.put("caller", voipCallStat.getCaller());
                jo.put("callee", voipCallStat.getCallee());
                jo.put("wifiBssid", voipCallStat.getWifiBssid());
                jo.put("callC2X", voipCallStat.getCallC2XType());
                jo.put("isAnswered", voipCallStat.getIsAnswer());
                jo.put("finalBev", voipCallStat.getFinalBev());
                jo.put("isRoaming", voipCallStat.getIsRoaming());
                jo.put("city", voipCallStat.getCity());
                jo.put("latitude", voipCallStat.getLatitude());
                jo.put("longitude", voipCallStat.getLongitude());
                jo.put("inviteStart", voipCallStat.getInviteStartTime());
                jo.put("talkStart", voipCallStat.getTalkStartTime());
                jo.put("ringStart", voipCallStat.getRingStartTime());
                jo.put("realRingStart", voipCallStat.getRealRingStartTime());
                jo.put("finishTime", voipCallStat.getFinishTime());
                jo.put("lastState", voipCallStat.getLastState());
                jo.put("platform", voipCallStat.getPlatform());
                jo.put("optionsReqTime", voipCallStat.getOptionsReqTime());
                jo.put("optionsRespTime", voipCallStat.getOptionsRespTime());
                jo.put("optionsExecuteTime", voipCallStat.getExecuteRequestTime());
                jo.put("rtpServerCands", voipCallStat.getRtpServerCands());
                jo.put("rtpSelectedTime", voipCallStat.getRtpSelectedTime());
                jo.put("rtpSelection", voipCallStat.getRtpSelection());
                jo.put("relay1", voipCallStat.getR1Ip());
                jo.put("relay2", voipCallStat.getR2Ip());
                jo.put("sdkChannel", voipCallStat.getSdkChannel());
                jo.put("sdkVersion", voipCallStat.getSdkVersion());
                jo.put("codeFlow", voipCallStat.getCodeFlow());
                // Quality counters exist only if onStreamDestroy collected them before the flush;
                // without them the record holds just the call-level fields.
                VoipCallQuality c = voipCallStat.getVoipCallQuality();
                if (c != null) {
                    jo.put("rxTol", c.getRxTol());
                    jo.put("rxDis", c.getRxDis());
                    jo.put("rxDup", c.getRxDup());
                    jo.put("rxLoss", c.getRxLoss());
                    jo.put("rxRecorder", c.getRxReorder());
                    jo.put("txTol", c.getTxTol());
                    jo.put("txDis", c.getTxDis());
                    jo.put("txDup", c.getTxDup());
                    jo.put("txLoss", c.getTxLoss());
                    jo.put("txRecorder", c.getTxReorder());
                    jo.put("fecRxtol", c.getFecRxTol());
                    jo.put("fecLossPkt", c.getFecLossPkt());
                    jo.put("fecPutSrcCnt", c.getFecPutSrcCnt());
                    jo.put("fecPutFakeCnt", c.getFecPutFakeCnt());
                    jo.put("fecPutDecoderCnt", c.getFecPutDecoderCnt());
                    jo.put("rtpRecvResendCnt", c.getRtpRecvResendCnt());
                    jo.put("rtpRecv1stfecCnt", c.getRtpRecv1stfecCnt());
                    jo.put("rtpRecv2ndfecCnt", c.getRtpRecv2ndfecCnt());
                    jo.put("rtpRecvSrcCnt", c.getRtpRecvSrcCnt());
                    jo.put("rtpLostCnt", c.getRtpLostCnt());
                    jo.put("fecListEmptyCnt", c.getFecListEmptyCnt());
                    jo.put("fecListPrefetchCnt", c.getFecListPrefetchCnt());
                    jo.put("fecSsrcJumpCnt", c.getFecSsrcJumpCnt());
                    jo.put("fecSeqJumpCnt", c.getFecSeqJumpCnt());
                    jo.put("fecRepairPkt", c.getFecRepairPkt());
                    jo.put("rtpFec2jbCnt", c.getRtpFec2jbCnt());
                    jo.put("rtpRxResendCnt", c.getRtpRxResendCnt());
                    jo.put("rtpFirstSeq", c.getRtpFirstSeq());
                    jo.put("rtpLastSeq", c.getRtpLastSeq());
                    jo.put("rtpRemainInBufferCnt", c.getRtpRemainInBufferCnt());
                    jo.put("rtpSeqDelCnt", c.getRtpSeqDelCnt());
                    jo.put("rtpCycleCnt", c.getRtpCycleCnt());
                    jo.put("rtpRecvSrcTheoryCnt", c.getRtpRecvSrcTheoryCnt());
                    jo.put("rtpJumpLostCnt", c.getRtpJumpLostCnt());
                    // audio buf
                    jo.put("abufTotal", c.getAbufTotal());
                    jo.put("abufNormal", c.getAbufNormal());
                    jo.put("abufPrefetch", c.getAbufPrefetch());
                    jo.put("abufEmpty", c.getAbufEmpty());
                    jo.put("abufSkip", c.getAbufSkip());
                    jo.put("abufDrop", c.getAbufDrop());
                    jo.put("abufAccelerate", c.getAbufAccelerate());
                    jo.put("abufBufferLength", c.getAbufBufferLength());
                    // audio
                    jo.put("audioAllNormal", c.getAudioAllNormal());
                    jo.put("audioAllNone", c.getAudioAllNone());
                    jo.put("audioAllAccelerate", c.getAudioAllAccelerate());
                    jo.put("audioWorstNormal", c.getAudioWorstNormal());
                    jo.put("audioWorstNone", c.getAudioWorstNone());
                    jo.put("audioWorstAccelerate", c.getAudioWorstAccelerate());
                    jo.put("audioStopCount", c.getAudioStopCount());
                    jo.put("audioStopSectionCount", c.getAudioStopSectionCount());
                    // dev audio recorder
                    jo.put("devRecorderTimeout", c.getDevRecorderTimeout());
                    jo.put("devRecorderAll", c.getDevRecorderAll());
                    jo.put("devRecorderCount", c.getDevRecorderCount());
                    jo.put("devRecorderMax", c.getDevRecorderMax());
                    // dev audio dbuflock
                    jo.put("devDbuflockTimeout", c.getDevDbuflockTimeout());
                    jo.put("devDbuflockAll", c.getDevDbuflockAll());
                    jo.put("devDbuflockCount", c.getDevDbuflockCount());
                    jo.put("devDbuflockMax", c.getDevDbuflockMax());
                    // dev audio playback
                    jo.put("devPlaybackTimeout", c.getDevPlaybackTimeout());
                    jo.put("devPlaybackAll", c.getDevPlaybackAll());
                    jo.put("devPlaybackCount", c.getDevPlaybackCount());
                    jo.put("devPlaybackMax", c.getDevPlaybackMax());
                    // dev network
                    jo.put("devNetworkTimeout", c.getDevNetworkTimeout());
                    jo.put("devNetworkAll", c.getDevNetworkAll());
                    jo.put("devNetworkCount", c.getDevNetworkCount());
                    jo.put("devNetworkMax", c.getDevNetworkMax());
                    // dev encode
                    jo.put("devEncodeTimeout", c.getDevEncodeTimeout());
                    jo.put("devEncodeAll", c.getDevEncodeAll());
                    jo.put("devEncodeCount", c.getDevEncodeCount());
                    jo.put("devEncodeMax", c.getDevEncodeMax());
                    // dev decode
                    jo.put("devDecodeTimeout", c.getDevDecodeTimeout());
                    jo.put("devDecodeAll", c.getDevDecodeAll());
                    jo.put("devDecodeCount", c.getDevDecodeCount());
                    jo.put("devDecodeMax", c.getDevDecodeMax());

                    jo.put("rtpPutDecoderCnt", c.getRtpPutDecoderCnt());
                    jo.put("fecLowRecvRateCnt", c.getFecLowRecvRateCnt());
                    jo.put("repairedCnt", c.getRepairedCnt());

                    jo.put("rtpPutSrcPktCnt", c.getRtpPutSrcPktCnt());
                    jo.put("rtpResendCnt", c.getRtpResendCnt());

                    jo.put("sendSrcCnt", c.getSendSrcCnt());
                    jo.put("send1stFecCnt", c.getSend1stFecCnt());
                    jo.put("send2ndFecCnt", c.getSend2ndFecCnt());

                    jo.put("finalPostkid", c.getFinalPostKidAddr());
                    jo.put("postkidS2DCnt", c.getPostkidSingle2DoubleCnt());
                    jo.put("postkidD2SCnt", c.getPostkidDouble2SingleCnt());

                    jo.put("badCallQualityCBCnt", c.getBadCallQualityCBCnt());
                    jo.put("badCallQualityDingCnt", c.getBadCallQualityDingCnt());
                    jo.put("codec", "" + voipCallStat.getCodec());
                    // One summary string from rttC2CList and rttC2PList, for example aveC2c:40
                    // aveC2p:55 maxC2c:90 maxC2p:120 when those are the lists' averages and
                    // maxima.
                    jo.put("tsDelayInfo",
                            "aveC2c:" + voipCallStat.getListAverage(voipCallStat.rttC2CList)
                                    + " aveC2p:" + voipCallStat.getListAverage(voipCallStat.rttC2PList)
                                    + " maxC2c:" + voipCallStat.getListMax(voipCallStat.rttC2CList)
                                    + " maxC2p:" + voipCallStat.getListMax(voipCallStat.rttC2PList)
                    );

                    // The logs that follow print the same counters, grouped, for local diagnosis;
                    // they do not change what is stored.
                    LogUtil.i("PJSIP", String.format("badCallQualityCBCnt: [%s],badCallQualityDingCnt: [%s]",
                            c.getBadCallQualityCBCnt(), c.getBadCallQualityDingCnt()));

                    // print decoder stat
                    LogUtil.i("PJSIP", "########upload decoder stat########"
                            + "\nfirst seq: " + c.getRtpFirstSeq()
                            + "\nlast seq: " + c.getRtpLastSeq()
                            + "\ncycle count: " + c.getRtpCycleCnt()
                            + "\ntotal seq: " + c.getRtpRecvSrcTheoryCnt()
                            + "\nfec2jb count: " + c.getRtpFec2jbCnt()
                            + "\nsrc count: " + c.getRtpPutSrcPktCnt()
                            + "\nresend count: " + c.getRtpRxResendCnt()
                            + "\nrepair count: " + c.getFecRepairPkt()
                            + "\nfec2jb but fake count: " + c.getFecPutFakeCnt()
                            + "\nlost count: " + c.getRtpLostCnt()
                            + "\ndel count: " + c.getRtpSeqDelCnt()
                            + "\nremain in fec: " + c.getRtpRemainInBufferCnt()
                            + "\njump lost count: " + c.getRtpJumpLostCnt()
                            + "\nin_prefetch count: " + c.getFecListEmptyCnt()
                            + "\nget but prefetching: " + c.getFecListPrefetchCnt()
                            + "\nssrc jump: " + c.getFecSsrcJumpCnt()
                            + "\nseq jump: " + c.getFecSeqJumpCnt()
                            + "\ntotal recv: " + c.getFecPutDecoderCnt()
                            + "\nsrc recv: " + c.getRtpRecvSrcCnt()
                            + "\n1st fec recv: " + c.getRtpRecv1stfecCnt()
                            + "\n2nd fec recv: " + c.getRtpRecv2ndfecCnt()
                            + "\nresend recv: " + c.getRtpRecvResendCnt()
                            + "\n######upload decoder stat end######");

                    // print audio buf stat
                    LogUtil.i("PJSIP", "########upload abuf stat########"
                            + "\ntotal: " + c.getAbufTotal()
                            + "\nnormal: " + c.getAbufNormal()
                            + "\nprefetch: " + c.getAbufPrefetch()
                            + "\nempty: " + c.getAbufEmpty()
                            + "\nskip: " + c.getAbufSkip()
                            + "\ndrop: " + c.getAbufDrop()
                            + "\naccelerate: " + c.getAbufAccelerate()
                            + "\nbuffer_length: " + c.getAbufBufferLength()
                            + "\n########upload abuf stat########");

                    // print audio stat
                    LogUtil.i("PJSIP", "########upload audio stat########"
                            + "\nall normal: " + c.getAudioAllNormal()
                            + "\nall none: " + c.getAudioAllNone()
                            + "\nall accelerate: " + c.getAudioAllAccelerate()
                            + "\nworst normal: " + c.getAudioWorstNormal()
                            + "\nworst none: " + c.getAudioWorstNone()
                            + "\nworst accelerate: " + c.getAudioWorstAccelerate()
                            + "\nstop cnt: " + c.getAudioStopCount()
                            + "\nstop section cnt: " + c.getAudioStopSectionCount()
                            + "\n########upload audio stat########");
                    // print dev audio
                    LogUtil.i("PJSIP", "########upload dev stat########"
                            + "\nrecorder timeout: " + c.getDevRecorderTimeout()
                            + "\nrecorder all: " + c.getDevRecorderAll()
                            + "\nrecorder count: " + c.getDevRecorderCount()
                            + "\nrecorder max: " + c.getDevRecorderMax()
                            + "\ndbuflock timeout: " + c.getDevDbuflockTimeout()
                            + "\ndbuflock all: " + c.getDevDbuflockAll()
                            + "\ndbuflock count: " + c.getDevDbuflockCount()
                            + "\ndbuflock max: " + c.getDevDbuflockMax()
                            + "\nplayback timeout: " + c.getDevPlaybackTimeout()
                            + "\nplayback all: " + c.getDevPlaybackAll()
                            + "\nplayback count: " + c.getDevPlaybackCount()
                            + "\nplayback max: " + c.getDevPlaybackMax()
                            + "\nnetwork timeout: " + c.getDevNetworkTimeout()
                            + "\nnetwork all: " + c.getDevNetworkAll()
                            + "\nnetwork count: " + c.getDevNetworkCount()
                            + "\nnetwork max: " + c.getDevNetworkMax()
                            + "\nencode timeout: " + c.getDevEncodeTimeout()
                            + "\nencode all: " + c.getDevEncodeAll()
                            + "\nencode count: " + c.getDevEncodeCount()
                            + "\nencode max: " + c.getDevEncodeMax()
                            + "\ndecode timeout: " + c.getDevDecodeTimeout()
                            + "\ndecode all: " + c.getDevDecodeAll()
                            + "\ndecode count: " + c.getDevDecodeCount()
                            + "\ndecode max: " + c.getDevDecodeMax()
                            + "\n########upload dev stat########");

                    LogUtil.d("VOIPENGINE", "voipcallstat id:" + voipCallStat.getCallId() + " txTol:" + c.getTxTol() + " rxTol:" + c.getRxTol() + " repcnt:" + c.getFecRepairPkt() + " fakecnt:" + c.getFecPutFakeCnt()
                            + " resendcnt:" + c.getRtpResendCnt() + " rxresendcnt:" + c.getRtpRxResendCnt() + " repairedcnt:" + c.getRepairedCnt() + " rtprecvresendcnt:" + c.getRtpRecvResendCnt()
                            + " rtpputdecodercnt:" + c.getRtpPutDecoderCnt() + " rtprecv1stfeccnt:" + c.getRtpRecv1stfecCnt()
                            + " rtprecv2ndfeccnt:" + c.getRtpRecv2ndfecCnt() + " rtprecvsrccnt:" + c.getRtpRecvSrcCnt() + " rtpputsrcpktcnt:" + c.getRtpPutSrcPktCnt()
                            + " rtpfec2jbcnt:" + c.getRtpFec2jbCnt() + " sendsrccnt:" + c.getSendSrcCnt() + " send1stfeccnt:" + c.getSend1stFecCnt() + " send2ndFecCnt:" + c.getSend2ndFecCnt()
                            + " grpsrccnt:" + c.getFecPutSrcCnt() + " final postkid:" + c.getFinalPostKidAddr());
                }
            } catch (Exception e) {
                // A failing put leaves the fields added so far in jo, and the partial record is
                // still stored below.
                LogUtil.e("voipcallstat", "sendCallStatInfo err:" + e.getMessage());
            }
            LogUtil.addVoipCallStat(jo.toString());
            // Cleared even after an error, so the same stat is not flushed a second time.
            voipCallStat = null;
        }
    }

    /**
     * Called as a call's media stream is torn down, so the quality counters are copied into the
     * current stat while the call can still report them. If the INVITE session is in any state
     * other than NULL, CONFIRMED or DISCONNECTED, the stat is flagged with setIsNeedAddStat(1).
     * Nothing happens without a current stat or call, and errors reading the call info are only
     * logged.
     */
    @Override
    public void onStreamDestroy(CallWrapper call) {
        if (voipCallStat != null && call != null) {
            voipCallStat.setVoipCallQuality(call.collectCallStat());
            try {
                CallInfo ci = call.getInfo();
                LogUtil.d("VOIPENGINE", "call state " + ci.getState());
                if (ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_NULL
                        && ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                        && ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    voipCallStat.setIsNeedAddStat(1);
                }
            } catch (Exception e) {
                LogUtil.e("VOIPENGINE", "onStreamDestroyed " + e.getMessage());
            }
        }
    }

    /**
     * Per-call methods find a call by the decimal string of its cid, the key used by makeCall,
     * onIncomingCall and doCallbackCall, and cast it to FreeCall. For an unknown cid this one only
     * logs.
     */
    public void acceptCall(int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            mCall.acceptCall(cid);
        } else {
            LogUtil.e(TAG, "accept call failed! no target call");
        }
    }

    /**
     * Recording requests for an unknown cid are silently ignored, as are the stop requests below.
     */
    public void startRecord(int cid, String pcmPath) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            mCall.startRecord(pcmPath);
        }
    }

    public void stopRecord(int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            mCall.stopRecord();
        }
    }

    /**
     * Relays a call state change and keeps the current-call tracking. A repeat DISCONNECTED for
     * the current call is dropped before the listener sees it, so the listener gets one end per
     * call. Every other change reaches the listener, and any disconnect also broadcasts the
     * disconnected action. Then, while one call is calling, ringing or talking, changes for
     * another cid leave mCallStatus and mCid alone. Example: cid 5 is talking and cid 7 reports
     * RINGING; the listener hears about 7, but 5 stays current.
     */
    public void onCallStateChange(int cid, int from, int to, String arg) {
        if (mCallStatus == FreeCall.CALL_STATUS_DISCONNECTED && to == mCallStatus && cid == mCid) {
            LogUtil.e(TAG, cid + " already disconnected, ignore");
            return;
        }
        if (mNotifyListener != null) {
            mNotifyListener.onCallStateChange(cid, from, to, arg);
        }
        if (to == FreeCall.CALL_STATUS_DISCONNECTED) {
            onCpuReleased();
        }
        if (isCalling() && cid != mCid) {
            LogUtil.e(TAG, mCid + " is calling , ignore new incoming call " + cid + " state");
            return;
        } else {
            mCallStatus = to;
            mCid = cid;
        }
    }

    public void onCallQualityChange(int cid, boolean isBad) {
        if (mNotifyListener != null) {
            mNotifyListener.onCallQualityChange(cid, isBad);
        }
    }

    /**
     * Maps the flag to 1 or 0 for the endpoint's log switch; ignored before an endpoint exists.
     */
    public void switchDebugLog(boolean useDebugLog) {
        if (mEndpoint != null) {
            mEndpoint.libLogSwitch(useDebugLog ? 1 : 0);
        }
    }

    /**
     * Fields are assigned before start(), so the new thread sees them; the thread begins looping
     * at once.
     */
    Kernel(Context appCtx, IKernelNotify notify, AppInfo appinfo) {
        mAppCtx = appCtx;
        mAppInfo = appinfo;
        mNotifyListener = notify;
        start();
        TLog.d(TAG, "main thread: " + Thread.currentThread().getId() + ", create work thread:" + this.getId());
    }

    boolean hasEndpoint() {
        return mEndpoint != null;
    }

    /**
     * Returns null when there is no endpoint, and logs a missing endpoint or account.
     * getDialerAccount below does the same for the dialer account.
     */
    Account getAccount() {
        if (mEndpoint == null || mEndpoint.getAccount() == null)
            LogUtil.e(TAG, "bibi endpoint or account is null!");
        return mEndpoint == null ? null : mEndpoint.getAccount();
    }

    Account getDialerAccount() {
        if (mEndpoint == null || mEndpoint.getDialerAccount() == null)
            LogUtil.e(TAG, "dialer endpoint or account is null!");
        return mEndpoint == null ? null : mEndpoint.getDialerAccount();
    }

    public VoipEndpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * Worker loop. Under the monitor it takes the posted task, if any. With waitFinish the task
     * runs right there while the lock is held, so the caller resumes only after it finished;
     * without waitFinish the runnable is kept and run after the lock is released, so the caller
     * resumes as soon as it is taken. Either way canContinue is set and the waiting caller is
     * notified. With no task and no endpoint the loop waits for a notify; otherwise it polls the
     * endpoint.
     */
    public void run() {
        VoipEndpoint ep;
        while (true) {
            Runnable r = null;
            synchronized (this) {
                if (mWorkThreadTask != null) {
                    if (!mWorkThreadTask.waitFinish) {
                        r = mWorkThreadTask.runnable;
                    } else {
                        mWorkThreadTask.runnable.run();
                    }
                    mWorkThreadTask.canContinue = true;
                    mWorkThreadTask = null;
                    ep = mEndpoint;
                    // Wakes the runInWorkThread caller, which then sees canContinue set.
                    notify();
                } else {
                    if (mEndpoint == null) {
                        try {
                            // Sleeps until wakeup() or runInWorkThread notifies; an interrupt just
                            // restarts the loop.
                            wait();
                        } catch (InterruptedException e) { }
                        continue;
                    } else {
                        ep = mEndpoint;

                    }
                }
            }

            // pending task: run it, then poll the endpoint without blocking
            if (r != null) {
                r.run();
                // After a task the endpoint is polled with 0, so the loop comes straight back for
                // further tasks. mEndpoint is checked again because the task itself, such as
                // deinit, may have cleared it.
                if (ep != null && !deinitling && mEndpoint != null) {
                    ep.run(0);
                }
            } else {
                if (ep != null && !deinitling && mEndpoint != null) {
                    // With no task the loop blocks in the endpoint with the larger wait value and
                    // relies on the endpoint's wakeup to return early when a task is posted.
                    ep.run(1000000);
                }
            }
        }
    }

    /**
     * Points both accounts at a new edge and re-registers through the REGISTERING hook. The same
     * address and port are skipped unless the kernel is in network error, so a retry to an
     * unchanged edge still happens after a failure. Example: last edge host a port 5060 while
     * IDLE, same pair again: only logs; same pair in NETWORK_ERROR: it is re-applied. Failures,
     * including a missing endpoint, are printed and swallowed.
     */
    void updateEdgeServer(String addr, int port) {
        try {
            TLog.d(TAG, "updateEdgeServer address: " + addr + ", port:" + port);
            if (!TextUtils.equals(addr, lastEdgeAddr) || port != lastEdgePort || mStatus == STATUS_NETWORK_ERROR) {
                mEndpoint.getAccount().setEdgeServer(addr, port);
                mEndpoint.getDialerAccount().setEdgeServer(addr, port);
                lastEdgeAddr = addr;
                lastEdgePort = port;
                changeKernelStatus(STATUS_REGISTERING);
            } else {
                TLog.d(TAG, "No change in edge");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With an endpoint, this cuts short the endpoint poll that run() may be blocked in. Without
     * one, the worker waits on this object's monitor, so notify() wakes it.
     */
    synchronized void wakeup() {
        if (mEndpoint != null) {
            mEndpoint.wakeup();
        } else {
            this.notify();
        }
    }

    /**
     * Sets a wakeup alarm for the current elapsed time that broadcasts the incoming-call action,
     * so the broadcast is delivered even if the device sleeps. The same action, request code 0 and
     * FLAG_UPDATE_CURRENT yield the same PendingIntent each time, so a newer alarm replaces an
     * older pending one.
     */
    void onCpuAcquired() {
        LogUtil.d(TAG, "onIncomingCall acquireForegroundLock start....");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.daltedex.telecom.voip.action.incoming");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppCtx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        LogUtil.d(TAG, "onIncomingCall acquireForegroundLock end....");
    }

    /**
     * Broadcasts the disconnected action; onCallStateChange calls it for every disconnect.
     */
    void onCpuReleased() {
        Intent intent = new Intent("com.daltedex.telecom.voip.action.STATE_DISCONNECTED");
        mAppCtx.sendBroadcast(intent);
    }

    /**
     * The user is stored before the status change because entering REGISTERING creates the
     * endpoint or accounts from mUserInfo.
     */
    void setAccountInfo(UserInfo info) {
        TLog.d(TAG, "user setAccountInfo name:" + info.getUserName());
        mUserInfo = info;
        changeKernelStatus(STATUS_REGISTERING);
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Forwarded to the endpoint, and lost if none exists yet.
     */
    void setBusyStatus(boolean isbusy) {
        if (mEndpoint != null) {
            mEndpoint.setBusyStatus(isbusy);
        }
    }

    /**
     * Registration success always ends in IDLE, which tells the calls and the listener that the
     * kernel is online.
     */
    private void eventRegistered() {
        TLog.d(TAG, "eventRegistered, mStatus:" + mStatus);
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * Ends a current call in setup or in talk with the authentication-failed code, deletes the
     * account and resets the SIP CSeq counter. It then stops the kernel before telling the
     * listener about the bad password, so the listener already sees STATUS_STOP. A hangup error is
     * only printed.
     */
    public void eventAuthenticateFailed() {
        TLog.d(TAG, "eventAuthenticateFailed, mCallStatus:" + mCallStatus);
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + mCid);
        if (isCalling() && mCall != null) {
            try {
                mCall.hangUp(WalkieTalkie.CODE_AUTHENTICATION_FAILED);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        synchronized (this) {
            if (mEndpoint != null) {
                mEndpoint.deleteAccount();
            }
        }
        PJSIPCSeqManager.getInst().resetCSeq();
        changeKernelStatus(STATUS_STOP);
        mNotifyListener.onBadPassword();
    }

    /**
     * Stops the kernel and tells the listener; no account or call is touched.
     */
    public void eventUnsupportedVersion() {
        TLog.d(TAG, "eventUnsupportedVersion, mStatus:" + mStatus);
        changeKernelStatus(STATUS_STOP);
        mNotifyListener.onUnsupportedVersion();
    }

    /**
     * The listener gets onConnectionLost before the status change, which also sends
     * onOnlineStateChange(DISCONNECTED) if the kernel was IDLE.
     */
    private void eventConnectionFailed() {
        mNotifyListener.onConnectionLost();
        changeKernelStatus(STATUS_NETWORK_ERROR);
    }

    /**
     * eventUserMakeCall, eventForeGround and eventBackGround all go to IDLE. changeKernelStatus
     * runs leaveIdle whenever the old status is IDLE, so doing this while already idle sends calls
     * and listener a DISCONNECTED and then a CONNECTED notification.
     */
    private void eventUserMakeCall() {
        TLog.d(TAG, "eventUserMakeCall, mStatus:" + mStatus);
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * Same transition as eventBackGround; mForeGround is not changed by either.
     */
    void eventForeGround() {
        changeKernelStatus(STATUS_IDLE);
    }

    void eventBackGround() {
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * A pending retry timer is cancelled once the kernel is online.
     */
    private void enterIdle() {
        TLog.d(TAG, "enterIdle, mStatus:" + mStatus);
        notifyCalls(CONNECTED);
        mNotifyListener.onOnlineStateChange(CONNECTED);
        if (mRetryTimerHandle != null) {
            mRetryTimerHandle.cancel();
            mRetryTimerHandle = null;
        }
    }

    /**
     * Runs whenever the kernel leaves IDLE, including IDLE to IDLE.
     */
    private void leaveIdle() {
        TLog.d(TAG, "leaveIdle, mStatus:" + mStatus);
        notifyCalls(DISCONNECTED);
        mNotifyListener.onOnlineStateChange(DISCONNECTED);
    }

    /**
     * Registration starts synchronously on the thread that changed the status.
     */
    private void enterRegistering() {
        TLog.d(TAG, "enterRegistering");
        startRegisterTransaction();
    }

    /**
     * Only calls are notified here, not the listener.
     */
    private void enterNetworkError() {
        TLog.d(TAG, "enterNetworkError");
        notifyCalls(DISCONNECTED);
    }

    /**
     * Calls are notified only if an endpoint exists.
     */
    private void enterStop() {
        TLog.d(TAG, "enterStop");
        if (mEndpoint != null) {
            notifyCalls(DISCONNECTED);
        }
    }

    /**
     * Re-registers both accounts on an edge chosen by EdgeSelector. While registration is in
     * progress the request is only remembered in regPending and replayed if that registration
     * fails. For each account, the same edge triggers registration() directly, and a different
     * edge goes through setEdgeServer. mStatus is set to REGISTERING directly, so no hooks or
     * notifications run, and lastEdgeAddr and lastEdgePort stay as they were. Exceptions are
     * logged.
     */
    public void doReconnect() {
        LogUtil.d(TAG, "has pending reg: " + regPending);
        if (mStatus == STATUS_REGISTERING) {
            LogUtil.d(TAG, "do reconnect, registering do noting");
            regPending = true;
            return;
        } else {
            PjAccount acc = (PjAccount) getAccount();
            PjAccount dialer_acc = (PjAccount) getDialerAccount();
            String newAddr;
            int newPort;
            try {
                InetSocketAddress addr = new EdgeSelector().select(false);
                newAddr = addr.getAddress().getHostAddress();
                newPort = addr.getPort();
                LogUtil.d(TAG, "do reconnect,new edge " + newAddr + ":" + newPort);
                if (acc != null) {
                    mStatus = STATUS_REGISTERING;
                    if (acc.getEdgeAddr().equals(newAddr) && acc.getEdgePort() == newPort ) {
                        acc.registration();
                    } else {
                        acc.setEdgeServer(newAddr, newPort);
                    }
                }

                if (dialer_acc != null) {
                    mStatus = STATUS_REGISTERING;
                    if (dialer_acc.getEdgeAddr().equals(newAddr) && dialer_acc.getEdgePort() == newPort ) {
                        dialer_acc.registration();
                    } else {
                        dialer_acc.setEdgeServer(newAddr, newPort);
                    }
                }

            } catch (Exception e) {
                LogUtil.e(TAG, "doReconnect exception :" + e.getMessage());
            }
        }
    }

    /**
     * Runs under the monitor. The first time, it builds the endpoint from mUserInfo, mAppInfo and
     * the current stat, gives it to the camera manager and reports onKernelCreated. A
     * VoipTimeoutException moves to NETWORK_ERROR through eventConnectionFailed; any other failure
     * only reports onKernelCreateFailed and leaves mStatus at REGISTERING. Later calls ask the
     * endpoint for both accounts and call registration() on each one reported as not new; errors
     * there are logged.
     */
    private void startRegisterTransaction() {
        TLog.d(TAG, "startRegisterTransaction");
        synchronized (this) {
            if (mEndpoint == null) {
                TLog.d(TAG, "[TID:" + Thread.currentThread().getId() + "]create Kernel");
                try {
                    mEndpoint = new VoipEndpoint(mAppCtx, this, mUserInfo, mAppInfo, voipCallStat);
                    mCameraManager.setEndpoint(mEndpoint);
                    mNotifyListener.onKernelCreated(mUserInfo.getUserName());
                } catch (IVoipCore.VoipTimeoutException e) {
                    eventConnectionFailed();
                    TLog.printStackTrace(e);
                } catch (Exception e) {
                    TLog.e(TAG, "create VoipEndpoint failed:" + e.getMessage());
                    mNotifyListener.onKernelCreateFailed();
                    TLog.printStackTrace(e);
                }
            } else {
                try {
                    boolean isNew = mEndpoint.newAccount(mAppCtx, this, mUserInfo, mAppInfo);
                    boolean isDialerNew = mEndpoint.newDialerAccount(mAppCtx, this, mUserInfo, mAppInfo);
                    TLog.d(TAG, "registration: " + !isNew);
                    if (!isNew) {
                        mEndpoint.getAccount().registration();
                    }

                    if (!isDialerNew) {
                        mEndpoint.getDialerAccount().registration();
                    }
                } catch (Exception e) {
                    TLog.e(TAG, "set Registration failed:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Walks mAllCalls only; null entries are logged and skipped.
     */
    private void notifyCalls(boolean isConnected) {
        TLog.e(TAG, "notifyCalls:" + isConnected);
        for (IKernelCall ikc : mAllCalls) {
            if (ikc != null) {
                if (isConnected) {
                    ikc.onNotifyConnected();
                } else {
                    ikc.onNotifyDisconnected();
                }
            } else {
                TLog.e(TAG, "Invalid call: " + ikc);
            }
        }
    }

    /**
     * Interface entry point with the same behaviour as runInWorkThread.
     */
    @Override
    public void runInWorkerThread(Runnable r, boolean waitFinish) {
        runInWorkThread(r, waitFinish);
    }

    /**
     * Posts r to the worker and blocks until the worker has taken it (waitFinish false) or run it
     * (true). The first loop waits for an earlier task to clear the slot: wait(100) releases the
     * monitor so run() can take it, and wakeup() pulls the worker out of an endpoint poll. The
     * second loop repeats wakeup and a 100 ms wait until canContinue is set, logging each miss.
     * Only run() clears the slot, so the caller must not be the worker thread. Interrupts are
     * ignored.
     */
    public synchronized void runInWorkThread(Runnable r, boolean waitFinish) {
        TLog.w(TAG, "runInWorkThread start = " + Thread.currentThread().getId());
        while (mWorkThreadTask != null) {
            wakeup();
            try {
                wait(100);
            } catch (InterruptedException e) { }
        }
        assert (mWorkThreadTask == null);
        WorkThreadTask t = new WorkThreadTask(r, waitFinish);
        mWorkThreadTask = t;
        while (true) {
            wakeup();
            try {
                wait(100);
            } catch (InterruptedException e) { }
            if (t.canContinue) {
                break;
            }
            TLog.w(TAG, "runInWorkThread Timeout");
        }
    }

    /**
     * Success clears a deferred reconnect, resets KernelProxy's retry count and goes IDLE. Failure
     * goes to NETWORK_ERROR first, so a deferred doReconnect then sees a status other than
     * REGISTERING and runs instead of deferring again. regPending is cleared before the replay, so
     * it is replayed once.
     */
    public void onRegisterStateChanged(boolean isRegistered) {
        TLog.d(TAG, String.format("onRegisterStateChanged: registered=[%s]", isRegistered));
        if (isRegistered) {
            regPending = false;
            KernelProxy.resetRetryCount();
            eventRegistered();
        } else {
            changeKernelStatus(STATUS_NETWORK_ERROR);
            if (regPending) {
                regPending = false;
                doReconnect();
            }
        }
    }

    /**
     * Returns null in STOP or NETWORK_ERROR and when no endpoint exists. Otherwise it builds the
     * call on the main account, attaches the three callbacks and registers the call by peer id
     * through addCall, so it gets online notifications. It then re-enters IDLE, which makes an
     * idle kernel send a DISCONNECTED and then CONNECTED pair, including to the new call.
     */
    public MicroCall makeMicroCall(String callerId, String receiver,
                                   MicroCallStateChangeCallbackInterface microCallStateChangeCallback,
                                   TalkStateChangeCallbackInterface talkStateChangeCallback,
                                   RawRequestCallbackInterface rawRequestCallback) {
        MicroCall call = null;
        if (mStatus == STATUS_STOP || mStatus == STATUS_NETWORK_ERROR) {
            return null;
        }
        if (mEndpoint == null) {
            TLog.e(TAG, "NULL mEndpoint:" + mEndpoint);
        } else {
            call = new MicroCall(this, mEndpoint.getAccount(), callerId, receiver);
            call.setMicroCallStateChangeCallback(microCallStateChangeCallback);
            call.setTalkStateChangeCallback(talkStateChangeCallback);
            call.setRawRequestCallback(rawRequestCallback);
            addCall(call);
            eventUserMakeCall();
        }
        return call;
    }

    /**
     * Maps a WalkieTalkie resolution constant to the endpoint enum; any other value gives null,
     * which setOption reports as false.
     */
    private pjsua_vid_resolution getResolutionForPjsua(int mode) {
        pjsua_vid_resolution resolution = null;
        switch (mode) {
            case WalkieTalkie.VIDEO_RESOLUTION_240x320:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_240x320;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_360x480:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_360x480;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_480x640:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_480x640;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_288x288:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_288x288;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_480x480:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_480x480;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_720x720:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_720x720;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_270x480:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_270x480;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_432x768:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_432x768;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_720x1280:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_720x1280;
                break;
        }
        return resolution;
    }

    /**
     * Rounds the requested rate up to the next supported step, capped at 25: 10 gives 15, 18 gives
     * 20 and 30 gives 25. Zero and negative values give 15.
     */
    private pjsua_vid_fps getFpsForPjsua(int fps) {
        if (fps <= 15) {
            return pjsua_vid_fps.PJSUA_VID_FPS_15;
        } else if (fps <= 20) {
            return pjsua_vid_fps.PJSUA_VID_FPS_20;
        } else {
            return pjsua_vid_fps.PJSUA_VID_FPS_25;
        }
    }

    /**
     * Applies one option and returns whether it succeeded. Without an endpoint every option fails,
     * even those that only touch audio or preferences. Video options return false on endpoint
     * errors; mute and speaker return the state read back after setting; 65537 to 65543 return the
     * endpoint's own result. The debug values, the camera switch and any unknown option return
     * true.
     */
    public boolean setOption(int option, OptionParam optionParam) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "setOption failed, endpoint is null!!");
            return false;
        }
        if (option == WalkieTalkie.OPTION_VIDEO_RESOLUTION) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_RESOLUTION optionParam:" + optionParam.arg0);
            pjsua_vid_resolution resolution = getResolutionForPjsua(optionParam.arg0);
            if (resolution == null) {
                return false;
            }
            try {
                mEndpoint.setVideoResolutionParam(resolution);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (option == WalkieTalkie.OPTION_VIDEO_FPS) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_FPS optionParam:" + optionParam.arg0);
            try {
                mEndpoint.setVideoFpsParam(getFpsForPjsua(optionParam.arg0));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (option == WalkieTalkie.OPTION_VIDEO_BITRATE) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_BITRATE optionParam:" + optionParam.arg0);
            try {
                mEndpoint.setVideoBitrateParam(optionParam.arg0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (option == WalkieTalkie.OPTION_AUDIO_MUTE) {
            LogUtil.d(TAG, "set option OPTION_AUDIO_MUTE optionParam:" + optionParam.arg0);
            // Any non-zero arg0 turns mute on; the speaker branch below uses the same rule.
            AudioUtils.setMute(mAppCtx, optionParam.arg0 != 0);
            return AudioUtils.isMute(mAppCtx);
        } else if (option == WalkieTalkie.OPTION_AUDIO_SPEAKER) {
            LogUtil.d(TAG, "set option OPTION_AUDIO_SPEAKER optionParam:" + optionParam.arg0);
            AudioUtils.setHandsFree(mAppCtx, optionParam.arg0 == 0 ? false : true);
            return AudioUtils.isHandsFree(mAppCtx);
        } else if (option >= 65537 && option <= 65543) {
            // endpoint-level options are handled by the endpoint itself
            return mEndpoint.setOption(option, optionParam);
        } else if (option == 65552) {
            // These four options store debug values in preferences under the keys shown: the first
            // two take a String from obj, the last two the int arg0.
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_POSTMAN optionParam:" + optionParam.obj);
            PrefUtil.setKey("pjsip_test_postman", (String) optionParam.obj);
        } else if (option == 65553) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_POSTKID optionParam:" + optionParam.obj);
            PrefUtil.setKey("pjsip_test_postkid", (String) optionParam.obj);
        } else if (option == 65554) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_RX_LOST optionParam:" + optionParam.arg0);
            PrefUtil.setKey("pjsip_test_rx_lost", optionParam.arg0);
        } else if (option == 65555) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_TX_LOST optionParam:" + optionParam.arg0);
            PrefUtil.setKey("pjsip_test_tx_lost", optionParam.arg0);
        } else if (option == WalkieTalkie.OPTION_VIDEO_SWITCH_CAMERA) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_SWITCH_CAMERA optionParam:" + optionParam.arg0);
            switchCamera(optionParam.arg0);
        }
        return true;
    }

    /**
     * Returns false when no call is stored under cid; otherwise returns the call's own result.
     */
    public boolean setCallOption(int cid, int option, OptionParam optionParam) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        return mCall == null ? false : mCall.setCallOption(cid, option, optionParam);
    }

    /**
     * Sends one digit as a one-element array; an unknown cid is only logged.
     */
    public void playDigits(char digit, int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            char[] digits = {digit};
            mCall.playDigits(digits);
        } else {
            LogUtil.d(TAG, "hangup failed! no target call:" + cid);
        }
    }

    private void switchCamera(int type) {
        LogUtil.d(TAG, "switchCamera type:" + type);
        mCameraManager.switchCamera(type);
    }

    /**
     * Starts a new stat record, which flushes the previous one, then places the call. Caller and
     * callee drop their first character: peer x123 gives callee 123, and a peer of one character
     * or empty gives an empty string. The stat call id joins caller, callee and the current millis
     * with underscores. A free call with callback goes through do2GCallBack. Otherwise a missing
     * dialer account ends the call at once with code 999, then flushes and uploads the record.
     */
    public void makeCall(int type, String peer, int cid, boolean callback, String domain, String options) {
        VoipCallStat vcs = new VoipCallStat(WalkieTalkie.getContext());
        String accountNum = PrefEssentialUtil.getKeyString("phone_number", "");
        vcs.setCallType(0);
        vcs.setCaller(accountNum.length() > 1 ? accountNum.substring(1) : "");
        vcs.setInviteStartTime(new Date().getTime());
        vcs.setCallee(peer.length() > 1 ? peer.substring(1) : "");
        vcs.setCallId(vcs.getCaller() + "_" + vcs.getCallee() + "_" + System.currentTimeMillis());
        setVoipCallStat(vcs);
        if (callback && type == WalkieTalkie.FREE_CALL) {
            do2GCallBack(cid, peer);
        } else {
            if (getDialerAccount() == null) {
                LogUtil.e(TAG, "makeCall failed, account is null!!");
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 999);
                    jsonObject.put("reason", "account is null!");
                    jsonObject.put("mode", 0);
                    jsonObject.put("error_code", VoipCall.ERR_REASON_PJACCOUNT_IS_NULL);
                    onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, jsonObject.toString());
                    if (getVoipCallStat() != null) {
                        getVoipCallStat().setCodeFlow(String.valueOf(999));
                        getVoipCallStat().setFinalBev("1015");
                    }
                    doSaveAndUploadCallData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String from = PrefEssentialUtil.getKeyString("phone_number", "");
                // Free and video calls are stored under the cid string before makeCall(0, ...), so
                // state callbacks can already find them. MICRO_CALL does nothing here, and other
                // types only log.
                if (type == WalkieTalkie.FREE_CALL) {
                    FreeCall call = new FreeCall(WalkieTalkie.getContext(), getDialerAccount(), this, peer,
                            from, false);
                    call.setCid(cid);
                    mAllCallsReversed.put(cid + "", call);
                    call.makeCall(0, domain, options);
                } else if (type != WalkieTalkie.MICRO_CALL) {
                    if (type == WalkieTalkie.VIDEO_CALL) {
                        VideoCall call = new VideoCall(WalkieTalkie.getContext(), getDialerAccount(), this, peer, from);
                        call.setCid(cid);
                        mAllCallsReversed.put(cid + "", call);
                        call.makeCall(0, domain, options);
                    } else {
                        TLog.e(TAG, "wrong call type !");
                    }
                }
            }
        }
    }

    /**
     * If no call exists, or its hangup throws JSONException, a DISCONNECTED with code 999 is sent
     * through onCallStateChange, so the listener still sees the call end.
     */
    public void hangUp(int code, int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            try {
                mCall.hangUp(code);
            } catch (JSONException e) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", 999);
                    jo.put("reason", "hangup exception");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, jo.toString());
            }
        } else {
            LogUtil.e(TAG, "hangup failed! no target call:" + cid);
            JSONObject jo = new JSONObject();
            try {
                jo.put("code", 999);
                jo.put("reason", "no target call");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, jo.toString());
        }
    }

    /**
     * Hangs the call up with the callback code. If that throws, the record is marked as a manual
     * callback and flushed; an unknown cid is only logged.
     */
    public void makeCallbackCall(int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            try {
                mCall.hangUp(WalkieTalkie.CODE_CALLBACK);
            } catch (JSONException e) {
                getVoipCallStat().setCallbackType("mannual");
                doSaveAndUploadCallData();
                e.printStackTrace();
            }
        } else {
            LogUtil.e(TAG, "make callback call failed! no target call");
        }
    }

    /**
     * Sends a SIP INFO through the dialer account to the user's own stored number at
     * phone.voip.example, with a custom call header carrying c2ptoc2c=1. Without a stored number
     * or a dialer account it only logs; send errors are logged too.
     */
    public void convertCall(String phone) {
        String mPhone = PrefEssentialUtil.getKeyString("phone_number", "");
        LogUtil.d(TAG, "convert call mPhone:" + mPhone);
        if (!mPhone.equals("")) {
            if (getDialerAccount() != null) {
                String domain = String.format("%s@phone.voip.example", mPhone);
                String user = String.format("sip:%s", domain);
                SipTxOption sto = new SipTxOption();
                sto.setTargetUri(user);
                SendInfoRequestParam prm = new SendInfoRequestParam();
                prm.setTxOption(sto);
                SipHeader h = new SipHeader();
                h.setHName("X-DalteDex-Call");
                h.setHValue(String.format("c2ptoc2c=%d", 1));
                prm.getTxOption().getHeaders().add(h);
                LogUtil.i(TAG, "convertCall number= " + mPhone + ",isCalling = " + isCalling());
                try {
                    getDialerAccount().sendInfoRequest(prm);
                } catch (Exception e) {
                    LogUtil.e(TAG, "sendInfoRequest exception: " + e.getMessage());
                }
            } else {
                LogUtil.e(TAG, "convertCall failed,can't get current account");
            }
        } else {
            LogUtil.i(TAG, "convertCall failed,can't get current phonenum");
        }
    }

    /**
     * The getters below return a fallback constant, or null for getCallId, when no call is stored
     * under cid. getCallType reads any IKernelCall, while the others cast to FreeCall.
     */
    public int getCallCategory(int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            return mCall.getCallCategory();
        } else {
            LogUtil.d(TAG, "getCallCategory failed! no target call");
            return WalkieTalkie.CALL_FROM_NONE;
        }
    }

    public int getCallType(int cid) {
        IKernelCall mCall = mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            return mCall.getCallType();
        } else {
            LogUtil.d(TAG, "getCallType failed! no target call");
            return WalkieTalkie.UNKNOWN_CALL;
        }
    }

    public int getCallStatus(int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            return mCall.getCallStatus();
        } else {
            LogUtil.d("Kernel", "getCallStatus! no target call");
            return WalkieTalkie.CALL_STATUS_UNKNOWN;
        }
    }

    public String getCallId(int cid) {
        FreeCall mCall = (FreeCall) mAllCallsReversed.get("" + cid);
        if (mCall != null) {
            return mCall.getCallId();
        } else {
            LogUtil.d(TAG, "make callback call failed! no target call");
            return null;
        }
    }

    /**
     * Selects the device named OpenSL ES Audio for both playback and capture and calls
     * setEcOptions(0, 0). If several devices share the name the last index wins; if none does, the
     * devices stay unchanged. Endpoint errors propagate to the caller.
     */
    public void setSoundDevice() throws Exception {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "setSoundDevice failed, endpoint is null!!");
            return;
        }
        AudioDevInfoVector devs = mEndpoint.audDevManager().enumDev();
        int opensl_dev = -1;
        for (int i = 0; i < devs.size(); i++) {
            AudioDevInfo dev = devs.get(i);
            if (dev.getName().equals("OpenSL ES Audio")) opensl_dev = i;
            LogUtil.d("VOIPENGINE", "" + "device:" + dev.getName() + ";driver:" + dev.getDriver() + "; in:" + dev
                    .getInputCount() + "; out:" + dev.getOutputCount());
        }

        if (opensl_dev != -1) {
            mEndpoint.audDevManager().setPlayBackAndCaptureDev(opensl_dev, opensl_dev);
            mEndpoint.audDevManager().setEcOptions(0, 0);
        }
    }

    /**
     * Ringing counts as calling, so a call still in setup keeps any other call from becoming
     * current in onCallStateChange.
     */
    private boolean isCalling() {
        return mCallStatus == FreeCall.CALL_STATUS_CALLING || mCallStatus == FreeCall.CALL_STATUS_RINGING || mCallStatus == FreeCall.CALL_STATUS_TALKING;
    }

    /**
     * Arms a wakeup alarm that broadcasts the checklock action msc milliseconds from now. It does
     * so only for delays of at least 1000, while mCallStatus is IDLE and poll_times is 1. Example:
     * msc 5000, poll_times 1, idle gives an alarm at +5 s; msc 500 or poll_times 2 gives nothing.
     * The request code and flag match onCpuAcquired, so a newer checklock alarm replaces an older
     * one.
     */
    public void onTimerSchedule(int msc, int poll_times) {
        LogUtil.d(TAG, "onTimerSchedule skip cpulock msc=" + msc + ",poll_times=" + poll_times + "," + "status=" +
                mCallStatus);
        if (msc >= 1000) {
            if (mCallStatus == FreeCall.CALL_STATUS_IDLE && poll_times == 1) {
                AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("com.daltedex.telecom.voip.action.checklock");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppCtx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + msc, pendingIntent);
            } else {
                LogUtil.d(TAG, "onTimerSchedule skip cpulock in call status=" + mCallStatus);
            }
        }
    }

    @Override
    public void onIncomingCallInfo(String number) {
        mNotifyListener.onInComingCallInfo(number);
    }

    /**
     * Wraps an incoming endpoint call, firing the wake alarm first. Header lookups use lower-case
     * names, so xHeaders must hold lower-case keys, and a non-numeric call type makes
     * Integer.valueOf throw. Free and video calls, and calls with no type header (treated as
     * free), are built on the dialer account and stored under a fresh cid before the listener is
     * told. acceptCall(cid) from the listener therefore finds them; then the call processes the
     * invitation. A one-on-one free call is reported as C2PTOC2C_CALL. Other types create nothing.
     */
    public void onIncomingCall(int pjCallId, Map<String, String> xHeaders, boolean isOneOnOneCall, boolean
            isAnonymous) {
        TLog.v(TAG, "onIncomingCall : callId=[%s]", pjCallId);
        if (mEndpoint == null) {
            TLog.e(TAG, "NULL mEndpoint !");
            return;
        }
        this.onCpuAcquired();
        String callType = xHeaders.get("X-Call-Type".toLowerCase());
        String options = xHeaders.get("X-DalteDex-Options".toLowerCase());
        int cid_ = VoipCoreUtil.generateCallId();
        TLog.v(TAG, "onIncomingCall : cid=[%s]", cid_);
        if (callType != null) {
            int mCallType = Integer.valueOf(callType);
            switch (mCallType) {
                case WalkieTalkie.FREE_CALL:
                    FreeCall call = new FreeCall(mAppCtx, mEndpoint.getDialerAccount(), this, pjCallId);
                    mAllCallsReversed.put(cid_ + "", call);
                    call.setCid(cid_);
                    String fromNum = call.getPhoneNumber();
                    mNotifyListener.onInComingCall((isOneOnOneCall) ? WalkieTalkie.C2PTOC2C_CALL : WalkieTalkie.FREE_CALL, cid_, fromNum, isAnonymous, options);
                    call.onIncomingCall(isOneOnOneCall);
                    break;
                case WalkieTalkie.VIDEO_CALL:
                    VideoCall vc = new VideoCall(mAppCtx, mEndpoint.getDialerAccount(), this, pjCallId);
                    mAllCallsReversed.put(cid_ + "", vc);
                    vc.setCid(cid_);
                    fromNum = vc.getPhoneNumber();
                    mNotifyListener.onInComingCall(WalkieTalkie.VIDEO_CALL, cid_, fromNum, isAnonymous, options);
                    vc.onIncomingCall(isOneOnOneCall);
                    break;
                default:
                    break;
            }
        } else {
            FreeCall call = new FreeCall(mAppCtx, mEndpoint.getDialerAccount(), this, pjCallId);
            mAllCallsReversed.put(cid_ + "", call);
            call.setCid(cid_);
            String fromNum = call.getPhoneNumber();
            mNotifyListener.onInComingCall((isOneOnOneCall) ? WalkieTalkie.C2PTOC2C_CALL : WalkieTalkie.FREE_CALL,
                    cid_, fromNum, isAnonymous, options);
            call.onIncomingCall(isOneOnOneCall);
        }
    }

    /**
     * Reattaches a recovered endpoint call to the kernel call stored under peerId, the key addCall
     * uses. Nothing happens without an endpoint, without such a call, if the call already has a
     * wrapper, or if it is not an IInnerCall. Otherwise a new CallWrapper on the main account is
     * installed.
     */
    @Override
    public void onRecoveredCall(int pjCallId, boolean wasOneOnOneCall, String peerId) {
        TLog.d(TAG, "onRecoveredCall: callId=[%d], isGroupCall=[%s], peerId=[%s]", pjCallId, wasOneOnOneCall, peerId);
        if (mEndpoint == null) {
            TLog.e(TAG, "onRecoveredCall: mEndpoint is null, return!!!");
            return;
        }
        IKernelCall callToBeFilled = mAllCallsReversed.get(peerId);
        if (callToBeFilled == null) {
            TLog.w(TAG, "onRecoveredCall: failed to find call, return!!!");
            return;
        }
        if (callToBeFilled.hasCallWrapper()) {
            TLog.w(TAG, String.format("onRecoveredCall: call has callWrapper, peerId=[%s], return!!!", peerId));
            return;
        }
        if (callToBeFilled instanceof IInnerCall) {
            CallWrapper cw = new CallWrapper((IInnerCall) callToBeFilled, mEndpoint.getAccount(), pjCallId);
            callToBeFilled.replaceCallWrapper(cw);
        }
    }

    public void sendMessage(String uri, String msgBody, int requestId) {
        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        prm.setUserData(new RequestId(requestId));
        SipTxOption txoption = prm.getTxOption();
        txoption.setTargetUri("sip:" + uri);
        txoption.setContentType(CONTENT_TYPE_ARBITRARY_MESSAGE);
        txoption.setMsgBody(msgBody);
        if (uri.endsWith("@live.voip.example")) {
            SipHeader header = new SipHeader();
            header.setHName("X-operate");
            header.setHValue(getOperateValue(msgBody));
            txoption.getHeaders().add(header);
        }
        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            TLog.e(TAG, "sendMessage exception: " + e.getMessage());
        }
    }

    /**
     * optString yields an empty string when the key is missing, and a parse error also leaves the
     * value empty.
     */
    private String getOperateValue(String msgBody) {
        String value = "";
        try {
            value = new JSONObject(msgBody).optString("operate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Like the overload above, but caller headers are copied first, and names not starting with X-
     * are dropped with a warning. The X-operate header is still appended afterwards, so a
     * caller-supplied X-operate ends up in the list twice.
     */
    public void sendMessage(String uri, String msgBody, Map<String, String> xHeaders, int requestId) {
        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        prm.setUserData(new RequestId(requestId));
        SipTxOption txoption = prm.getTxOption();
        txoption.setTargetUri("sip:" + uri);
        txoption.setContentType(CONTENT_TYPE_ARBITRARY_MESSAGE);
        txoption.setMsgBody(msgBody);
        for (String k : xHeaders.keySet()) {
            if (!k.startsWith("X-")) {
                TLog.w(TAG, "App-specific SIP headers must start with X-. Dropping: %s", k);
                continue;
            }
            SipHeader currentHeader = new SipHeader();
            currentHeader.setHName(k);
            currentHeader.setHValue(xHeaders.get(k));
            txoption.getHeaders().add(currentHeader);
        }

        if (uri.endsWith("@live.voip.example")) {
            SipHeader header = new SipHeader();
            header.setHName("X-operate");
            header.setHValue(getOperateValue(msgBody));
            txoption.getHeaders().add(header);
        }

        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            TLog.e(TAG, "sendMessage exception: " + e.getMessage());
        }
    }

    /**
     * Offline voice uses the plain arbitrary-message path and its content type.
     */
    void sendOfflineVoiceMsg(String uri, String msgBody, int requestId) {
        sendMessage(uri, msgBody, requestId);
    }

    /**
     * The endpoint callbacks from here on forward their arguments unchanged to the listener.
     */
    @Override
    public void onReceiveOfflineVoice(String peerId, String owner, String pullUrl, long timestamp, int duration,
            long roomId, long sentenceId, int senderRole) {
        mNotifyListener.onReceiveOfflineVoice(peerId, owner, pullUrl, timestamp, duration, roomId, sentenceId,
                senderRole);
    }

    @Override
    public void onArbitraryMessageSent(int requestId, int response, long sentTimestamp) {
        mNotifyListener.onArbitraryMessageSent(requestId, response, sentTimestamp);
    }

    public void onBakerDataChanged(BakerMessageType bakerType, String bakerJson) {
        mNotifyListener.onBakerDataChanged(bakerType, bakerJson);
    }


    /**
     * Options responses are ignored.
     */
    @Override
    public void onOptionsResponse(int cid, int code, String result) {
    }

    @Override
    public void onConnectionLost() {
        eventConnectionFailed();
    }

    /**
     * Tracks the SIP transport; a callback with the same state and transport name as the last one
     * is dropped. On SHUTDOWN, a REGISTERING status is first set to IDLE without hooks, so the
     * loss that follows runs leaveIdle. The loss is raised only when no transport is recorded or
     * the shutdown is for the recorded one: with A connected and B shutting down, only
     * lastTransportState changes. CONNECTED moves to IDLE unless already there and records the
     * name; DISCONNECTED of the recorded transport clears it.
     */
    @Override
    public void onTransportState(OnTransportStateParam prm) {
        try {
            pjsip_transport_state state = prm.getState();
            String tpname = prm.getTpname();
            LogUtil.i(TAG, String.format("onTransportState state:%s ,tpname:%s, last connected tp:%s", state
                    .toString(), tpname, currentTp));
            if (lastTransportState != state || !currentTp.equals(tpname)) {
                if (state == pjsip_transport_state.PJSIP_TP_STATE_SHUTDOWN) {
                    if (mStatus == STATUS_REGISTERING) {
                        mStatus = STATUS_IDLE;
                    }
                    if (currentTp.equals("") || currentTp.equals(tpname)) {
                        onConnectionLost();
                    }
                } else if (state == pjsip_transport_state.PJSIP_TP_STATE_CONNECTED) {
                    if (mStatus != STATUS_IDLE) {
                        changeKernelStatus(STATUS_IDLE);
                    }
                    currentTp = tpname;
                } else if (state == pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED && currentTp.equals(tpname)) {
                    currentTp = "";
                }
                lastTransportState = state;
            } else {
                LogUtil.e(TAG, "duplicate callback!!");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "onTransportState exception: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Registers a call under its peer id in both collections; removeCall(IKernelCall) undoes both.
     */
    public void addCall(IKernelCall call) {
        TLog.d(TAG, String.format("addCall: peerId=[%s]", call.getPeerId()));
        mAllCalls.add(call);
        mAllCallsReversed.put(call.getPeerId(), call);
    }

    public void removeCall(IKernelCall call) {
        TLog.d(TAG, String.format("removeCall: peerId=[%s]", call.getPeerId()));
        mAllCalls.remove(call);
        mAllCallsReversed.remove(call.getPeerId());
        return;
    }


    /**
     * Removes only the cid entry, not any mAllCalls entry. With callback info, the same cid is
     * reused at once for a new callback call; an unknown cid only logs.
     */
    public void removeCall(int cid, CallbackInfo info) {
        LogUtil.d(TAG, "removeCall call:" + cid);
        if (mAllCallsReversed.containsKey("" + cid)) {
            mAllCallsReversed.remove("" + cid);
            if (info != null) {
                doCallbackCall(cid, info);
            }
        } else {
            LogUtil.d(TAG, "removeCall can't find target call");
        }
    }

    /**
     * Builds a free call from the info's callee and caller with the callback flag set, stores it
     * under cid and dials with makeCall(1, null, null). It then marks the stat as call type 2,
     * where makeCall sets 0.
     */
    private void doCallbackCall(int cid, CallbackInfo info) {
        LogUtil.d(TAG, cid + " do callback");
        FreeCall call = new FreeCall(WalkieTalkie.getContext(), getDialerAccount(), this, info.getCallee(), info
                .getCaller(), true);
        call.setCid(cid);
        mAllCallsReversed.put(cid + "", call);
        call.makeCall(1, null, null);
        getVoipCallStat().setCallType(2);
    }


    /**
     * Both offline voice methods only log if no endpoint exists.
     */
    public void startRecordOfflineVoice(String nextUri) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "startRecordOfflineVoice failed, endpoint is null!!");
            return;
        }
        mEndpoint.startRecordOfflineVoice(nextUri);
    }

    public void stopRecordOfflineVoice(boolean abort) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "stopRecordOfflineVoice failed, endpoint is null!!");
            return;
        }
        mEndpoint.stopRecordOfflineVoice(abort);
    }

    public int getStatus() {
        return mStatus;
    }

    public void onPlaybackComplete() {
        mNotifyListener.onPlaybackComplete();
    }

    @Override
    public void onReceiveMessage(String fromSipAddr, String body, Map<String, String> headers) {
        mNotifyListener.onReceiveMessage(fromSipAddr, body, headers);
    }

    @Override
    public void onRecordStatus(int status, String recordPath, int recordTimeMillis, byte[] pcmData) {
        mNotifyListener.onRecordStatus(status, recordPath, recordTimeMillis, pcmData);
    }


    /**
     * One posted task. canContinue is written by the worker and read by the caller, both while
     * holding the Kernel monitor, and waitFinish selects running under the lock in run().
     */
    private class WorkThreadTask {
        boolean waitFinish;
        public Runnable runnable;
        boolean canContinue = false;
        WorkThreadTask(Runnable r, boolean wait) {
            waitFinish = wait;
            runnable = r;
        }

    }

    /**
     * Runs leaveIdle whenever the old status is IDLE, even when the new one is IDLE too, and
     * stores the new status before its enter hook runs, so nested changes made from a hook see it.
     * Example: IDLE to NETWORK_ERROR runs leaveIdle, which tells calls and listener DISCONNECTED,
     * then enterNetworkError tells calls again. REGISTERING to IDLE runs only enterIdle. A timeout
     * while creating the endpoint changes REGISTERING to NETWORK_ERROR from inside
     * enterRegistering.
     */
    private void changeKernelStatus(int to) {
        LogUtil.d(TAG, "kernel status change from: " + mStatus + " to " + to);
        switch (mStatus) {
            case STATUS_IDLE:
                leaveIdle();
                break;
        }

        mStatus = to;
        switch (mStatus) {
            case STATUS_IDLE:
                enterIdle();
                break;
            case STATUS_REGISTERING:
                enterRegistering();
                break;
            case STATUS_NETWORK_ERROR:
                enterNetworkError();
                break;
            case STATUS_STOP:
                enterStop();
                break;
        }
    }

    /**
     * Packs 16-bit samples into bytes, low byte first, for the endpoint. Example: sample 0x1234
     * gives 0x34, 0x12, and -2 gives 0xFE, 0xFF. bufferSize counts samples, so the byte buffer and
     * the stated length are twice it, and audioData needs at least bufferSize entries.
     */
    @Override
    public void setAudioRawData(int sampleRate, short[] audioData, int bufferSize) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "setAudioRawData failed, endpoint is null!!");
            return;
        }
        AudioRawDataParam prm = new AudioRawDataParam();
        prm.setAudioSampleRate(sampleRate);
        prm.setAudioBufLen(bufferSize * 2);
        // 16-bit samples packed little-endian
        byte[] audioBuf = new byte[bufferSize * 2];
        for (int i = 0; i < bufferSize; i++) {
            audioBuf[i * 2] = (byte) audioData[i];
            audioBuf[i * 2 + 1] = (byte) (audioData[i] >> 8);
        }
        prm.setAudioBuf(audioBuf);
        mEndpoint.setAudioRawData(prm);
    }

    public void onReceive3rdPartyVideoMessage(String sourceAccount, String data) {
        mNotifyListener.onReceive3rdPartyVideoMessage(sourceAccount, data);
    }

    /**
     * Returns 0 without an endpoint; otherwise the endpoint computes the duration from the given
     * bytes.
     */
    public long getAudioDuration(byte[] audioData) {
        if (mEndpoint == null) {
            TLog.w(TAG, "mEndpoint is null");
            return 0;
        }

        AudioRawDataParam prm = new AudioRawDataParam();
        prm.setAudioBuf(audioData);
        return mEndpoint.getAudioDuration(prm);
    }

    /**
     * Runs teardown on the worker without waitFinish, so the caller returns once the worker has
     * taken the task, before deinit is done. deinitling keeps run() from polling during teardown,
     * and mEndpoint is cleared afterwards so the loop falls back to waiting. A later entry into
     * REGISTERING creates a new endpoint.
     */
    public void deinit() {
        this.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (mEndpoint != null) {
                    deinitling = true;
                    mEndpoint.deinit();
                }
                deinitling = false;
                mEndpoint = null;
            }
        }, false);
    }

    /**
     * Cancellable retry timer handle; enterIdle cancels it.
     */
    interface TimerHandler extends Runnable {
        void cancel();
    }

    /**
     * Starts a callback-style call. It tells the listener CALLING (code 100, mode 1) before
     * sending the invite, and marks the record as an automatic callback. The invite carries the
     * environment string from makeInviteHeader("back") and the user agent, and its results arrive
     * at mCallbackListener under the same cid. An IOException ends the call with code 999 and
     * error_code 1009, then flushes and uploads the record; a JSONException is only printed.
     */
    private void do2GCallBack(int cid, String peer) {
        try {

            CallbackInviter callback = new CallbackInviter();
            String mPhone = PrefEssentialUtil.getKeyString("phone_number", "");
            final String env = makeInviteHeader("back");
            String ua = AppInfo.getUserAgent(mAppInfo, true);
            JSONObject jo = new JSONObject();
            jo.put("code", 100);
            jo.put("reason", "calling");
            jo.put("mode", 1);
            onCallStateChange(cid, FreeCall.CALL_STATUS_IDLE, FreeCall.CALL_STATUS_CALLING, jo
                    .toString());
            getVoipCallStat().setCallbackType("auto");
            callback.invite(mPhone, ua, mCallbackListener, peer, env, cid);
        } catch (IOException e) {
            e.printStackTrace();
            JSONObject jo = new JSONObject();
            try {
                jo.put("code", 999);
                jo.put("reason", "exception occurred");
                jo.put("mode", 1);
                jo.put("error_code", 1009);
                onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, jo.toString());
                doSaveAndUploadCallData();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives callback results. SUCCESS and FAILED both report the in-app call as DISCONNECTED in
     * mode 1, with the server's code, reason and call id, then record and upload the stat. Other
     * states are ignored, and any exception is only printed.
     */
    CallbackInviter.callback_listener mCallbackListener = new CallbackInviter.callback_listener() {
        @Override
        public void on_call_status_changed(int cid, String callId, int state, int code, String reason, String
                extraHeaders) {
            JSONObject jo = new JSONObject();
            try {
                switch (state) {
                    case CallbackInviter.callback_listener.SUCCESS:
                        jo.put("code", code);
                        jo.put("reason", reason);
                        jo.put("mode", 1);
                        jo.put("call_id", callId);
                        onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, jo.toString());
                        // On success the reason becomes the final value, and the ring start is the
                        // time this result arrived.
                        getVoipCallStat().setFinalBev(reason);
                        getVoipCallStat().addStatusFlow("callbacksuccess");
                        getVoipCallStat().addInfoFlow("callbacksuccess");
                        getVoipCallStat().setRingStartTime(new Date().getTime());
                        doSaveAndUploadCallData();
                        break;
                    case CallbackInviter.callback_listener.FAILED:
                        jo.put("code", code);
                        jo.put("reason", reason);
                        jo.put("mode", 1);
                        jo.put("call_id", callId);
                        // Failure reasons are matched as exact strings to error codes, and a turn
                        // server timeout is split by whether EdgeSelector saw every candidate
                        // fail. Any other reason, including null, maps to the generic callback
                        // error.
                        if ("wait for trying timeout".equals(reason)) {
                            jo.put("error_code", VoipCall.ERR_REASON_WAIT_FOR_TRYING_TIMEOUT);
                        } else if ("wait for result timeout".equals(reason)) {
                            jo.put("error_code", VoipCall.ERR_REASON_WAIT_FOR_RESULT_TIMEOUT);
                        } else if ("connect to turn server timeout".equals(reason)) {
                            if (EdgeSelector.allFailed) {
                                jo.put("error_code", VoipCall.ERR_STATE_SELECT_ALL_FAILED);
                            } else {
                                jo.put("error_code", VoipCall.ERR_STATE_CANT_TOUCH_TURN);
                            }
                        } else {
                            jo.put("error_code", VoipCall.ERR_STATE_CALL_ERROR_CALLBACK);
                        }
                        onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, jo.toString());
                        getVoipCallStat().addStatusFlow("callbackfailed");
                        // The reason is recorded only when present.
                        if (reason != null) {
                            getVoipCallStat().setFinalBev(reason);
                            getVoipCallStat().addInfoFlow(reason);
                        }
                        doSaveAndUploadCallData();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the semicolon-separated environment string for a callback invite. Keys come in a
     * fixed order: manufacturer, model, network, optional netname, roaming and intl-roaming (both
     * always 0 here), optional mode, then optional location and cell fields, and for network type
     * -1 a quoted bssid. Example: makeInviteHeader("back") with nothing optional available gives
     * manufacturer=Maker;model=X1;network=<type>;roaming=0;intl-roaming=0;mode=back.
     */
    public String makeInviteHeader(String calltype) {
        String city = PrefUtil.getKeyString("websearch_loc_city", "");
        String lat = PrefUtil.getKeyString("websearch_loc_latitude", "");
        String lon = PrefUtil.getKeyString("websearch_loc_longitude", "");
        // Non-word characters are removed so spaces and punctuation do not enter the key=value
        // list; a model X-1 Pro becomes X1Pro.
        String manufacturer = Build.MANUFACTURER.replaceAll("\\W", "");
        String model = Build.MODEL.replaceAll("\\W", "");
        String is_roaming = "0";
        String is_intl_roaming = "0";
        StringBuilder sb = new StringBuilder();

        sb.append("manufacturer=");
        sb.append(manufacturer);
        sb.append(";");

        sb.append("model=");
        sb.append(model);

        int network = NetworkUtils.getNetworkPlatType(mAppCtx);

        sb.append(";");
        sb.append("network=");
        sb.append(network);

        String netName = NetworkUtils.getExtraInfo(mAppCtx);
        if (!android.text.TextUtils.isEmpty(netName)) {
            sb.append(";");
            sb.append("netname=");
            sb.append(netName);
        }

        sb.append(";");
        sb.append("roaming=");
        sb.append(is_roaming);
        sb.append(";");
        sb.append("intl-roaming=");
        sb.append(is_intl_roaming);

        if (!android.text.TextUtils.isEmpty(calltype)) {
            sb.append(";");
            sb.append("mode=");
            sb.append(calltype);
        }

        if (city != null && !android.text.TextUtils.isEmpty(city)) {
            sb.append(";");
            sb.append("city=");
            sb.append("");
        }

        if (lat != null && !android.text.TextUtils.isEmpty(lat)) {
            sb.append(";");
            sb.append("lat=");
            sb.append(lat);
        }
        if (lon != null && !android.text.TextUtils.isEmpty(lon)) {
            sb.append(";");
            sb.append("lng=");
            sb.append(lon);
        }

        // Operator and cell details are best effort: a failure in this block is logged, and the
        // string is returned without the missing fields.
        try {
            TelephonyManager tm = (TelephonyManager) mAppCtx.getSystemService(Context.TELEPHONY_SERVICE);
            String netmnc = tm.getNetworkOperator();

            if (!android.text.TextUtils.isEmpty(netmnc)) {
                sb.append(";");
                sb.append("netmnc=");
                sb.append(netmnc);
            }

            // For the two listed operator codes the cell location is read as CDMA, otherwise as
            // GSM. If the GSM read gets a CDMA location the cast fails, and the catch below
            // recognises that by its message and retries as CDMA. A null operator string throws
            // here, so no cell fields are added.
            if (netmnc.equals("46003") || netmnc.equals("46011")) {
                CdmaCellLocation  cdmaCellLocation  = (CdmaCellLocation)  tm.getCellLocation();
                if (cdmaCellLocation != null) {
                    sb.append(";");
                    sb.append("lac=");
                    sb.append(cdmaCellLocation.getBaseStationId());

                    sb.append(";");
                    sb.append("bslat=");
                    sb.append(cdmaCellLocation.getBaseStationLatitude());

                    sb.append(";");
                    sb.append("bslng=");
                    sb.append(cdmaCellLocation.getBaseStationLongitude());
                }
            } else {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();

                if (gsmCellLocation != null) {
                    sb.append(";");
                    sb.append("lac=");
                    sb.append(gsmCellLocation.getLac());

                    sb.append(";");
                    sb.append("cellid=");
                    sb.append(gsmCellLocation.getCid());
                }
            }
        } catch (Exception e) {
            LogUtil.e("VOIP", "get location info err:" + e.getMessage());
            // Only the cast failure gets a retry; any other error leaves the cell fields out.
            if (e.getMessage() != null && e.getMessage().contains("CdmaCellLocation cannot be cast")) {
                LogUtil.d("VOIP", "get cdma location");
                try {
                    TelephonyManager tm = (TelephonyManager) mAppCtx.getSystemService(Context.TELEPHONY_SERVICE);
                    CdmaCellLocation  cdmaCellLocation  = (CdmaCellLocation)  tm.getCellLocation();

                    if (cdmaCellLocation != null) {
                        sb.append(";");
                        sb.append("lac=");
                        sb.append(cdmaCellLocation.getBaseStationId());
                        sb.append(";");
                        sb.append("bslat=");
                        sb.append(cdmaCellLocation.getBaseStationLatitude());
                        sb.append(";");
                        sb.append("bslng=");
                        sb.append(cdmaCellLocation.getBaseStationLongitude());
                    }
                } catch (Exception ex) {
                    LogUtil.e("VOIP", "get cdma location info err:" + ex.getMessage());
                }
            }
        }

        // The Wi-Fi BSSID is added, in double quotes, only for network type -1.
        if (-1 == network) {
            String bssid = NetworkUtils.getWifiBssid(mAppCtx);
            if (!android.text.TextUtils.isEmpty(bssid)) {
                sb.append(";");
                sb.append("bssid=\"");
                sb.append(bssid);
                sb.append("\"");
            }
        }
        return sb.toString();
    }

    /**
     * Schedules on the endpoint's timer. Without an endpoint the runnable is dropped, and
     * scheduling errors are logged.
     */
    public void scheduleRunnable(Runnable runnable, int prmMsecDelay) {
        if (mEndpoint != null) {
            try {
                mEndpoint.timerSchedule(prmMsecDelay, runnable);
            } catch (Exception e) {
                LogUtil.e(TAG, "scheduleRunnable exception: " + e.getMessage());
            }
        }
    }

    /**
     * Losing the network hangs up, with the network-disconnected code, only a current outgoing
     * call (CALL_FROM_SELF) that is still calling or ringing; incoming or talking calls are left
     * alone. Regaining the network sends a carrier query.
     */
    public void onNetworkChange() {
        boolean isNetworkAvaiable = NetworkUtils.isNetworkAvailable(mAppCtx);
        LogUtil.i("Kernel", "onNetworkChange isNetworkAvaiable " + isNetworkAvaiable);
        if (!isNetworkAvaiable) {
            if (mCid > 0 && getCallCategory(mCid) == WalkieTalkie.CALL_FROM_SELF
                    && (mCallStatus == FreeCall.CALL_STATUS_CALLING
                    || mCallStatus == FreeCall.CALL_STATUS_RINGING)) {
                hangUp(WalkieTalkie.CODE_NETWORK_DISCONNECTED, mCid);
            }
        } else {
            sendQueryMessage();
        }
    }

    /**
     * Expects carrier as an address and a port separated by one space: "edge1 5060" gives edge1
     * and 5060. A missing or non-numeric port is printed and the method returns, and backupCarrier
     * is passed through unchanged. Errors applying the value, including a missing account, are
     * logged.
     */
    public void setCarrier(String carrier, String backupCarrier) {
        String[] st = carrier.split(" ");
        String addr;
        int port;
        try {
            addr = st[0];
            port = Integer.valueOf(st[1]);
            LogUtil.i(TAG, "setCarrier carrier: " + addr + ", " + port + "back carrier: " + backupCarrier);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        CarrierParam param = new CarrierParam();
        param.setAddr(addr);
        param.setPort(port);
        try {
            getAccount().setCarrierInfo(param, backupCarrier);
        } catch (Exception e) {
            LogUtil.e(TAG, "setCarrier exception: " + e.getMessage());
        }
    }

    public void sendQueryMessage() {
        String uidStr = PrefEssentialUtil.getKeyString("account_user_id", "");
        if (uidStr.equals("")) {
            LogUtil.e(TAG, "sendQueryMessage failed! uid is null!");
            return;
        }

        SendQueryMessageParam param = new SendQueryMessageParam();
        param.setContentType(CONTENT_TYPE_QUERY_CARRIER);
        JSONObject jo = new JSONObject();
        try {
            jo.put(KEY_QUERY_VERSION, "1.1");
            jo.put(KEY_QUERY_OPERATE, "query-carrier");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.setContent(jo.toString());
        param.setDestUri(String.format("\"%s\" <sip:%s@dialer.voip.example>", uidStr, uidStr));
        LogUtil.d(TAG, "sendQueryMessage target: " + param.getDestUri());
        if (getAccount() != null) {
            try {
                getAccount().sendQueryMessage(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flushes the current record, then hands the whole list kept by LogUtil to the app callback,
     * if one is registered.
     */
    private void doSaveAndUploadCallData() {
        TLog.i(TAG, "doSaveAndUploadCallData");
        saveCallStatInfo();
        IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
        if (callback != null) {
            callback.uploadVoipState(LogUtil.getVoipCallStatLst());
        }
    }

    /**
     * Counts the FreeCall values in mAllCallsReversed and logs the count; an empty map gives 0
     * without a log.
     */
    public int getCurrentFreeCallCnt() {
        int cnt = 0;
        if (mAllCallsReversed.size() != 0) {
            for (String key : mAllCallsReversed.keySet()) {
                IKernelCall call = mAllCallsReversed.get(key);
                if (call instanceof FreeCall) {
                    cnt ++;
                }
            }
            TLog.i(TAG, "getCurrentFreeCallCnt call cnt: " + cnt);
        }
        return cnt;
    }
}
