/*
 * Runs a queue of preprocessors over one message bundle, one at a time, and each preprocessor
 * reports back through onPreprocessMessageCompleted. A success moves on to the next preprocessor.
 * If the queue is empty at the start, the delegate gets a failure; if it empties after successes,
 * the delegate gets a success. Failure or expiration ends the run with that code. A timeout
 * re-runs the same preprocessor unless the delegate says the UI timer has run out.
 */
package com.daltedex.telecom.pivot.preprocessor;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;

import java.util.ArrayList;
import java.util.LinkedList;

public class PreprocessorPipeline implements IPreprocessorListener {
    private static final String TAG = "PreprocessorPipeline";

    private boolean mIsRunning;
    private final IPreprocessorPipelineDelegate mPipelineDelegate;
    /**
     * Preprocessors are taken from the front as the pipeline advances, so one instance works
     * through its list only once.
     */
    private LinkedList<IMessagePreprocessor> mPendingPreprocessors;
    private IMessagePreprocessor mExecutingPreprocessor;

    public PreprocessorPipeline(IPreprocessorPipelineDelegate pipelineDelegate,
                                ArrayList<IMessagePreprocessor> preprocessors) {
        mPipelineDelegate = pipelineDelegate;
        mIsRunning = false;
        mPendingPreprocessors = new LinkedList<IMessagePreprocessor>();
        for (int index = 0; index < preprocessors.size(); index++) {
            mPendingPreprocessors.add(index, preprocessors.get(index));
        }
    }

    public void executePipeline(MessageBundle messageBundle) {
        if (mIsRunning) {
            TLog.d(TAG, "executePipeline: current pipeline is running, return!!!");
            return;
        }
        doExecutePipeline(messageBundle, true);
    }

    /**
     * isFromInit separates an empty list at the start (failure) from a list drained after the last
     * success (success).
     */
    private void doExecutePipeline(MessageBundle messageBundle, boolean isFromInit) {
        mExecutingPreprocessor = mPendingPreprocessors.pollFirst();
        TLog.d(TAG, "doExecutePipeline: messageBundle=[%s], mExecutingPreprocessor=[%s], isFromInit=[%s]",
                messageBundle, mExecutingPreprocessor, isFromInit);
        if (mExecutingPreprocessor != null) {
            // Passing this as the listener makes the preprocessor's completion come back into
            // onPreprocessMessageCompleted below.
            mExecutingPreprocessor.preprocessMessage(this, messageBundle, mPipelineDelegate);
        } else {
            // 初始时没有预处理器视为失败，全部执行完毕视为成功
            int resultCode = isFromInit ? ResultCodeConsts.RESULT_CODE_FAILED : ResultCodeConsts.RESULT_CODE_SUCCESS;
            mPipelineDelegate.onPreprocessMessageCompleted(resultCode, messageBundle);
        }
    }


    @Override
    public void onPreprocessMessageStarted() {
    }

    @Override
    public void onPreprocessMessageCompleted(int resultCode, MessageBundle messageBundle) {
        TLog.d(TAG, String.format("onPreprocessMessageCompleted: resultCode=[%d], messageBundle=[%s]",
                resultCode, messageBundle));
        if (resultCode == ResultCodeConsts.RESULT_CODE_SUCCESS) {
            doExecutePipeline(messageBundle, false);
            return;
        }

        boolean isExpriration = (resultCode == ResultCodeConsts.RESULT_CODE_EXPIRATION ? true : false);
        boolean isPreprocessFailed = (resultCode == ResultCodeConsts.RESULT_CODE_FAILED || isExpriration);

        // A timeout counts as a failure only once the delegate's UI timer has run out.
        if (resultCode == ResultCodeConsts.RESULT_CODE_TIMEOUT) {
            isPreprocessFailed = mPipelineDelegate.isUITimeout();
        }
        // A timeout with UI time left, or any code other than failed or expiration, re-runs the
        // current preprocessor with the same bundle.
        if (!isPreprocessFailed) {
            mExecutingPreprocessor.preprocessMessage(this, messageBundle, mPipelineDelegate);
        } else {
            // Only expiration is passed on as it is; failure and a timeout past the UI limit both
            // become failed.
            mPipelineDelegate.onPreprocessMessageCompleted(isExpriration ? ResultCodeConsts.RESULT_CODE_EXPIRATION : ResultCodeConsts.RESULT_CODE_FAILED,
                    messageBundle);
        }
    }
}
