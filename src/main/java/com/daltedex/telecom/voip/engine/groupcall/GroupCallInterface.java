/*
 * Declares the operations a single group call exposes: identity and display queries, talk-floor
 * requests, per-user video watching, member, name, option and role changes, and sending raw
 * requests and RTP data. Member and setting changes report an int result, and members are passed
 * as sets of user ids.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.view.Surface;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;

import java.util.HashSet;

public interface GroupCallInterface {
	String getGroupId();

	String getCurrentTalkerId();

	int getGroupType();

	String getDisplayName();

	boolean isAddedFromRestore();

	void playLocalAudio(byte[] rawAudioData);

	void applyTalk();

	void preAcquireTalk();

	void releaseTalk();

	GroupMemberInfo getGroupMemberInfo(String userId);

	void setVideoInGroupOption(String id, int type, OptionParam option);

	void startWatchingVideoInGroup(String userId, Surface videoWindow);

	/**
	 * Overload that also names the ssrc of the stream to watch.
	 */
	void startWatchingVideoInGroup(String userId, long ssrc, Surface videoWindow);

	void stopWatchingVideoInGroup(String userId);

	HashSet<GroupMemberInfo> getAllMembers();

	MicroCallTalkState getMicroTalkState();

	boolean isSilent();

	void setSilent(boolean silent);

	void quit();

	int addMembers(HashSet<String> members);

	int removeMembers(HashSet<String> members);

	int setGroupName(String groupName);

	int setGroupMemberOptions(String options);

    int setGroupRole(String userId, String role, boolean enable);

	void publishTalkerState(boolean bPub);

    void openGroupVideo(Surface videoWindow);

    void closeGroupVideo();

    void sendRawRequest(RawRequestType type, String msg);

    int sendRTP(int udpType, int skip, long timeInterval, byte[] b);
}
