/*
 * Tracks one group call through the states EMPTY, CALLING, MEMBER, QUIT and DEINIT. Client events
 * (create, join, quit, recover, deinit) and SIP call state changes all move the state through
 * changeGroupState, which reports the outcome to the delegate. Create and join are accepted only
 * from EMPTY with no pending operation. The pending operation id is passed back in the create
 * result and then cleared. Group info is parsed once from the first call state body that holds
 * valid JSON.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.engine.CallWrapper;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

class GroupCallStateController {
	private static final String TAG = "GroupCallStateController";

	private static final int STATUS_EMPTY   = 0;
	private static final int STATUS_CALLING = 1;
	private static final int STATUS_MEMBER = 2;
	private static final int STATUS_QUIT = 3;
	private static final int STATUS_DEINIT = 4;

	private static final String BASIC_INFO_KEY_GROUP_NAME = "group-name";
	private static final String BASIC_INFO_KEY_CODEC = "codec";
	private static final String BASIC_INFO_KEY_FEC = "fec";
	private static final String BASIC_INFO_KEY_SSRC = "ssrc";
	private static final String BASIC_INFO_KEY_GROUP_TYPE = "group-type";

	/**
	 * Splitting "<sip:g1@host;transport=tcp>" gives ["", "g1@host", "tcp"], because the leading
	 * "<sip:" yields an empty first piece and Java drops trailing empty pieces.
	 */
	private static final String GROUP_ID_SPLITTER = "<sip:|<sips:|;transport=|>";

	private int mGroupStatus = STATUS_EMPTY;
	private String mGroupId = "";
	private GroupBasicInfo mGroupBasicInfo;
	/**
	 * -1 means no create or join is waiting. It is set when a call is made and reset after a
	 * create result is sent.
	 */
	private int mPendingCreateOperationId = -1;
	private final IGroupCallStateChangeDelegate mStateChangeDelegate;


	GroupCallStateController(String groupId, IGroupCallStateChangeDelegate stateChangeDelegate) {
		mGroupId = groupId;
		// A known group id makes the controller start as MEMBER, as for a restored group;
		// otherwise it starts as EMPTY.
		mGroupStatus = TextUtils.isEmpty(groupId) ? STATUS_EMPTY : STATUS_MEMBER;
		mStateChangeDelegate = stateChangeDelegate;
	}

	/**
	 * Create invites the member set on the invite URI. Join dials the group's own URI with no
	 * members and type -1.
	 */
	void eventCreateGroup(int operationId, HashSet<String> groupMembers, int groupType) {
		if (!checkStatusBeforeMakeCall()) {
			notifyClientError(operationId);

		} else {
			mPendingCreateOperationId = operationId;
			changeGroupState(STATUS_CALLING, MicroCallDisconnectedState.NONE);
			mStateChangeDelegate.doMakeGroupCall(GroupUtils.formatInviteUri(), groupMembers, groupType);
		}
	}

	void eventJoinGroup(int operationId, String groupId) {
		if (!checkStatusBeforeMakeCall()) {
			notifyClientError(operationId);

		} else {
			mPendingCreateOperationId = operationId;
			mGroupId = groupId;
			changeGroupState(STATUS_CALLING, MicroCallDisconnectedState.NONE);
			mStateChangeDelegate.doMakeGroupCall(GroupUtils.formatGroupUriById(groupId), null, -1);
		}
	}

	/**
	 * Passes only in EMPTY with nothing pending, so after a quit or deinit this instance rejects
	 * any further create or join.
	 */
	private boolean checkStatusBeforeMakeCall() {
		boolean passCheck = false;
		if (mGroupStatus != STATUS_EMPTY) {
			TLog.e(TAG, String.format("checkStatusBeforeMakeCall: invalid groupStatus=[%d], return!!!", mGroupStatus));
		} else if (mPendingCreateOperationId != -1) {
			TLog.e(TAG, String.format("checkStatusBeforeMakeCall: mPendingCreateOperationId=[%d], return!!!", mPendingCreateOperationId));
		} else {
			passCheck = true;
		}

		return passCheck;
	}

	/**
	 * Reports result 1 with the current id and info, and leaves the pending id untouched.
	 */
	private void notifyClientError(int operationId) {
		mStateChangeDelegate.onCreateNewGroupResult(operationId, 1, mGroupId, mGroupBasicInfo);
	}

	/**
	 * From MEMBER this is a no-op. From EMPTY, QUIT or DEINIT it moves to MEMBER and sends no
	 * callback.
	 */
	void eventRecoveryCall() {
		TLog.d(TAG, String.format("eventRecoveryCall: mGroupStatus=[%d]", mGroupStatus));
		if (mGroupStatus == STATUS_CALLING) {
			TLog.d(TAG, "eventRecoveryCall: unexpected status, return!!!");
		} else {
			changeGroupState(STATUS_MEMBER, MicroCallDisconnectedState.NONE);
		}
	}

	/**
	 * From MEMBER this reports quit result 6; from CALLING it reports create result 1.
	 */
	void eventDeinitCall() {
		TLog.d(TAG, String.format("eventDeinitCall: mGroupStatus=[%d]", mGroupStatus));
		changeGroupState(STATUS_DEINIT, MicroCallDisconnectedState.NONE);
	}

	void eventQuitGroup() {
		TLog.d(TAG, String.format("eventQuitGroup: mGroupStatus=[%d]", mGroupStatus));
		if (mGroupStatus == STATUS_QUIT) {
			TLog.d(TAG, "eventQuitGroup: ignore ");
		} else {
			// The state changes before doQuitGroup runs, so call events it triggers already see
			// QUIT.
			changeGroupState(STATUS_QUIT, MicroCallDisconnectedState.HANGUP);
			mStateChangeDelegate.doQuitGroup();
		}
	}

	void eventReceiveCallStateChange(CallWrapper callWrapper, OnCallStateParam callStateParam) {
		try {
			// While quitting, any call not yet disconnected is hung up instead of being processed,
			// so a late confirmation cannot move the group back to MEMBER.
			if (mGroupStatus == STATUS_QUIT &&
					callWrapper.getInfo().getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				callWrapper.hangup(new CallOpParam());
			} else {
				onCallStateChanged(callWrapper, callStateParam);
			}

		} catch (Exception e) {
			TLog.printStackTrace(e);
		}

	}

	private String parseGroupId(OnCallStateParam callStateParam) {
		String[] tmpStrArray = callStateParam.getContact().split(GROUP_ID_SPLITTER);

		String groupId = "";
		if (tmpStrArray.length >= 2) {
			groupId = tmpStrArray[1];
		}

		return groupId;
	}

	private void onCallStateChanged(CallWrapper callWrapper, OnCallStateParam callStateParam) {
		CallInfo callInfo = getCallInfo(callWrapper);
		if (callInfo == null) {
			return;
		}

		MicroCallDisconnectedState disconnectedState = MicroCallDisconnectedState.NONE;
		pjsip_inv_state callInfoState = callInfo.getState();
		String callStateParamBody = callStateParam.getBody();

		TLog.d(TAG, String.format("onCallStateChanged: callInfoState=[%s]", callInfoState.toString()));
		TLog.d(TAG, String.format("onCallStateChanged: callStateParam.getContact()=[%s], mGroupId=[%s]", callStateParam.getContact(), mGroupId));

		// check whether to update groupId
		if (!TextUtils.isEmpty(callStateParam.getContact()) && TextUtils.isEmpty(mGroupId)) {
			mGroupId = parseGroupId(callStateParam);
		}

		// check exists basic info
		if (mGroupBasicInfo == null) {
			mGroupBasicInfo = parseGroupBasicInfo(callStateParamBody);
		}

		if (callInfoState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			// Without a group id a confirmed call stays in CALLING.
			if (!TextUtils.isEmpty(mGroupId)) {
				changeGroupState(STATUS_MEMBER, disconnectedState);
			}

		} else if (callInfoState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ||
				callInfoState == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
			disconnectedState = getDisconnectedState(callInfo.getLastStatusCode(), callInfo.getLastReason());
			changeGroupState(STATUS_QUIT, disconnectedState);

		} else if (callInfoState == pjsip_inv_state.PJSIP_INV_STATE_CALLING ||
				callInfoState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING ||
				callInfoState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
			changeGroupState(STATUS_CALLING, disconnectedState);
		}
	}

	/**
	 * Returns null when getInfo throws, so the caller drops the event.
	 */
	private static CallInfo getCallInfo(CallWrapper callWrapper) {
		CallInfo callInfo = null;
		try {
			callInfo = callWrapper.getInfo();

		} catch (Exception e) {
			TLog.printStackTrace(e);
		}

		return callInfo;
	}

	/**
	 * The specific codes are SIP 481, 408 and 480. A 500 whose reason is "Too Many Member",
	 * matched case-insensitively, maps to SERVER_NOT_ALLOWED. Any other 5xx, e.g. 503 where
	 * 503/100 == 5, maps to ERROR. Other codes such as 486 give NONE.
	 */
	private static MicroCallDisconnectedState getDisconnectedState(pjsip_status_code code, String reason) {
		MicroCallDisconnectedState disconnectedState = MicroCallDisconnectedState.NONE;

		if (code == pjsip_status_code.PJSIP_SC_CALL_TSX_DOES_NOT_EXIST) {
			disconnectedState = MicroCallDisconnectedState.CALL_NOT_EXIST;

		} else if (code == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT) {
			disconnectedState = MicroCallDisconnectedState.REQUEST_TIMEOUT;

		} else if (code == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE) {
			disconnectedState = MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE;

		} else if (code == pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR && "Too Many Member".equalsIgnoreCase(reason)) {
			disconnectedState = MicroCallDisconnectedState.SERVER_NOT_ALLOWED;

		} else if ((code.swigValue() / 100) == 5) { // 5xx series, server error
			disconnectedState = MicroCallDisconnectedState.ERROR;

		} else {
			TLog.d(TAG, String.format("getDisconnectedState: last status code is %d", code.swigValue()));
		}

		return disconnectedState;
	}

	/**
	 * Results: EMPTY to QUIT gives create result 1, or 5 for SERVER_NOT_ALLOWED, with a null id.
	 * Leaving CALLING gives 0 only on reaching MEMBER, else 1; so a join that ends with "Too Many
	 * Member" reports 1, not 5. Leaving MEMBER reports a quit result of 6 for DEINIT, 0 for QUIT
	 * and 1 otherwise. Leaving QUIT or DEINIT reports nothing.
	 */
	private void changeGroupState(int status, MicroCallDisconnectedState disconnectedState) {
		if (status == mGroupStatus) {
			TLog.w(TAG, String.format("changeGroupState: ignore transit between same status, status=[%d]", status));
			return;
		}

		TLog.i(TAG, String.format("changeGroupState: status=[%d->%d], disconnectedState=[%s], mGroupId=[%s]",
				mGroupStatus, status, disconnectedState, mGroupId));

		int prevStatus = mGroupStatus;
		mGroupStatus = status;

		if (prevStatus == STATUS_EMPTY && mGroupStatus == STATUS_QUIT) {
			int result = 1;
			if (disconnectedState == MicroCallDisconnectedState.SERVER_NOT_ALLOWED) {
				result = 5;
			}
			onCreateNewGroupCompleted(result, null);

		} else if (prevStatus == STATUS_CALLING) {
			int retCode = 1;
			if (status == STATUS_MEMBER) {
				retCode = 0;
			}
			onCreateNewGroupCompleted(retCode, mGroupId);

		} else if (prevStatus == STATUS_MEMBER) {
			int retCode = 1;
			if (mGroupStatus == STATUS_DEINIT) {
				retCode = 6;
			} else if (mGroupStatus == STATUS_QUIT) { // normal quit occurred
				retCode = 0;
			}
			mStateChangeDelegate.onQuitGroupResult(retCode);
		}
	}

	private void onCreateNewGroupCompleted(int retCode, String groupId) {
		// For a group that started as MEMBER nothing was pending, so -1 is reported as the
		// operation id.
		mStateChangeDelegate.onCreateNewGroupResult(mPendingCreateOperationId, retCode, groupId, mGroupBasicInfo);
		mPendingCreateOperationId = -1;
	}

	/**
	 * Returns null for an empty or invalid body. Keys are matched exactly and unknown ones are
	 * ignored. The group id is copied from mGroupId at parse time, and the member list stays
	 * empty.
	 */
	private GroupBasicInfo parseGroupBasicInfo(String callStateParamBody) {
		JSONObject json = null;

		if (!TextUtils.isEmpty(callStateParamBody)) {
			try {
				json = new JSONObject(callStateParamBody);

			} catch (JSONException e) {
				TLog.w(TAG, "parseGroupBasicInfo: parse callStateParamBody error!!!");
			}
		}

		if (json == null) {
			return null;
		}

		GroupBasicInfo basicInfo = new GroupBasicInfo();
		basicInfo.groupId = mGroupId;

		Iterator<String> strIterator = json.keys();
		while (strIterator.hasNext()) {
			String key = strIterator.next();

			if (TextUtils.equals(key, BASIC_INFO_KEY_GROUP_NAME)) {
				basicInfo.groupName = json.optString(key, "");
			} else if (TextUtils.equals(key, BASIC_INFO_KEY_CODEC)) {
				basicInfo.groupCodec = json.optString(key, "");
			} else if (TextUtils.equals(key, BASIC_INFO_KEY_FEC)) {
				basicInfo.groupFec = json.optString(key, "");
			} else if (TextUtils.equals(key, BASIC_INFO_KEY_GROUP_TYPE)) {
				// optInt gives 0 for a value that is absent or not numeric.
				basicInfo.groupType = json.optInt(key);
			} else if (TextUtils.equals(key, BASIC_INFO_KEY_SSRC)) {
				basicInfo.groupSsrc = json.optInt(key);
			}
		}

		return basicInfo;
	}
}
