/*
 * Prepares a picture message before delivery. If its content holds a download URL, the bytes are
 * fetched in a DownloadRawDataTask and saved by PictureSerializer, and the content is rewritten to
 * hold the saved path. preprocessMessage keeps the listener, delegate and bundle in fields that
 * onDownloadResult reads later, so each instance serves one message at a time.
 */
package com.daltedex.telecom.pivot.feature.picture;

import com.daltedex.telecom.actionmanager.backgroundtask.DownloadRawDataTask;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.preprocessor.IPreprocessorListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;
import com.daltedex.telecom.utils.consts.ResultCodeConvertUtil;

public class DownloadPicturePreprocessor implements IMessagePreprocessor, DownloadRawDataTask.IDownloadRawDataTaskListener
{
    private static final String TAG = "DownloadPicturePreprocessor";

    /**
     * These fields are set only by a valid preprocessMessage call and must be set before
     * onDownloadResult runs.
     */
    private MessageBundle mMessageBundle;
    private IPreprocessorListener mPreprocessorListener;
    private IMessageUpdateDelegate mMessageUpdateDelegate;

    public DownloadPicturePreprocessor()
    {
    }

    @Override
    public void preprocessMessage(IPreprocessorListener listener, MessageBundle messageBundle, IMessageUpdateDelegate delegate)
    {
        // On invalid input the method returns without notifying the listener, so neither the
        // started nor the completed callback fires.
        if (null == listener
                || null == messageBundle
                || null == delegate
                || null == messageBundle.contentBundle)
        {
            TLog.w(TAG, "preprocessMessage: invalid arguments, return!!!");

            return;
        }

        mPreprocessorListener = listener;
        mMessageUpdateDelegate = delegate;
        mMessageBundle = messageBundle;

        mPreprocessorListener.onPreprocessMessageStarted();

        String downloadUrl = messageBundle.contentBundle.getString("download-url");

        // An absent or empty URL leaves nothing to fetch, so completion is reported at once as
        // success with the bundle unchanged.
        if (!TextUtils.isEmpty(downloadUrl))
        {
            DownloadRawDataTask task = new DownloadRawDataTask(downloadUrl, DownloadPicturePreprocessor.this);

            task.execute();
        } else
        {
            mPreprocessorListener.onPreprocessMessageCompleted(ResultCodeConsts.RESULT_CODE_SUCCESS, messageBundle);
        }
    }

    @Override
    public void onDownloadResult(int resultCode, byte[] rawData)
    {
        TLog.d(TAG, "onDownloadResult: resultCode=[%d], mMessageBundle.contentBundle=[%s]",
                resultCode, mMessageBundle.contentBundle);

        // The HTTP code is mapped to the internal result code, and the listener gets that mapped
        // value whether or not it is success.
        int uploadResult = ResultCodeConvertUtil.convertFromHttpRetCode(resultCode);

        if (ResultCodeConsts.RESULT_CODE_SUCCESS == uploadResult)
        {
            String path = PictureSerializer.serializePicture(rawData);

            // With the URL gone and the path stored under "sound-id", a second pass through
            // preprocessMessage would start no download. The delegate is updated before the
            // listener hears completion.
            mMessageBundle.contentBundle.remove("download-url");
            mMessageBundle.contentBundle.putString("sound-id", path);
            mMessageUpdateDelegate.onMessageContentUpdated(
                    mMessageBundle.peerId,
                    mMessageBundle.messageUniqueId,
                    mMessageBundle.contentBundle);
        }

        mPreprocessorListener.onPreprocessMessageCompleted(uploadResult, mMessageBundle);
    }
}
