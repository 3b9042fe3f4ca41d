/*
 * Sends an SMS verification request for a phone number and reports the outcome through
 * IVerifyCallBack. verify builds a JSON body with getVerifyInfo, POSTs it on an AsyncTask worker
 * thread with the stored auth token as the Cookie header, then parses the reply in onPostExecute.
 * Only a response body whose result_code equals "2000" counts as success. A non-200 status, an I/O
 * error, unparsable JSON or a missing field all lead to onVerifyFailed. The class also holds
 * helpers that pick a Set-Cookie header value off a connection and that build and cache a device
 * identifier in preferences.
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

public class Verifier {

    private static final String TAG = "Verifier";
    private static final String RESULT = "result";
    private static final String AUTH_TOKEN = "auth_token";
    private static final int IDENTIFIER_ARRAY_LENGTH = 3;
    public static final String ACTIVATE_TYPE_NEW = "new";
    public static final String ACTIVATE_TYPE_RENEW = "renew";
    public static final String ACTIVATE_TYPE_UPGRADE = "upgrade";
    public static final String ACTIVATE_TYPE_EFFECTIVE = "effective";


    /**
     * Returns at once and does the network work in the background. callBack may be null, in which
     * case the result is dropped.
     */
    public static void verify(final IVerifyCallBack callBack, String phoneNumber) {
        JSONObject json = getVerifyInfo(phoneNumber);
        final String verifyInfo = json.toString();
        if (verifyInfo == null) {
            TLog.e(TAG, "verify info is null");
            return;
        }
        // Falls back to "" when no token is stored, and the value is sent unchanged as the Cookie
        // header.
        final String token = PrefEssentialUtil.getKeyString(AUTH_TOKEN, "");
        // Logs only whether the token is present, never its value.
        Log.e("dev  ttoken", "Verifier.verify()  token=" + (token != null && token.length() > 0 ? "<set>" : "<empty>"));

        // doInBackground runs on a worker thread and onPostExecute on the main thread. The ""
        // passed to execute is ignored, because the request data comes from the captured final
        // locals.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                TLog.i(TAG, "verify");
                HttpURLConnection conn = null;
                String body = null;
                try {
                    URL url = new URL("http://ws2.verify.example/auth/send_verification");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("contentType", "UTF-8");
                    conn.setRequestProperty("Cookie", token);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // getOutputStream opens the connection, so every request property must be set
                    // before this line.
                    OutputStream os = conn.getOutputStream();
                    TLog.i(TAG, "verify request" + verifyInfo);
                    Log.e("dev  ", "Verifier.doInBackground()  verifyRequest=" + verifyInfo);
                    byte[] content = verifyInfo.getBytes("UTF-8");
                    os.write(content);
                    // getResponseCode sends the written body and waits for the status, which is
                    // why it comes after os.write.
                    int retcode = conn.getResponseCode();
                    Log.e("dev  ttverify", "Verifier.doInBackground()  retcode=" + retcode);
                    TLog.i(TAG, "retcode" + retcode);
                    StringBuilder builder = new StringBuilder();
                    // Only a 200 reply is read. Any other status leaves builder empty, so body
                    // becomes "" and is later reported as failure.
                    if (retcode == 200) {
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String s = null;
                        // readLine drops line breaks, so a multi-line reply is joined into a
                        // single line.
                        while ((s = reader.readLine()) != null) {
                            builder.append(s);
                        }
                        Log.e("dev  ttverifyResult", "Verifier.doInBackground()  verifyResultBody=" + builder.toString());
                        TLog.i(TAG, "login body=" + builder.toString());
                    }
                    body = builder.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }

                // body is null only when an IOException was thrown before it was assigned.
                return body;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                String resultCode = "";
                try {
                    // a failed request yields no body; parsing "" ends in JSONException and reports failure
                    JSONObject jsonObject = new JSONObject(s == null ? "" : s);
                    // getString throws JSONException when result_code is absent, leaving
                    // resultCode as "" and so choosing onVerifyFailed.
                    resultCode = jsonObject.getString("result_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callBack != null) {
                    // Putting the literal first makes an empty resultCode compare false.
                    if ("2000".equals(resultCode)) {
                        callBack.onVerifySuccess();
                    } else {
                        callBack.onVerifyFailed();
                    }
                }
            }
        }.execute("");
    }
    /**
     * Walks the header fields by index and returns the value of the first one whose key is exactly
     * "Set-Cookie", or null if none matches. The key is null-checked because an indexed field can
     * have no key. The loop bound is the size of the header map, which counts distinct keys.
     */
    private static String getTokenFromHeader(HttpURLConnection conn) {
        String token = null;
        Map<String, List<String>> responseHeaderMap = conn.getHeaderFields();
        int size = responseHeaderMap.size();
        for (int i = 0; i < size; i++) {

            String responseHeaderKey = conn.getHeaderFieldKey(i);
            String responseHeaderValue = conn.getHeaderField(i);

            if (responseHeaderKey != null && responseHeaderKey.equals("Set-Cookie")) {
                return responseHeaderValue;
            }
        }
        return token;
    }
    /**
     * Each verify call invokes exactly one of these methods on the main thread, provided the
     * callback is non-null.
     */
    public interface IVerifyCallBack {
        public void onVerifySuccess();
        public void onVerifyFailed();
    }
    /**
     * Produces {"account_name": number, "account_type": ..., "type": "sms"}. With org.json, a null
     * number removes account_name instead of storing null.
     */
    private static JSONObject getVerifyInfo(String phoneNmber) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account_name", phoneNmber);
            jsonObject.put("account_type", "com.daltedex.auth.phone");
            jsonObject.put("type", "sms");
        } catch (JSONException e) {
            if (TLog.DBG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
    /**
     * Returns the identifier cached in preferences. Otherwise it joins the first two non-empty
     * values among device ID, Wi-Fi MAC and Android ID with "##", trimming each one. For example,
     * a null device ID with MAC "aa" and Android ID "bb" gives "aa##bb". When all three are empty
     * it uses a random UUID, and the result is saved so later calls return the same value. With no
     * context it returns "" and saves nothing, so the next call tries again.
     */
    private static String getUniqueIdentifier() {

        String uniqueDeviceIdentifier = PrefEssentialUtil.getKeyString("unique_activate_identifier", "");

        if (uniqueDeviceIdentifier.length() <= 0) {

            if (WalkieTalkie.getContext() != null) {

                TelephonyManager telephonyManager = (TelephonyManager) WalkieTalkie.getContext().getSystemService(Context.TELEPHONY_SERVICE);

                String identifiers[] = new String[IDENTIFIER_ARRAY_LENGTH];
                identifiers[0] = telephonyManager.getDeviceId();
                identifiers[1] = WifiUtil.getMACAddress(WalkieTalkie.getContext());
                identifiers[2] = Settings.Secure.getString(WalkieTalkie.getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                int length = 0;
                for (int i = 0; i < IDENTIFIER_ARRAY_LENGTH; i++) {

                    if (identifiers[i] != null && identifiers[i].length() > 0) {

                        // length counts the pieces taken so far, so the separator goes only
                        // between pieces.
                        if (length > 0) {
                            uniqueDeviceIdentifier = uniqueDeviceIdentifier + "##" + identifiers[i].trim();
                        } else {
                            uniqueDeviceIdentifier = identifiers[i].trim();
                        }

                        length++;
                    }

                    // Stops after two pieces, so the Android ID is used only when one of the first
                    // two is missing.
                    if (length >= 2) {
                        break;
                    }
                }

                if (uniqueDeviceIdentifier.length() == 0) {
                    uniqueDeviceIdentifier = UUID.randomUUID().toString();
                }

                PrefEssentialUtil.setKey("unique_activate_identifier", uniqueDeviceIdentifier);
            } else {
                Log.e("Activator", "context is null");
            }
        }

        return uniqueDeviceIdentifier;
    }
}
