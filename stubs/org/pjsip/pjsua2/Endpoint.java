/*
 * Stand-in for pjsua2's Endpoint: the library instance (one at a time). Callbacks reach its subclass from the
 * engine thread, or, when EpConfig's UaConfig.mainThreadOnly is set (as in pjsua), they wait in a queue that
 * libHandleEvents runs on the calling thread.
 */
package org.pjsip.pjsua2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Endpoint {
    static volatile Endpoint current;

    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean woken;
    volatile boolean destroyed, mainThreadOnly;
    boolean transportUp, started, busy;
    SystemStatusRetriever retriever;
    final AudDevManager audDevManager = new AudDevManager();
    final Map<String, Short> codecPriority = new LinkedHashMap<>();
    int tsxTimeout, tcpKaInterval, logSwitch, videoBitrate, transports;
    pjsua_vid_fps videoFps;
    pjsua_vid_resolution videoResolution;
    private String recording;
    private long recordStart;
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private int recordRate = 16000;

    /**
     * Unlike pjsua2, where constructing a second Endpoint while one exists throws, this
     * constructor never checks; the one-instance rule is enforced only later in libCreate.
     */
    public Endpoint() {
    }

    // ---- library life ----

    public void libCreate() {
        synchronized (Endpoint.class) {
            if (current != null && current != this) throw new IllegalStateException("pjsua2 library already created");
            current = this;
        }
    }

    public void libInit(EpConfig cfg) {
        check();
        mainThreadOnly = cfg.uaConfig.mainThreadOnly;
        retriever = cfg.uaConfig.systemStatusRetriever;
    }

    /**
     * Ignores type and cfg, opens no socket and returns ids 0, 1, 2 and so on in call order;
     * pjsua2 creates a real transport and raises an Error when that fails.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) {
        check();
        return transports++;
    }

    public void libStart() {
        check();
        started = true;
    }

    public void libDestroy() {
        synchronized (Endpoint.class) {
            if (destroyed) return;
            destroyed = true;
            if (current == this) current = null;
        }
        SipStandIn.shutdown();
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    public void delete() { libDestroy(); }

    private void check() {
        if (current != this) throw new IllegalStateException("pjsua2 library not created");
    }

    // ---- event pump ----

    /** Runs the callbacks waiting for this thread (mainThreadOnly), waiting up to msecTimeout for some. */
    public int libHandleEvents(long msecTimeout) {
        ArrayList<Runnable> batch = new ArrayList<>();
        long end = System.currentTimeMillis() + msecTimeout;
        synchronized (queue) {
            while (queue.isEmpty() && !woken && !destroyed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    queue.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            woken = false;
            batch.addAll(queue);
            queue.clear();
        }
        for (Runnable r : batch) SipStandIn.guard(r);
        return batch.size();
    }

    public void libWakeup() {
        synchronized (queue) {
            woken = true;
            queue.notifyAll();
        }
    }

    /** Hands a callback to the app: queued for libHandleEvents (mainThreadOnly) or run now (engine thread). */
    void deliver(Runnable r) {
        if (destroyed) return;
        if (!mainThreadOnly) {
            SipStandIn.guard(r);
            return;
        }
        synchronized (queue) {
            queue.add(r);
            queue.notifyAll();
        }
    }

    boolean phoneBusy() {
        SystemStatusRetriever r = retriever;
        try {
            return r != null && r.getPhoneCallStatus();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- timers ----

    public void utilTimerSchedule(long msecDelay, SWIGTYPE_p_void userData) {
        check();
        OnTimerParam p = new OnTimerParam();
        p.userData = userData;
        SipStandIn.later(msecDelay, () -> deliver(() -> onTimer(p)));
    }

    // ---- media and settings ----

    public CodecInfoVector codecEnum() {
        CodecInfoVector v = new CodecInfoVector();
        // A fixed list of four ids, whatever is installed; pjsua2 lists the codecs actually
        // registered with the media endpoint.
        for (String id : new String[] {"opus/16000/1", "iLBC/8000/1", "G729/8000/1", "PCMU/8000/1"}) {
            CodecInfo c = new CodecInfo();
            c.codecId = id;
            v.add(c);
        }
        return v;
    }

    /**
     * Stores the id exactly as given, even one naming no codec, and affects nothing else; pjsua2
     * raises an Error when no installed codec matches.
     */
    public void codecSetPriority(String codecId, short priority) { codecPriority.put(codecId, priority); }
    public AudDevManager audDevManager() { return audDevManager; }
    /**
     * Gives a new, empty manager on every call, so nothing set on it persists; pjsua2 returns the
     * endpoint's single VidDevManager each time.
     */
    public VidDevManager vidDevManager() { return new VidDevManager(); }
    public void setTsxTimeout(int sec) { tsxTimeout = sec; }
    public void setTcpKaInterval(int sec) { tcpKaInterval = sec; }
    public void setRelayConfig(boolean enable, int testSeconds, float goodRecvRate, float doubleModeRecvRate) { }
    public void setBusyStatus(boolean isBusy) { busy = isBusy; }
    public void libLogSwitch(int on) { logSwitch = on; }
    public void setVideoResolutionParam(pjsua_vid_resolution v) { videoResolution = v; }
    public void setVideoFpsParam(pjsua_vid_fps v) { videoFps = v; }
    public void setVideoBitrateParam(int v) { videoBitrate = v; }

    /** Length in ms of raw 16-bit mono PCM (at the param's sample rate). */
    public long getAudioDuration(AudioRawDataParam p) {
        int len = p.audioBuf == null ? 0 : (p.audioBufLen > 0 ? Math.min(p.audioBufLen, p.audioBuf.length) : p.audioBuf.length);
        return len * 1000L / (2L * Math.max(1, p.audioSampleRate));
    }

    /** Microphone audio of the app; it goes into an offline voice recording while one runs. */
    public synchronized void setAudioRawData(AudioRawDataParam p) {
        if (recording == null || p.audioBuf == null) return;
        recorded.write(p.audioBuf, 0, p.audioBufLen > 0 ? Math.min(p.audioBufLen, p.audioBuf.length) : p.audioBuf.length);
        recordRate = p.audioSampleRate > 0 ? p.audioSampleRate : recordRate;
    }

    /** Starts an offline voice recording: onOfflineVoiceStatus 0; stopRecordOfflineVoice ends it with 1 (abort) or 2. */
    public synchronized void startRecordOfflineVoice(String userData) {
        recording = userData == null ? "" : userData;
        recordStart = System.currentTimeMillis();
        recorded.reset();
        recordRate = 16000;
        offlineVoiceStatus(0, recording, 0, new byte[0]);
    }

    public synchronized void stopRecordOfflineVoice(boolean abort) {
        if (recording == null) return;
        String userData = recording;
        recording = null;
        if (abort) {
            offlineVoiceStatus(1, userData, 0, new byte[0]);
            return;
        }
        byte[] audio = recorded.toByteArray();
        int ms = (int) Math.max(1, System.currentTimeMillis() - recordStart);
        if (audio.length == 0) audio = new byte[Math.max(2, ms * 32)]; // no microphone: silence, 16 kHz 16-bit mono
        else ms = (int) Math.max(1, audio.length * 1000L / (2L * recordRate));
        offlineVoiceStatus(2, userData, ms, audio);
    }

    private void offlineVoiceStatus(int status, String userData, int ms, byte[] audio) {
        OnOfflineVoiceStatusParam p = new OnOfflineVoiceStatusParam();
        p.status = status;
        p.userData = userData;
        p.duration = ms;
        p.audioBuf = audio;
        SipStandIn.post(() -> deliver(() -> onOfflineVoiceStatus(p)));
    }

    // ---- callbacks (the subclass overrides them) ----

    public void onTimer(OnTimerParam prm) { }
    public void onTransportState(OnTransportStateParam prm) { }
    public void onTimerSchedule(int msec, int pollTimes) { }
    public void onCpuAcquired() { }
    public void onPlaybackComplete() { }
    public void onReceiveGroupMessage(OnGroupMessageParam prm) { }
    public void onOfflineVoiceStatus(OnOfflineVoiceStatusParam prm) { }
    public void onReceive3rdPartyVideoMessage(On3rdPartyVideoParam prm) { }
}
