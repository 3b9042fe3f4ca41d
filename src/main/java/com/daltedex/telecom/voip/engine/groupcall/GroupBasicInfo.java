/*
 * Holds one group's attributes and its member list, as filled by BakerInfoParser or
 * GroupCallStateController. The list starts empty so callers can add to it without a null check,
 * and the two queries below read it.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupBasicInfo {
	public String groupId;
	public String groupName;
	public String groupCodec;
	public String groupFec;
	public int groupSsrc;
	public int groupType;

	public ArrayList<GroupMemberInfo> groupMemberInfoList;


	public GroupBasicInfo() {
		groupMemberInfoList = new ArrayList<>();
	}

	/**
	 * Duplicate ids collapse into one entry, and members with a null id add a single null.
	 */
	public HashSet<String> getUserIds() {
		HashSet<String> userIds = new HashSet<>();
		if (groupMemberInfoList != null) {
			for (GroupMemberInfo memberInfo : groupMemberInfoList) {
				userIds.add(memberInfo.userId);
			}
		}

		return userIds;
	}

	/**
	 * Returns true when the user is missing from the list or is offline. Only the first entry with
	 * a matching id is considered, because the loop breaks there.
	 */
	public boolean isSilentUser(String userId) {
		boolean isSilent = true;
		for (GroupMemberInfo memberInfo : groupMemberInfoList) {
			if (TextUtils.equals(memberInfo.userId, userId)) {
				if (memberInfo.isOnline) {
					isSilent = false;
				}

				break;
			}
		}
		return isSilent;
	}

	@Override
	public String toString() {
		return "GroupBasicInfo{" +
				"groupId='" + groupId + '\'' +
				", groupName='" + groupName + '\'' +
				", groupCodec='" + groupCodec + '\'' +
				", groupFec='" + groupFec + '\'' +
				", groupSsrc=" + groupSsrc +
				", groupType=" + groupType +
				", groupMemberInfoList=" + (groupMemberInfoList == null ? null : groupMemberInfoList.toString()) +
				'}';
	}
}
