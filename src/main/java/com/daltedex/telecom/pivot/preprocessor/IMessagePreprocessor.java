package com.daltedex.telecom.pivot.preprocessor;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;

/**
 * One step of a PreprocessorPipeline (upload or download of a message's attachment ...): it reports to the
 * listener and records its changes through the update delegate.
 */
public interface IMessagePreprocessor {
    /**
     * Returns nothing. Its outcome reaches the pipeline only through preprocessorListener.
     */
    void preprocessMessage(IPreprocessorListener preprocessorListener, MessageBundle messageBundle,
                           IMessageUpdateDelegate messageUpdateDelegate);
}
