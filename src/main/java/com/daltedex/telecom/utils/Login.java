/*
 * Sends an account name and verification code as JSON in a POST to a login endpoint on an
 * AsyncTask, with a stored auth token as the Cookie header, and reports the outcome through ILogin
 * callbacks. A 200 response body is parsed as JSON and its "result" string is saved under
 * "password" in preferences before loginSuccess is called. An empty body, a network error or JSON
 * without "result" leads to loginFail. The class also has helpers for reading a Set-Cookie
 * response header and for building a device identifier cached in preferences.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {

    private static final String TAG = "Login";

    public static final String ACTIVATE_TYPE_NEW = "new";
    public static final String ACTIVATE_TYPE_RENEW = "renew";
    public static final String ACTIVATE_TYPE_UPGRADE = "upgrade";
    public static final String ACTIVATE_TYPE_EFFECTIVE = "effective";

    private static final int IDENTIFIER_ARRAY_LENGTH = 3; //设备识别符数组长度

    private static final String AUTH_TOKEN = "auth_token";
    private static final String RESULT = "result";


    /**
     * Returns at once; the result arrives later in onPostExecute on the main thread, and every
     * callback call is guarded so callBack may be null.
     */
    public static void login(final ILogin callBack,String account_name, String verification) {

        final String loginInfo = getLoginInfo(account_name, verification).toString();
        if (loginInfo == null) {
            TLog.e(TAG,"verify info is null");
            return;
        }

        // Read on the calling thread before the task starts; an empty string is used when no token
        // is stored.
        final String token = PrefEssentialUtil.getKeyString(AUTH_TOKEN,"");
        Log.e("dev  ttoken", "Login.login()  token loaded");

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://login-service.example/auth/login");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("contentType", "UTF-8");
                    conn.setRequestProperty("Cookie", token);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    OutputStream outputStream = conn.getOutputStream();

                    TLog.i(TAG,"login request");

                    // The body is written as UTF-8 bytes before getResponseCode, which sends the
                    // request and waits for the reply.
                    outputStream.write(loginInfo.getBytes("UTF-8"));

                    int retcode = conn.getResponseCode();

                    String resultMsg = conn.getResponseMessage();
                    //read result
                    TLog.i(TAG,"resultMsg=" + resultMsg);
                    TLog.i(TAG,"retcode" + retcode);

                    StringBuilder sb = new StringBuilder();
                    // Only status 200 reads the body; any other status returns an empty string,
                    // which onPostExecute handles like the null returned after an IOException.
                    if (retcode == 200) {
                        InputStream in = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line = null;

                        // readLine drops line breaks, so a body spread over several lines is
                        // joined into one string before JSON parsing.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        Log.e("dev  ttlogin","Login.doInBackground()  logInResult received");
                        TLog.i(TAG,"login body received");
                        return sb.toString();
                    }

                    return sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the return value is computed, so the connection is closed on
                    // every path.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Covers both null (I/O failure) and "" (non-200 status or empty body).
                if (TextUtils.isEmpty(s)) {
                    if(callBack != null) {
                        callBack.loginFail();
                    }
                } else {
                    String password = "";
                    try {
                        JSONObject result = new JSONObject(s);
                        // getString throws JSONException when "result" is absent, so that case
                        // also ends in loginFail.
                        password = result.getString(RESULT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callBack != null) {
                            callBack.loginFail();
                        }
                        return;
                    }

                    // Saved before loginSuccess so callback code can already read it from
                    // preferences.
                    PrefEssentialUtil.setKey("password",password);
                    if(callBack != null) {
                        callBack.loginSuccess(password);
                    }
                }
            }
        }.execute("");
    }

    /**
     * Walks response headers by index and returns the value of the first header whose key equals
     * "Set-Cookie" exactly (case-sensitive), or null if none matches; null keys are skipped by the
     * check.
     */
    private static String getTokenFromHeader(HttpURLConnection conn) {

        Map<String, List<String>> responseHeaderMap = conn.getHeaderFields();
        int size = responseHeaderMap.size();
        String token = null;
        for (int i = 0; i < size; i++) {
            String responseHeaderKey = conn.getHeaderFieldKey(i);
            token = conn.getHeaderField(i);
            if (responseHeaderKey != null && responseHeaderKey.equals("Set-Cookie")) {
                return token;
            }
        }
        return null;
    }


    /**
     * Produces {"account_name":…, "account_type":"com.daltedex.auth.phone", "verification":…}; a
     * JSONException is only printed when TLog.DBG is set, and the object built so far is still
     * returned.
     */
    private static JSONObject getLoginInfo(String account_name, String verification) {
        JSONObject json = new JSONObject();
        try {
            json.put("account_name", account_name);
            json.put("account_type", "com.daltedex.auth.phone");
            json.put("verification", verification);
        } catch (JSONException e) {
            if (TLog.DBG) e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the identifier cached in preferences; otherwise joins the first two non-empty values
     * among device id, MAC address and ANDROID_ID with "##". For example, with an empty device id,
     * MAC "m" and ANDROID_ID "a", the result is "m##a". If all three are empty, a random UUID is
     * used. The result is saved for later calls, but a null context returns "" without saving.
     */
    private static String getUniqueIdentifier() {
        String identifier = PrefEssentialUtil.getKeyString("unique_activate_identifier", "");
        if (identifier.length() <= 0) {
            if (WalkieTalkie.getContext() != null) {
                TelephonyManager tm = (TelephonyManager) (WalkieTalkie.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                String identifiers[] = new String[IDENTIFIER_ARRAY_LENGTH];
                identifiers[0] = tm.getDeviceId();
                identifiers[1] = WifiUtil.getMACAddress(WalkieTalkie.getContext());
                identifiers[2] = Settings.Secure.getString(WalkieTalkie.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                int oneCount = 0;
                for (int i = 0; i < IDENTIFIER_ARRAY_LENGTH; i++) {
                    if (identifiers[i] != null && identifiers[i].length() > 0) {
                        if (oneCount > 0) {
                            identifier += "##" + identifiers[i].trim();
                        } else {
                            identifier = identifiers[i].trim();
                        }
                        oneCount++;
                    }

                    // Stops once two non-empty parts are joined, so the identifier never holds
                    // more than two.
                    if (oneCount >= 2) {
                        break;
                    }
                }
                if (identifier.length() == 0) {
                    identifier = UUID.randomUUID().toString();
                }
                PrefEssentialUtil.setKey("unique_activate_identifier", identifier);
            } else {
                identifier = "";
                Log.e("Activator", "context is null");
                return identifier;
            }
        }
        return identifier;
    }

    public interface ILogin {
        void loginFail();
        void loginSuccess(String password);
    }
}
