/*
 * Runs a record-update cycle that fetches a patch from a given version and applies it to the
 * BakerInstance. A sync request sets the stage to UPDATING and asks the fetcher for a patch. The
 * fetcher reports back through onFetchDataResult or onFetchDataError. If applying an incremental
 * patch fails, the stage becomes RECORD_REMEDY and the whole record is fetched again from version
 * 0. A later failure at that point, or running out of connection retries, returns the stage to
 * IDLE. Requests that arrive mid-cycle are merged into one pending flag, which is replayed from
 * the instance's current version when the cycle ends.
 */
package com.daltedex.baker;

import com.daltedex.baker.logger.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler is both the fetcher's client and its callback: the fetcher receives this object,
 * uses it to build the request and parse the response, and then calls one of the two result
 * methods.
 */
class RecordFetchHandler implements IFetchHandler {

    private static final String TAG = "Baker##RecordFetchHandler";

    private final BakerInstance mBakerInstance;
    private final IDataFetcher mPatchFetcher;

    /**
     * Used when a previous record update request is in doing.
     */
    boolean hasPendingUpdateRequest = false;
    /**
     * Current stage of record update
     */
    RecordUpdateStage mCurrentStage = RecordUpdateStage.IDLE;
    /**
     * Number of fetching retry for injecting patch
     */
    int retryFetchPatchCount = 0;
    /**
     * Max retry count for fetching patches from server
     */
    private static final int MAX_RETRY_COUNT = 3;

    RecordFetchHandler(BakerInstance bakerHandle, IDataFetcher patchFetcher) {
        mBakerInstance = bakerHandle;
        mPatchFetcher = patchFetcher;
    }

    @Override
    public void syncData(long fromVersion) {
        LogUtils.log(TAG, String.format("syncRecord: fromVersion=[%d], stage=[%s]",
                fromVersion, mCurrentStage));
        // Requests made during a cycle are not queued one by one; any number of them collapse into
        // a single flag that is replayed once.
        if (mCurrentStage != RecordUpdateStage.IDLE) {
            hasPendingUpdateRequest = true;
        } else {
            // The start step must come before the fetch so the stage is UPDATING when the result
            // arrives, because doApplyPatch ignores results in IDLE.
            onUpdateBakerRecordStart();
            doFetchPatch(fromVersion);
        }
    }

    @Override
    public String getFetchUrl() {
        return mBakerInstance.getBakerAssist().getPatchServerAddr();
    }

    @Override
    public long parseFromVersion(JSONObject responseJson) {
        // A missing key gives 0 here and in parseToVersion, and an empty string in
        // parseResponseContent.
        return responseJson.optLong("from_revision", 0);
    }

    @Override
    public long parseToVersion(JSONObject responseJson) {
        return responseJson.optLong("to_revision", 0);
    }

    @Override
    public String parseResponseContent(JSONObject responseJson) {
        return responseJson.optString("patch_text", "");
    }

    private void doFetchPatch(long fromVersion) {
        mPatchFetcher.fetchPatch(fromVersion, this);
    }

    @Override
    public JSONObject formatRequestJsonObject(long fromVersion) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mBakerInstance.getUserId());
            jsonObject.put("from_revision", fromVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long parseServerDispatchTimestamp(JSONObject responseJson) {
        // No default is passed, so org.json's optLong returns 0 when the key is absent or not a
        // number.
        return responseJson.optLong("dispatch-timestamp");
    }

    @Override
    public void onFetchDataResult(long fromVersion, long toVersion, long serverDispatchTimestamp, String dataContent) {
        LogUtils.log(TAG, String.format("onFetchDataResult: version=[%d->%d], retryFetchPatchCount=[%d]",
                fromVersion, toVersion, retryFetchPatchCount));
        // Any result ends the current retry run, so the counter starts fresh for the next fetch.
        retryFetchPatchCount = 0;

        // Equal versions mean there is nothing to apply; for example, 12 to 12 finishes the cycle
        // without touching the record.
        if (fromVersion == toVersion) {
            onUpdateBakerRecordSuccess();
        } else {
            doApplyPatch(toVersion, dataContent);
        }
    }

    @Override
    public void onFetchDataError(long fromVersion, FetchDataFailureType failureType, String extraInfo) {
        LogUtils.log(TAG, String.format("onFetchDataError: fromVersion=[%d], failureType=[%s], extraInfo=[%s], retryFetchPatchCount=[%d]",
                fromVersion, failureType, extraInfo, retryFetchPatchCount));
        if (failureType == FetchDataFailureType.CONNECTION_FAILED) {
            onFetchPatchFailed(fromVersion);
        } else if (failureType == FetchDataFailureType.BAD_REQUEST && fromVersion > 0) {
            onEncounterError();
        } else {
            // Any other failure, including a bad request at version 0, resets the counter and ends
            // the cycle the same way a success does.
            retryFetchPatchCount = 0;
            onUpdateBakerRecordSuccess();
        }
    }

    private void onFetchPatchFailed(long fromVersion) {
        LogUtils.log(TAG, String.format("onFetchPatchFailed: fromVersion=[%d], retryFetchPatchCount=[%d]", fromVersion, retryFetchPatchCount));
        // The counter counts retries, not attempts. Failures at counts 0, 1 and 2 each trigger one
        // more fetch, and a failure at 3 gives up, so at most four fetches are made.
        if (retryFetchPatchCount >= MAX_RETRY_COUNT) {
            LogUtils.log(TAG, "onFetchPatchFailed: exceeds max retry count!!!");
            mCurrentStage = RecordUpdateStage.IDLE;
            onUpdateBakerRecordEnd();
        } else {
            ++retryFetchPatchCount;
            // Retries reuse the same version, so during remedy they fetch from 0 again.
            doFetchPatch(fromVersion);
        }
    }

    private void doApplyPatch(long toVersion, String patchContent) {
        LogUtils.d(TAG, String.format("doApplyPatch: toVersion=[%d], stage=[%s]",
                toVersion, mCurrentStage));
        // The stage chooses between an incremental apply and a full remedy. In IDLE, for example
        // after retries ran out, the patch is dropped.
        switch (mCurrentStage) {
            case UPDATING:
                if (mBakerInstance.applyPatch(toVersion, patchContent)) {
                    onUpdateBakerRecordSuccess();
                } else {
                    onEncounterError();
                }
                break;
            case RECORD_REMEDY:
                if (mBakerInstance.initiateRecordRemedy(toVersion, patchContent)) {
                    onUpdateBakerRecordSuccess();
                } else {
                    onEncounterError();
                }
                break;
            default:
                break;
        }
    }

    private void onEncounterError() {
        LogUtils.log(TAG, String.format("onEncounterError: retryFetchPatchCount=[%d]", retryFetchPatchCount));
        switch (mCurrentStage) {
            case UPDATING: {
                mCurrentStage = RecordUpdateStage.RECORD_REMEDY;
                // Version 0 asks for the whole record; its result comes back through doApplyPatch
                // in RECORD_REMEDY.
                doFetchPatch(0);
                break;
            }
            case RECORD_REMEDY: {
                mCurrentStage = RecordUpdateStage.IDLE;
                break;
            }
            default:
                break;
        }
        // This runs for every stage, including right after the remedy fetch starts. A pending
        // request then sees a stage other than IDLE and sets the flag again, so it waits until the
        // remedy finishes.
        onUpdateBakerRecordEnd();
    }

    private void onUpdateBakerRecordSuccess() {
        mCurrentStage = RecordUpdateStage.IDLE;
        onUpdateBakerRecordEnd();
    }

    private void onUpdateBakerRecordStart() {
        LogUtils.log(TAG, "onUpdateBakerRecordStart");
        retryFetchPatchCount = 0;
        mCurrentStage = RecordUpdateStage.UPDATING;
    }

    private void onUpdateBakerRecordEnd() {
        LogUtils.log(TAG, String.format("onUpdateBakerRecordEnd: hasPendingUpdateRequest=[%s]", hasPendingUpdateRequest));
        if (hasPendingUpdateRequest) {
            hasPendingUpdateRequest = false;
            // The deferred request is replayed from the version the instance holds now, not from
            // the version first asked for.
            syncData(mBakerInstance.getCurrentRecordVersion());
        }
    }

    /**
     * IDLE accepts new syncs, UPDATING applies incremental patches, and RECORD_REMEDY applies a
     * full record fetched from version 0 after an incremental update failed.
     */
    enum RecordUpdateStage {
        IDLE,
        UPDATING,
        RECORD_REMEDY
    }
}
