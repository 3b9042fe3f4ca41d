/*
 * Manages call audio for the VoIP engine with a focus bitmask that counts requests: the first
 * request takes system focus, sets communication mode, routes to Bluetooth SCO if possible and
 * applies the saved speaker preference, and clearing the last bit undoes this. requestAudioFocus
 * and releaseAudioFocus are the entry points; they call doRequestAudioFocus and
 * doReleaseAudioFocus, which use checkBlueTooth, setMode and setHandsFree. All callers share the
 * static state (focus flags, cached Bluetooth availability, stream type, listener). An instance is
 * also a broadcast receiver that reacts to SCO and Bluetooth connection changes, and a nested
 * receiver tracks wired headset plugging.
 */
package com.daltedex.telecom.voip.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.engine.IAudioChangeListener;
import com.daltedex.telecom.voip.receiver.VoipInCallReceiver;

public class AudioUtils extends BroadcastReceiver
{
    private static final String TAG = "AudioUtils";

    /**
     * Values returned by getUserMode; it picks EARPHONE when a wired headset or usable Bluetooth
     * device is present, otherwise SPEAKER or NORMAL from the saved "audio_speak_mode" preference.
     */
    public static final int USER_MODE_SPEAKER = 0;
    public static final int USER_MODE_EARPHONE = 2;
    public static final int USER_MODE_NORMAL = 3;

    /**
     * Compared with Build.MANUFACTURER to choose device-specific SCO handling in onReceive,
     * setBluetoothOn and checkBlueTooth.
     */
    private static final String MANUFACTOR_XIAOMI = "Xiaomi";
    private static final String MANUFACTOR_MEIZU = "Meizu";

    /**
     * 以下为蓝牙耳机监听相关参数和方法
     */
    private static final int STATE_CONNECTED = 2; // 连接状态
    /**
     * Action strings are spelled out here; register adds only this action and
     * ACTION_SCO_AUDIO_STATE_UPDATED to its filter.
     */
    private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
    private static final String ACTION_SCO_AUDIO_STATE_UPDATED = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
    // Tell the application when the state changed
    private static final String EXTRA_CONNECTION_STATE = "android.bluetooth.adapter.extra.CONNECTION_STATE";

    /**
     * Cached by doCanBluetooth on first successful lookup so later checks skip getDefaultAdapter.
     */
    private static BluetoothAdapter mBTAdapter;

    /**
     * Read by recordWillStart; this class never assigns it, so it stays MODE_INVALID unless other
     * code changes it.
     */
    private static int sAudioMode = AudioManager.MODE_INVALID;

    /**
     * Refreshed by doRequestAudioFocus; doReleaseAudioFocus does nothing while this is null.
     */
    private static Context sContext = WalkieTalkie.getContext();
    private static int sSystemMusicVolume;

    /**
     * Bit flags combined with OR in sFocusModeFlag, so several users can hold focus at once; for
     * example GAIN plus GAIN_TRANSIENT gives 0x03.
     */
    public static final int FOCUS_MODE_NONE = 0x00;
    public static final int FOCUS_MODE_GAIN = 0x01;
    public static final int FOCUS_MODE_GAIN_TRANSIENT = 0x02;
    public static final int FOCUS_MODE_GAIN_ONCE = 0x04;
    /**
     * Non-zero while any focus bit is held; the system request and release happen only on the 0 to
     * non-zero and non-zero to 0 transitions.
     */
    private static int sFocusModeFlag = 0;
    private static int sLastFocusLostFlag = 0;

    private static boolean sUseSystemMusicVolume = true;

    /**
     * Null until first computed; null means "not yet checked", so canBluetooth computes it lazily
     * and checkBlueTooth overwrites it.
     */
    private static Boolean sCanUseBluetooth = null;

    /**
     * When true, recordWillStart moves audio off the speakerphone into communication mode before
     * recording.
     */
    private static boolean sChangeToReceiverForRecord = false;

    private static int sStreamType = 0;

    private static IAudioChangeListener callAudioChangeListener = null;

    static {

        // Both branches use STREAM_VOICE_CALL; only the receiver-for-record switch depends on the
        // manufacturer.
        if (Build.MANUFACTURER.equals("OnePlus")) {
            sChangeToReceiverForRecord = true;
            sStreamType = AudioManager.STREAM_VOICE_CALL;
        } else {
            sStreamType = AudioManager.STREAM_VOICE_CALL;
        }

        TLog.i(TAG, String.format("STREAM_TYPE=[%d]", sStreamType));
    }

    /**
     * Re-applies the full routing on any focus change of zero or more (gain codes are positive);
     * focus losses are negative and are ignored, so routing is not torn down when focus is lost.
     */
    private static AudioManager.OnAudioFocusChangeListener sFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            TLog.i(TAG, String.format("onAudioFocusChange=[%d] focusMode=[%d]", focusChange, sFocusModeFlag));

            if (focusChange >= 0) {

                doRequestAudioFocus();

            }

        }

    };

    /**
     * Every speaker change that goes through this helper also notifies callAudioChangeListener, so
     * UI state stays in step; setSpeakerOn skips this notification.
     */
    private static void setSpeaker(AudioManager audioManager, boolean on) {

        if (audioManager != null) {
            TLog.i(TAG, String.format("  setSpeakerphoneOn=[%b]", on));

            audioManager.setSpeakerphoneOn(on);

            if (callAudioChangeListener != null) {
                callAudioChangeListener.onAudioSpeakerModeChange(on);
            }
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null disables
     * notifications.
     */
    public static void setCallAudioChangeListener(IAudioChangeListener listener) {
        callAudioChangeListener = listener;
    }

    /**
     * Acts only on devices flagged in the static block; if the speaker is on or the stored mode is
     * MODE_NORMAL, it turns the speaker off and then enters communication mode.
     */
    public static void recordWillStart() {

        if (sChangeToReceiverForRecord) {

            TLog.i(TAG, String.format("AudioUtils::recordWillStart"));

            AudioManager audioManager = (AudioManager) WalkieTalkie.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null && (audioManager.isSpeakerphoneOn() || sAudioMode == AudioManager.MODE_NORMAL)) {
                setSpeaker(audioManager, false);

                setMode(audioManager, AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    /**
     * The system focus request runs only when no bit was already held. Example: request(GAIN) with
     * flag 0 requests focus and leaves flag 1; request(GAIN_TRANSIENT) then only sets flag 3.
     */
    public static void requestAudioFocus(int focusMode) {
        TLog.i(TAG, String.format("AudioUtils::requestAudioFocus.begin mode=[%d] flag=[%d]", focusMode, sFocusModeFlag));

        // Must be decided before the OR below, otherwise the flag is already non-zero and the
        // first request would be missed.
        boolean request = sFocusModeFlag > 0 ? false : true;

        sFocusModeFlag |= focusMode;

        if (request) {
            doRequestAudioFocus();
        }

        TLog.i(TAG, String.format("requestAudioFocus.end mode=[%d] flag=[%d]", focusMode, sFocusModeFlag));
    }

    /**
     * Clears only the given bits; the system focus is released only when no bit remains. Example:
     * flag 3, release(GAIN) leaves 2 and keeps focus; release(GAIN_TRANSIENT) leaves 0 and
     * releases.
     */
    public static void releaseAudioFocus(int focusMode) {
        TLog.i(TAG, String.format("AudioUtils::releaseAudioFocus.begin focusMode=[%d]", focusMode));

        // True only for a plain GAIN release; doReleaseAudioFocus only logs this value.
        boolean delay = focusMode == FOCUS_MODE_GAIN;

        sFocusModeFlag &= ~focusMode;

        if (sLastFocusLostFlag > 0) {

            sLastFocusLostFlag &= ~focusMode;
            TLog.d(TAG, String.format("    releaseAudioFocus focus lost flag=[%d]", sLastFocusLostFlag));
        }

        TLog.i(TAG, String.format("    releaseAudioFocus mode=[%d] flag=[%d]", focusMode, sFocusModeFlag));

        if (sFocusModeFlag == 0) {

            doReleaseAudioFocus(delay);
        }

        TLog.i(TAG, "releaseAudioFocus.end");
    }

    /**
     * Order matters: focus is requested first, then SCO is started if a Bluetooth device is
     * usable, then the mode is set to communication, and the saved speaker preference (default
     * true) is applied last, after the mode change.
     */
    private static void doRequestAudioFocus() {
        TLog.i(TAG, "***  doRequestAudioFocus.begin");

        sContext = WalkieTalkie.getContext();

        // Always true here, so focus is requested on each run, including re-runs from the focus
        // listener.
        boolean gotFocus = shouldRequestSystemAudioFocus();

        if (gotFocus) {
            requestAudioFocus(sContext, sFocusChangeListener);
        }

        boolean handfree = false;

        // With pendding=true this turns SCO on when a Bluetooth device is usable, and it refreshes
        // the cached sCanUseBluetooth used by getUserMode.
        checkBlueTooth(sContext, true);
        handfree = PrefUtil.getKeyBoolean("audio_speak_mode", true);
        final AudioManager audioManager = (AudioManager) WalkieTalkie.getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {

            // Communication mode is used on API 11 and later; older releases fall back to in-call
            // mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setMode(audioManager, AudioManager.MODE_IN_COMMUNICATION);
            } else {
                setMode(audioManager, AudioManager.MODE_IN_CALL);
            }
        }

        // Calls the two-argument form, so the preference just read is written back unchanged.
        setHandsFree(sContext, handfree);
        TLog.i(TAG, "***  doRequestAudioFocus.end");
    }

    private static boolean shouldRequestSystemAudioFocus() {
        return true;
    }

    /**
     * Reverses doRequestAudioFocus: stops SCO, abandons focus, turns the speaker back on without
     * notifying the listener, and returns to MODE_NORMAL.
     */
    private static void doReleaseAudioFocus(boolean async) {
        if (sContext != null) {
            TLog.i(TAG, String.format("***  doReleaseAudioFocus.begin  delay=[%b]", async));
            checkBlueTooth(sContext, false);
            abandonAudioFocus(sContext, sFocusChangeListener);
            AudioManager audioManager = (AudioManager) WalkieTalkie.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(true);
                setMode(audioManager, AudioManager.MODE_NORMAL);
            }
            TLog.i(TAG, "***  doReleaseAudioFocus.end");
        }
    }

    @SuppressLint("InlinedApi")
    public static void setHandsFree(Context ctx, boolean turnOn) {
        setHandsFree(ctx, turnOn, true);
    }

    /**
     * When saveMode is true the choice is stored as "audio_speak_mode" and is reapplied by the
     * next doRequestAudioFocus; the user mode is read before and after only for logging.
     */
    public static void setHandsFree(Context ctx, boolean turnOn, boolean saveMode) {
        TLog.i(TAG, String.format("AudioUtils::setHandsFree speaker=[%b] save=[%b]", turnOn, saveMode));

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int userModeOld = getUserMode(ctx);

            setSpeaker(audioManager, turnOn);

            if (saveMode) {
                PrefUtil.setKey("audio_speak_mode", turnOn);
            }

            int userMode = getUserMode(ctx);

            if (userMode != userModeOld) {
                TLog.i(TAG, String.format("    user mode changed! old=[%d] new=[%d]", userModeOld, userMode));
            }
        }
    }

    public static boolean isHandsFree(Context ctx) {
        boolean handsfree = false;
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            handsfree = audioManager.isSpeakerphoneOn();
        }

        return handsfree;
    }

    /**
     * Null-tolerant wrapper used by all mode changes in this class.
     */
    public static void setMode(AudioManager audioManager, int mode) {

        if (audioManager != null) {
            audioManager.setMode(mode);
        }
    }

    /**
     * Reads the SCO state from sticky broadcasts by passing a null receiver, which returns the
     * last sticky intent without registering anything. It reads at most three intents; -2 is
     * returned when no intent is found or an exception is caught, and -1 when the extra is
     * missing.
     */
    public static int getBluetoothState(Context context) {

        int state = -2;

        TLog.d(TAG, "AudioUtils::getBluetoothState");

        int count = 0;

        try {
            Intent i = context.registerReceiver(null, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));

            while (i != null) {

                // Caps the loop at three reads: count is 0, 1 and 2 on the passes that read a
                // state, then the fourth pass exits.
                if (count++ >= 3) {
                    break;
                }

                state = i.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);

                i = context.registerReceiver(null, new IntentFilter("android.media.SCO_AUDIO_STATE_CHANGED"));
            }

        } catch (Exception ex) {
            TLog.e(TAG, "getBluetoothState failed: " + ex.getMessage());
        }

        TLog.i(TAG, "    getBluetoothState: " + state);

        return state;
    }


    /**
     * Uses canBluetooth, which may return a cached result, so a Bluetooth change is only seen
     * after checkBlueTooth refreshes the cache.
     */
    public static int getUserMode(Context ctx) {
        int mode = USER_MODE_SPEAKER;

        if (isEarPhone(ctx) || canBluetooth(ctx)) {
            mode = USER_MODE_EARPHONE;
        } else {
            if (PrefUtil.getKeyBoolean("audio_speak_mode", true)) {
                mode = USER_MODE_SPEAKER;
            } else {
                mode = USER_MODE_NORMAL;
            }
        }

        return mode;
    }

    public static boolean isEarPhone(Context ctx) {
        boolean earPhoneOn = false;
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            earPhoneOn = audioManager.isWiredHeadsetOn();
        }

        return earPhoneOn;
    }

    /**
     * Does not check audioManager for null, unlike most helpers here.
     */
    public static int getCurrentVolume(Context ctx, int streamType) {
        TLog.d(TAG, String.format("AudioUtils::getCurrentVolume.begin streamType=[%d]", streamType));
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int currentVol = audioManager.getStreamVolume(streamType);

        TLog.i(TAG, String.format("getCurrentVolume.end cur=[%d] sSystem=[%d]", currentVol, sSystemMusicVolume));

        return currentVol;
    }

    public static int getMaxVolume(Context ctx, int streamType) {
        TLog.d(TAG, String.format("AudioUtils::getMaxVolume.begin streamType=[%d]", streamType));
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);

        TLog.i(TAG, String.format("getMaxVolume.end  max=[%d]", maxVolume));

        return maxVolume;
    }


    /**
     * Requests permanent focus for the music, voice call and ring streams in turn, all with the
     * same listener, so one abandonAudioFocus call with that listener releases them.
     */
    public static void requestAudioFocus(Context ctx, AudioManager.OnAudioFocusChangeListener listener) {
        TLog.i(TAG, "AudioUtils::requestAudioFocus ctx");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Same as abandonAudioFocus without the null check or logging.
     */
    public static void abandonStreamMusicFocus(Context ctx, AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(listener);
    }

    public static void abandonAudioFocus(Context ctx, AudioManager.OnAudioFocusChangeListener listener) {
        TLog.i(TAG, "AudioUtils::abandonAudioFocus ctx");

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * On API 14 and later, only a connected headset profile counts. On older releases, the adapter
     * must be enabled and SCO usable outside calls. A missing adapter gives false.
     */
    @SuppressLint("NewApi")
    public static boolean isBluetoothAvailable(Context ctx) {
        boolean bTAUDIOAvailable = false;

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            bTAUDIOAvailable = false;
        } else {
            if (Build.VERSION.SDK_INT >= 14) {
                int state = defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                // STATE_CONNECTED is the local constant and is compared with the value returned
                // for the HEADSET profile.
                if (state == STATE_CONNECTED) {
                    bTAUDIOAvailable = true;
                } else {
                    bTAUDIOAvailable = false;
                }

            } else {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    if (defaultAdapter.isEnabled() && audioManager.isBluetoothScoAvailableOffCall()) {
                        bTAUDIOAvailable = true;
                    } else {
                        bTAUDIOAvailable = false;
                    }
                }
            }
        }

        return bTAUDIOAvailable;
    }

    public static boolean isMeizu() {
        if (MANUFACTOR_MEIZU.equals(Build.MANUFACTURER)) {
            return true;
        }

        return false;
    }

    /**
     * Skipped on Meizu devices, where the cached value is left untouched; elsewhere it recomputes
     * availability and, only if Bluetooth is usable, passes pendding to setBluetoothOn, so false
     * stops SCO.
     */
    public static void checkBlueTooth(Context ctx, boolean pendding) {

        if (!isMeizu()) {

            sCanUseBluetooth = doCanBluetooth(ctx);

            // Comparing with true unboxes the cached Boolean; it was assigned just above, so it is
            // not null here.
            if (sCanUseBluetooth == true) {
                setBluetoothOn(ctx, pendding);
            }
        }
    }

    /**
     * Handles SCO state updates and Bluetooth connection changes; any routing change is made only
     * after VoipInCallReceiver reports that a VoIP call is active.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        TLog.i(TAG, "bluetooth state received, action: " + action);
        if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)
                || ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            final int status = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            TLog.i(TAG, "sco changed, bluetooth state: " + status);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // On SCO connect during a call, starts SCO again if the sticky state is not connected
            // (skipped on Xiaomi) and then makes sure the SCO route flag is on.
            if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                VoipInCallReceiver.fire(context.getApplicationContext(),
                        new VoipInCallReceiver() {
                            @Override
                            public void result(Context ctx, boolean inVoipCall) {
                                super.result(ctx, inVoipCall);
                                if (inVoipCall) {
                                    if (!(MANUFACTOR_XIAOMI.equals(Build.MANUFACTURER))) {
                                        if (getBluetoothState(ctx)
                                                != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                                            audioManager.startBluetoothSco();
                                        }
                                    }

                                    if (!audioManager.isBluetoothScoOn()) {
                                        audioManager.setBluetoothScoOn(true);
                                    }
                                }

                            }
                        });
            } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == status) {
                // 小米机型断开时若scoOn仍为打开，则设为false
                if (MANUFACTOR_XIAOMI.equals(Build.MANUFACTURER)) {
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                    }
                }
            }
        } else if (ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra yields -1, which never equals STATE_CONNECTED, so no action follows.
            final int status = intent.getIntExtra(EXTRA_CONNECTION_STATE, -1);
            TLog.d(TAG, "connect changed, bluetooth state: " + status);
            VoipInCallReceiver.fire(context.getApplicationContext(),
                    new VoipInCallReceiver() {
                        @Override
                        public void result(final Context ctx, boolean inVoipCall) {
                            super.result(ctx, inVoipCall);
                            TLog.d(TAG, "connect, inInVoipCall: " + inVoipCall);
                            // When a device connects during a call, the speaker is turned off
                            // after 2000 ms; setHandsFree also saves false as the preference. The
                            // Handler posts to the looper of the thread running this callback.
                            if (inVoipCall && STATE_CONNECTED == status) {
                                // 延迟2秒后关闭免提
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setHandsFree(context, false);
                                    }
                                }, 2000l);
                            }
                        }
                    });

        }
    }

    /**
     * Turning on sets the SCO route flag before starting SCO. Turning off clears the flag only on
     * Xiaomi and stops SCO only when the sticky state reports it connected. Any exception,
     * including a null AudioManager, is caught and printed.
     */
    public static void setBluetoothOn(Context context, boolean on) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            TLog.i(TAG, "setBluetoothOn: " + on + ", current: " + audioManager.isBluetoothScoOn());

            if (on) {
                TLog.d(TAG, "bluetooth set on");
                audioManager.setBluetoothScoOn(on);
                audioManager.startBluetoothSco();
            } else {
                TLog.d(TAG, "bluetooth set off");

                if (MANUFACTOR_XIAOMI.equals(Build.MANUFACTURER)) {
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                    }
                }

                if (getBluetoothState(context)
                        == AudioManager.SCO_AUDIO_STATE_CONNECTED) {

                    audioManager.stopBluetoothSco();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes availability once and reuses the cached value afterwards; only checkBlueTooth
     * refreshes it.
     */
    public static boolean canBluetooth(Context ctx) {

        if (sCanUseBluetooth == null) {
            sCanUseBluetooth = doCanBluetooth(ctx);
        }

        return sCanUseBluetooth;
    }

    /**
     * Usable means the adapter is enabled, the A2DP or HEADSET profile is connected, and SCO is
     * available outside calls. A RuntimeException from the adapter lookup returns false without
     * caching an adapter.
     */
    private static boolean doCanBluetooth(Context ctx) {
        boolean ret = true;

        boolean btConnected = false;

        if (mBTAdapter == null) {
            try {
                mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            catch (RuntimeException ex) {
                TLog.w(TAG, "get default bluetooth adapter error!", ex);
                return false;
            }
        }

        if (mBTAdapter != null && mBTAdapter.isEnabled()) {
            if (mBTAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                    || mBTAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == STATE_CONNECTED) {
                btConnected = true;
            }
        }

        AudioManager audioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);

        // The AudioManager is used without a null check here.
        if (btConnected && audioManager.isBluetoothScoAvailableOffCall()) {
            ret = true;
        } else {
            ret = false;
        }

        TLog.d(TAG, "canBlueTooth: " + ret);

        return ret;
    }

    /**
     * The stream type is shared process-wide; the static block sets its starting value.
     */
    public static void setStreamType(int streamType) {
        AudioUtils.sStreamType = streamType;
    }

    public static int getStreamType() {
        return AudioUtils.sStreamType;
    }

    /**
     * Mutes the microphone for the whole device, not just this app's stream.
     */
    public static void setMute(Context ctx, boolean mute) {
        AudioManager audioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    public static boolean isMute(Context ctx) {
        boolean isMute = false;

        AudioManager audioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            isMute = audioManager.isMicrophoneMute();
        }

        return isMute;
    }

    /**
     * The receiver listens only for the two string actions; exceptions during registration are
     * logged and swallowed, as in unregister.
     */
    public void register(Context ctx) {
        try {
            IntentFilter filter = new IntentFilter(ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(ACTION_SCO_AUDIO_STATE_UPDATED);
            ctx.registerReceiver(this, filter);
        } catch (Exception e) {
            TLog.e(TAG, "BluetoothReceiver, register exception: " + e.getMessage());
        }
    }

    public void unregister(Context ctx) {
        try {
            ctx.unregisterReceiver(this);
        } catch (Exception e) {
            TLog.e(TAG, "BluetoothReceiver, unregister exception: " + e.getMessage());
        }
    }

    /**
     * 耳机监听
     */

    public static class HeadsetPluginReceiver extends BroadcastReceiver {

        private HeadsetCallback mCallback;

        /**
         * Public static flag shared by all instances; nothing in this class reads or writes it.
         */
        public static boolean sNeedChangeSpeakMode = false;

        /**
         * The callback may be null; onReceive then only updates the wired headset flag.
         */
        public HeadsetPluginReceiver(HeadsetCallback callback) {
            this.mCallback = callback;
        }

        public void register(Context ctx) {
            try {
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                ctx.registerReceiver(this, filter);
            } catch (Exception e) {
                TLog.e(TAG, "HeadsetPluginReceiver, register exception: " + e.getMessage());
            }
        }

        public void unregister(Context ctx) {
            try {
                ctx.unregisterReceiver(this);
            } catch (Exception e) {
                TLog.e(TAG, "HeadsetPluginReceive, runregister exception: " + e.getMessage());
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TLog.i(TAG, "HeadsetPluginReceiver, onReceive: " + intent.getAction());

            // Intents without a "state" extra are ignored completely; a missing "microphone" extra
            // reads as 0.
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                int hasMicrophone = intent.getIntExtra("microphone", 0);

                // The callback runs before the AudioManager is updated, so it sees the old wired
                // headset flag.
                if (mCallback != null) {
                    mCallback.action(state, hasMicrophone);
                }

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    boolean on = false;

                    // Only state 1 turns the flag on; 0, -1 and any other value leave it off.
                    switch (state) {
                        case 0:    // earphone become unplugin
                            on = false;
                            break;

                        case 1:    // earphone become plugin
                            on = true;
                            break;
                    }

                    audioManager.setWiredHeadsetOn(on);
                }
            }
        }

    }

    /**
     * Receives the raw "state" and "microphone" extras from the headset plug broadcast.
     */
    public interface HeadsetCallback {
        void action(int state, int hasMicrophone);
    }

    /**
     * Unlike setHandsFree, this does not notify callAudioChangeListener or save the preference.
     */
    public static void setSpeakerOn(Context context, boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    /**
     * Affects only STREAM_MUSIC, independent of sStreamType and of the microphone mute state.
     */
    public static void setMusicMute(Context cxt, boolean mute) {
        AudioManager audioManager = (AudioManager) cxt
                .getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }
}
