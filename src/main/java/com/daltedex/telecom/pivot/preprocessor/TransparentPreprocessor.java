package com.daltedex.telecom.pivot.preprocessor;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;

public class TransparentPreprocessor implements IMessagePreprocessor {
    @Override
    public void preprocessMessage(IPreprocessorListener preprocessorListener,
                                  MessageBundle messageBundle,
                                  IMessageUpdateDelegate messageUpdateDelegate) {
        preprocessorListener.onPreprocessMessageStarted();
        preprocessorListener.onPreprocessMessageCompleted(0, messageBundle);
    }
}
