/*
 * Prepares a received async voice message: if its content carries a download-url, the audio is
 * fetched with DownloadRawDataTask, serialized locally, and the url swapped for a sound-id;
 * otherwise the message completes at once with success. State set in preprocessMessage is read by
 * the onDownloadResult callback, so preprocessMessage must run first.
 */
package com.daltedex.telecom.pivot.feature.asyncvoice;

import android.os.Bundle;

import com.daltedex.telecom.actionmanager.backgroundtask.DownloadRawDataTask;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.preprocessor.IPreprocessorListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;
import com.daltedex.telecom.utils.consts.ResultCodeConvertUtil;

public class DownloadAsyncVoicePreprocessor implements IMessagePreprocessor, DownloadRawDataTask.IDownloadRawDataTaskListener {
	private static final String TAG = "DownloadAsyncVoicePreprocessor";
	private IPreprocessorListener mPreprocessorListener;
	private IMessageUpdateDelegate mMessageUpdateDelegate;
	private MessageBundle mMessageBundle;
	
	/**
	 * Parse the download url from MessageBundle and download the asset.
	 */
	@Override
	public void preprocessMessage(IPreprocessorListener listener, MessageBundle message, IMessageUpdateDelegate updateDelegate) {

		// Invalid input returns without calling the listener, so neither started nor completed is
		// reported.
		if (listener == null || message == null || updateDelegate == null || message.contentBundle == null) {
			TLog.w(TAG, "preprocessMessage: invalid arguments, return!!!");
			return;
		}

		mPreprocessorListener = listener;
		mMessageUpdateDelegate = updateDelegate;
		mMessageBundle = message;
		
		mPreprocessorListener.onPreprocessMessageStarted();

		// An empty or missing url takes the direct-success branch.
		String url = message.contentBundle.getString("download-url");
		
		if (!TextUtils.isEmpty(url)) {
			DownloadRawDataTask task = new DownloadRawDataTask(url, this);
			task.execute();
		} else {
			// Take it directly
			mPreprocessorListener.onPreprocessMessageCompleted(ResultCodeConsts.RESULT_CODE_SUCCESS, message);
		}
	}

	@Override
	public void onDownloadResult(int retCode, byte[] voiceData) {
		TLog.d(TAG, "onDownloadResult: resultCode=[%d], mMessageBundle.contentBundle=[%s]", retCode, mMessageBundle.contentBundle);

		// HTTP codes are mapped to pivot result codes; a non-success code skips the update but is
		// still passed to onPreprocessMessageCompleted along with the unchanged message.
		int ret = ResultCodeConvertUtil.convertFromHttpRetCode(retCode);

		if (ResultCodeConsts.RESULT_CODE_SUCCESS == ret) {
			String peerId = mMessageBundle.peerId;
			Bundle contentBundle = mMessageBundle.contentBundle;
			// Ids are stored as strings in the content; missing or malformed ones become 0.
			long roomId = parseLongOrZero(contentBundle.getString("room-id"));
			long sentenceId = parseLongOrZero(contentBundle.getString("sentence-id"));
			long generateTimestamp = mMessageBundle.timestamp;
			String soundPathAfterSerialization = AsyncVoiceSerializer.serializeAsyncVoice(peerId, voiceData, roomId, sentenceId, generateTimestamp);
			
			TLog.d(TAG, "onDownloadResult: serializePath=[%s]", soundPathAfterSerialization);

			// Replace the mMessageBundle.contentBundle.download-url with sound-id
			mMessageBundle.contentBundle.remove("download-url");
			// contentBundle is the same object as mMessageBundle.contentBundle, so the delegate
			// receives the edited content.
			mMessageBundle.contentBundle.putString("sound-id", soundPathAfterSerialization);
			mMessageUpdateDelegate.onMessageContentUpdated(mMessageBundle.peerId, mMessageBundle.messageUniqueId, contentBundle);
		}
		
		mPreprocessorListener.onPreprocessMessageCompleted(ret, mMessageBundle);
	}

	// Parses a decimal id, falling back to 0 when it is missing or malformed.
	private static long parseLongOrZero(String value) {
		// E.g. "42" gives 42, while null or "4x" gives 0, since Long.parseLong throws
		// NumberFormatException for both.
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

}
