/*
 * Plays in-memory voice bytes through the kernel proxy and reports start, progress, completion and
 * failure to listeners. startPlayAudioBytes stops any current playback, records the new
 * LocalAudioInfo and fires start callbacks. It then stores the bytes in AudioBytesBuffer under a
 * millisecond timestamp token and passes them to the kernel with a ResultReceiver tied to that
 * token. A completion counts only when the receiver's token still equals mCurrentAudioToken;
 * results from a superseded playback just free their bytes. Three listeners are kept: a notifier
 * supplied to the constructor, an optional state listener set by setPlayStateListener, and a
 * one-shot per-playback listener.
 */
package com.daltedex.telecom.actionmanager.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;
import com.daltedex.telecom.actionmanager.playback.LocalAudioType;
import com.daltedex.telecom.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.ArrayList;

public class LocalAudioPlayer {
    /**
     * Each state carries an int code, from -1 for FAILED to 3 for PLAYING, read through getState.
     */
    public enum PlayState {
        START(2),   //开始
        PLAYING(3),  //播放中
        COMPLETE(0), //完成
        FAILED(-1);   //失败

        private int state;

        PlayState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
    private static final String TAG = "LocalAudioPlayer";

    private AudioBytesBuffer mAudioBytesBuffer;
    private LocalAudioInfo mCurrentPlayingAudio;
    /**
     * Token of the most recent startPlayAudioBytes call. Result handlers compare against it to
     * decide whether their playback is still current.
     */
    private long mCurrentAudioToken;
    /**
     * Per-playback listener. It is replaced on each start and set to null once it has been told of
     * completion or failure, so it hears the end of at most one playback.
     */
    private ILocalAudioPlayListener mPlayStateChangeListener;
    private ILocalAudioPlayState mPlayStateListener;
    /**
     * Notifier that is told of every start and every token-matched completion, unlike the
     * per-playback listener.
     */
    private final ILocalAudioPlayListener mPlayStateChangeNotifier;

    public LocalAudioPlayer(ILocalAudioPlayListener playStateChangeNotifier) {
        mPlayStateChangeNotifier = playStateChangeNotifier;
        mAudioBytesBuffer = new AudioBytesBuffer();
        mCurrentPlayingAudio = null;
        mPlayStateChangeListener = null;
    }

    public void setPlayStateListener(ILocalAudioPlayState listener) {
        mPlayStateListener = listener;
    }

    //获取对应token缓存的语音流，没有则为null
    public byte[] getAudioBytes(long audioToken) {
        // Returns the first buffered entry whose token matches, or null once the handler for that
        // token has cleared it.
        return mAudioBytesBuffer.getAudioBytes(audioToken);
    }

    public void startPlayback(final String msgId, long duration, final byte[] data, final ILocalAudioPlayListener listener) {

    }

    public boolean startPlayAudioBytes(LocalAudioType audioType, String audioId, byte[] audioBytesForKernel, String extraId) {
        // Uses StateEngine's instance as the per-playback listener when none is given.
        return startPlayAudioBytes(audioType, audioId, audioBytesForKernel, extraId, StateEngine.getInst());
    }

    //播放语音流，需要指定语音Id
    public boolean startPlayAudioBytes(LocalAudioType audioType, String audioId, byte[] audioBytesForKernel, String extraId, ILocalAudioPlayListener listener) {
        if(audioBytesForKernel == null){
            TLog.w(TAG, "startPlayAudioBytes: invalid arguments, return!!!");
            return false;
        }

        //开始播放前需要先停止当前正在播放的音频
        stopPlayLocalAudio();

        mPlayStateChangeListener = listener;
        LocalAudioInfo audioInfo = new LocalAudioInfo(audioType, audioId, extraId);

        //播放回调
        onPlayStart(audioInfo);


        // The current time in milliseconds serves as the token that links the buffered bytes,
        // mCurrentAudioToken and the result handler.
        long timestamp = System.currentTimeMillis();
        //暂存要播放的语音资源
        mAudioBytesBuffer.putAudioBytes(timestamp, audioBytesForKernel);
        mCurrentAudioToken = timestamp;

        // new Handler() binds to the calling thread's Looper, so results are delivered on the
        // thread that started playback.
        PlayAudioByteResultHandler playResultHandler = new PlayAudioByteResultHandler(new Handler(), timestamp);
        doStartPlayLocalAudioInKernel(timestamp, audioId, playResultHandler);
        return true;
    }

    private void doStartPlayLocalAudioInKernel(long audioToken, String audioId, PlayAudioByteResultHandler playAudioByteResultHandler) {
        TLog.d(TAG, "doStartPlayLocalAudioInKernel");
        try {
            LogUtil.d(TAG, "startPlayRecordSoundLocal");
            //播放语音流
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getKernelProxy() != null) {
                //判空
                byte[] audioStream = StateEngine.getInst().getLocalAudioPlayer().getAudioBytes(audioToken);
                if (audioStream != null) {
                    MicroCallManager.getInstance().getKernelProxy().startPlayRecordSoundLocal(audioStream, audioId
                            , playAudioByteResultHandler == null ? null : new PlaybackProgressChangeListener(playAudioByteResultHandler));
                } else {
                    LogUtil.e(TAG, "audioStream is NULL");
                }
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    private void onPlayStart(LocalAudioInfo audioInfo){
        TLog.i(TAG, "onPlayStart mPlayStateChangeListener=[%s]", mPlayStateChangeListener);
        mCurrentPlayingAudio = audioInfo;
        mPlayStateChangeNotifier.onLocalAudioPlayStart(mCurrentPlayingAudio);
        // START reaches the notifier once above and reaches the per-playback listener again
        // through notifyListenerPlayState.
        notifyListenerPlayState(mCurrentPlayingAudio, PlayState.START);
    }

    private void onPlayCompleted(){
        TLog.d(TAG, "onPlayCompleted mPlayStateChangeListener=[%s]", mPlayStateChangeListener);
        mPlayStateChangeNotifier.onLocalAudioPlayCompleted(mCurrentPlayingAudio);
        notifyListenerPlayState(mCurrentPlayingAudio, PlayState.COMPLETE);
        // Cleared only after notifying, so listeners still receive the finished audio's info.
        mCurrentPlayingAudio = null;
    }

    private void notifyListenerPlayState(LocalAudioInfo audioInfo, PlayState playState, int progress, int curSize){
        if(mPlayStateListener != null){
            // The state listener receives every state with its progress values; progress and
            // curSize are 0 for START and COMPLETE.
            mPlayStateListener.onLocalAudioPlayState(playState, progress, curSize);
        }
        if (mPlayStateChangeListener != null) {
            if(PlayState.START == playState){
                mPlayStateChangeListener.onLocalAudioPlayStart(audioInfo);
            }
            else if(PlayState.COMPLETE == playState){
                mPlayStateChangeListener.onLocalAudioPlayCompleted(audioInfo);
                mPlayStateChangeListener = null;
            }
            else if(PlayState.FAILED == playState){
                mPlayStateChangeListener.onLocalAudioPlayFailed(audioInfo);
                mPlayStateChangeListener = null;
            }
            else if(PlayState.PLAYING == playState){
                // PLAYING is the only end-free state that keeps the per-playback listener
                // attached.
                mPlayStateChangeListener.onProgressUpdated(audioInfo, progress, curSize);
            }
        }
    }

    private void notifyListenerPlayState(LocalAudioInfo audioInfo, PlayState playState){
        notifyListenerPlayState(audioInfo, playState, 0, 0);
    }
    public void stopPlayLocalAudio() {
        TLog.i(TAG, " v: mCurrentPlayingAudio = " + mCurrentPlayingAudio);
        // The kernel is told to stop only when something is recorded as playing.
        if (mCurrentPlayingAudio != null) {
            doStopPlayLocalAudioInKernel();
        }

        if (mPlayStateChangeListener != null) {
            // The per-playback listener hears completion even for an explicit stop, and it
            // receives null if nothing was playing. The notifier and the state listener are not
            // told.
            mPlayStateChangeListener.onLocalAudioPlayCompleted(mCurrentPlayingAudio);
            mPlayStateChangeListener = null;
        }
        mCurrentPlayingAudio = null;
    }

    private void doStopPlayLocalAudioInKernel() {
        TLog.d(TAG, "doStopPlayLocalAudioInKernel");
        try {
            LogUtil.d(TAG, "stopPlayRecordSoundLocal");

            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getKernelProxy() != null) {
                MicroCallManager.getInstance().getKernelProxy().stopPlayRecordSoundLocal();
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    public LocalAudioInfo getCurrentPlayingAudio() {
        return mCurrentPlayingAudio;
    }

    private class AudioTokenBytesPair{
        public long mToken;     //标识对应的语音流
        public byte[] mAudioBytesForKernel; //缓存的语音流

        public AudioTokenBytesPair(long token, byte[] audioBytesForKernel){
            mToken = token;
            mAudioBytesForKernel = audioBytesForKernel;
        }
    }

    private class AudioBytesBuffer{  //语音流缓存
        private ArrayList<AudioTokenBytesPair> mPairBuffer;

        public AudioBytesBuffer(){
            mPairBuffer = new ArrayList<>();
        }

        public void putAudioBytes(long token, byte[] audioBytesForKernel){
            TLog.d(TAG, "putAudioBytes: token = " + token);
            mPairBuffer.add(new AudioTokenBytesPair(token, audioBytesForKernel));
        }

        public byte[] getAudioBytes(long token){
            byte[] audioBytes = null;
            // Linear scan; when tokens are equal, the earliest entry wins.
            for(AudioTokenBytesPair tokenBytesPair : mPairBuffer){
                if(tokenBytesPair.mToken == token){
                    audioBytes = tokenBytesPair.mAudioBytesForKernel;
                    break;
                }
            }
            TLog.d(TAG, "getAudioBytes: token = " + token + ", bytes = " + audioBytes);
            return audioBytes;
        }

        public void clearBuffer(long token){
            boolean isRemoved = false;
            // Removes only the first match and breaks right away, so the removal does not disturb
            // the loop's iterator.
            for(AudioTokenBytesPair tokenBytesPair : mPairBuffer){
                if(tokenBytesPair.mToken == token){
                    isRemoved = mPairBuffer.remove(tokenBytesPair);
                    break;
                }
            }
            TLog.d(TAG, "clearBuffer: token = " + token + ", cleared = " + isRemoved);
        }
    }

    private class PlayAudioByteResultHandler extends ResultReceiver{
        protected final long mAudioToken;
        public PlayAudioByteResultHandler(Handler handler, long token){
            super(handler);
            mAudioToken = token;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            TLog.d(TAG, "PlayAudioByteResultHandler onReceiveResult: resultCode = " + resultCode);
            // Only the completion code for the current token ends playback. Progress codes and
            // results from older tokens do nothing beyond the buffer cleanup below.
            if(mAudioToken == mCurrentAudioToken && resultCode == PlaybackProgressChangeListener.RESULT_CODE_PROGRESS_COMPLETE){
                onPlayCompleted();
            }
            // Runs for every result code, so the bytes for this token are dropped as soon as the
            // first result of any kind arrives.
            mAudioBytesBuffer.clearBuffer(mAudioToken);
        }
    }
}
