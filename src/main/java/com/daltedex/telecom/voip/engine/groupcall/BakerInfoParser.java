/*
 * Turns a JSON text into a GroupBasicInfo by reading the group fields and then each entry of the
 * "members" array as a GroupMemberInfo. Every field uses an opt getter, so a missing key leaves 0
 * or an empty string instead of failing. The group id is normalised to carry a fixed suffix.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BakerInfoParser {
	private static final String TAG = "BakerInfoParser";

	private static final String KEY_GROUP_ID = "gid";
	private static final String KEY_GROUP_SSRC = "ssrc";
	private static final String KEY_GROUP_TYPE = "type";
	private static final String KEY_GROUP_NAME = "name";
	private static final String KEY_GROUP_CODEC = "codec";
	private static final String KEY_GROUP_FEC = "fec";
	private static final String KEY_MEMBERS = "members";
	private static final String KEY_HAS_JOINED = "join";
	private static final String KEY_IS_ONLINE = "state";
	private static final String VALUE_STATE_ONLINE = "online";
	private static final String KEY_USER_ID = "uid";
	private static final String KEY_MEMBER_OPTIONS = "member_options";
	private static final String KEY_GROUP_ROLE = "role";

	private static final String GROUP_ID_SUFFIX = "@dialer.group.vendor.example";
	
	/**
	 * Returns null for null or empty input, and also when the text is not a JSON object, because
	 * the constructor throws before basicInfo is assigned. If a later member entry is malformed,
	 * the caught exception leaves a partly filled object holding the members read so far.
	 */
	static GroupBasicInfo parseFromJsonStr(String baker) {
		if (TextUtils.isEmpty(baker)) {
			return null;
		}

		GroupBasicInfo basicInfo = null;
		try {
			JSONObject json = new JSONObject(baker);
			basicInfo = new GroupBasicInfo();

			String tmpGroupId = json.optString(KEY_GROUP_ID);
			if (!TextUtils.isEmpty(tmpGroupId)) {
				if (!tmpGroupId.contains(GROUP_ID_SUFFIX)) {
					tmpGroupId = String.format("%s%s", tmpGroupId, GROUP_ID_SUFFIX);
				}
				basicInfo.groupId = tmpGroupId;
			}
			basicInfo.groupSsrc = json.optInt(KEY_GROUP_SSRC);
			basicInfo.groupType = json.optInt(KEY_GROUP_TYPE);
			basicInfo.groupName = json.optString(KEY_GROUP_NAME);
			basicInfo.groupCodec = json.optString(KEY_GROUP_CODEC);
			basicInfo.groupFec = json.optString(KEY_GROUP_FEC);

			JSONArray members = json.optJSONArray(KEY_MEMBERS);

			if (members != null) {
				for (int i = 0; i < members.length(); i++) {
					GroupMemberInfo memberInfo = new GroupMemberInfo();
					// Throws when an element is not an object, which ends the loop and keeps only
					// the earlier members.
					JSONObject memberJson = members.getJSONObject(i);

					// A member with no "join" key counts as joined.
					memberInfo.hasJoinedGroup = memberJson.optBoolean(KEY_HAS_JOINED, true);
					// Online only when "state" is exactly "online", compared case-sensitively; any
					// other value or a missing key means offline.
					memberInfo.isOnline = TextUtils.equals(memberJson.optString(KEY_IS_ONLINE), VALUE_STATE_ONLINE);
					memberInfo.userId = memberJson.optString(KEY_USER_ID);
					memberInfo.options = memberJson.optString(KEY_MEMBER_OPTIONS);
					memberInfo.role = memberJson.optString(KEY_GROUP_ROLE);

					basicInfo.groupMemberInfoList.add(memberInfo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return basicInfo;
	}
}
