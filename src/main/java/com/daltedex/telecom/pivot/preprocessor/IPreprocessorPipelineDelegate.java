/*
 * The delegate a pipeline reports its final result to, and asks whether UI time has run out.
 */
package com.daltedex.telecom.pivot.preprocessor;

import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;

public interface IPreprocessorPipelineDelegate extends IPreprocessorListener, IMessageUpdateDelegate {
    /**
     * 返回UI计时是否已超时
     */
    public boolean isUITimeout();
}
