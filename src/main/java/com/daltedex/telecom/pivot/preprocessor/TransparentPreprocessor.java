/*
 * A pass-through preprocessor: it leaves the bundle untouched and reports start, then success,
 * before returning. A pipeline holding only this preprocessor therefore finishes synchronously
 * with success.
 */
package com.daltedex.telecom.pivot.preprocessor;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;

public class TransparentPreprocessor implements IMessagePreprocessor {
    @Override
    public void preprocessMessage(IPreprocessorListener preprocessorListener,
                                  MessageBundle messageBundle,
                                  IMessageUpdateDelegate messageUpdateDelegate) {
        preprocessorListener.onPreprocessMessageStarted();
        preprocessorListener.onPreprocessMessageCompleted(ResultCodeConsts.RESULT_CODE_SUCCESS, messageBundle);
    }
}
