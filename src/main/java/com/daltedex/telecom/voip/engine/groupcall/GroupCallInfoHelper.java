/*
 * Keeps one group call's metadata (call id, a random ssrc id and the csrc) in step with the
 * PJSIPCallMetaInfoManager store, keyed by group id. The constructor loads the stored record, or
 * writes a fresh one when the record lacks a peer id or an ssrc id. onCsrcUpdated rewrites the
 * csrc in both the store and this object. onQuitGroup removes the record, and the instance fields
 * keep their last values.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.db.model.PJSIPCallInfo;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.engine.CallWrapper;
import com.daltedex.telecom.voip.model.PJSIPCallMetaInfoManager;

import java.util.Random;

import org.pjsip.pjsua2.PjMediaCodecInfo;
import org.pjsip.pjsua2.SipCallMetadata;

class GroupCallInfoHelper {
	private static final String TAG = "GroupCallInfoHelper";

	private String mCallId = null;
	private String mGroupId;
	PjMediaCodecInfo codecInfo;

	String fec;
	long ssrc;
	/**
	 * Mirrors the ssrc id written to the store for mGroupId. A value of 0 means no id has been
	 * assigned yet.
	 */
	long ssrcId;
	long csrc;

	GroupCallInfoHelper(String groupId) {
		mGroupId = groupId;
		PJSIPCallInfo metaInfo = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(groupId);
		TLog.d(TAG, "initialize: metaInfo=[%s], groupId=[%s]", metaInfo, groupId);

		// A stored record counts as missing when it has no peer id or its ssrc id is 0. Passing a
		// null wrapper then leaves mCallId null in the new record.
		if (TextUtils.isEmpty(metaInfo.getPeerId()) || metaInfo.getSsrcId() == 0) {
			onCreateNewGroup(groupId, null);

		} else {
			mCallId = metaInfo.getCallId();
			ssrcId = metaInfo.getSsrcId();
			csrc = metaInfo.getCsrc();
		}
	}

	void onCreateNewGroup(String groupId, CallWrapper callWrapper) {
		if (TextUtils.isEmpty(groupId)) {
			TLog.w(TAG, "onCreateNewGroup: groupId is empty, return!!!");
			return;
		}

		if (PJSIPCallMetaInfoManager.getInst().existsPJSIPCall(groupId)) {
			PJSIPCallInfo metaInfo = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(groupId);
			TLog.d(TAG, String.format("onCreateNewGroup: groupId=[%s] exists in database, ssrcId=[%d], metaInfo=[%s]", groupId, ssrcId, metaInfo));

			// update to database when the value present [ssrcId] is different from that in database
			boolean needUpdate = (ssrcId == 0 || ssrcId != metaInfo.getSsrcId());
			if (!needUpdate) {
				TLog.w(TAG, "onCreateNewGroup: no need to updateRecord, return!!!");
				return;
			}
		}

		TLog.i(TAG, String.format("onCreateNewGroup: groupId=[%s]", groupId));
		if (callWrapper != null) {
			try {
				SipCallMetadata sipCallMetData = callWrapper.getSipMetaData();
				mCallId = sipCallMetData.getCallId();

			} catch (Exception e) {
				TLog.printStackTrace(e);
			}
		}

		mGroupId = groupId;
		// Each write creates a new random ssrc id and resets csrc to 0, so a rewritten record
		// never keeps the old pair.
		ssrcId = Math.abs(new Random().nextLong());
		csrc = 0;

		PJSIPCallInfo pcmi = new PJSIPCallInfo();
		pcmi.setPeerId(mGroupId);
		pcmi.setCallId(mCallId);
		pcmi.setSsrcId(ssrcId);
		pcmi.setCsrc(csrc);

		try {
			// If the store rejects the record, the exception is logged and the fields above still
			// hold the new values.
			PJSIPCallMetaInfoManager.getInst().addOrUpdatePJSIPCallRecord(mGroupId, pcmi);

		} catch (IllegalArgumentException e) {
			TLog.printStackTrace(e);
		}
	}

	void onQuitGroup() {
		PJSIPCallMetaInfoManager.getInst().deletePJSIPCallRecord(mGroupId);
	}

	void onCsrcUpdated(long csrc) {
		TLog.d(TAG, String.format("onCsrcUpdated: csrc=[%d]", csrc));
		PJSIPCallInfo metaInfo = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(mGroupId);
		if (metaInfo == null) {
			TLog.w(TAG, "onCsrcUpdated: metaInfo is null, return!!!");
			return;
		}

		metaInfo.setCsrc(csrc);

		try {
			PJSIPCallMetaInfoManager.getInst().addOrUpdatePJSIPCallRecord(mGroupId, metaInfo);
			// The in-memory csrc changes only after the store write succeeds.
			this.csrc = csrc;

		} catch (IllegalArgumentException e) {
			TLog.printStackTrace(e);
		}
	}

}
