/*
 * Hands recorded voice bytes to the StateEngine's playback audio manager with a PeerInfo built
 * from peerId plus room, sentence and timestamp, and returns the string it produces, which callers
 * store as sound-id.
 */
package com.daltedex.telecom.pivot.feature.asyncvoice;

import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.playback.PlaybackAudioManager;

public class AsyncVoiceSerializer {
	public static String serializeAsyncVoice(
			String peerId, 
			byte[] soundStream,
			long roomId, 
			long sentenceId, 
			long generateTimestamp
			) {
		PlaybackAudioManager manager = StateEngine.getInst().getPlaybackAudioManager();
		PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);

		return manager.handleRecordedAudioBytes(peerInfo, roomId, sentenceId, soundStream, generateTimestamp);
	}
}
