/*
 * Holds one member's joined flag, online flag, user id, options and role, as read by
 * BakerInfoParser, with toString for logging.
 */
package com.daltedex.telecom.voip.engine.groupcall;

public class GroupMemberInfo {
	public boolean hasJoinedGroup;
	public boolean isOnline;
	public String userId;
	public String options;
	public String role;

	@Override
	public String toString() {
		return "GroupMemberInfo{" +
				"hasJoinedGroup=" + hasJoinedGroup +
				", isOnline=" + isOnline +
				", userId='" + userId + '\'' +
				", options='" + options + '\'' +
				", role='" + role + '\'' +
				'}';
	}
}
