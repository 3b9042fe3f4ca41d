/*
 * Holds audio-processing settings: AEC and NS option codes, AGC threshold and gain, and receive
 * and transmit levels. The class has no setters; each constructor fills a subset, leaving the AGC
 * values at 0 and both levels at 1.0 when they are not given.
 */
package com.daltedex.telecom.voip.engine;

import java.util.Locale;

/**
 * Class manages sound options. Such as AEC/NS/AGC/Gain levels etc
 */
public class SoundOption {
    private int mAecOption = 0;
    private int mNsOption = 0;
    private int mAgcThreshold = 0;
    private int mAgcGain = 0;
    private float mRxLevel = 1f;
    private float mTxLevel = 1f;

    public SoundOption(int aecOption, int nsOption) {
        mAecOption = aecOption;
        mNsOption = nsOption;
    }

    /**
     * Float arguments pick this overload; a call with four int arguments goes to the AGC
     * constructor below instead.
     */
    public SoundOption(int aecOption, int nsOption, float rxLevel, float txLevel) {
        this.mAecOption = aecOption;
        this.mNsOption = nsOption;
        this.mRxLevel = rxLevel;
        this.mTxLevel = txLevel;
    }

    public SoundOption(int aecOption, int nsOption, int agcThreshold, int agcGain) {
        this.mAecOption = aecOption;
        this.mNsOption = nsOption;
        this.mAgcGain = agcGain;
        this.mAgcThreshold = agcThreshold;
    }

    public SoundOption(int aecOption, int nsOption, int agcThreshold, int agcGain, float rxLevel, float txLevel) {
        this.mAecOption = aecOption;
        this.mNsOption = nsOption;
        this.mAgcGain = agcGain;
        this.mAgcThreshold = agcThreshold;
        this.mRxLevel = rxLevel;
        this.mTxLevel = txLevel;
    }

    public int getAecOption() {
        return mAecOption;
    }

    public int getNsOption() {
        return mNsOption;
    }

    public float getRxLevel() {
        return mRxLevel;
    }

    public float getTxLevel() {
        return mTxLevel;
    }

    public int getAgcThreshold() {
        return mAgcThreshold;
    }

    public int getAgcGain() {
        return mAgcGain;
    }

    /**
     * Passes all six fields to the full constructor, so the copy is equal to this instance.
     */
    public SoundOption copy() {
        return new SoundOption(this.mAecOption, this.mNsOption, this.mAgcThreshold, this.mAgcGain, this.mRxLevel, this.mTxLevel);
    }

    /**
     * Two instances are equal only when all six fields match; the float levels are compared
     * exactly, so 1.0f and 1.0000001f differ.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if (o != null && o instanceof SoundOption) {
            SoundOption so = (SoundOption) o;
            if (this.mAecOption == so.getAecOption()
                    && this.mNsOption == so.getNsOption()
                    && this.mAgcGain == so.getAgcGain()
                    && this.mAgcThreshold == so.getAgcThreshold()
                    && this.mRxLevel == so.getRxLevel()
                    && this.mTxLevel == so.getTxLevel()) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    @Override
    public String toString() {
        // Locale.US keeps '.' as the decimal separator on every device, e.g. the defaults print as
        // "[0, 0, 0, 0, 1.000000, 1.000000]".
        return String.format(Locale.US, "[%d, %d, %d, %d, %f, %f]", this.mAecOption, this.mNsOption,
                this.mAgcThreshold, this.mAgcGain, this.mRxLevel, this.mTxLevel);
    }
}
