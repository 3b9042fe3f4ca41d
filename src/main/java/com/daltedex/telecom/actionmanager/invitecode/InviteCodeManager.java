/*
 * Requests and resolves group invite codes over HTTP. genInviteCode posts an app key and group id
 * and hands back an invite code; queryCode posts an app key and invite code and hands back the
 * group id. Both send a JSON body on a background thread, with the stored auth token as the Cookie
 * header. They read the response body whether or not the status is 200 and parse it on the main
 * thread in onPostExecute. A result_code other than 2000, an empty body or unparsable JSON goes to
 * the callback's onError, tagged with the group id or invite code the request concerned.
 */
package com.daltedex.telecom.actionmanager.invitecode;

import android.os.AsyncTask;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeManager {
    private static final String TAG = "InviteCodeManager";

    private static volatile InviteCodeManager sInstance;
    /**
     * Read from preferences only once, when the singleton is first created; later changes to the
     * stored token do not reach this instance.
     */
    private static String token;

    public static synchronized InviteCodeManager getInst() {
        if (sInstance == null) {
            sInstance = new InviteCodeManager();
            token = PrefEssentialUtil.getKeyString("auth_token", "");
        }
        return sInstance;
    }

    private static final String GROUP_ID = "group_id";
    private static final String INVITE_CODE = "invite_code";

    /**
     * Response field carrying the server's status; only RESULT_CODE_OK counts as success.
     */
    private static final String RESULT_CODE = "result_code";
    private static final int RESULT_CODE_OK = 2000;
    private static final int RESULT_CODE_EXPIRED = 4401;
    private static final int RESULT_CODE_INVALID = 4402;

    private static final String ERR_MSG = "err_msg";

    /**
     * testCode is sent only when non-empty. The callback may be null, in which case the request is
     * still made and the result is only logged.
     */
    public void genInviteCode(final String appKey, final String groupId, final String testCode, final ITempGroupCallback callback) {
        TLog.i(TAG, "genInviteCode; appKey = [%s], groupId = [%s], testCode = [%s]", appKey, groupId, testCode);
        final String urlStr = "http://invite-api.example/invite/gen_code";
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection connection = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app_key", appKey);
                    jsonObject.put("group_id", groupId);
                    if (!TextUtils.isEmpty(testCode)) {
                        jsonObject.put("test_code", testCode);
                    }
                    String jsonStr = jsonObject.toString();
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Cookie", token);
                    // Connect and read each time out after 6000 ms. A timeout surfaces as an
                    // IOException, which leads to a null result and then onError.
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    OutputStream os = connection.getOutputStream();
                    // The body is written as UTF-8 bytes. Asking for the response code afterwards
                    // is what sends the request and waits for the reply.
                    os.write(jsonStr.getBytes("UTF-8"));
                    int retCode = connection.getResponseCode();
                    TLog.i(TAG, "genCode retCode" + retCode);
                    String response = null;
                    InputStream inputStream;
                    // On a non-200 status the error stream is read instead, so a JSON error body
                    // from the server still reaches onPostExecute and its err_msg can be reported.
                    if (retCode == 200) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // getErrorStream can return null when there is no body. The task then yields
                    // null, which onPostExecute reports as onError with no message.
                    if (inputStream == null) return null;
                    FileUtils.copyFile(inputStream, bos);
                    // The whole body is buffered and decoded as UTF-8; an empty body falls through
                    // to the final null return.
                    response = new String(bos.toByteArray(), "UTF-8");
                    TLog.i(TAG, "genCode response" + response);
                    if (!TextUtils.isEmpty(response)) {
                        return response;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                TLog.i(TAG, "genCode :onPostExecute; result = [%s]", result);
                // With no callback, the parsed result is dropped.
                if (callback == null) {
                    return;
                }
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // optInt yields 0 when result_code is missing or not numeric, so such a
                        // response counts as an error. For example,
                        // {"result_code":4401,"err_msg":"x"} calls onError("x", groupId).
                        int resultCode = jsonObject.optInt(RESULT_CODE);
                        if (resultCode != RESULT_CODE_OK) {
                            String errMsg = jsonObject.optString(ERR_MSG);
                            callback.onError(errMsg, groupId);
                            return;
                        }
                        // When the code is 2000 but there is no result object, neither callback
                        // method runs. A result object without invite_code throws and is reported
                        // through onError with a null message.
                        if (jsonObject.has("result")) {
                            JSONObject realResult = jsonObject.getJSONObject("result");
                            String inviteCode = realResult.getString(INVITE_CODE);
                            TLog.i(TAG, "genCode groupId" + inviteCode);
                            callback.onInviteCodeResponse(inviteCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(null, groupId);
                    }
                } else {
                    callback.onError(null, groupId);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Mirrors genInviteCode with the invite code in place of the group id. Errors are tagged with
     * the invite code, and success delivers result.group_id.
     */
    public void queryCode(final String appKey, final String inviteCode, final ITempGroupCallback callback) {
        TLog.i(TAG, "queryCode ; appKey = [%s], inviteCode = [%s]", appKey, inviteCode);
        final String urlStr = "http://invite-api.example/invite/query_code";
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection connection = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app_key", appKey);
                    jsonObject.put("invite_code", inviteCode);
                    String jsonStr = jsonObject.toString();
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Cookie", token);
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    OutputStream os = connection.getOutputStream();
                    TLog.i(TAG, "query request" + jsonStr);
                    os.write(jsonStr.getBytes("UTF-8"));
                    int retCode = connection.getResponseCode();
                    TLog.i(TAG, "query retCode" + retCode);
                    String response = null;
                    InputStream inputStream;
                    if (retCode == 200) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if (inputStream == null) return null;
                    FileUtils.copyFile(inputStream, bos);
                    response = new String(bos.toByteArray(), "UTF-8");
                    TLog.i(TAG, "query response" + response);
                    if (!TextUtils.isEmpty(response)) {
                        return response;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                TLog.i(TAG, "queryCode: onPostExecute; result = [%s]", result);
                if (callback == null) {
                    return;
                }
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        int resultCode = jsonObject.optInt(RESULT_CODE);
                        if (resultCode != RESULT_CODE_OK) {
                            String errMsg = jsonObject.optString(ERR_MSG);
                            callback.onError(errMsg, inviteCode);
                            return;
                        }
                        // As in genInviteCode, a 2000 response without result triggers no
                        // callback, and a missing group_id is reported as onError(null,
                        // inviteCode).
                        if (jsonObject.has("result")) {
                            JSONObject realResult = jsonObject.getJSONObject("result");
                            String groupId = realResult.getString(GROUP_ID);
                            TLog.i(TAG, "query groupId" + groupId);
                            callback.onQueryCodeResponse(groupId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(null, inviteCode);
                    }
                } else {
                    callback.onError(null, inviteCode);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

}
