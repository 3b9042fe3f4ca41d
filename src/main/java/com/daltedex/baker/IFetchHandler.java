/*
 * Lets one fetcher serve different endpoints: each implementation supplies the URL, request body
 * and response field parsing, and receives the success or failure outcome.
 */
package com.daltedex.baker;

import org.json.JSONObject;

interface IFetchHandler {

    void syncData(long fromVersion);

    String getFetchUrl();

    long parseFromVersion(JSONObject responseJson);

    long parseToVersion(JSONObject responseJson);

    long parseServerDispatchTimestamp(JSONObject resultObject);

    String parseResponseContent(JSONObject resultObject);

    JSONObject formatRequestJsonObject(long fromVersion);

    void onFetchDataResult(long fromVersion, long toVersion, long serverDispatchTimestamp, String responseContent);

    void onFetchDataError(long fromVersion, FetchDataFailureType retCode, String extraInfo);
}
