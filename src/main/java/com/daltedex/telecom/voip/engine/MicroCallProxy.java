/*
 * Wraps a MicroCall so that callers on the main thread never touch it directly. Each command, such
 * as answer, hangup or a talk-right request, is posted as a Runnable to the Kernel's worker thread
 * and then forwarded to the inner call. In the other direction, the proxy acts as the inner call's
 * listener. Each event it receives is re-posted through KernelProxy to the UI thread, where cached
 * state is updated and the event is handed on to the listener the app set, with this proxy as the
 * source. setInnterCall must run before any command or event, because every runnable dereferences
 * mInnerCall.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkPromptType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.util.LogUtil;

import org.pjsip.pjsua2.ErrorCategory;

//注意该接口所有方法必须在主线程调用

public class MicroCallProxy implements MicroCallInterface, MicroCallStateChangeCallbackInterface,
        TalkStateChangeCallbackInterface, RawRequestCallbackInterface {
    private final static String TAG = "MicroCallProxy";

    /**
     * Snapshot of the inner call's identity, copied once in setInnterCall; nothing in this class
     * changes these three afterwards.
     */
    String mPeersideNumber;
    String mPeersideID;
    boolean mIsCaller;
    /**
     * Call and talk state are written only inside UI-thread runnables, so main-thread getters see
     * values consistent with the events already delivered.
     */
    MicroCallTalkState mTalkState;
    MicroCallState mCallState;
    /**
     * Stays NONE until a DISCONNECTED state event arrives, then holds the reason read from the
     * inner call at that moment.
     */
    MicroCallDisconnectedState mDisconnectedState;

    MicroCall mInnerCall;
    /**
     * App listeners, each possibly null. A null listener means events of that kind are dropped,
     * some with a warning log and some silently.
     */
    MicroCallStateChangeCallbackInterface mInnerCallCB = null;
    TalkStateChangeCallbackInterface mInnerTalkCB = null;
    RawRequestCallbackInterface mInnerRawRequestCB = null;
    KernelProxy mKernelProxy;
    Kernel mKernel;

    /**
     * Takes the UI-side dispatcher and the kernel that owns the worker thread; the call itself is
     * attached later by setInnterCall.
     */
    public MicroCallProxy(KernelProxy kernelProxy,
                          Kernel kernel) {
        mDisconnectedState = MicroCallDisconnectedState.NONE;
        mKernelProxy = kernelProxy;
        mKernel = kernel;
    }

    public String toString() {
        return "MicroCallProxy{" +
                "mPeersideNumber='" + mPeersideNumber + '\'' +
                ", mPeersideID='" + mPeersideID + '\'' +
                ", mIsCaller=" + mIsCaller +
                '}';
    }

    /*
     * 获取对端ID
     */
    @Override
    public String getPeersideId() {
        return mPeersideID;
    }

    /*
     *获取对端号码
     */
    @Override
    public String getPeersideNumber() {
        return mPeersideNumber;
    }

    /*
     *是否是发起方
     */
    @Override
    public boolean isCaller() {
        return mIsCaller;
    }

    /*
     *获取通话状态
     */
    @Override
    public MicroCallState getMicroCallState() {
        return mCallState;
    }

    /*
     *获取对讲状态
     */
    @Override
    public MicroCallTalkState getMicroTalkState() {
        return mTalkState;
    }

    @Override
    public MicroCallDisconnectedState getMicroCallDisconnectedState() {
        return mDisconnectedState;
    }

    /*
     *应答电话
     */
    @Override
    public void answer() throws Exception {
        // The work is queued rather than run here, so answer returns before the inner call is
        // touched. Any exception the inner call raises happens on the worker thread, not in this
        // caller.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.answer();
            }
        }, false);
    }

    /*
     *挂断电话
     */
    @Override
    public void hangup() throws Exception {
        // Delegates with a null reason, which is passed unchanged to the inner call.
        hangup(null);
    }

    @Override
    public void hangup(final String reason) throws Exception {
        LogUtil.i("VOIPENGINE", "MicroCallProxy hangup");
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.hangup(reason);
            }
        }, false);
    }

    /*
     *播放实时返回的语音数据
     */
    @Override
    public void playRecordedSoundRealtime(final byte[] soundStream, final boolean playLocal) throws Exception {
        // The array is captured by reference, not copied, so changes the caller makes before the
        // worker task runs are seen by the inner call.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.playRecordedSoundRealtime(soundStream,playLocal);
            }
        }, false);
    }

    @Override
    public void stopPlayRecordedSoundRealtime() throws Exception {
    }

    /*
     *预申请对讲权
     */
    @Override
    public void preAcquireTalk() {
        // Like the other commands, pre-acquire, apply and release return at once; the inner call
        // receives the request only when the worker thread runs the task.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.preAcquireTalk();
            }
        }, false);
    }

    /*
     *申请对讲权
     */
    @Override
    public void applyTalk() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.applyTalk();
            }
        }, false);
    }

    /*
     *释放对讲权
     */
    @Override
    public void releaseTalk() throws Exception{
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.releaseTalk();
            }
        }, false);
    }

    /*
     *设置MicroCall对象内部状态改变回调
     */
    @Override
    public void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface callCB) {
        // Each setter replaces the listener outright; passing null turns off delivery of that kind
        // of event.
        mInnerCallCB = callCB;
    }

    /*
     *设置对讲状态改变回调函数
     */
    @Override
    public void setTalkStateChangeCallback(TalkStateChangeCallbackInterface talkCB) {
        mInnerTalkCB = talkCB;
    }

    /*
     *设置自定义消息回调函数
     */
    @Override
    public void setRawRequestCallback(RawRequestCallbackInterface rawRequestCB) {
        mInnerRawRequestCB = rawRequestCB;
    }

    /*
     *发送自定义消息
     */
    @Override
    public void sendRawRequest(final RawRequestType type, final String msgContent) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.sendRawRequest(type, msgContent);
            }
        }, false);
    }

    @Override
    public void playLocalAudio(final byte[] wavStream){
        // Plays the data locally by reusing the realtime playback path with playLocal forced to
        // true.
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.playRecordedSoundRealtime(wavStream, true);
            }
        }, false);
    }

    /**
     * Must be called before any command or event. It copies identity and initial states from c and
     * keeps c as the target of every worker-thread task and the source of the disconnect reason.
     */
    public void setInnterCall(MicroCall c){
        mPeersideNumber = c.getPeersideNumber();
        mPeersideID = c.getPeerId();
        mIsCaller = c.isCaller();
        mCallState = c.getMicroCallState();
        mTalkState = c.getMicroTalkState();
        mInnerCall = c;
    }

    @Override
    public void onMicroCallStateChange(MicroCallInterface microCallInterface, final MicroCallState preState, final MicroCallState currentState) {

        // The disconnect reason is read now, on the calling thread, so it matches this state
        // change rather than whatever the inner call holds when the UI task later runs.
        final MicroCallDisconnectedState dis = mInnerCall.getMicroCallDisconnectedState();

        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                mCallState = currentState;
                // On disconnect, the reason is cached and KernelProxy is notified before the app
                // listener is called.
                if (mCallState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                    mDisconnectedState = dis;
                    mKernelProxy.onMicroCallDisconnected(MicroCallProxy.this);
                }
                if (mInnerCallCB != null) {
                    // The listener receives this proxy rather than the inner call passed in, so
                    // the app only ever sees the proxy.
                    mInnerCallCB.onMicroCallStateChange(MicroCallProxy.this, preState, currentState);
                } else {
                    TLog.w(TAG, "self.mInnerCallCB is null");
                }
            }


        });
    }

    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, final MicroCallTalkState preTalkState, final MicroCallTalkState currentTalkState, final TalkResponseState requestState) {
        LogUtil.d("VOIPENGINE", "work thread onTalkStateChange");
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
              // The preTalkState argument is ignored: the previous state comes from the cache, and
              // a repeat of the cached state is swallowed. Example: with A cached, an event to A
              // only logs "no change"; with A cached, an event to B updates the cache and calls
              // the listener with (A, B).
              MicroCallTalkState preState = mTalkState;
              mTalkState = currentTalkState;
              if(preState == mTalkState){
                  LogUtil.i("VOIPENGINE", "no change preState:" + preState + ", curState:" + mTalkState);
              }else {
                  LogUtil.d("VOIPENGINE", "ui thread onTalkStateChange");
                  if (mInnerTalkCB != null) {
                      mInnerTalkCB.onTalkStateChange(MicroCallProxy.this, preState, mTalkState, requestState);
                  } else {
                      TLog.w(TAG, "self.mInnerTalkCB is null");
                  }
              }
            }
        });
    }

    @Override
    public void onTalkPrompt(MicroCallInterface microCallInterface, final TalkPromptType type) {
        LogUtil.d("VOIPENGINE", "work thread onTalkPrompt");
        // Prompts carry no cached state, so each one is forwarded without a duplicate check.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("VOIPENGINE", "ui thread onTalkPrompt");
                if (mInnerTalkCB != null) {
                    mInnerTalkCB.onTalkPrompt(MicroCallProxy.this, type);
                } else {
                    TLog.w(TAG, "self.mInnerTalkCB is null");
                }
            }
        });
    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, final byte[] soundStream, final long startTime, final long duration, final boolean isUnread, final boolean isMine, final long roomId, final long sentenceId, final boolean isGoodQuality) {
        // All nine values are captured and passed through unchanged on the UI thread.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerTalkCB != null) {
                    mInnerTalkCB.onRecordSoundCallback(MicroCallProxy.this, soundStream, startTime,duration,isUnread,isMine,roomId,sentenceId,isGoodQuality);
                } else {
                    TLog.w(TAG, "self.mInnerTalkCB is null");
                }
            }
        });
    }

    @Override
    public void onNeedAdditionalOfflineVoice(MicroCallInterface microCallinterface, final long roomId, final long sentenceId, final boolean needUpload) {
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerTalkCB != null) {
                    mInnerTalkCB.onNeedAdditionalOfflineVoice(MicroCallProxy.this, roomId, sentenceId, needUpload);
                } else {
                    TLog.w(TAG, "self.mInnerTalkCB is null");
                }
            }
        });
    }

    /*
     *上报客户端错误
     */
    @Override
    public void onErrorReport(MicroCallInterface microCallInterface, final ErrorCategory category, final int errorId, final int vendorErrId) {
        // Errors go to the call-state listener, not the talk listener, and are dropped without a
        // log if that listener is unset.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCallCB != null) {
                    mInnerCallCB.onErrorReport(MicroCallProxy.this, category, errorId, vendorErrId);
                }
            }
        });
    }

    /*
     *收到自定义消息回调函数
     */
    @Override
    public void onReceiveRawRequest(MicroCallInterface microCallInterface, final RawRequestType type, final String msg) {
        // Dropped silently when no raw-request listener is set.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerRawRequestCB != null) {
                    mInnerRawRequestCB.onReceiveRawRequest(MicroCallProxy.this, type, msg);
                }
            }
        });
    }
}
