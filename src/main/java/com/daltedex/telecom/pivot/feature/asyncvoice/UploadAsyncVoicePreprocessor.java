/*
 * Prepares an outgoing async voice message by uploading its audio and recording where it can be
 * fetched. preprocessMessage picks the bytes (raw-data, else the file at sound-id) and a
 * destination URL, then runs UploadRawDataTask; onUploadResult reads download-url from the JSON
 * response, appends a fixed query suffix, replaces raw-data with it and tells the update delegate.
 * Content that already has download-url completes at once. One instance serves one message, since
 * fields set in preprocessMessage are read by the callback.
 */
package com.daltedex.telecom.pivot.feature.asyncvoice;

import android.os.Bundle;

import com.daltedex.telecom.actionmanager.backgroundtask.UploadRawDataTask;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.preprocessor.IPreprocessorListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;
import com.daltedex.telecom.utils.consts.ResultCodeConvertUtil;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAsyncVoicePreprocessor implements IMessagePreprocessor, UploadRawDataTask.IUploadRawDataTaskListener {

	private static final String TAG = "UploadAsyncVoicePreprocessor";
	private static final String URL_FORMATTER_OFFLINE = "http://media.host.example/%d/new?sf=8000&sa=16&codec=ilbc";
	private static final String URL_FORMATTER_SUPPLEMENTARY = "http://media.host.example/%d/%d?sf=8000&sa=16&codec=ilbc";
	/**
	 * Room id put into the offline URL when the message lacks a non-zero room and sentence pair.
	 */
	private static final int ASYNC_DATA_UPLOAD_ROOM_ID = 0;
	private static final String ASYNC_DATA_URL_PARAM = "?sf=8000&sa=16&codec=ilbc";
	/**
	 * Used both as the content key and as the field read from the upload response.
	 */
	private static final String UPLOAD_RESPONSE_URL_KEY = "download-url";

	private MessageBundle mMessageBundle;
	private IPreprocessorListener mPreprocessorListener;
	private IMessageUpdateDelegate mMessageUpdateDelegate;

	@Override
	public void preprocessMessage(IPreprocessorListener listener, MessageBundle message, IMessageUpdateDelegate updateDelegate) {

		// Each preprocessor instance handles only one message
		if (mMessageBundle != null) {
			TLog.w(TAG, "preprocessMessage: messageBundle is not empty, return!!!");
			return;
		}

		if (listener == null || message == null || updateDelegate == null || message.contentBundle == null) {
			TLog.w(TAG, "preprocessMessage: invalid arguments, return!!!");
			return;
		}

		mPreprocessorListener = listener;
		mMessageUpdateDelegate = updateDelegate;
		mMessageBundle = message;
		
		mPreprocessorListener.onPreprocessMessageStarted();

		// Check if the message has been uploaded to download-url
		Bundle contentBundle = message.contentBundle;
		String url = contentBundle.getString(UPLOAD_RESPONSE_URL_KEY);
		// Only a missing key triggers upload; an empty string still counts as already uploaded.
		if (url == null) {
			// If not, upload the rawData of the asyncVoice
			UploadRawDataTask task = new UploadRawDataTask(this, parseRawData(message), parseDstUrl(message));
			task.execute();
		} else {
			// Return the message directly without updating MessageBundle.contentBundle with download-url 
			mPreprocessorListener.onPreprocessMessageCompleted(ResultCodeConsts.RESULT_CODE_SUCCESS, message);
		}
	}

	private byte[] parseRawData(MessageBundle message) {

		byte rawData[] = message.contentBundle.getByteArray("raw-data");
		
		// Falls back to reading the serialized file when the bytes are no longer in the bundle;
		// null if neither exists.
		if (rawData == null) {
			String voicePath = message.contentBundle.getString("sound-id");
			if (voicePath != null) {
				rawData = FileUtils.readBytesFromFile(new File(voicePath));
			}
		}

		return rawData;
	}

	private URL parseDstUrl(MessageBundle message) {
		URL dstUrl = null;

		long roomId = parseLongOrZero(message.contentBundle.getString("room-id"));
		long sentenceId = parseLongOrZero(message.contentBundle.getString("sentence-id"));

		try {
			// E.g. room 7 and sentence 3 give the supplementary URL with both ids, while room 7
			// and sentence 0 fall to the offline URL.
			if (0 != roomId && 0 != sentenceId) {
				// Send message in a voice room.
				dstUrl = new URL(String.format(URL_FORMATTER_SUPPLEMENTARY, roomId, sentenceId));
			} else {
				// Send message for offline.
				dstUrl = new URL(String.format(URL_FORMATTER_OFFLINE, ASYNC_DATA_UPLOAD_ROOM_ID));
			}
		} catch (MalformedURLException e) {
			TLog.e(TAG, String.format("parseDstUrl: e=[%s]", e.getMessage()));
		}

		// Null if URL construction failed.
		return dstUrl;
	}

	// Parses a decimal id, falling back to 0 when it is missing or malformed.
	private static long parseLongOrZero(String value) {
		// Same fallback as in the download path: null or non-numeric text gives 0.
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	@Override
	public void onUploadResult(int retCode, String response) {
		TLog.d(TAG, String.format("onUploadResult: httpRetCode=[%d], resultString=[%s]", retCode, response));
		
		int pivotRet = ResultCodeConvertUtil.convertFromHttpRetCode(retCode);

		String pullUrl = generateDownloadUrl(response);
		// An empty or unparsable response marks the upload failed even when the HTTP code mapped
		// to success.
		if (TextUtils.isEmpty(pullUrl)) {
			pivotRet = ResultCodeConsts.RESULT_CODE_FAILED;
		}

		if (ResultCodeConsts.RESULT_CODE_SUCCESS == pivotRet) {
			// Replace the raw-data with download-url 
			mMessageBundle.contentBundle.remove("raw-data");
			mMessageBundle.contentBundle.putString(UPLOAD_RESPONSE_URL_KEY, pullUrl);

			mMessageUpdateDelegate.onMessageContentUpdated(mMessageBundle.peerId, mMessageBundle.messageUniqueId, mMessageBundle.contentBundle);
		}

		mPreprocessorListener.onPreprocessMessageCompleted(pivotRet, mMessageBundle);
	}

	private String generateDownloadUrl(String response) {
		String downloadUrl = "";

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// Throws when the response lacks the key, leaving the result empty; otherwise the
				// fixed suffix is appended to the returned url.
				downloadUrl = jsonObject.getString(UPLOAD_RESPONSE_URL_KEY) + ASYNC_DATA_URL_PARAM;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return downloadUrl;
	}

}
