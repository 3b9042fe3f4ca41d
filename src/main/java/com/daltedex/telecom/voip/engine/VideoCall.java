/*
 * Runs a SIP video call through pjsua2, on top of the FreeCall base. makeCall first reports a
 * calling state, then doMakeCall builds an INVITE with custom headers and asks for one audio and
 * one video stream. As the call moves on, onCallMediaState routes audio to the sound devices and
 * records the incoming video window id and the capture device id. onInvStateChanged turns each
 * invite state into a JSON status report and fills the kernel's call statistics. Those two ids
 * decide whether setCallOption can bind the preview and remote view surfaces, and hangUp,
 * stopPreview and close reset them.
 */
package com.daltedex.telecom.voip.engine;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.voip.VoipCall;
import com.daltedex.telecom.voip.VoipCallQuality;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallQualityChangeParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.ToneGenerator;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class VideoCall extends FreeCall {
    private static final String TAG = "VideoCall";
    /**
     * Both ids start as INVALID_ID and get real values only when onCallMediaState sees a video
     * stream; while one is invalid, setPreview or setRemoteView returns false and the
     * confirmed-state report leaves out "video".
     */
    private int mIncomingWindowId = pjsua2.INVALID_ID;
    private int mVideoCapDevId = pjsua2.INVALID_ID;

    public static final String POSTMAN_ADDR_HEADER_NAME = "X-Postman-Addr";

    /**
     * Wraps a call that already exists on the pjsua side under callId; the log tag marks it as
     * started by the peer.
     */
    public VideoCall(Context ctx, Account account, Kernel kernel, int callId) {
        super(ctx, account, kernel, callId);
        LogUtil.d(TAG, TAG + ",CALL_FROM_PEER");
    }

    /**
     * Outgoing call to calleeNum; the INVITE is sent later by makeCall, not here.
     */
    public VideoCall(Context ctx, Account account, Kernel kernel, String calleeNum, String callerNum) {
        super(ctx, account, kernel, calleeNum, callerNum, false);
        LogUtil.d(TAG, TAG + ",CALL_FROM_SELF");
    }

    @Override
    public int getCallType() {
        return WalkieTalkie.VIDEO_CALL;
    }

    @Override
    public void onCallQualityChange(OnCallQualityChangeParam prm) {
        super.onCallQualityChange(prm);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        // Any exception from the pjsua calls below goes to onCallUnknownException, so a bad media
        // update cannot escape into the library callback.
        try {
            if (mCall != null) {
                CallInfo ci = mCall.getInfo();
                LogUtil.d(TAG, TAG + ",onCallMediaState state:" + ci.getState().toString());
                // Media is wired in the early and connecting states as well as the confirmed one,
                // so streams that exist before the answer are routed at once.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ||
                        ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY ||
                        ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    CallMediaInfoVector cmiv = ci.getMedia();
                    if (cmiv != null) {
                        for (int i = 0; i < cmiv.size(); ++i) {
                            CallMediaInfo cmi = cmiv.get(i);

                            // A stream on remote hold is wired like an active one; streams with
                            // any other status, and null entries, are skipped.
                            if (cmi != null &&
                                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                                    // The index i into the CallInfo media vector is also the
                                    // call's media index, so getMedia(i) returns the stream that
                                    // cmi describes.
                                    Media m = mCall.getMedia(i);
                                    if (m != null) {
                                        AudioMedia am = AudioMedia.typecastFromMedia(m);
                                        try {
                                            // The tone generator is created once and reused by
                                            // later media state changes on this call.
                                            if (mToneGen == null) {
                                                mToneGen = new ToneGenerator();
                                                mToneGen.createToneGenerator();
                                            }
                                            // Connects the tone generator and the microphone to
                                            // the call stream, then the stream to the speaker; a
                                            // failure is only logged, and the loop goes on to the
                                            // other streams.
                                            mToneGen.startTransmit(am);

                                            mKernel.getEndpoint().audDevManager().getCaptureDevMedia().startTransmit(am);
                                            am.startTransmit(mKernel.getEndpoint().audDevManager().getPlaybackDevMedia());
                                        } catch (Exception e) {
                                            LogUtil.e(TAG, TAG + ",onCallMediaState exception occured");
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO) {
                                    LogUtil.d(TAG, TAG + ",onCallMediaState cmi.getType():" + cmi.getType() +
                                            ", videoIncomingWindowId:" + cmi.getVideoIncomingWindowId() + ", videoCapDev:" + cmi.getVideoCapDev());
                                    // If several video streams are present, the ids of the last
                                    // one in the vector are kept.
                                    mIncomingWindowId = cmi.getVideoIncomingWindowId();
                                    mVideoCapDevId = cmi.getVideoCapDev();
                                }
                            }
                        }
                    }
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    LogUtil.d(TAG, TAG + ",onCallMediaState disconnected,should close!");
                    // close also stops the preview, through the override below.
                    close();
                }
            }
        } catch (Exception e) {
            onCallUnknownException(e);
        }
    }

    @Override
    public void makeCall(int category, String domain, String options) {
        // Reports CALLING with code 100 before any INVITE goes out; mode is 1 only for category 1.
        JSONObject param = new JSONObject();
        try {
            param.put("code", 100);
            param.put("reason", "calling");
            param.put("mode", (category == 1) ? 1 : 0);
            // onCallStateChange runs before mCallState is updated, so it receives both the
            // previous and the new state.
            onCallStateChange(cid, mCallState, CALL_STATUS_CALLING, param.toString());
            mCallState = CALL_STATUS_CALLING;
            // Keeps oldCallState in step, so the next report from onInvStateChanged starts from
            // CALLING.
            oldCallState = mCallState;
            if (!doMakeCall(category, domain, options)) {
                // Example: if setSoundDevice threw in doMakeCall, the report carries "sound device
                // error" and ERR_REASON_SOUND_DEVICE_FAULT; any other failure gives "state call
                // error" and ERR_INVITE_CALL_RETURN_FALSE.
                String errReason = isSoundDevFault ? "sound device error" : "state call error";
                int errCode = isSoundDevFault ? VoipCall.ERR_REASON_SOUND_DEVICE_FAULT : VoipCall.ERR_INVITE_CALL_RETURN_FALSE;
                param.put("code", 999);
                param.put("reason", errReason);
                param.put("mode", (isCallBack ? 1 : 0));
                // In callback mode, error_code is always ERR_STATE_CALL_ERROR_CALLBACK, whatever
                // the cause was.
                if (isCallBack) {
                    param.put("error_code", VoipCall.ERR_STATE_CALL_ERROR_CALLBACK);
                } else {
                    param.put("error_code", errCode);
                }
                // Both flags are cleared after use, so the next attempt does not inherit them.
                if (isCallBack) {
                    isCallBack = false;
                }
                if (isSoundDevFault) {
                    isSoundDevFault = false;
                }
                onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
                mCallState = CALL_STATUS_DISCONNECTED;
                close();

                // The statistics record the same 999 code and the same error code as the report
                // sent to the listener.
                if (mKernel != null && mKernel.getVoipCallStat() != null) {
                    mKernel.getVoipCallStat().setCodeFlow(String.valueOf(999));
                    mKernel.getVoipCallStat().setFinalBev(errCode + "");
                }
                // Statistics are saved and uploaded only when a callback is registered.
                IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
                if (callback != null) {
                    if (mKernel != null) {
                        mKernel.saveCallStatInfo();
                    }
                    callback.uploadVoipState(LogUtil.getVoipCallStatLst());
                }
            }
        } catch (JSONException e) {
            // Even when JSON building fails, the statistics collected so far are still saved and
            // uploaded.
            e.printStackTrace();
            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            if (callback != null) {
                if (mKernel != null) {
                    mKernel.saveCallStatInfo();
                }
                callback.uploadVoipState(LogUtil.getVoipCallStatLst());
            }
        }
    }

    @Override
    public boolean doMakeCall(int category, String domain, String options) {
        // elapsedRealtime is monotonic, so the start time is not moved by wall clock changes.
        callStartTime = SystemClock.elapsedRealtime();
        boolean ret = false;
        String header;
        // Category 0 is a direct call; any other value is a callback and sets isCallBack, which
        // later reports use as their mode.
        if (category == 0) {
            isCallBack = false;
            header = mKernel.makeInviteHeader("direct");
        } else {
            isCallBack = true;
            header = mKernel.makeInviteHeader("back");
        }
        // mAccount must be a PjAccount, or this cast throws ClassCastException.
        String rtp_header = ((PjAccount) mAccount).getEdgeAddr();
        CallOpParam prm = new CallOpParam();
        // Each of these three headers is added only when its value is non-null; the call type and
        // postman headers below are always added.
        if (header != null) {
            SipHeader h = new SipHeader();
            h.setHName("X-DalteDex-Client-Env");
            h.setHValue(header);
            prm.getTxOption().getHeaders().add(h);
        }
        if (rtp_header != null) {
            SipHeader h = new SipHeader();
            h.setHName("X-audio-select");
            h.setHValue(rtp_header);
            prm.getTxOption().getHeaders().add(h);
        }
        if (options != null) {
            SipHeader h = new SipHeader();
            h.setHName("X-DalteDex-Options");
            h.setHValue(options);
            prm.getTxOption().getHeaders().add(h);
        }
        // set call type in header here...
        SipHeader h = new SipHeader();
        h.setHName("X-Call-Type");
        h.setHValue("3");
        prm.getTxOption().getHeaders().add(h);

        // set postman addr
        h = new SipHeader();
        h.setHName(POSTMAN_ADDR_HEADER_NAME);
        h.setHValue("203.0.113.10:3683");
        prm.getTxOption().getHeaders().add(h);

        String target = inviteUri(mCalleeNum, domain);
        // Returning here leaves isSoundDevFault unset, so makeCall reports "state call error".
        if (mAccount == null || mCall == null) {
            LogUtil.d(TAG, "makeCall,account or call is null");
            return ret;
        }
        CallSetting opt = prm.getOpt();
        // One audio stream and one video stream; the video stream is what later fills the two
        // window ids.
        opt.setAudioCount(1);
        opt.setVideoCount(1);
        try {
            mKernel.setSoundDevice();
        } catch (Exception e) {
            LogUtil.e(TAG, "makeCall,setSoundDevice exception:" + e.getMessage());
            // The flag tells makeCall to report a sound device fault instead of a generic failure.
            isSoundDevFault = true;
            return ret;
        }

        if (mKernel != null && mKernel.getVoipCallStat() != null) {
            mKernel.getVoipCallStat().setLastState("before invite");
        }

        try {
            // true only means the INVITE was handed to pjsua without an exception; later progress
            // arrives through onInvStateChanged.
            mCall.makeCall(target, prm);
            ret = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "makeCall exception:" + e.getMessage());
            return ret;
        }
        return ret;
    }

    @Override
    public void hangUp(int code) throws JSONException {
        // Both ids are reset here whether or not stopPreview succeeded, so later view options
        // return false.
        super.hangUp(code);
        stopPreview();
        mIncomingWindowId = pjsua2.INVALID_ID;
        mVideoCapDevId = pjsua2.INVALID_ID;
    }

    @Override
    protected void onInvStateChanged(CallInfo ci, String rxSipMsg, boolean isFromMediaState, int statusCode) throws JSONException {
        // If the message carries a time bonus, the state is reported even when it has not changed.
        String timeBonus = findTimeBonus(rxSipMsg);
        String callIdStr = getCallIdStr();
        //获取的到state,last reason
        LogUtil.d(TAG, "onInvStateChanged, state: " + ci.getState() + " ; last reason: " + ci.getLastReason());
        String reason = "";
        // isC2P is only ever set here, never cleared, so one matching reason marks the rest of the
        // call as C2P in the statistics.
        if (ci.getLastReason().trim().equals("Switching to C2P") || ci.getLastReason().trim().equals("Session Progress")) {
            isC2P = true;
        }
        VoipCallStat voipCallStat = null;
        // Statistics are updated only when mKernel is non-null.
        if (mKernel != null) {
            voipCallStat = mKernel.getVoipCallStat();
            voipCallStat.addStatusFlow(ci.getStateText());

            // On a callback-type record (call type 2), a "Busy here" reason counts as callback
            // success and starts the ring timer.
            if (ci.getLastReason().equalsIgnoreCase("Busy here") && voipCallStat.getCallType() == 2) {
                voipCallStat.addInfoFlow("callbacksuccess");
                voipCallStat.setRingStartTime(new Date().getTime());
                voipCallStat.addStatusFlow("callbacksuccess");
            }

            voipCallStat.addInfoFlow(ci.getLastReason());

            String callId = ci.getCallIdString();
            // The call id is stored; when it has more than two underscore-separated parts, its
            // leading parts are passed to setCallee.
            if (callId != null && !callId.trim().equals("")) {
                voipCallStat.setCallId(callId);
                String[] items = callId.split("_");
                if (items.length > 2) {
                    voipCallStat.setCallee(items[0]);
                    voipCallStat.setCallee(items[1]);
                }
            }
            voipCallStat.setCallC2XType(isC2P ? 1 : 0);

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
                    || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                voipCallStat.setFinalBev(ci.getLastReason());
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING
                    || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
                    || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {

                voipCallStat.setLastState("ringing");
                // The ring start time is set only once, at the first progress reason that means
                // the peer is ringing.
                if (voipCallStat.getRingStartTime() == 0) {
                    reason = getReason(ci, rxSipMsg);
                    if (reason != null && ("Session Progress".equals(reason) ||
                            "Switching to C2P".equals(reason) || "Ringing".equals(reason) ||
                            "callbacktrying".equals(reason))) {
                        long ringTime = new Date().getTime();
                        voipCallStat.setRingStartTime(ringTime);
                    }
                }
            }
        }

        String newPjSipState = ci.getState().toString();

        // A report goes out when the state string changes, when a time bonus is present, or when
        // the last reason is "Ringing". Example: a second 180 Ringing in EARLY has the same state
        // but is reported again.
        if (!TextUtils.isEmpty(newPjSipState)
                && (!newPjSipState.equals(oldPjSipState) || timeBonus != null || "Ringing".equals(ci.getLastReason()))) {
            JSONObject param;
            switch (newPjSipState) {
                case "PJSIP_INV_STATE_CALLING":
                    // The codes in the reports follow SIP: 100 while calling, 180 while ringing,
                    // 200 once the call is confirmed.
                    mCallState = CALL_STATUS_CALLING;
                    if (voipCallStat != null) {
                        voipCallStat.setCodeFlow(String.valueOf(100));
                        voipCallStat.setLastState("before ringing");
                    }

                    param = new JSONObject();
                    param.put("code", 100);
                    param.put("reason", ci.getLastReason());
                    param.put("mode", (isCallBack ? 1 : 0));
                    if (callIdStr != null) {
                        param.put("call_id", callIdStr);
                    }
                    if (timeBonus != null) {
                        param.put("extra_param", timeBonus);
                    }
                    onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());
                    break;
                case "PJSIP_INV_STATE_EARLY":
                    mCallState = CALL_STATUS_RINGING;
                    if (voipCallStat != null) {
                        voipCallStat.setCodeFlow(String.valueOf(180));
                    }
                    AudioUtils.requestAudioFocus(1);

                    param = new JSONObject();
                    param.put("code", 180);
                    param.put("reason", ci.getLastReason());
                    param.put("mode", (isCallBack ? 1 : 0));
                    if (callIdStr != null) {
                        param.put("call_id", callIdStr);
                    }
                    if (timeBonus != null) {
                        param.put("extra_param", timeBonus);
                    }
                    onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());
                    break;
                case "PJSIP_INV_STATE_CONFIRMED":
                    setStreamPostkidAddr(ci);

                    mCallState = CALL_STATUS_TALKING;
                    if (voipCallStat != null) {
                        voipCallStat.setCodeFlow(String.valueOf(200));
                    }
                    AudioUtils.requestAudioFocus(1);
                    param = new JSONObject();
                    param.put("code", 200);
                    param.put("reason", ci.getLastReason());
                    param.put("mode", (isCallBack ? 1 : 0));
                    if (callIdStr != null) {
                        param.put("call_id", callIdStr);
                    }
                    if (timeBonus != null) {
                        param.put("extra_param", timeBonus);
                    }

                    // "video":1 appears only if onCallMediaState has already recorded a video
                    // stream by the time the call is confirmed.
                    if (mIncomingWindowId != pjsua2.INVALID_ID && mVideoCapDevId != pjsua2.INVALID_ID) {
                        param.put("video", 1);
                    }

                    onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

                    if (lastMediaRxPkt < 0)
                        checkNoRtp();
                    break;
                case "PJSIP_INV_STATE_DISCONNECTED":
                    // Guards against a second disconnect report if the DISCONNECTED state is
                    // delivered more than once.
                    if (mCallState != CALL_STATUS_DISCONNECTED) {
                        AudioUtils.releaseAudioFocus(1);
                        mCallState = CALL_STATUS_DISCONNECTED;

                        reason = getReason(ci, rxSipMsg);
                        param = new JSONObject();
                        boolean isTimeoutCode = false;
                        // statusCode is checked against timeoutStatusCode, but this leads to 606
                        // only when the reason matches none of the named reasons tested before it.
                        if (timeoutStatusCode != null) {
                            for (int code : timeoutStatusCode) {
                                if (code == statusCode) {
                                    isTimeoutCode = true;
                                    break;
                                }
                            }
                        }
                        // The first match wins: Request Terminated gives 601, Decline 602, Normal
                        // call clearing 603, No User Response 605, a timeout reason or code 606,
                        // and anything else 999.
                        if ("Request Terminated".equals(reason)) {
                            param.put("code", 601);
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(601));
                            }
                        } else if ("Decline".equals(reason)) {
                            param.put("code", 602);
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(602));
                            }
                        } else if ("Normal call clearing".equals(reason)) {
                            param.put("code", 603);//603 Normal call clearing
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(603));
                            }
                        } else if ("Decline".equals(reason)) {
                            param.put("code", 604);//604 Decline
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(604));
                            }
                        } else if ("No User Response".equals(reason)) {
                            param.put("code", 605);//605 No User Response
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(605));
                            }
                        } else if (Arrays.asList(timeoutReasons).contains(reason) || isTimeoutCode) {
                            param.put("code", 606);
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(606));
                            }
                        } else {
                            param.put("code", 999);
                            if (voipCallStat != null) {
                                voipCallStat.setCodeFlow(String.valueOf(999));
                            }
                        }

                        param.put("reason", reason);
                        param.put("mode", (isCallBack ? 1 : 0));
                        if (callIdStr != null) {
                            param.put("call_id", callIdStr);
                        }

                        // A busy callback is rewritten to 486 with no error_code. The three
                        // normal-ending reasons also carry no error_code. Every other reason adds
                        // parseErrorCode(reason), and the statistics record the same value as
                        // their final behaviour.
                        if ("Busy here".equals(reason) && isCallBack) {
                            param.put("code", 486);
                            param.put("reason", "Busy here");
                        } else {
                            if (reason.equals("Normal call clearing") ||
                                    reason.equals("Request Terminated") ||
                                    reason.equals("No User Response")) {
                                if (voipCallStat != null)
                                    voipCallStat.setFinalBev(reason);
                                LogUtil.d(TAG, "no need parse error code");
                            } else {
                                if (voipCallStat != null)
                                    voipCallStat.setFinalBev("" + parseErrorCode(reason));
                                param.put("error_code", parseErrorCode(reason));
                            }
                        }

                        if (timeBonus != null) {
                            param.put("extra_param", timeBonus);
                        }

                        IWalkieTalkieCallback callback = WalkieTalkie.getCallback();

                        // Call quality is collected before the statistics are saved, so the upload
                        // includes it.
                        if (callback != null && mKernel != null) {
                            if (mCall != null) {
                                VoipCallQuality quality = mCall.collectCallStat();
                                voipCallStat.setVoipCallQuality(quality);
                            }
                            mKernel.saveCallStatInfo();
                            callback.uploadVoipState(LogUtil.getVoipCallStatLst());
                        }

                        // The report below already holds the mode computed above, so clearing the
                        // flag does not change it.
                        if (isCallBack) {
                            isCallBack = false;
                        }

                        // The listener is told about the disconnect before close releases the
                        // call's resources.
                        onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());
                        close();
                    }
                    break;
                default:
                    LogUtil.d(TAG, "enter default, sth bad happened!");
            }
        }
        // Both values are updated after every call, including calls that sent no report, so the
        // next comparison uses the latest state.
        oldPjSipState = newPjSipState;
        oldCallState = mCallState;
    }

    @Override
    protected void close() {
        super.close();
        // Stopping the preview here means every close path also releases the capture device.
        stopPreview();
    }

    /**
     * Starts a preview on the recorded capture device and binds its window to the surface. Returns
     * false if no video device has been seen yet, if the start fails, or if binding the window
     * throws; surface can be null when the option held no Surface.
     */
    private boolean setPreview(Surface surface) {
        boolean ret = false;
        VideoPreview vp;

        if (mVideoCapDevId != pjsua2.INVALID_ID) {
            vp = new VideoPreview(mVideoCapDevId);
            VideoPreviewOpParam opParam = new VideoPreviewOpParam();
            opParam.setShow(true);

            try {
                vp.start(opParam);
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }

            VideoWindowHandle vWndHandle = new VideoWindowHandle();
            vWndHandle.getHandle().setWindow(surface);
            VideoWindow vw = vp.getVideoWindow();
            try {
                vw.setWindow(vWndHandle);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Binds the incoming video window to the surface; clearScreen is passed to the native handle.
     * Returns false when no incoming window is known yet, or when setWindow throws.
     */
    private boolean setRemoteView(Surface surface, boolean clearScreen) {
        boolean ret = false;
        VideoWindow vw;
        if (mIncomingWindowId != pjsua2.INVALID_ID) {
            vw = new VideoWindow(mIncomingWindowId);

            VideoWindowHandle vWndHandle = new VideoWindowHandle();
            vWndHandle.getHandle().setWindow(surface);
            vWndHandle.getHandle().setNeedClearScreen(clearScreen);
            try {
                vw.setWindow(vWndHandle);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * The id is reset only after a successful stop, so if stop fails the id stays set and a later
     * close or hangUp tries again.
     */
    private void stopPreview() {
        VideoPreview vp;
        if (mVideoCapDevId != pjsua2.INVALID_ID) {
            vp = new VideoPreview(mVideoCapDevId);
            try {
                vp.stop();
                mVideoCapDevId = pjsua2.INVALID_ID;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean setCallOption(int cid, int option, OptionParam optionParam) {
        boolean ret = false;
        // For both video options, a Surface is taken only if optionParam.obj is one; otherwise
        // null is passed on. Any other option is handled by the base class.
        if (option == WalkieTalkie.CALL_OPTION_VIDEO_PREVIEW) {
            LogUtil.d(TAG, "set call option CALL_OPTION_VIDEO_PREVIEW optionParam:" + optionParam.obj);
            Surface surface = null;
            if (optionParam.obj != null && optionParam.obj instanceof Surface) {
                surface = (Surface) optionParam.obj;
            }
            ret = setPreview(surface);
        } else if (option == WalkieTalkie.CALL_OPTION_VIDEO_REMOTEVIEW) {
            LogUtil.d(TAG, "set call option CALL_OPTION_VIDEO_REMOTEVIEW optionParam:" + optionParam.obj);
            Surface surface = null;
            if (optionParam.obj != null && optionParam.obj instanceof Surface) {
                surface = (Surface) optionParam.obj;
            }
            // A non-zero arg0 asks the remote view to clear its screen.
            ret = setRemoteView(surface, optionParam.arg0 != 0);
        } else {
            ret = super.setCallOption(cid, option, optionParam);
        }

        return ret;
    }
}
