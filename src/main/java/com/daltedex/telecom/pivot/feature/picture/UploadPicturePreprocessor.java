/*
 * Preprocessor for outgoing pictures that only checks whether the content bundle already holds a
 * download URL. It checks its inputs, keeps the listener, delegate and bundle, and signals start.
 * It reports success when a URL is present. The upload callback has no body.
 */
package com.daltedex.telecom.pivot.feature.picture;

import com.daltedex.telecom.actionmanager.backgroundtask.UploadRawDataTask;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.preprocessor.IPreprocessorListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;

public class UploadPicturePreprocessor implements IMessagePreprocessor, UploadRawDataTask.IUploadRawDataTaskListener {

    private static final String TAG = "UploadPicturePreprocessor";

    private MessageBundle mMessageBundle;
    private IPreprocessorListener mPreprocessorListener;
    private IMessageUpdateDelegate mMessageUpdateDelegate;

    public UploadPicturePreprocessor() {

    }

    @Override
    public void preprocessMessage(IPreprocessorListener listener, MessageBundle messageBundle, IMessageUpdateDelegate delegate) {
        // If any argument or the content bundle is missing, the method returns without calling the
        // listener.
        if (null == listener
                || null == messageBundle
                || null == delegate
                || null == messageBundle.contentBundle) {
            TLog.w(TAG, "preprocessMessage: invalid arguments, return");
            return;
        }

        mPreprocessorListener = listener;
        mMessageUpdateDelegate = delegate;
        mMessageBundle = messageBundle;

        mPreprocessorListener.onPreprocessMessageStarted();

        String downloadUrl = messageBundle.contentBundle.getString("download-url");
        // This check tests for null only, so an empty string still counts as a URL. When there is
        // no URL, this method never reports completion.
        if (null != downloadUrl) {
            mPreprocessorListener.onPreprocessMessageCompleted(ResultCodeConsts.RESULT_CODE_SUCCESS, messageBundle);
        }
    }

    @Override
    public void onUploadResult(int resultCode, String url) {

    }
}
