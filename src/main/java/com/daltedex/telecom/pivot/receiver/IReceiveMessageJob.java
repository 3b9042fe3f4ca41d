package com.daltedex.telecom.pivot.receiver;

import com.daltedex.telecom.pivot.preprocessor.IPreprocessorPipelineDelegate;

/**
 * The receiving of one message through its preprocessor pipeline.
 */
public interface IReceiveMessageJob extends IPreprocessorPipelineDelegate {
    /**
     * Starts the receiving. Results come back through the pipeline delegate methods.
     */
    void receiveMessage();
}
