package com.daltedex.telecom.pivot.preprocessor;

import com.daltedex.telecom.pivot.basic.MessageBundle;

/**
 * resultCode of onPreprocessMessageCompleted: 0 done, 1 failed, 2 to be retried (unless the UI timed out),
 * 3 expired.
 */
public interface IPreprocessorListener {
    /**
     * Told when a step begins, before its completion with a result code.
     */
    void onPreprocessMessageStarted();

    void onPreprocessMessageCompleted(int resultCode, MessageBundle messageBundle);
}
