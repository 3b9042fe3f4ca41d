/*
 * Runs one group voice and video session on top of a pjsua2 call: public entry points feed three
 * state controllers (call, talk, video) and an info-request proxy, which call back into the do*
 * methods here to act on the shared CallWrapper. Most call-dependent actions first go through
 * checkPJSUACall, which lazily rebuilds the call from the stored group ssrc, ssrcId and csrc when
 * none exists. Engine callbacks (call state, recorded audio, talker notices, media events,
 * transparent group info) update the per-member maps and are reposted to the listeners through the
 * UI-thread runner. Video presence is shared with other members as transparent INFO messages; a
 * begin_record message is resent every 30 seconds while local video stays open.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.view.Surface;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.engine.CallWrapper;
import com.daltedex.telecom.voip.engine.CameraManager;
import com.daltedex.telecom.voip.engine.IInnerCall;
import com.daltedex.telecom.voip.engine.IKernelCall;
import com.daltedex.telecom.voip.engine.ISurfacePeer;
import com.daltedex.telecom.voip.engine.Kernel;
import com.daltedex.telecom.voip.engine.SurfaceManager;
import com.daltedex.telecom.voip.engine.TransientStatusUserInfo;
import com.daltedex.telecom.voip.engine.UploadVoiceDataUtils;
import com.daltedex.telecom.voip.engine.facility.IUIThreadTaskRunner;
import com.daltedex.telecom.voip.engine.facility.UIThreadTaskRunner;
import com.daltedex.telecom.voip.engine.groupcall.inforequest.IInfoRequestDelegate;
import com.daltedex.telecom.voip.engine.groupcall.inforequest.InfoRequestSenderProxy;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.ErrorCategory;
import org.pjsip.pjsua2.MediaVidLoadFinishedEvent;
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
import org.pjsip.pjsua2.PjMediaCodecInfo;
import org.pjsip.pjsua2.SendInfoRequestParam;
import org.pjsip.pjsua2.SendRTPParam;
import org.pjsip.pjsua2.SipCallMetadata;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.TalkAudioJNI;
import org.pjsip.pjsua2.TalkOpParam;
import org.pjsip.pjsua2.TalkOperate;
import org.pjsip.pjsua2.VideoStreamStat;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_event_type;
import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * Implements the kernel, controller, info-request and surface-peer callbacks in one object, so
 * each controller and proxy is built with this instance as its delegate and state such as mCall
 * and the member maps is shared by all of them.
 */
class GroupCore
        implements IKernelCall, IGroupCallStateChangeDelegate, IGroupTalkStateChangeDelegate, IGroupVideoStateChangeDelegate, IInnerCall, IInfoRequestDelegate, ISurfacePeer {
    private final static String TAG = "GroupCore";

    /**
     * JSON keys read from a transparent group-info body; each of the four list keys maps to one
     * (status type, operation) pair in onTransientStatusChange.
     */
    private final static String INFO_RESPONSE_KEY_GROUP_ID = "group-id";
    private final static String INFO_RESPONSE_KEY_START_TALKERS = "start-talkers";
    private final static String INFO_RESPONSE_KEY_STOP_TALKERS = "stop-talkers";
    private final static String INFO_RESPONSE_KEY_START_RECORDERS = "start-recorders";
    private final static String INFO_RESPONSE_KEY_STOP_RECORDERS = "stop-recorders";

    /**
     * Delay in milliseconds between repeated begin_record publications while local video is open,
     * so 30000 means one refresh every 30 seconds.
     */
    private final static int VIDEO_BEGIN_ALIVE_INTERVAL = 30 * 1000;

    private final Kernel mKernel;
    private final Account mAccount;
    private final IGroupOperationCallbackForInternal mInternalCallback;
    private final IGroupKernelNotifyCallbackForInternal mKernelNotifyCallback;

    private final IUIThreadTaskRunner mUIThreadTaskRunner;
    private final GroupMessageSender mGroupMessageSender;
    private final GroupCallStateController mCallStateController;
    private final GroupTalkStateController mTalkStateController;
    private final GroupVideoStateController mVideoStateController;
    private final InfoRequestSenderProxy mInfoRequestSender;
    private final GroupCallInfoHelper mGroupCallInfoHelper;

    /**
     * Never null: the constructor turns a null or empty id into "", and a successful group
     * creation replaces it with the server-assigned id.
     */
    private String mGroupId = "";

    /**
     * The single pjsua call for this group; null until an invite, a recovery or replaceCallWrapper
     * sets it, and reset to null by pjDelete or by a failed recovery.
     */
    private CallWrapper mCall;

    /**
     * Maps "roomId_sentenceId" to the talker id taken from onNotifyTalker, so onRecordAudio can
     * name the speaker of a finished sentence; entries are removed once that sentence is
     * delivered.
     */
    private HashMap<String, String> mTalkerIds;
    /**
     * Most recent talker from talk-state changes or talker notices, used when a recorded sentence
     * has no matching entry in mTalkerIds; cleared after each delivered recording.
     */
    private String mCurrentTalkerId;

    /**
     * Csrc passed to openVideo; post-incremented on each successful surface bind, so the first
     * open uses 1 and the next uses 2.
     */
    private long mVideoCsrc = 1;
    /**
     * True between a bound local preview in doOpenVideo and doCloseVideo; the begin_record
     * keepalive reschedules itself only while this stays true.
     */
    private boolean mIsVideoOpened = false;

    /**
     * Remote member id to that member's video ssrc id, kept as a decimal string; filled from
     * recorder-start notices or an explicit watch request and read by every watch, surface and
     * media-event path.
     */
    private HashMap<String, String> mSsrcIds;
    /**
     * Remote member id to the surface currently showing that member's video, consulted when
     * SurfaceManager asks this peer to give up a surface.
     */
    private HashMap<String, Surface> mSurfaceMap;
    private Surface mLocalSurface;
    /**
     * Watch requests made before the member's ssrc id was known, keyed by member; updateVideoInfo
     * replays and removes them when a recorder-start notice arrives.
     */
    private HashMap<String, PendingWatchInfo> mPendingWatchs;

    GroupCore(Kernel kernel,
            Account account,
            String groupId,
            IGroupOperationCallbackForInternal internalCallback,
            IGroupKernelNotifyCallbackForInternal kernelNotifyCallback) {
        mKernel = kernel;
        mAccount = account;
        mInternalCallback = internalCallback;
        mKernelNotifyCallback = kernelNotifyCallback;

        mUIThreadTaskRunner = new UIThreadTaskRunner();
        // Normalises a null or empty group id to "" so later string operations such as replace and
        // formatting never see null.
        mGroupId = TextUtils.isEmpty(groupId) ? "" : groupId;
        mGroupMessageSender = new GroupMessageSender();
        mCallStateController = new GroupCallStateController(mGroupId, this);
        // Both the talk and video controllers are seeded with the local user name, which is read
        // once here.
        mTalkStateController = new GroupTalkStateController(mKernel.getUserInfo().getUserName(), this);
        mVideoStateController = new GroupVideoStateController(mKernel.getUserInfo().getUserName(), this);
        mInfoRequestSender = new InfoRequestSenderProxy(this);
        mGroupCallInfoHelper = new GroupCallInfoHelper(mGroupId);

        mTalkerIds = new HashMap<>();
        mCurrentTalkerId = null;

        mSsrcIds = new HashMap<>();
        mSurfaceMap = new HashMap<>();
        mPendingWatchs = new HashMap<>();

        // Registers with the kernel and the surface manager on construction; close is the path
        // that removes both registrations again.
        mKernel.addCall(this);
        SurfaceManager.getInstance().addSurfacePeer(this);
    }

    /*
     * local
     */

    void updateAudioParam(String groupId, long ssrc, PjMediaCodecInfo codecInfo, String fec) {
        // Stores the media parameters on the helper first, so a call rebuilt by checkPJSUACall
        // below recovers with these values; an existing call instead gets the group bound on the
        // helper and the parameters pushed at once.
        LogUtil.e(TAG, "updateAudioParam begin");
        mGroupCallInfoHelper.ssrc = ssrc;
        mGroupCallInfoHelper.codecInfo = codecInfo;
        mGroupCallInfoHelper.fec = fec;

        if (mCall == null) {
            checkPJSUACall();
        } else {
            mGroupCallInfoHelper.onCreateNewGroup(groupId, mCall);

            doUpdateAudioParam();
        }
    }

    /**
     * Pushes the helper's current ssrc, ssrcId, csrc, codec and fec into the live call; any
     * exception is printed and otherwise ignored, so callers cannot tell whether the update took
     * effect.
     */
    private void doUpdateAudioParam() {
        try {
            TLog.e(TAG, String.format("doUpdateAudioParam: mGroupId=[%s], mSsrc,ssrcId,csrc=[%d,%d,%d]",
                    mGroupId, mGroupCallInfoHelper.ssrc, mGroupCallInfoHelper.ssrcId, mGroupCallInfoHelper.csrc));
            mCall.setExternalParams(mCall.getId(), mGroupCallInfoHelper.ssrc, mGroupCallInfoHelper.ssrcId, mGroupCallInfoHelper.csrc,
                     mGroupCallInfoHelper.codecInfo, mGroupCallInfoHelper.fec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The public group operations below do not touch the call themselves; they hand events to a
     * controller or the info-request proxy, which decide when to call the matching do* method on
     * this object.
     */
    void makeGroupCall(final int operationId, final HashSet<String> inviteeIds, final int groupType) {
        mCallStateController.eventCreateGroup(operationId, inviteeIds, groupType);
    }

    void joinGroup(final int operationId, final String groupId) {
        mCallStateController.eventJoinGroup(operationId, groupId);
    }

    void quitGroup() {
        mCallStateController.eventQuitGroup();
    }

    void setSilent(final boolean isSilent) {
        mInfoRequestSender.sendSetSilent(isSilent);
    }

    /**
     * Builds the RTP packet with the group's stored ssrc and ssrcId; unlike most operations it
     * does not rebuild a missing call, it only logs and drops the payload.
     */
    void sendRTP(final int type, final int seq, final long ts, final byte[] payload) {
        SendRTPParam param = new SendRTPParam();
        param.setMsgBody(payload);
        param.setSsrc(mGroupCallInfoHelper.ssrc);
        param.setSsrcId(mGroupCallInfoHelper.ssrcId);
        param.setTs(ts);
        param.setSeq(seq);
        param.setType(type);
        if (mCall != null) {
            try {
                TLog.d(TAG, String.format("sendRTP: ssrc=[%d], ssrcId=[%d]", param.getSsrc(), param.getSsrcId()));
                mCall.sendRTP(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            TLog.e(TAG, "call is null");
        }

    }

    void setGroupName(final int requestId, final String groupName) {
        mInfoRequestSender.sendSetGroupName(requestId, groupName);
    }

    void setGroupMemberOptions(final int requestId, final String options) {
        mInfoRequestSender.sendSetGroupMemberOptions(requestId, options);
    }

    void setGroupRole(final int requestId, final String member, final String role, final boolean unique) {
        mInfoRequestSender.sendSetGroupRole(requestId, member, role, unique);
    }

    void addGroupMember(final int requestId, final HashSet<String> memberIds) {
        mInfoRequestSender.sendAddGroupMember(requestId, memberIds);
    }

    void removeGroupMember(final int requestId, final HashSet<String> memberIds) {
        mInfoRequestSender.sendRemoveGroupMember(requestId, memberIds);
    }

    void preAcquireGroupTalk() {
        mTalkStateController.eventPreAcquireTalk();
    }

    void applyGroupTalk() {
        mTalkStateController.eventApplyTalk();
    }

    void releaseGroupTalk() {
        mTalkStateController.eventReleaseTalk();
    }

    public void openGroupVideo(final Surface surface) {
        mVideoStateController.eventOpenVideo(surface);
    }

    public void closeGroupVideo() {
        mVideoStateController.eventCloseVideo();
    }

    public void startWatchingVideoInGroup(final String member, final Surface surface) {
        mVideoStateController.eventStartWatchingVideo(member, surface);
    }

    public void startWatchingVideoInGroup(final String member, final long ssrc_id, final Surface surface) {
        mVideoStateController.eventStartWatchingVideo(member, ssrc_id, surface);
    }

    public void stopWatchingVideoInGroup(final String member) {
        mVideoStateController.eventStopWatchingVideo(member, true);
    }

    public void setVideoInGroupOption(final String member, final int option, final OptionParam optionParam) {
        mVideoStateController.eventSetVideoOption(member, option, optionParam);
    }

    /**
     * checkPJSUACall is evaluated first, so a missing call may be rebuilt even when the request
     * type is not VIDEO and nothing is then sent.
     */
    void sendRawRequest(RawRequestType type, String content) {
        if (checkPJSUACall() && type == RawRequestType.VIDEO) {
            try {
                mCall.send3rdPartyVideoRequest(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the given audio bytes through the native talk-audio layer against the current call id,
     * after making sure a call exists.
     */
    void playLocalAudio(final byte[] soundStream) {
        if (checkPJSUACall()) {
            TalkAudioJNI.startPlay(soundStream, mCall.getId());
        }
    }

    // Recreates the pjsua call for this group with faked tags when none exists yet.
    private boolean checkPJSUACall() {
        // Recovery builds a new wrapper and restores its dialog from the local account URI, the
        // group URI and the stored ssrc, ssrcId and csrc, then tells the call controller a
        // recovery took place.
        if (mCall == null) {
            try {
                mCall = new CallWrapper(this, mAccount);
                TLog.d(TAG, String.format("checkPJSUACall: new CallWrapper:[%s]", mCall));
                TLog.e(TAG, String.format("checkPJSUACall: mGroupId=[%s], mSsrc,ssrcId,csrc=[%d,%d,%d]",
                        mGroupId, mGroupCallInfoHelper.ssrc, mGroupCallInfoHelper.ssrcId, mGroupCallInfoHelper.csrc));
                // Both tags come from separate currentTimeMillis reads, so they are usually equal
                // but can differ by a millisecond.
                String fakedLocalTag = "" + System.currentTimeMillis();
                String fakedRemoteTag = "" + System.currentTimeMillis();
                // The call id joins the stored account user id, the group id without its fixed
                // domain suffix, and the current time, e.g. user 42 in group g7 gives "42_g7_"
                // followed by the millisecond clock.
                String fakedCallId = String.format("%s_%s_%d", PrefEssentialUtil.getKeyString("account_user_id", ""),
                        mGroupId.replace("@voice.rooms.example", ""), System.currentTimeMillis());
                mCall.recoverCall(mAccount.getInfo().getUri(), fakedLocalTag, GroupUtils.formatGroupUriById(mGroupId),
                        fakedRemoteTag, fakedCallId, mGroupCallInfoHelper.ssrc, mGroupCallInfoHelper.ssrcId,
                        mGroupCallInfoHelper.csrc);
                mCallStateController.eventRecoveryCall();
            } catch (Exception e) {
                TLog.e(TAG, "checkPJSUACall: group recovery failed!!!");
                // Any failure during recovery leaves no half-built wrapper behind, so the next
                // caller retries recovery from scratch and this call reports false.
                mCall = null;
            }
        }
        return mCall != null;
    }

    /*
     * IKernelCall
     */
    @Override
    public int getCallType() {
        return WalkieTalkie.UNKNOWN_CALL;
    }

    @Override
    public String getPeerId() {
        return mGroupId;
    }

    @Override
    public void onNotifyConnected() {
    }

    @Override
    public void onNotifyDisconnected() {
    }

    @Override
    public boolean hasCallWrapper() {
        return mCall != null;
    }

    /**
     * Adopts a wrapper supplied by the kernel; if one is already held it is deleted first so two
     * native calls are never owned by this group at once.
     */
    @Override
    public void replaceCallWrapper(CallWrapper cw) {
        if (mCall != null) {
            TLog.w(TAG, "replaceCallWrapper expects mCall to be null, but it is %s", mCall.toString());
            mCall.delete();
            mCall = null;
        }
        mCall = cw;
    }

    @Override
    public int getKernelStatus() {
        return mKernel.getStatus();
    }

    @Override
    public void doMakeGroupCall(final String targetUri, HashSet<String> inviteeIds, final int groupType) {
        // A fresh invite creates a plain wrapper without dialog recovery, because the INVITE sent
        // next sets up the dialog itself.
        if (mCall == null) {
            mCall = new CallWrapper(this, mAccount);
        }

        mGroupMessageSender.sendMessageInvite(mCall, targetUri, null, inviteeIds, groupType);
    }

    @Override
    public void doQuitGroup() {
        // Tear-down order matters: local video is closed and every watched member stream is
        // released, without per-member callbacks, before the call itself is closed.
        if (checkPJSUACall()) {
            if (mIsVideoOpened) {
                doCloseVideo();
            }
            for (String member : mSsrcIds.keySet()) {
                if (member != null) {
                    doStopWatchingVideo(member, false);
                }
            }
            close();
        }
    }

    /**
     * With no call there is nothing native to delete and pjDelete only logs; either way the group
     * is unregistered from the surface manager and the kernel at the end.
     */
    private void close() {
        TLog.d(TAG, String.format("close: callId=[%d], mCall=[%s]",
                mCall == null ? -1 : mCall.getId(), mCall));
        if (mCall == null) {
            pjDelete();
        } else {
            try {
                pjsip_inv_state state = mCall.getInfo().getState();
                // A call already in the NULL invite state is not deleted here; the wrapper stays
                // in place and this group is only unregistered, while onCallRecycled is the path
                // in this class that later deletes it via pjDelete.
                if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                    TLog.d(TAG, "schedule delete Call: " + mCall.getId());
                    SurfaceManager.getInstance().removeSurfacePeer(this);
                    mKernel.removeCall(this);
                    return;
                }
                TLog.d(TAG, "finally delete Call " + mCall.getId());
                pjDelete();
            } catch (Exception e) {
                TLog.e(TAG, "exception in PjCall.delete. " + e.getMessage());
            }

        }
        SurfaceManager.getInstance().removeSurfacePeer(this);
        mKernel.removeCall(this);
    }

    /**
     * Deletes the native call with delete-operation parameters, drops the reference and informs
     * the call controller; calling it with no call is a logged no-op.
     */
    private void pjDelete() {
        TLog.d(TAG, String.format("pjDelete: mGroupID=[%s]", mGroupId));
        if (mCall != null) {
            CallOpParam cp = new CallOpParam();
            mCall.setOpParamOfDel(cp);
            mCall.delete();
            mCall = null;
            mCallStateController.eventDeinitCall();
        } else {
            TLog.d(TAG, "pjDelete: mCall is already null");
        }

    }

    /*
     * IGroupCallStateChangeDelegate
     */
    @Override
    public void onCreateNewGroupResult(final int operationId, final int retCode, final String groupId, final GroupBasicInfo basicInfo) {
        // Only a successful creation adopts the server group id and binds it on the helper; the
        // kernel registration is repeated because the peer id it looks up by has just changed.
        if (retCode == 0) {
            mGroupId = groupId;
            mGroupCallInfoHelper.onCreateNewGroup(groupId, mCall);

            mKernel.addCall(this);
        }

        // The result is posted to the listener for every return code, so failures are reported
        // too.
        mUIThreadTaskRunner.runInUIThread(new Runnable() {
            @Override
            public void run() {
                mInternalCallback.onCreateGroupResult(operationId, retCode, groupId, basicInfo);
            }
        });
    }

    @Override
    public void onQuitGroupResult(final int retCode) {
        // Clears the helper's per-group state before the quit result reaches the listener,
        // whatever the return code.
        mGroupCallInfoHelper.onQuitGroup();

        mUIThreadTaskRunner.runInUIThread(new Runnable() {
            @Override
            public void run() {
                mInternalCallback.onQuitGroupResult(retCode);
            }
        });
    }

    /*
     * IGroupTalkStateChangeDelegate
     */
    @Override
    public void doPreAcquireTalk() {
        // Asks the media layer to warm up ahead of a talk request so audio can start with less
        // delay once the floor is granted.
        if (checkPJSUACall()) {
            try {
                mCall.requestWarmUpMedia();
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
        }
    }

    @Override
    public void doApplyTalk() {
        if (checkPJSUACall()) {
            final TalkOpParam op = new TalkOpParam();
            op.setOperate(TalkOperate.TALK_OPERATE_ACQUIRE);
            try {
                // Each talk acquisition bumps csrc by one and pushes the new value before
                // applyTalk, e.g. csrc 3 becomes 4 for this sentence, so successive sentences
                // carry distinct csrc values.
                mGroupCallInfoHelper.onCsrcUpdated(mGroupCallInfoHelper.csrc + 1);
                doUpdateAudioParam();
                mCall.applyTalk(op);
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
        }
    }

    @Override
    public void doReleaseTalk() {
        if (checkPJSUACall()) {
            final TalkOpParam op = new TalkOpParam();
            op.setOperate(TalkOperate.TALK_OPERATE_RELEASE);
            try {
                // Release needs no parameter update; only acquisition changes the csrc.
                mCall.applyTalk(op);
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
        }
    }

    @Override
    public void doOpenVideo(final Surface surface) {
        if (checkPJSUACall()) {
            TLog.w(TAG, "doOpenVideo surface:" + surface + ", mGroupId:" + mGroupId + ", csrc:" + mVideoCsrc);
            // Code -2 is reported when the camera preview cannot start or the surface cannot be
            // bound, and -1 when the native openVideo call throws.
            if (!CameraManager.getInstance().startPreview()) {
                // camera preview failed to start
                mUIThreadTaskRunner.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mKernelNotifyCallback.onVideoInGroupEnd(mGroupId, -2);
                    }
                });
            } else {
                // The surface is first taken away from any other peer holding it, so it is bound
                // to only one preview or remote stream at a time.
                SurfaceManager.getInstance().unBindSurface(surface);
                if (!setLocalVideoSurface(surface, false)) {
                    mUIThreadTaskRunner.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mKernelNotifyCallback.onVideoInGroupEnd(mGroupId, -2);
                        }
                    });
                } else {
                    // The flag is set before openVideo so the begin_record keepalive started by
                    // publishVideoState sees video as open.
                    mIsVideoOpened = true;
                    try {
                        // Post-increment: this open uses the current csrc and the next open will
                        // use one more.
                        mCall.openVideo(mVideoCsrc++);
                        mUIThreadTaskRunner.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mKernelNotifyCallback.onVideoInGroupStart(mGroupId);
                            }
                        });
                    } catch (Exception e) {
                        TLog.printStackTrace(e);
                        mUIThreadTaskRunner.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mKernelNotifyCallback.onVideoInGroupEnd(mGroupId, -1);
                            }
                        });
                        // Returning here skips the begin_record publication, so other members are
                        // not told about video that failed to open.
                        return;
                    }
                    // Announces begin_record to the group and starts the 30-second keepalive
                    // chain.
                    publishVideoState(false);
                }
            }
        }
    }

    @Override
    public void doCloseVideo() {
        if (checkPJSUACall()) {
            // Detaches the preview before stopping the camera, and clears the flag before
            // publishing end_record so the keepalive chain stops at its next run.
            setLocalVideoSurface(null, false);
            CameraManager.getInstance().stopPreview();
            mIsVideoOpened = false;
            try {
                mCall.closeVideo();
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
            // The close is reported with code 0 even if the native closeVideo call threw.
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mKernelNotifyCallback.onVideoInGroupEnd(mGroupId, 0);
                }
            });
            publishVideoState(true);
        }
    }

    /**
     * Records the surface as the local one even when the camera rejects it; passing null detaches
     * the preview.
     */
    private boolean setLocalVideoSurface(Surface surface, boolean clear) {
        mLocalSurface = surface;
        return CameraManager.getInstance().setPreview(surface, clear);
    }

    /**
     * Binding needs both a known ssrc id for the member and a native window for that stream; a
     * negative window id means no window yet, so the method returns false and the surface is not
     * recorded.
     */
    private boolean setRemoteVideoSurface(String member, Surface surface, boolean clear) {
        boolean result = false;
        String ssrc_id = mSsrcIds.get(member);
        if (mCall != null && ssrc_id != null && ssrc_id.length() != 0) {
            int win_id = mCall.getVideoWinId(Long.parseLong(ssrc_id));
            if (win_id >= 0) {
                // The surface is recorded before setWindow, so mSurfaceMap can hold a surface
                // whose binding then failed.
                mSurfaceMap.put(member, surface);
                VideoWindow videoWindow = new VideoWindow(win_id);
                VideoWindowHandle videoWindowHandle = new VideoWindowHandle();
                // The clear flag asks the native renderer to clear the screen when switching to
                // this surface.
                videoWindowHandle.getHandle().setWindow(surface);
                videoWindowHandle.getHandle().setNeedClearScreen(clear);

                try {
                    videoWindow.setWindow(videoWindowHandle);
                    result = true;
                } catch (Exception e) {
                    TLog.printStackTrace(e);
                }
            }
        }
        return result;
    }

    @Override
    public void doStartWatchingVideo(final String member, final Surface surface) {
        if (checkPJSUACall()) {
            // A known ssrc id starts the stream at once; an unknown one parks the request until a
            // recorder-start notice supplies the id.
            String ssrcID = mSsrcIds.get(member);
            if (ssrcID != null && ssrcID.length() > 0) {
                long ssrc_id;
                try {

                    ssrc_id = Long.parseLong(ssrcID);
                    TLog.d(TAG, "doStartWatchingVideo member: " + member + ", surface:" + surface + ", ssrcId:" + ssrc_id);
                    mCall.applyVideo(ssrc_id);
                } catch (Exception e) {
                    TLog.printStackTrace(e);
                    mUIThreadTaskRunner.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 99 reports a watch that could not be started, either because
                            // applyVideo threw or because no window could take the surface.
                            mKernelNotifyCallback.onWatchingVideoEnd(mGroupId, member, 99);
                        }
                    });
                    return;
                }
            } else {
                // Asks the group for the current talkers and recorders so a recorder-start notice
                // for this member can arrive, then parks the surface for updateVideoInfo to
                // replay; a second request for the same member replaces the first.
                queryCurrentTalkerRecorderState();
                mPendingWatchs.put(member, new PendingWatchInfo(member, surface));
                return;
            }

            // The surface is bound only after applyVideo, because setRemoteVideoSurface needs the
            // native window that applyVideo makes available.
            SurfaceManager.getInstance().unBindSurface(surface);
            if (!setRemoteVideoSurface(member, surface, false)) {
                mUIThreadTaskRunner.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mKernelNotifyCallback.onWatchingVideoEnd(mGroupId, member, 99);
                    }
                });
            }
        }
    }

    @Override
    public void doStartWatchingVideo(final String member, final long ssrc_id, final Surface surface) {
        // Narrowing to int keeps only the low 32 bits as a signed value, e.g. 4294967297 is stored
        // as "1" and 2147483648 as "-2147483648".
        int ssrc_id_int = (int)ssrc_id;
        mSsrcIds.put(member, "" + ssrc_id_int);
        doStartWatchingVideo(member, surface);
    }

    @Override
    public void doStopWatchingVideo(final String member, final boolean needCallBack) {
        if (checkPJSUACall()) {
            // Detaches the member's surface first, then reports stream statistics and releases the
            // stream; the member's ssrc entry stays in mSsrcIds.
            setRemoteVideoSurface(member, null, false);
            String ssrcID = mSsrcIds.get(member);
            if (ssrcID != null && ssrcID.length() > 0) {
                long ssrc_id;
                try {
                    ssrc_id = Long.parseLong(ssrcID);
                    TLog.d(TAG, "doStopWatchingVideo member: " + member + ", ssrcId:" + ssrc_id);
                    VideoStreamStat videoStreamStat = mCall.getVideoStreamStat(ssrc_id);
                    if (videoStreamStat != null) {
                        uploadVideoStreamStatistic(videoStreamStat, member, ssrc_id);
                    }
                    mCall.releaseVideo(ssrc_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The quit path passes false so no per-member end notice is posted while the whole
            // group is being torn down.
            if (needCallBack) {
                mUIThreadTaskRunner.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mKernelNotifyCallback.onWatchingVideoEnd(mGroupId, member, 1);
                    }
                });
            }
        }
    }

    @Override
    public void doSetVideoOption(final String member, final int option, final OptionParam optionParam) {
        if (checkPJSUACall()) {
            // optionParam.obj carries the surface and a non-zero arg0 asks for the screen to be
            // cleared; other option values are ignored.
            switch (option) {
                case WalkieTalkie.CALL_OPTION_VIDEO_PREVIEW:
                    Surface surface = (Surface)optionParam.obj;
                    TLog.d(TAG, "doSetVideoOption CALL_OPTION_VIDEO_PREVIEW member: " + member + ", surface:" + surface);
                    SurfaceManager.getInstance().unBindSurface(surface);
                    setLocalVideoSurface(surface, optionParam.arg0 == 0 ? false : true);
                    break;
                case WalkieTalkie.CALL_OPTION_VIDEO_REMOTEVIEW:
                    surface = (Surface)optionParam.obj;
                    TLog.d(TAG, "doSetVideoOption CALL_OPTION_VIDEO_REMOTEVIEW member: " + member + ", surface:" + surface);
                    SurfaceManager.getInstance().unBindSurface(surface);
                    setRemoteVideoSurface(member, surface, optionParam.arg0 == 0 ? false : true);


                    // Keeps a parked watch request in step with the newest remote surface, so the
                    // replay in updateVideoInfo binds the surface the UI set last.
                    PendingWatchInfo pendingWatchInfo = mPendingWatchs.get(member);
                    if (pendingWatchInfo != null) {
                        pendingWatchInfo.mSurface = surface;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTalkStateChange(MicroCallTalkState preState, final MicroCallTalkState curState, TalkResponseState talkResponseState, String talkerId) {
        // The talker id is recorded before the listener is notified, so onRecordAudio can fall
        // back to it.
        mCurrentTalkerId = talkerId;

        mUIThreadTaskRunner.runInUIThread(new Runnable() {
            @Override
            public void run() {
                mInternalCallback.onTalkStateChange(preState, curState, talkResponseState, talkerId);
            }
        });
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // Passes the current wrapper with the event so the controller judges the state against the
        // call this group holds now.
        mCallStateController.eventReceiveCallStateChange(mCall, prm);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {

    }

    @Override
    public void onCallQualityChange(OnCallQualityChangeParam prm) {

    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {
        // The audio is handed to the upload helper before the quality check, so poor-quality
        // sentences are uploaded too even though they are not delivered.
        UploadVoiceDataUtils.uploadVoiceDataFeature(prm);
        if (!prm.getQualityPassed()) {
            TLog.w(TAG, "onRecordAudio: ignore poor audio quality, return!!!");
        } else {
            //PJSUA2 layer will put sound stream into param.
            final byte[] soundStream = prm.getAudioBuf();
            if (soundStream != null && soundStream.length > 0) {
                // The key joins room and sentence ids, e.g. room 12 sentence 5 gives "12_5",
                // matching the key stored by onNotifyTalker.
                String talkerKey = String.format("%d_%d", prm.getRoomId(), prm.getSentenceId());
                final String s;
                if (mTalkerIds.get(talkerKey) != null) {
                    s = mTalkerIds.get(talkerKey);
                } else {
                    s = mCurrentTalkerId;
                }
                // convert start time from seconds to milliseconds
                final long startTime = (long)(prm.getStartTime()) * 1000;
                final int duration = prm.getDuration();
                final boolean isUnread = !prm.getPlayed();
                final boolean isMine = prm.getIsMine();
                final long roomId = prm.getRoomId();
                final long sentenceId = prm.getSentenceId();
                final boolean isGoodQuality = prm.getQualityPassed();

                mUIThreadTaskRunner.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mKernelNotifyCallback.onRecordSoundCallback(s, soundStream, startTime,
                                duration, isUnread, isMine, roomId, sentenceId, isGoodQuality);
                    }
                });

                // Clearing both the fallback talker and this sentence's entry after dispatch keeps
                // a later sentence from being credited to this speaker.
                mCurrentTalkerId = null;
                mTalkerIds.remove(talkerKey);
            } else {
                TLog.e(TAG, String.format("onRecordAudio: soundStream error, startTime:[%d], duration:[%d]",
                                                prm.getStartTime(), prm.getDuration()));
            }
        }

    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
        // Both ids must be positive; otherwise the request for additional offline voice is logged
        // and dropped.
        if (prm.getRoomId() > 0 && prm.getSentenceId() > 0) {
            final long roomId = prm.getRoomId();
            final long sentenceId = prm.getSentenceId();
            final boolean needUpload = prm.getNeedUpload();
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mKernelNotifyCallback.onNeedAdditionalOfflineVoice(roomId, sentenceId, needUpload);
                }
            });
        } else {
            TLog.e(TAG, "Fatal, invalid roomId:" + prm.getRoomId() + ", sentenceId:" + prm.getSentenceId());
        }
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {
        final ErrorCategory errorCategory = prm.getCategory();
        final int orgErrorCode = prm.getOrgErrorCode();
        final int pjErrorCode = prm.getPjErrorCode();
        mUIThreadTaskRunner.runInUIThread(new Runnable() {
            @Override
            public void run() {
                mKernelNotifyCallback.onErrorReport(errorCategory, orgErrorCode, pjErrorCode);
            }
        });
    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
        final String content = prm.getJsonBody();
        mUIThreadTaskRunner.runInUIThread(new Runnable() {
            @Override
            public void run() {
                mKernelNotifyCallback.onReceiveRawRequest(RawRequestType.VIDEO, content);
            }
        });

    }

    @Override
    public void onTalkState(OnTalkStateParam prm) {
        mTalkStateController.eventOnReceiveTalkStateChange(prm);
    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm) {
        // Busy-time notices are dropped, and so are notices without positive room and sentence
        // ids, so the talker below is always reported with notifyWhenBusy false.
        if (prm.getIsNotifyWhenBusy()) {
            TLog.w(TAG, "onNotifyTalker: busy status, return!!");
        } else if (prm.getRoomId() <= 0 || prm.getSentenceId() <= 0) {
            TLog.w(TAG, "onNotifyTalker: invalid param, roomId=[%d], sentenceId=[%d]", prm.getRoomId(), prm.getSentenceId());
        } else {
            // Keeps the part before the first "@", e.g. "alice@host" gives "alice"; a talker of
            // just "@" splits into an empty array and yields null.
            String[] talkerArray = prm.getTalker().split("@");
            final String s;
            if (talkerArray.length >= 1) {
                s = talkerArray[0];
            } else {
                s = null;
            }
            TLog.d(TAG, String.format("onNotifyTalker: talkerId=[%s]", s));
            mCurrentTalkerId = s;
            String talkerKey = String.format("%d_%d", prm.getRoomId(), prm.getSentenceId());
            // Remembers the talker for this sentence so the recording delivered later in
            // onRecordAudio is credited to the right member.
            mTalkerIds.put(talkerKey, s);
            final long roomId = prm.getRoomId();
            final long sentenceId = prm.getSentenceId();
            final boolean notifyWhenBusy = prm.getIsNotifyWhenBusy();
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mKernelNotifyCallback.onNotifyTalker(s, roomId, sentenceId, notifyWhenBusy);
                }
            });
        }

    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm) {
        TLog.d(TAG, String.format("onCallRecycled: mGroupId=[%s]", mGroupId));
        // The engine reports the native call as recycled, so the wrapper is deleted and the call
        // controller informed; a later operation will recover a new call.
        this.pjDelete();        // release self
    }

    @Override
    public void onStreamDestroy() {

    }

    @Override
    public void onCallMediaEvent(OnCallMediaEventParam prm) {
        // Only load-finished events matter; the event's stream id is compared with the stored ssrc
        // id strings to find which member's video has started rendering.
        if (prm.getEv() != null && prm.getEv().getType() != null && prm.getEv().getType() == pjmedia_event_type.PJMEDIA_EVENT_LOAD_FINISHED) {
            MediaVidLoadFinishedEvent event = prm.getEv().getVidLoadFinished();
            TLog.d(TAG, "onCallMediaEvent getEv.getType:" + prm.getEv().getType() + ", roomID:" + event.getRoomID() + ", selfID:" + event.getSelfID() + ", streamID:" + event.getStreamID());
            for (String member : mSsrcIds.keySet()) {
                if (member != null) {
                    String ssrcID = mSsrcIds.get(member);
                    if (ssrcID != null && ssrcID.equals("" + event.getStreamID())) {
                        TLog.d(TAG, "onCallMediaEvent find exist streamID");
                        mUIThreadTaskRunner.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mKernelNotifyCallback.onWatchingVideoStart(mGroupId, member);
                            }
                        });
                        // Stops at the first member whose ssrc id matches, so one event produces
                        // at most one start notice.
                        return;
                    }
                }
            }
        }
    }

    /*
     * IInfoRequestDelegate
     */
    @Override
    public void doSetSilent(final int requestId, final boolean isSilent) {
        // The info request is sent and success (0) is reported to the proxy at once, without
        // waiting for any reply from the group; the same pattern holds for each do* info request
        // below.
        if (checkPJSUACall()) {
            mGroupMessageSender.sendMessageSetSilent(mCall, requestId, isSilent);

            mInfoRequestSender.onInfoRequestResult(requestId, 0);
        }
    }

    @Override
    public void onSetSilentResult(final int requestId, final int retCode, final boolean isSilent) {
        // Only a return code of 0 reaches the listener; other codes are dropped here, and the
        // other on*Result methods below do the same.
        if (retCode == 0) {
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInternalCallback.onSetSilentResult(retCode, isSilent);
                }
            });
        }
    }

    @Override
    public void doSetGroupName(final int requestId, final String groupName) {
        if (checkPJSUACall()) {
            mGroupMessageSender.sendMessageSetGroupName(mCall, requestId, groupName);

            mInfoRequestSender.onInfoRequestResult(requestId, 0);
        }
    }

    @Override
    public void onSetGroupNameResult(final int requestId, final int retCode, final String groupName) {
        if (retCode == 0) {
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInternalCallback.onSetGroupNameResult(requestId, retCode, groupName);
                }
            });
        }
    }

    @Override
    public void doSetGroupMemberOptions(final int requestId, final String options) {
        if (checkPJSUACall()) {
            mGroupMessageSender.sendMessageSetGroupMemberOptions(mCall, requestId, options);

            mInfoRequestSender.onInfoRequestResult(requestId, 0);
        }
    }

    @Override
    public void onSetGroupMemberOptionsResult(final int requestId, final int retCode, final String options) {
        if (retCode == 0) {
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInternalCallback.onSetGroupMemberOptionsResult(requestId, retCode, options);
                }
            });
        }
    }

    @Override
    public void doSetGroupRole(final int requestId, final String member, final String role, final boolean unique) {
        if (checkPJSUACall()) {
            mGroupMessageSender.sendMessageSetGroupRole(mCall, requestId, member, role, unique);

            mInfoRequestSender.onInfoRequestResult(requestId, 0);
        }
    }

    @Override
    public void onSetGroupRoleResult(final int requestId, final int retCode, final String member, final String role, final boolean unique) {
        if (retCode == 0) {
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInternalCallback.onSetGroupRoleResult(requestId, retCode, member, role, unique);
                }
            });
        }
    }

    @Override
    public void doAddGroupMember(final int requestId, final HashSet<String> memberIds) {
        if (checkPJSUACall()) {
            mGroupMessageSender.sendMessageAddMember(mCall, requestId, memberIds);

            mInfoRequestSender.onInfoRequestResult(requestId, 0);
        }
    }

    @Override
    public void onAddGroupMemberResult(final int requestId, final int retCode, final HashSet<String> memberIds) {
        if (retCode == 0) {
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInternalCallback.onAddGroupMemberResult(requestId, retCode, memberIds);
                }
            });
        }
    }

    @Override
    public void doRemoveGroupMember(final int requestId, final HashSet<String> memberIds) {
        if (checkPJSUACall()) {
            mGroupMessageSender.sendMessageRemoveMember(mCall, requestId, memberIds);

            mInfoRequestSender.onInfoRequestResult(requestId, 0);
        }
    }

    @Override
    public void onRemoveGroupMemberResult(final int requestId, final int retCode, final HashSet<String> memberIds) {
        if (retCode == 0) {
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInternalCallback.onRemoveGroupMemberResult(requestId, retCode, memberIds);
                }
            });
        }
    }

    /**
     * Tracks the video stream of another member from a recorder status update.
     */

    private void updateVideoInfo(int operation, final String memberId, long ssrcId) {
        LogUtil.d(TAG, "updateVideoInfo");
        // Updates for the local user are ignored by a case-insensitive name match; operation 0
        // starts a remote stream, 1 ends it, and any other value is ignored.
        if (memberId != null && !memberId.equalsIgnoreCase(mKernel.getUserInfo().getUserName())) {
            if (operation == 0) {
                LogUtil.d(TAG, "groupId:" + mGroupId + ", operation:" + operation + ", memberId:" + memberId + ", ssrcId:" + ssrcId);
                // Storing the ssrc id here is what later watch, surface and media-event lookups
                // rely on for this member.
                mSsrcIds.put(memberId, "" + ssrcId);
                mUIThreadTaskRunner.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mKernelNotifyCallback.onInComingVideoStart(mGroupId, memberId);
                    }
                });

                // A watch asked for before the ssrc id was known is replayed now with its latest
                // surface and then forgotten.
                PendingWatchInfo pendingWatchInfo = mPendingWatchs.get(memberId);
                if (pendingWatchInfo != null) {
                    doStartWatchingVideo(memberId, pendingWatchInfo.mSurface);
                    mPendingWatchs.remove(memberId);
                }

            } else if (operation == 1) {
                // A stop only notifies the listener; the member's ssrc id stays in mSsrcIds.
                LogUtil.d(TAG, "groupId:" + mGroupId + ", operation:" + operation + ", memberId:" + memberId + ", ssrcId:" + ssrcId);
                mUIThreadTaskRunner.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mKernelNotifyCallback.onInComingVideoEnd(mGroupId, memberId, 0);
                    }
                });
            }
        } else {
            LogUtil.d(TAG, "updateVideoInfo ignore self memberid");
        }

    }

    /**
     * Transient status of a group update.
     */

    @Override
    public void onReceiveTalkerInfo(final OnGroupInfoParam prm) {

        // Only messages whose raw SIP text contains the transparent schema marker are parsed;
        // others are ignored.
        if (!prm.getRdata().getWholeMsg().contains("schema=transparent")) {
            LogUtil.d(TAG, "onReceiveGroupInfo return");
            return;
        }

        // The body is decoded with the platform default charset; a body that is not a JSON object
        // is printed and dropped.
        String msgBody = new String(prm.getMsgBody());
        LogUtil.d(TAG, "onReceiveGroupInfo :" + msgBody);
        JSONObject jo = null;
        try {
            jo = new JSONObject(msgBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jo != null) {
            onTransientStatusChange(jo);
        }
    }

    private void onTransientStatusChange(JSONObject jsonObject) {
        // The group id comes from the message body, not from mGroupId, and is what the listener
        // receives.
        final String groupId = jsonObject.optString(INFO_RESPONSE_KEY_GROUP_ID);
        ArrayList<TransientStatusUserInfo> updatedUserInfos = new ArrayList<TransientStatusUserInfo>();
        // status type: 0 = talker, 1 = recorder; operation: 0 = start, 1 = stop
        updatedUserInfos.addAll(convertToUserInfo(jsonObject.optJSONArray(INFO_RESPONSE_KEY_START_TALKERS),
                0,
                0));
        updatedUserInfos.addAll(convertToUserInfo(jsonObject.optJSONArray(INFO_RESPONSE_KEY_STOP_TALKERS),
                0,
                1));
        updatedUserInfos.addAll(convertToUserInfo(jsonObject.optJSONArray(INFO_RESPONSE_KEY_START_RECORDERS),
                1,
                0));
        updatedUserInfos.addAll(convertToUserInfo(jsonObject.optJSONArray(INFO_RESPONSE_KEY_STOP_RECORDERS),
                1,
                1));

        // Entries are handled in list order: start talkers, stop talkers, start recorders, stop
        // recorders; recorder entries update local video state before the general notice is
        // posted.
        for (final TransientStatusUserInfo userInfo : updatedUserInfos) {
            if (userInfo.transientStatus == 1) {
                updateVideoInfo(userInfo.operation, userInfo.userId, userInfo.ssrcId);
            }
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mKernelNotifyCallback.onGroupTransientStatusUpdated(groupId, userInfo.transientStatus, userInfo.operation, userInfo.userId, userInfo.ssrcId);
                }
            });
        }
    }

    /**
     * Non-object entries are skipped; a missing "ssrc-id" becomes 0 and a missing "user-id"
     * becomes "" through the opt getters. A null array yields an empty list.
     */
    private ArrayList<TransientStatusUserInfo> convertToUserInfo(final JSONArray jsonArray, final int statusType, final int operation) {
        final ArrayList<TransientStatusUserInfo> ret = new ArrayList<>();
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.optJSONObject(index);
                if (jsonObject != null) {
                    final TransientStatusUserInfo userInfo = new TransientStatusUserInfo();
                    userInfo.ssrcId = jsonObject.optLong("ssrc-id");
                    userInfo.userId = jsonObject.optString("user-id");
                    userInfo.operation = operation;
                    userInfo.transientStatus = statusType;
                    ret.add(userInfo);
                }
            }
        }
        return ret;
    }

    /**
     * Announces begin_talk or end_talk to the group with the helper's ssrcId and an expire of "30"
     * sent as a string.
     */
    void publishTalkerState(boolean isEnd) {
        TLog.i(TAG, "publishTalkerState: isEnd=[%s]", isEnd);
        String messageBody = "";

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", mKernel.getUserInfo().getUserName());
            jsonObject.put("gid", mGroupId);
            jsonObject.put("expire", "30");
            jsonObject.put("action", isEnd ? "end_talk" : "begin_talk");
            jsonObject.put("ssrc_id", mGroupCallInfoHelper.ssrcId);

            messageBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is empty only if building the JSON threw, in which case nothing is sent.
        if (TextUtils.isEmpty(messageBody)) {
            TLog.w(TAG, "publishTalkerState: messageBody is empty, return!!!");
            return;
        }

        sendGroupInfoRequest(messageBody, "transparent");
    }

    private void publishVideoState(boolean isEnd) {
        TLog.i(TAG, "publishVideoState: isEnd=[%s] memberId=[%s]", isEnd, mKernel.getUserInfo().getUserName());
        String messageBody = "";

        final JSONObject jsonObject = new JSONObject();
        try {
            // The ssrc id comes from the call's SIP metadata rather than the helper; with no call
            // this throws, the body stays empty and nothing is sent.
            SipCallMetadata scmd = mCall.getSipMetaData();

            jsonObject.put("uid", mKernel.getUserInfo().getUserName());
            jsonObject.put("gid", mGroupId);
            jsonObject.put("expire", "30");
            jsonObject.put("action", isEnd ? "end_record" : "begin_record");
            jsonObject.put("ssrc_id", scmd.getSsrcId());

            TLog.i(TAG, "publishVideoState: isEnd=[%s] groupId=[%s] memberId=[%s] ssrcId=[%d]", isEnd, mGroupId, mKernel.getUserInfo().getUserName(), scmd.getSsrcId());
            messageBody = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(messageBody)) {
            TLog.w(TAG, "sendVideoAction: messageBody is empty, return!!!");
            return;
        }

        sendGroupInfoRequest(messageBody, "transparent");

        // Each begin_record schedules one more run in 30 seconds, which republishes and
        // reschedules only while video is still open, forming a keepalive chain that doCloseVideo
        // ends.
        if (!isEnd) {
            mKernel.scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    if (mIsVideoOpened) {
                        publishVideoState(false);
                    }
                }
            }, VIDEO_BEGIN_ALIVE_INTERVAL);
        }
    }

    /**
     * Asks the group for its current talkers and recorders; doStartWatchingVideo relies on a
     * resulting recorder-start entry arriving through onReceiveTalkerInfo to resume a parked
     * watch.
     */
    public void queryCurrentTalkerRecorderState() {
        TLog.i(TAG, "queryCurrentTalkerRecorderState: memberId=[%s]", mKernel.getUserInfo().getUserName());
        String messageBody = "";

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", mKernel.getUserInfo().getUserName());
            jsonObject.put("gid", mGroupId);
            jsonObject.put("action", "query_talker_recorder");
            messageBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(messageBody)) {
            TLog.w(TAG, "queryCurrentTalkerRecorderState: messageBody is empty, return!!!");
            return;
        }

        sendGroupInfoRequest(messageBody, "transparent");
    }

    private void sendGroupInfoRequest(String messageBody, String infoSchema) {
        // The group URI is used both as the request target and as the To header; the schema is set
        // only when one is given.
        if (checkPJSUACall()) {
            SendInfoRequestParam param = new SendInfoRequestParam();
            SipTxOption sipTxOption = new SipTxOption();
            String targetUri = GroupUtils.formatGroupUriById(mGroupId);
            sipTxOption.setTargetUri(targetUri);
            sipTxOption.setMsgBody(messageBody);
            param.setTxOption(sipTxOption);
            param.setTo(targetUri);

            if (!TextUtils.isEmpty(infoSchema)) {
                param.setSchema(infoSchema);
            }

            try {
                mCall.sendTransparentInfo(param);
            } catch (Exception e) {
                LogUtil.e(TAG, "sendInfoRequest exception: " + e.getMessage());
            }
        }
    }


    /**
     * Releases this peer's hold on a surface: the first remote member bound to it is detached and
     * dropped, and the local preview is detached if it uses the same surface.
     */
    @Override
    public void unBindSurface(final Surface surface) {
        LogUtil.d(TAG, "unBindSurface, surface:" + surface);
        for (Map.Entry<String, Surface> entry : mSurfaceMap.entrySet()) {
            String key = entry.getKey();
            Surface surf = entry.getValue();

            if (surf != null && surf.equals(surface)) {
                LogUtil.d(TAG, "unBindSurface 1 find same surface:" + surface + ", old member:" + key);
                setRemoteVideoSurface(key, null, false);
                // Breaking right after the removal keeps the loop from advancing the map's
                // iterator after the map was modified.
                mSurfaceMap.remove(key);
                break;
            }
        }

        if (mLocalSurface != null && mLocalSurface.equals(surface)) {
            LogUtil.d(TAG, "unBindSurface 2 find same surface:" + surface);
            setLocalVideoSurface(null, false);
            mLocalSurface = null;
        }
    }

    @Override
    public void unBindAllSurfaces() {
        // No per-peer state is released here; only a log line is written.
        LogUtil.d(TAG, "unBindSurface");
    }

    /**
     * Logs the stream counters, then builds one watch_video record and hands it to the global
     * callback on the UI thread; with no callback registered nothing is uploaded.
     */
    private void uploadVideoStreamStatistic(VideoStreamStat videoStreamStat, final String streamMemberId, long streamId) {
        TLog.d(TAG, "VideoStreamStat == RtpRecvPktsCnt:" + videoStreamStat.getRtpRecvPktsCnt()
                + ", RtpRecvSrcCnt:" + videoStreamStat.getRtpRecvSrcCnt()
                + ", RtpRecvResendCnt:" + videoStreamStat.getRtpRecvResendCnt()
                + ", RtpLostCnt:" + videoStreamStat.getRtpLostCnt()
                + ", getRtpResendReqPktCnt:" + videoStreamStat.getRtpResendReqPktCnt()
                + ", getRtpResendReqCmdCnt:" + videoStreamStat.getRtpResendReqCmdCnt()
                + ", RtpResendBefSrcCnt:" + videoStreamStat.getRtpResendBefSrcCnt()
                + ", RtpResendAfterSrcCnt:" + videoStreamStat.getRtpResendAfterSrcCnt()
                + ", RtpUsedSrcCnt:" + videoStreamStat.getRtpUsedSrcCnt()
                + ", RtpUsedResendCnt:" + videoStreamStat.getRtpUsedResendCnt()
                + ", RtpFirstSeq:" + videoStreamStat.getRtpFirstSeq()
                + ", RtpLastSeq:" + videoStreamStat.getRtpLastSeq());

        TLog.d(TAG, "VideoStreamStat == FrmRecvTotalCnt:" + videoStreamStat.getFrmRecvTotalCnt()
                + ", FrmRecvCompleteCnt:" + videoStreamStat.getFrmRecvCompleteCnt()
                + ", FrmRecvBrokenCnt:" + videoStreamStat.getFrmRecvBrokenCnt()
                + ", FrmRecvSkipCnt:" + videoStreamStat.getFrmRecvSkipCnt()
                + ", FrmRecvTotalKeyFrmCnt:" + videoStreamStat.getFrmRecvTotalKeyFrmCnt()
                + ", FrmRecvCompleteKeyFrmCnt:" + videoStreamStat.getFrmRecvCompleteKeyFrmCnt()
                + ", FrmRecvBrokenKeyFrmCnt:" + videoStreamStat.getFrmRecvBrokenKeyFrmCnt()
                + ", FrmLostCnt:" + videoStreamStat.getFrmLostCnt()
                + ", FrmPauseCnt:" + videoStreamStat.getFrmPauseCnt()
                + ", FrmRecvFirstNo:" + videoStreamStat.getFrmRecvFirstNo()
                + ", FrmRecvLastNo:" + videoStreamStat.getFrmRecvLastNo());

        IWalkieTalkieCallback walkieTalkieCallback = WalkieTalkie.getCallback();
        if (walkieTalkieCallback == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("stat_type", "watch_video");
            jsonObject.put("session_id", mKernel.getUserInfo().getUserName() + "_" + streamMemberId + "_" + new Date().getTime());
            jsonObject.put("group_id", mGroupId);
            jsonObject.put("self_user_id", mKernel.getUserInfo().getUserName());
            jsonObject.put("stream_user_id", streamMemberId);
            jsonObject.put("start_time", new Date().getTime());
            jsonObject.put("end_time", new Date().getTime());
            String userAgent = walkieTalkieCallback.getUserAgent();
            int appversion;
            String channelcode = "";
            String ua1, ua2, ua3;
            String appVersion = "";
            String appChannelCode = "";
            // app version is the 2nd and channel code the 4th '/'-separated field of the user agent
            if (!android.text.TextUtils.isEmpty(userAgent)) {
                int index1 = userAgent.indexOf('/');
                if (index1 != -1) {
                    ua1 = userAgent.substring(index1 + 1);
                    int index2 = ua1.indexOf('/');
                    if (index2 != -1) {
                        appVersion = ua1.substring(0, index2);
                        ua2 = ua1.substring(index2 + 1);
                        int index3 = ua2.indexOf('/');
                        if (index3 != -1) {
                            ua3 = ua2.substring(index3 + 1);
                            int index4 = ua3.indexOf('/');
                            if (index4 != -1) {
                                appChannelCode = ua3.substring(0, index4);
                            }
                        }
                    }
                }
            }
            channelcode = appChannelCode;
            // The version must parse as an integer; otherwise Integer.valueOf throws and the catch
            // below skips the whole upload.
            appversion = Integer.valueOf(appVersion);
            String macAddress = NetworkUtils.getLocalMacAddressFromIp();
            int sdkVersion = Integer.valueOf("10242");
            String sdkChannel = PrefEssentialUtil.getKeyString("channel_code", "DefaultApp");
            jsonObject.put("ver", appversion);
            jsonObject.put("platform", "a");
            jsonObject.put("mac", macAddress);
            jsonObject.put("channel", channelcode);
            jsonObject.put("sdk_channel", sdkChannel);
            jsonObject.put("sdk_version", sdkVersion);

            SipCallMetadata scmd = mCall.getSipMetaData();
            jsonObject.put("ssrc", scmd.getSsrc());
            jsonObject.put("self_ssrc_id", scmd.getSsrcId());
            jsonObject.put("stream_ssrc_id", streamId);
            jsonObject.put("first_seq", videoStreamStat.getRtpFirstSeq());
            jsonObject.put("last_seq", videoStreamStat.getRtpLastSeq());
            jsonObject.put("cycle_count", videoStreamStat.getRtpCycleCnt());
            // Counts the sequence span across 16-bit wraps, e.g. 1 wrap, first 65000, last 200
            // gives 65536 + 200 - 65000 + 1 = 737.
            jsonObject.put("total_seq", (65536 * videoStreamStat.getRtpCycleCnt() + videoStreamStat.getRtpLastSeq() - videoStreamStat.getRtpFirstSeq() + 1));
            jsonObject.put("src_count", videoStreamStat.getRtpUsedSrcCnt());
            jsonObject.put("resend_count", videoStreamStat.getRtpUsedResendCnt());
            jsonObject.put("lost_count", videoStreamStat.getRtpLostCnt());
            jsonObject.put("del_count", videoStreamStat.getRtpDelCnt());
            jsonObject.put("total_recv", videoStreamStat.getRtpRecvPktsCnt());
            jsonObject.put("src_recv", videoStreamStat.getRtpRecvSrcCnt());
            jsonObject.put("resend_recv", videoStreamStat.getRtpRecvResendCnt());
            jsonObject.put("resend_req_cmd_count", videoStreamStat.getRtpResendReqCmdCnt());
            jsonObject.put("resend_req_pkt_count", videoStreamStat.getRtpResendReqPktCnt());
            jsonObject.put("resend_bef_src", videoStreamStat.getRtpResendBefSrcCnt());
            jsonObject.put("resend_aft_src", videoStreamStat.getRtpResendAfterSrcCnt());
            jsonObject.put("stop_count", videoStreamStat.getFrmPauseCnt());
            jsonObject.put("first_frm_no", videoStreamStat.getFrmRecvFirstNo());
            jsonObject.put("last_frm_no", videoStreamStat.getFrmRecvLastNo());
            jsonObject.put("total_frm_recv", videoStreamStat.getFrmRecvTotalCnt());
            jsonObject.put("complete_frm_count", videoStreamStat.getFrmRecvCompleteCnt());
            jsonObject.put("broken_frm_count", videoStreamStat.getFrmRecvBrokenCnt());
            jsonObject.put("lost_frm_count", videoStreamStat.getFrmLostCnt());
            jsonObject.put("skip_frm_count", videoStreamStat.getFrmRecvSkipCnt());
            jsonObject.put("key_frm_total", videoStreamStat.getFrmRecvTotalKeyFrmCnt());
            jsonObject.put("key_frm_complete", videoStreamStat.getFrmRecvCompleteKeyFrmCnt());
            jsonObject.put("key_frm_broken", videoStreamStat.getFrmRecvBrokenKeyFrmCnt());
            TLog.d(TAG, "upload video stream quality log:" + jsonObject.toString());
            final ArrayList<String> tmp = new ArrayList<>();
            tmp.add(jsonObject.toString());
            // The callback is looked up again when the task runs on the UI thread rather than
            // reusing the earlier reference.
            mUIThreadTaskRunner.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    WalkieTalkie.getCallback().uploadVoipState(tmp);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A watch request parked until the member's ssrc id is known; doSetVideoOption may replace its
     * surface while it waits.
     */
    private class PendingWatchInfo {
        private String mMember;
        private Surface mSurface;

        PendingWatchInfo(String member, Surface surface) {
            mMember = member;
            mSurface = surface;
        }
    }
}
