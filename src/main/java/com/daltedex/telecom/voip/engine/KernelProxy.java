/*
 * Wraps a single Kernel so that callers can drive calls, group calls, messages, recording and
 * playback without touching the Kernel's thread. Most commands are wrapped in Runnables and queued
 * on the Kernel's worker thread. Kernel events arrive through IKernelNotify, are posted to the
 * MicroCallManager handler, and are then forwarded to the MicroCoreNotifyCallback. Two maps track
 * live objects: group wrappers keyed by group id, and call proxies keyed by peer-side id. Local
 * playback is routed through these maps. The BakerHandler is rebuilt whenever the kernel reports a
 * new user id, and the saved groups are restored into the group map at that point.
 */
package com.daltedex.telecom.voip.engine;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.daltedex.looop.LooopLA;
import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.MicroCoreNotifyCallback;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.baker.BakerHandler;
import com.daltedex.telecom.voip.baker.BakerMessageType;
import com.daltedex.telecom.voip.engine.groupcall.GroupBasicInfo;
import com.daltedex.telecom.voip.engine.groupcall.GroupCoreWrapper;
import com.daltedex.telecom.voip.engine.groupcall.ICoreWrapperLifeCycleCallback;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.TalkAudioJNI;

/**
 * Implements the core API for callers and the Kernel's notification interface at the same time. It
 * also acts as the lifecycle callback that each GroupCoreWrapper uses to add itself to, or remove
 * itself from, mGroupCoreWrapperMap.
 */
public class KernelProxy implements IVoipCore, IKernelNotify, AudioRawDataListener, ICoreWrapperLifeCycleCallback {

    private static final String             TAG                    = "KernelProxy";
    private              Context            mAppCtx                = null;
    /**
     * Static, so every instance and the static methods wakeUpCore and sipConnectLost share one
     * Kernel. Each new KernelProxy replaces it with a fresh Kernel.
     */
    private static       Kernel             mKernel;

    /**
     * Null until onKernelCreated supplies a non-empty user id. It is rebuilt when that id changes.
     */
    private              BakerHandler       mBakerHandler;
    private              MicroCoreNotifyCallback mVoipCoreNotifyCallback = null;

    /**
     * Written only on the UI-handler thread, inside onOnlineStateChange's posted runnable.
     */
    private                            boolean isOnline               = false;

    /**
     * PendingIntent fired by the 90-second wake-up alarms set in acquireBeforeAPI19 and
     * acquireAfterAPI19.
     */
    private              PendingIntent      mCpuLockIntent         = null;
    /**
     * Static counter shared across instances. It caps onConnectionLost at MAX_RETRY_COUNT attempts
     * until resetRetryCount sets it back to zero.
     */
    private static       int                mRetryCount            = 0;
    private static final int             MAX_RETRY_COUNT        = 5;

    /**
     * Carries a result back from the worker thread. getAudioDuration queues this runnable with the
     * waiting flag, then reads duration, which stays 0 if run never executed.
     */
    private class GetAudioDurationRunnable implements Runnable {

        private byte[] mSoundStream;
        private long duration;

        public GetAudioDurationRunnable(byte[] soundStream) {
            mSoundStream = soundStream;
            duration = 0;
        }

        public long getDuration() {
            return duration;
        }

        @Override
        public void run() {
            duration= mKernel.getAudioDuration(mSoundStream);
        }
    }

    /**
     * Holds the arguments for Kernel.sendOfflineVoiceMsg so they can be handed to the worker
     * thread as one object.
     */
    private class SendOfflineVoiceRunnable implements Runnable {

        SendOfflineVoiceRunnable(String rcpt, String message, int requestId) {
            recipient = rcpt;
            messageContent = message;
            this.requestId = requestId;
        }

        String recipient = "";
        String messageContent = "";
        int requestId = 0;

        @Override
        public void run() {
            mKernel.sendOfflineVoiceMsg(recipient, messageContent, requestId);
        }
    }

    /**
     * Public fields are filled in by sendMessage before queuing. The header map defaults to empty,
     * so the three-argument sendMessage sends no extra headers.
     */
    private class SendMessageRunnable implements Runnable {

        public String               mRecipient         = "";
        public String               mContent           = "";
        public int                  mRequestId         = 0;
        public Map<String, String>  mAdditionalHeaders = new HashMap<>();

        @Override
        public void run() {
            // Copies the fields into locals before the call. The header map is still read straight
            // from the field.
            String recipient    = mRecipient;
            String content      = mContent;
            int requestId       = mRequestId;
            mKernel.sendMessage(recipient, content, mAdditionalHeaders, requestId);
        }
    }

    private PlaybackProgressChangeListener mPlaybackListener;
    private MicroCallStateChangeCallbackInterface mCallStateCallback;

    /**
     * Keyed by group id. Entries are added by onCoreWrapperCreated and removed by
     * onCoreWrapperDestroyed, deinitCore, or a BakerHandler rebuild.
     */
    private final HashMap<String, GroupCoreWrapper> mGroupCoreWrapperMap;
    /**
     * Keyed by MicroCallProxy.getPeersideId. A second call to the same peer replaces the first
     * entry.
     */
    private final HashMap<String, MicroCallInterface> mMicroCallInterfaceMap;

    public KernelProxy(Context context, MicroCoreNotifyCallback voipCoreNotifyCallback, MicroCallStateChangeCallbackInterface callStatusCallback, AppInfo appInfo) {
        mAppCtx = context;
        mVoipCoreNotifyCallback = voipCoreNotifyCallback;
        mCallStateCallback = callStatusCallback;

        mGroupCoreWrapperMap = new HashMap<>();
        mMicroCallInterfaceMap = new HashMap<>();
        
        // Builds the Kernel with this proxy as its notification target. It overwrites the static
        // mKernel held by any earlier instance.
        mKernel = new Kernel(context, this, appInfo);

    }

    @Override
    public void acceptCall(final int cid) {
        // Queues the accept on the worker thread with the non-waiting flag, so the method returns
        // before the call is answered.
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.acceptCall(cid);
            }
        }, false);
    }

    @Override
    public String getCallId(final int cid) {
        // Asks the Kernel directly on the caller's thread, without queuing.
        return mKernel.getCallId(cid);
    }

    @Override
    public void startRecord(final int cid, final String fileName) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.startRecord(cid, fileName);
            }
        }, false);
    }

    @Override
    public void stopRecord(final int cid) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.stopRecord(cid);
            }
        }, false);
    }

    public void setAccountInfo(UserInfo userInfo) {
        TLog.d(TAG, "setAccountInfo: userId=[%s]", userInfo.getUserName());

        // Hands the worker a new UserInfo built from the argument rather than the caller's own
        // instance.
        final UserInfo ui = new UserInfo(userInfo);
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setAccountInfo(ui);
            }
        }, false);
    }

    /**
     * Runs on the UI-handler thread from onKernelCreated. An empty id changes nothing. The handler
     * is rebuilt only when it is missing or holds a different user id. For example, a handler for
     * "a" and a new id "b" leads to deinit, map clear, a new handler and a restore, while a repeat
     * of "a" does nothing.
     */
    private void onAccountInfoUpdatedToBaker(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            boolean needInitBakerHandler = !(mBakerHandler != null && TextUtils.equals(mBakerHandler.getUserId(), userId));

            if (needInitBakerHandler) {
                if (mBakerHandler != null) {
                    mBakerHandler.deinitializeHandle();
                    // Groups belong to the old user's handler, so the map is emptied before a new
                    // handler is created.
                    mGroupCoreWrapperMap.clear();
                }

                mBakerHandler = new BakerHandler(userId);
                // Sets this object as the wrapper lifecycle callback before initializeHandle runs.
                mBakerHandler.getGroupRecordHandle().setGroupCoreLifeCycleCallback(this);
                mBakerHandler.initializeHandle();

                restoreGroups();
            }
        }
    }

    /**
     * Builds one wrapper for each group id stored by the BakerHandler. Ids already in the map are
     * skipped, so repeated calls add nothing twice. For each new id, it registers the wrapper,
     * sets it up from the stored basic info, and subscribes it to record changes.
     */
    private void restoreGroups() {

        TLog.i(TAG, String.format("restoreGroups: mBakerHandler=[%s]", mBakerHandler));

        if (mBakerHandler == null) {
            TLog.i(TAG, "bakerhandler is null");
            return;
        }

        ArrayList<String> groupIds = mBakerHandler.getGroupRecordHandle().getAllGroupIds();
        for (String groupId : groupIds) {

            if (mGroupCoreWrapperMap.containsKey(groupId)) {
                TLog.i(TAG, String.format("restoreGroups: groupId=[%s] already added to map, continue!!!", groupId));
                continue;
            }

            TLog.i(TAG, String.format("restoreGroups: groupId=[%s]", groupId));

            GroupCoreWrapper groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                    groupId, mKernel, StateEngine.getInst(), StateEngine.getInst(), StateEngine.getInst(), this, true);
            // Adds the wrapper to mGroupCoreWrapperMap before setup, so the lookups in
            // startPlayRecordSoundLocal and joinGroup can find it.
            onCoreWrapperCreated(groupCoreWrapper);
            GroupBasicInfo groupBasicInfo = mBakerHandler.getGroupRecordHandle().getGroupBasicInfo(groupId);
            onCoreWrapperSetup(groupCoreWrapper, groupBasicInfo);

            // add record change callback
            mBakerHandler.getGroupRecordHandle().registerRecordChangeCallback(groupCoreWrapper);
        }
    }

    @Override
    public void setBusyStatus(final boolean busy) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setBusyStatus(busy);
            }
        }, false);

    }

    @Override
    public void notifyNetworkChange() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.onNetworkChange();
            }
        }, false);
    }

    @Override
    public void setEdgeServers(final EdgeSelector.StunServer[] servers) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                // Only the first server is used, so the array must hold at least one entry. The
                // host name is trimmed before it is passed on.
                mKernel.updateEdgeServer(servers[0].mAddress.getHostName().trim(), servers[0].mAddress.getPort());
            }
        }, false);
    }

    public void accountError() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.eventAuthenticateFailed();
            }
        }, false);
    }

    /**
     * Shuts down the BakerHandler and drops the group wrappers before deinitialising the Kernel.
     * The call-proxy map is left as it is.
     */
    public void deinitCore() {
        if (mBakerHandler != null) {
            mBakerHandler.deinitializeHandle();
            mGroupCoreWrapperMap.clear();
        }
        mKernel.deinit();
    }

    /**
     * Creates the proxy and the MicroCall in two steps. The first worker task builds the call and
     * must finish before the result is checked. The second task dials out asynchronously. Returns
     * null when the Kernel creates no call, and in that case nothing is dialed or registered.
     */
    @Override
    public MicroCallInterface makeMicroCall(final String userId, final String peer, MicroCallStateChangeCallbackInterface microCallStateChangeCallback, TalkStateChangeCallbackInterface talkStateChangeCallback, RawRequestCallbackInterface rawRequestCallback, final OutgoingCallOptions options) {
        final MicroCallProxy proxy = new MicroCallProxy(this, mKernel);
        proxy.setMicroCallStateChangeCallback(microCallStateChangeCallback);
        proxy.setTalkStateChangeCallback(talkStateChangeCallback);
        proxy.setRawRequestCallback(rawRequestCallback);

        // Local holder class. The anonymous Runnable can only capture final variables, so the
        // worker writes the new call into this object instead.
        class CallMaker {
            public MicroCall call;
        }

        final CallMaker cm = new CallMaker();

        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                cm.call = mKernel.makeMicroCall(userId, peer, proxy, proxy, proxy);
            }
        }, true);

        if (cm.call == null) {
            return null;
        }
        proxy.setInnterCall(cm.call);
        // Registered before dialing, under the peer id taken from the inner call set just above.
        mMicroCallInterfaceMap.put(proxy.getPeersideId(), proxy);

        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                CallOpParam prm = new CallOpParam();
                // The optional X-echo-seek header goes first, followed by every caller-supplied
                // header in the map's iteration order. Each header becomes one SipHeader in the
                // dial options.
                if (options.isEchoSeek) {
                    SipHeader hdr1 = new SipHeader();
                    hdr1.setHName("X-echo-seek");
                    hdr1.setHValue("1");
                    prm.getTxOption().getHeaders().add(hdr1);
                }
                if (options.headers != null) {
                    for (String hName: options.headers.keySet()) {
                        SipHeader hdr = new SipHeader();
                        hdr.setHName(hName);
                        hdr.setHValue(options.headers.get(hName));
                        prm.getTxOption().getHeaders().add(hdr);
                    }
                }
                cm.call.dialOut(prm);
            }
        }, false);

        return proxy;
    }

    /**
     * Wires the inner call's state, talk and raw-request callbacks to a new proxy. Its state
     * callback is the shared one from the constructor. Registration and the notification both
     * happen together on the UI-handler thread.
     */
    private void onIncomingMicroCall(final MicroCall c, final Map<String, String> xHeaders) {
        final MicroCallProxy proxy = new MicroCallProxy(this, mKernel);
        proxy.setMicroCallStateChangeCallback(mCallStateCallback);
        c.setMicroCallStateChangeCallback(proxy);
        c.setTalkStateChangeCallback(proxy);
        c.setRawRequestCallback(proxy);

        proxy.setInnterCall(c);

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mMicroCallInterfaceMap.put(proxy.getPeersideId(), proxy);
                mVoipCoreNotifyCallback.onIncomingMicroCall(proxy, xHeaders);
            }
        });
    }

    @Override
    public void onNotifiedGroupAdded(String groupId) {

        TLog.i(TAG, String.format("onNotifiedGroupAdded: groupId=[%s]", groupId));

        // With no account the wrapper cannot be built, so the notification is dropped.
        if (mKernel.getAccount() == null) {
            TLog.e(TAG, "onNotifiedGroupAdded: account is null, return!!!");
            return;
        }

        GroupCoreWrapper groupCoreWrapper = mGroupCoreWrapperMap.get(groupId);
        if (groupCoreWrapper == null) {
            groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                    groupId, mKernel, StateEngine.getInst(), StateEngine.getInst(), StateEngine.getInst(), this, false);

            onCoreWrapperCreated(groupCoreWrapper);
        }

        GroupBasicInfo groupBasicInfo = mBakerHandler.getGroupRecordHandle().getGroupBasicInfo(groupId);
        onCoreWrapperSetup(groupCoreWrapper, groupBasicInfo);

        // add record change callback
        mBakerHandler.getGroupRecordHandle().registerRecordChangeCallback(groupCoreWrapper);
    }

    @Override
    public void onCoreWrapperCreated(GroupCoreWrapper groupCoreWrapper) {
        if (groupCoreWrapper == null) {
            TLog.i(TAG, "onCoreWrapperCreated: groupCoreWrapper is null, return!!!");
            return;
        }

        TLog.i(TAG, String.format("onCoreWrapperCreated: groupId=[%s], groupCoreWrapper=[%s]", groupCoreWrapper.getGroupId(), groupCoreWrapper));
        mGroupCoreWrapperMap.put(groupCoreWrapper.getGroupId(), groupCoreWrapper);
    }

    @Override
    public void onCoreWrapperSetup(GroupCoreWrapper groupCoreWrapper, GroupBasicInfo groupBasicInfo) {
        if (groupCoreWrapper == null) {
            TLog.i(TAG, "onCoreWrapperSetup: groupCoreWrapper is null, return!!!");
            return;
        }

        String groupId = groupCoreWrapper.getGroupId();
        TLog.i(TAG, String.format("onCoreWrapperSetup: groupId=[%s], groupBasicInfo=[%s]", groupId, groupBasicInfo));

        if (TextUtils.isEmpty(groupId)) {
            TLog.i(TAG, "onCoreWrapperSetup: groupId is null, return!!!");
            return;
        }

        groupCoreWrapper.setupWithBasicInfo(groupBasicInfo);
        groupCoreWrapper.onGroupAdded();
    }

    @Override
    public void onCoreWrapperDestroyed(GroupCoreWrapper groupCoreWrapper) {
        if (groupCoreWrapper == null) {
            TLog.w(TAG, "onCoreWrapperDestroyed: groupCoreWrapper is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onCoreWrapperDestroyed: groupId=[%s]", groupCoreWrapper.getGroupId()));

        // remove record change callback
        mBakerHandler.getGroupRecordHandle().unregisterRecordChangeCallback(groupCoreWrapper);
        mGroupCoreWrapperMap.remove(groupCoreWrapper.getGroupId());
    }

    void onMicroCallDisconnected(MicroCallProxy proxy) {
        // Two-argument remove deletes the entry only while it still maps to this proxy. When an
        // older call to a peer disconnects after a newer call to the same peer was registered, the
        // newer entry stays.
        mMicroCallInterfaceMap.remove(proxy.getPeersideId(), proxy);
    }

    @Override
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Sends the event only once the Kernel has an endpoint. Otherwise the call does nothing.
     */
    public void moveForeGround() {
        if (mKernel.hasEndpoint()) {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.eventForeGround();
                }
            }, false);
        }
    }

    public void moveBackGround() {
        if (mKernel.hasEndpoint()) {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.eventBackGround();
                }
            }, false);
        }
    }

    /**
     * Queued with the waiting flag, so the method returns only after onCpuAcquired has run.
     */
    @Override
    public void notifyCpuAcquired() {
        LogUtil.d("VOIPENGINE", "onCpuAcquired");
        if (mKernel != null) {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.onCpuAcquired();
                }
            }, true);
        }
    }

    /**
     * Schedules the CPU-lock intent 90 seconds after now on the elapsed-realtime clock. The WAKEUP
     * type wakes the device when the alarm fires.
     */
    private void acquireBeforeAPI19() {
        LogUtil.d("VOIPENGINE", "acquireBeforeAPI19");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 90 * 1000, mCpuLockIntent);
    }

    /**
     * From API 19 onward, AlarmManager.set may deliver alarms inexactly, so setExact is used to
     * keep the 90-second wake-up on time.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void acquireAfterAPI19() {
        //Android Level Past API19 Acquire
        LogUtil.d("VOIPENGINE", "acquireAfterAPI19");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 90 * 1000, mCpuLockIntent);
    }

    public static void wakeUpCore() {
        if (mKernel != null) {
            mKernel.wakeup();
        }
    }

    /**
     * Wakes the Kernel, then posts itself again 60 seconds later while a MicroCallManager instance
     * exists. Each outside call starts its own repeating chain.
     */
    public void timerWakeup() {
        LogUtil.d("VOIPENGINE", "timerWakeup");
        if (mKernel != null) {
            mKernel.wakeup();
        }

        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timerWakeup();
                }
            }, 60 * 1000);
        }
    }

    /**
     * All notifications pass through here. When MicroCallManager has no instance, the runnable is
     * dropped without running.
     */
    public void runInUiThread(Runnable r) {
        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().getHandler().post(r);
        }
    }

    @Override
    public void onKernelCreated(final String userId) {

        TLog.i(TAG, String.format("onKernelCreated: userId=[%s]", userId));

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                onAccountInfoUpdatedToBaker(userId);
                mVoipCoreNotifyCallback.onKernelCreateSuccess();
            }
        });
    }

    @Override
    public void onKernelCreateFailed() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onKernelCreateFailed();
            }
        });
    }

    @Override
    public void onIncomingCall(MicroCall c, Map<String, String> xHeaders) {
        onIncomingMicroCall(c, xHeaders);
    }

    @Override
    public void onOnlineStateChange(final boolean isOnline) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                KernelProxy.this.isOnline = isOnline;
                mVoipCoreNotifyCallback.onOnlineStatusChanged(isOnline);
            }
        });
    }

    @Override
    public void onInComingCall(final int type, final int cid, final String userData, final boolean bTrust, final String xHeaders) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onInComingCall(type, cid, userData, bTrust, xHeaders);
            }
        });
    }

    @Override
    public void onInComingCallInfo(final String userData) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onInComingCallInfo(userData);
            }
        });
    }

    @Override
    public void onCallQualityChange(final int cid, final boolean bAudioInterrupt) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onCallQualityChange(cid, bAudioInterrupt);
            }
        });
    }

    @Override
    public void onCallStateChange(final int cid, final int state, final int reason, final String extraInfo) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onCallStateChange(cid, state, reason , extraInfo);
            }
        });
    }

    @Override
    public void startPlayRecordSoundLocal(byte[] soundStream, String callInterfaceId, PlaybackProgressChangeListener playbackListener) throws Exception {
        if (soundStream == null || soundStream.length == 0) {
            TLog.w(TAG, "startPlayRecordSoundLocal: invalid argument, return!!!");
            return;
        }

        // Only the most recent listener is kept. onPlaybackComplete notifies whichever listener
        // was set last.
        mPlaybackListener = playbackListener;

        MicroCallInterface microCallInterface = mMicroCallInterfaceMap.get(callInterfaceId);
        GroupCoreWrapper groupCallWrapper = mGroupCoreWrapperMap.get(callInterfaceId);
        if (groupCallWrapper != null) {
            groupCallWrapper.playLocalAudio(soundStream);
        } else if(microCallInterface != null){
            microCallInterface.playLocalAudio(soundStream);
        }else {
            playOfflineVoice(soundStream);
        }
    }

    private void playOfflineVoice(final byte[] soundStream) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                TalkAudioJNI.startPlay(soundStream, 0);
            }
        }, false);
    }

    @Override
    public void stopPlayRecordSoundLocal() throws Exception {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                TalkAudioJNI.stopPlay();
            }
        }, false);
    }

    @Override
    public void onPlaybackComplete() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onComplete();
                }
            }
        });
    }

    @Override
    public void startRecordOfflineVoice(final String userData) {
        final String mUserData = userData;
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                AudioUtils.requestAudioFocus(1);
                mKernel.startRecordOfflineVoice(mUserData);
            }
        }, false);

    }

    @Override
    public int makeGroup(HashSet<String> members, int chatGroupType) {
        GroupCoreWrapper groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                null, mKernel, StateEngine.getInst(), StateEngine.getInst(), StateEngine.getInst(), this, false);
        return groupCoreWrapper.makeGroupCall(members, chatGroupType);
    }

    @Override
    public boolean setOption(int category, OptionParam optionParam) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setOption(category, optionParam);
            }
        }, false);
        return true;
    }

    @Override
    public boolean setCallOption(int cid, int category, OptionParam optionParam) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setCallOption(cid, category, optionParam);
            }
        }, false);
        return true;
    }

    @Override
    public void playDigits(char digit, int cid) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.playDigits(digit, cid);
            }
        }, false);
    }

    @Override
    public void makeCall(int type, String peer, int callId, boolean callback, String domain, String options) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.makeCall(type, peer, callId, callback, domain, options);
            }
        }, false);
    }

    @Override
    public void hangUp(int type, int cid) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.hangUp(type, cid);
            }
        }, false);
    }

    @Override
    public void makeCallbackCall(int cid) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.makeCallbackCall(cid);
            }
        }, false);
    }

    @Override
    public void convertCall(String phoneNumber) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.convertCall(phoneNumber);
            }
        }, false);
    }

    @Override
    public int getCallType(int cid) {
        return mKernel.getCallType(cid);
    }

    @Override
    public int getCallCategory(int cid) {
        return mKernel.getCallCategory(cid);
    }

    @Override
    public int getCallStatus(int cid) {
        return mKernel.getCallStatus(cid);
    }

    @Override
    public int joinGroup(String groupId) {

        TLog.d(TAG, "joinGroup: groupId=[%s]", groupId);

        GroupBasicInfo groupBasicInfo = mBakerHandler.getGroupRecordHandle().getGroupBasicInfo(groupId);
        if (groupBasicInfo != null) {
            TLog.d(TAG, "duplicated");
            onNotifiedGroupAdded(groupId);
        }

        GroupCoreWrapper groupCoreWrapper = mGroupCoreWrapperMap.get(groupId);
        if (groupCoreWrapper == null) {
            groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                    null, mKernel, StateEngine.getInst(), StateEngine.getInst(), StateEngine.getInst(), this, false);
        }

        return groupCoreWrapper.joinGroup(groupId);
    }

    @Override
    public void stopRecordOfflineVoice(final boolean isAbort) {

        // The Kernel stops recording before audio focus is released, both inside one worker task.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.stopRecordOfflineVoice(isAbort);
                AudioUtils.releaseAudioFocus(1);
            }
        }, false);
    }

    @Override
    public void sendMessage(String recipient, String content, int requestId) {
        SendMessageRunnable smr = new SendMessageRunnable();
        smr.mRecipient = recipient;
        smr.mContent = content;
        smr.mRequestId = requestId;

        mKernel.runInWorkThread(smr, false);
    }

    @Override
    public void sendMessage(String recipient, String content, Map<String, String> additionalHeaders, int requestId) {
        SendMessageRunnable smr = new SendMessageRunnable();
        smr.mRecipient = recipient;
        smr.mContent = content;
        smr.mRequestId = requestId;
        // The caller's map itself is stored and read later on the worker thread.
        smr.mAdditionalHeaders = additionalHeaders;

        mKernel.runInWorkThread(smr, false);
    }

    @Override
    public void sendOfflineVoice(String rcpt, String message, int requestId) {
        SendOfflineVoiceRunnable sovr = new SendOfflineVoiceRunnable(rcpt, message, requestId);
        mKernel.runInWorkThread(sovr, false);
    }

    @Override
    public void sendQueryMessage() {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.sendQueryMessage();
            }
        }, false);
    }

    @Override
    public void setCarrierInfo(final String carrierAttr, final String carrierName) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setCarrier(carrierAttr, carrierName);
            }
        }, false);
    }

    @Override
    public void setAudioRawData(int sampleRate, short[] rawData, int length) {
        mKernel.setAudioRawData(sampleRate, rawData, length);
    }

    @Override
    public void onBadPassword() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onBadPassword();
            }
        });
    }

    @Override
    public void onUnsupportedVersion() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onUnsupportedVersion();
            }
        });
    }

    @Override
    public void onConnectionLost() {
        LogUtil.d(TAG, "onConnectionLost enter");

        if (mRetryCount >= MAX_RETRY_COUNT) {
            LogUtil.d(TAG, "onConnectionLost touch max retry count!");
            return;
        }

        mRetryCount++;
        if (mKernel == null) {
            return;
        }

        if (LooopLA.isInitialized()) {
            // The proxy is resumed on the handler thread first, and the reconnect is queued on the
            // worker thread only after that.
            MicroCallManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    MicroCallManager.getInstance().getAssist().resumeProxy();

                    mKernel.runInWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            mKernel.doReconnect();
                        }
                    }, false);
                }
            });

        } else {
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getAssist() != null) {
                LooopLA.init(MicroCallManager.getInstance().getAssist(), WalkieTalkie.getContext());
                MicroCallManager.getInstance().getAssist().onLooopReady();
                LooopLA.accountUpdated();
            }
        }
    }

    @Override
    public void onRecordStatus(final int status, final String userData, final int progress, byte[] data) {
        final int mStatus = status;
        final String mUserData = userData;
        final int mProgress = progress;
        // The UI runnable receives a copy of the buffer, so later writes to the caller's array do
        // not reach it.
        final byte[] mData = data.clone();
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onRecordStatus(mStatus, mUserData, mProgress, mData);
            }
        });
    }

    @Override
    public void onReceiveOfflineVoice(final String peerId, final String owner, final String pullUrl, final long timestamp, final int duration, final long roomId, final long sentenceId, final int senderRole) {

        LogUtil.d("VOIPENGINE", "onReceiveOfflineVoice peerId:%s, owner:%s, pullUrl:%s, timestamp:%d, duration:%d, roomId:%d, sentenceId:%d", peerId, owner, pullUrl, timestamp, duration, roomId, sentenceId);
        final String mPeerId = peerId;
        final String mOwner = owner;
        final String mPullUrl = pullUrl;
        final long mTimestamp = timestamp;
        final int mDuration = duration;
        final int mSenderRole = senderRole;
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onOfflineVoice(mPeerId, mOwner, mPullUrl, mTimestamp, mDuration, roomId, sentenceId, mSenderRole);
            }
        });
    }

    @Override
    public void onReceiveMessage(String senderId, String data, Map<String, String> xHeaders) {
        TLog.d(TAG, "onReceiveMessage: [IGNORED MESSAGE] peerId=[%s], content=[%s]", senderId, data);

        runInUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onReceive3rdPartyVideoMessage(String peerId, String data) {
        final String mPeerID = peerId;
        final String mContent = data;
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onReceive3rdPartyVideoMessage(mPeerID, mContent);
            }
        });
    }

    @Override
    public long getAudioDuration(byte[] soundStream) {
        GetAudioDurationRunnable runnable = new GetAudioDurationRunnable(soundStream);
        mKernel.runInWorkThread(runnable, true);
        return runnable.getDuration();
    }

    @Override
    public void switchDebugLog(boolean show) {
        mKernel.switchDebugLog(show);
    }

    @Override
    public void onArbitraryMessageSent(final int requestId, final int status, final long serverAckTimestamp) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onArbitraryMessageSent(requestId, status, serverAckTimestamp);
            }
        });
    }

    @Override
    public void onBakerDataChanged(final BakerMessageType bakerMessageType, final String bakerMessageBody) {

        TLog.d(TAG, String.format("onBakerDataChanged: bakerMessageType=[%s]", bakerMessageType));

        if (mBakerHandler == null) {
            TLog.w(TAG, "onBakerDataChanged: mBakerHandler is null, return!!!");
            return;
        }

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (bakerMessageType == BakerMessageType.RECORD_CHANGED) {
                    mBakerHandler.syncRecord();
                }
                else if (bakerMessageType == BakerMessageType.NEW_MESSAGE) {
                    mBakerHandler.syncMessage();
                }
                else if (bakerMessageType == BakerMessageType.TRANSIENT_MESSAGE) {
                    mVoipCoreNotifyCallback.onReceivedTransientMessage(bakerMessageBody);
                }
            }
        });
    }

    /**
     * Lets onConnectionLost make up to MAX_RETRY_COUNT reconnect attempts again.
     */
    public static void resetRetryCount() {
        mRetryCount = 0;
    }

    /**
     * Static entry point that asks the shared Kernel to report a lost connection. It does nothing
     * while no Kernel has been created.
     */
    public static void sipConnectLost() {
        if (mKernel != null) {
            mKernel.onConnectionLost();
        }
    }
}
