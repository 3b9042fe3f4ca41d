/*
 * Builds MessageBundles for outgoing asynchronous voice messages: a new bundle gets a fresh unique
 * id, the stored account user id as sender, status UNSENT, type MESSAGE_TYPE_ASYNC_SOUND, and a
 * content Bundle holding the audio and its ids. generateBundle instead refills an existing
 * bundle's content from JSON.
 */
package com.daltedex.telecom.pivot.feature.asyncvoice;

import android.os.Bundle;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.MessageBundleUtils;
import com.daltedex.telecom.pivot.basic.UniqueIdGenerator;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;

public class AsyncVoiceMessageBundleGenerator {

	public static MessageBundle generateMessageBundle(
			String peerId, 
			long roomId, 
			long sentenceId, 
			byte[] soundStream,
			long voiceDurationInMilliSec,
			long timestamp,
			String options
			) {
		MessageBundle msgBundle = new MessageBundle();

		msgBundle.messageUniqueId = UniqueIdGenerator.generateUniqueMessageId();
		msgBundle.peerId = peerId;
		// Sender falls back to an empty string when no account user id is stored.
		msgBundle.senderId = PrefEssentialUtil.getKeyString("account_user_id", "");
		msgBundle.timestamp = timestamp;
        msgBundle.transmissionStatus = WalkieTalkie.UNSENT;
		msgBundle.messageType = WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND;
		msgBundle.contentBundle = generateMessageContentBundle(peerId, roomId, sentenceId, soundStream, voiceDurationInMilliSec, timestamp, options);
		
		return msgBundle;
	}

	public static MessageBundle generateBundle(MessageBundle basicBundle, String messageContent) {

		// Mutates and returns the same object; malformed JSON leaves an empty content Bundle.
		basicBundle.contentBundle = MessageBundleUtils.toBundle(messageContent);

		return basicBundle;
	}

	private static Bundle generateMessageContentBundle(
			String peerId, 
			long roomId, 
			long sentenceId, 
			byte[] soundStream,
			long voiceDurationInMilliSec,
			long generateTimestamp,
			String options
			) {
		Bundle bundle = new Bundle();
		
		if (soundStream != null) {
			// The raw bytes stay in the bundle for upload, while MessageBundleUtils leaves
			// raw-data out of JSON; sound-id holds the path the serializer returns.
			bundle.putByteArray("raw-data", soundStream);
			String serializePath = AsyncVoiceSerializer.serializeAsyncVoice(peerId, soundStream, roomId, sentenceId, generateTimestamp);
			bundle.putString("sound-id", serializePath);
		} 

		// Stored as decimal strings because the JSON conversion keeps only string values; the
		// preprocessors parse them back.
		bundle.putString("duration", "" + voiceDurationInMilliSec);
		bundle.putString("room-id", "" + roomId);
		bundle.putString("sentence-id", "" + sentenceId);

		if (!TextUtils.isEmpty(options)) {
			bundle.putString("options", options);
		}

		return bundle;
	}

}
