package com.daltedex.telecom.voip.engine;

/**
 * Takes raw audio samples for the engine.
 */
public interface AudioRawDataListener {
    /**
     * bufferSize is passed along with audioData and sampleRate.
     */
    void setAudioRawData(int sampleRate, short[] audioData, int bufferSize);
}
