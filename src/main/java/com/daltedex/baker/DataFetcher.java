/*
 * Performs one HTTP POST per fetch on an AsyncTask, with the URL, JSON body and response parsing
 * supplied by the IFetchHandler passed in. The network call runs in doInBackground. onPostExecute
 * then routes the outcome to the handler's onFetchDataResult, or to onFetchDataError with a
 * FetchDataFailureType. An HTTP proxy from IBakerAssist is used when one is returned.
 */
package com.daltedex.baker;

import android.os.AsyncTask;

import com.daltedex.baker.logger.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class DataFetcher implements IDataFetcher {

    private final static String TAG = "Baker##DataFetcher";
    private final IBakerAssist mBakerAssist;

    DataFetcher(final IBakerAssist bakerAssist) {
        mBakerAssist = bakerAssist;
    }

    @Override
    public void fetchPatch(long fromVersion, IFetchHandler fetchHandler) {
        LogUtils.log(TAG, String.format("fetchPatch: fromVersion=[%d]", fromVersion));
        // Each call creates a new task because an AsyncTask instance can execute only once;
        // nothing here prevents overlapping fetches, so callers track their own fetch state.
        new FetchPatchTask(fromVersion, fetchHandler).execute();
    }

    /**
     * Carries the status code and body from the background thread to onPostExecute; retCode is an
     * HTTP status or a negative local failure code.
     */
    private class FetchResult {
        int retCode;
        String responseResult;
    }

    private class FetchPatchTask extends AsyncTask<Void, Void, FetchResult> {
        private final long mFromVersion;
        private final IFetchHandler mFetchHandler;

        FetchPatchTask(long fromVersion, IFetchHandler fetchHandler) {
            mFromVersion = fromVersion;
            mFetchHandler = fetchHandler;
        }

        @Override
        protected FetchResult doInBackground(Void... params) {
            FetchResult fetchResult = new FetchResult();
            // Stays empty unless the server answers 200, so non-OK results carry an empty body.
            String responseResult = "";
            HttpURLConnection conn = null;
            boolean useHttpProxy = false;
            int retCode;
            try {
                URL postUrl = new URL(mFetchHandler.getFetchUrl());
                SocketAddress proxyAddr = mBakerAssist.getHttpProxy();
                if (proxyAddr != null) {
                    useHttpProxy = true;
                    LogUtils.d(TAG, String.format("FetchPatchTask: proxyAddr=[%s]", proxyAddr));
                    conn = (HttpURLConnection) postUrl.openConnection(new Proxy(Proxy.Type.HTTP, proxyAddr));
                } else {
                    conn = (HttpURLConnection) postUrl.openConnection();
                }
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                JSONObject requestJsonObject = mFetchHandler.formatRequestJsonObject(mFromVersion);
                os.write(requestJsonObject.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                retCode = conn.getResponseCode();
                LogUtils.log(TAG, String.format("FetchPatchTask: url=[%s], retCode=[%d]", postUrl, retCode));
                if (retCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    copy(is, bo);
                    responseResult = new String(bo.toByteArray(), "UTF-8");
                }
                fetchResult.responseResult = responseResult;
                fetchResult.retCode = retCode;
            } catch (Exception e) {
                // Any exception, such as a malformed URL or a write failure, yields -1 when a
                // proxy was chosen and -2 otherwise; both end in the CONNECTION_FAILED branch with
                // that code as text.
                fetchResult.retCode = useHttpProxy ? -1 : -2;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                if (conn != null) {
                    // Runs on both success and failure paths; conn stays null if the URL could not
                    // be built.
                    conn.disconnect();
                }
            }
            return fetchResult;
        }

        @Override
        protected void onPostExecute(FetchResult fetchResult) {
            String responseResult = fetchResult.responseResult;
            int retCode = fetchResult.retCode;
            LogUtils.log(TAG, String.format("onPostExecute: responseResult=[%s], retCode=[%d]", responseResult, retCode));
            // Runs on the main thread per AsyncTask rules. A 400 maps to BAD_REQUEST with no extra
            // info, and every other non-200 code maps to CONNECTION_FAILED carrying the code, so
            // 500 gives "500".
            if (retCode == HttpURLConnection.HTTP_OK) {
                onParseResponse(responseResult);
            } else if (retCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                mFetchHandler.onFetchDataError(mFromVersion, FetchDataFailureType.BAD_REQUEST, null);
            } else {
                mFetchHandler.onFetchDataError(mFromVersion, FetchDataFailureType.CONNECTION_FAILED, retCode + "");
            }
        }

        /**
         * An unparsable body reports PARSE_ERROR_INVALID_RESPONSE and a body without a result
         * object reports PARSE_ERROR_EMPTY_RESULT, both with the requested version. Otherwise the
         * versions, timestamp and content are read from result by the handler's own parse methods.
         */
        private void onParseResponse(String responseResult) {
            JSONObject responseJson = null;
            try {
                responseJson = new JSONObject(responseResult);
            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
            }
            if (responseJson == null) {
                mFetchHandler.onFetchDataError(mFromVersion, FetchDataFailureType.PARSE_ERROR_INVALID_RESPONSE, null);
            } else {
                JSONObject resultObject = responseJson.optJSONObject(BakerConstant.RESULT);
                if (resultObject != null) {
                    long fromVersion = mFetchHandler.parseFromVersion(resultObject);
                    long toVersion = mFetchHandler.parseToVersion(resultObject);
                    long serverDispatchTimestamp = mFetchHandler.parseServerDispatchTimestamp(resultObject);
                    String content = mFetchHandler.parseResponseContent(resultObject);
                    LogUtils.log(TAG, String.format("onParseResponse: fromVersion=[%d], toVersion=[%d], serverDispatchTimestamp=[%d], responseContent=[%s]",
                            fromVersion, toVersion, serverDispatchTimestamp, content));
                    // Passes the versions parsed from the response, not mFromVersion, so the
                    // handler sees what the server returned.
                    mFetchHandler.onFetchDataResult(fromVersion, toVersion, serverDispatchTimestamp, content);
                } else {
                    mFetchHandler.onFetchDataError(mFromVersion, FetchDataFailureType.PARSE_ERROR_EMPTY_RESULT, null);
                }
            }
        }

        private boolean copy(InputStream input, OutputStream output) throws IOException {
            byte[] buffer = new byte[4096];
            int n = 0;
            // Copies until read returns -1 at end of stream; read errors surface as IOException
            // rather than a false return.
            while (0 < (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
            return true;
        }
    }

}
