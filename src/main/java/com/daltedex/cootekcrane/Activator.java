/*
 * Activates the device against two HTTP services on a background thread. The first request
 * exchanges the app id and secret for a channel code, and the second registers the device to get a
 * user id and an auth_token cookie. Results are stored through PrefUtil under channel_code,
 * user_id, auth_token and identifier. On success the stored account is passed to
 * WalkieTalkie.setAccount on the main thread. The order matters, because the activation request
 * reads the channel code stored by the first call.
 */
package com.daltedex.cootekcrane;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.cootekcrane.util.FileUtil;
import com.daltedex.cootekcrane.util.PrefUtil;
import com.daltedex.cootekcrane.util.WifiUtil;
import com.daltedex.telecom.WalkieTalkie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Activator {

    private static final String TAG = "Activator";

    Activator() {
    }

    /**
     * The channel code is requested on every call, even when a token is already stored. An
     * exception in either step ends the thread, so onActivated is not reached and the failure only
     * shows as a printed stack trace.
     */
    void activate(final String appId, final String appSecret, final String identifier) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Activator.this.doGetChannel(appId, appSecret);
                            Activator.this.doActivate(identifier);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    private void onActivated(final boolean ret) {
        if (ret) {
            DaltedexCrane.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    String uid = PrefUtil.getString("user_id", "");
                    String cookie = PrefUtil.getString("auth_token", "");
                    Log.i(TAG, "uid:" + uid);
                    // The stored token is passed in two argument positions, and the first argument
                    // is empty.
                    WalkieTalkie.setAccount("", uid, cookie, cookie, PrefUtil.getString("channel_code", ""));
                }
            });
        } else {
            Log.e(TAG, "onActivated: failed");
        }
    }

    /**
     * Both network methods are synchronized on this Activator, so threads from repeated activate
     * calls run them one at a time. A response that is not 200 leaves any previously stored
     * channel code in place.
     */
    private synchronized void doGetChannel(String appId, String appSecret) throws URISyntaxException, MalformedURLException, IOException, JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_id", appId);
        jsonObject.put("app_secret", appSecret);
        URI uri = new URI("https://channel.service.example/doll/management/get_channel_code");
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setReadTimeout(10000 /*milliseconds*/);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        byte[] bytes = jsonObject.toString().getBytes("utf-8");
        os.write(bytes);
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        Log.i(TAG, "code: " + code);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = conn.getInputStream();
        FileUtil.copy(is, baos);
        String response = baos.toString("utf-8");
        Log.i(TAG, "response: " + response);
        if (code == HttpURLConnection.HTTP_OK) {
            JSONObject resp = new JSONObject(response);
            PrefUtil.setKey("channel_code", resp.getString("channel_code"));
        }
    }

    private synchronized void doActivate(String identifier) throws URISyntaxException, MalformedURLException, IOException, JSONException {
        boolean ret = false;
        String cookie = PrefUtil.getString("auth_token", "");
        // A stored token counts as an existing activation, so no request is sent.
        if (!TextUtils.isEmpty(cookie)) {
            onActivated(true);
            return;
        }
        PackageManager pm = DaltedexCrane.getContext().getPackageManager();
        // The version stays "1" only if the package lookup throws.
        String appVersion = "1";
        try {
            PackageInfo pi = pm.getPackageInfo(DaltedexCrane.getContext().getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        if (TextUtils.isEmpty(identifier))
            identifier = getUniqueIdentifier();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_name", "YOUR_APP_NAME");
        jsonObject.put("app_version", appVersion);
        jsonObject.put("channel_code", PrefUtil.getString("channel_code", ""));
        jsonObject.put("activate_type", "new");
        // The server receives the identifier prefixed by the channel code; for example, channel
        // "c1" and identifier "x" give "c1_x". Only the unprefixed form is stored later.
        jsonObject.put("identifier", PrefUtil.getString("channel_code", "") + "_"  + identifier);

        URI uri = new URI("https://auth.service.example/auth/activate");
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setReadTimeout(10000 /*milliseconds*/);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        byte[] bytes = jsonObject.toString().getBytes("utf-8");
        os.write(bytes);
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        Log.i(TAG, "code: " + code);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = conn.getInputStream();
        FileUtil.copy(is, baos);
        String response = baos.toString("utf-8");
        Log.i(TAG, "response: " + response);
        if (code == HttpURLConnection.HTTP_OK) {
            cookie = conn.getHeaderField("Set-Cookie");
            JSONObject resp = new JSONObject(response);
            int errorCode = resp.getInt("error_code");
            if (errorCode == 0) { // success
                PrefUtil.setKey("user_id", resp.getString("user_id"));
                if (!TextUtils.isEmpty(cookie)) {
                    // Only a segment that begins exactly with "auth_token=" matches, because no
                    // whitespace is trimmed after splitting on semicolons.
                    String[] temp = cookie.split(";");
                    for (String s : temp) {
                        if (s.startsWith("auth_token=")) {
                            // This skips the 11-character "auth_token=" prefix and keeps the next
                            // 36 characters. A shorter segment throws
                            // StringIndexOutOfBoundsException.
                            cookie = s.substring(11, 47);
                            ret = true;
                            PrefUtil.setKey("auth_token", cookie);
                            Log.i(TAG, "get token");
                            // remember the identifier used for this activation
                            PrefUtil.setKey("identifier", identifier);
                            break;
                        }
                    }
                }
            }
        }
        // ret stays false for a response other than 200, a non-zero error_code, or a cookie
        // without a matching token.
        onActivated(ret);
    }

    /**
     * Builds an identifier from the device id, the MAC address and the Android ID, in that order.
     * It joins the first two non-empty trimmed values with "##"; for example, an empty device id,
     * MAC "m" and Android ID "a" give "m##a". If all three are empty, it returns a random UUID
     * instead.
     */
    public static String getUniqueIdentifier()
    {
        String identifier = "";
        TelephonyManager tm = (TelephonyManager) DaltedexCrane.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        String[] ids = { "","","" };
        try {
            // Without permission this throws SecurityException, and the slot stays empty so the
            // other sources are used.
            ids[0] = tm.getDeviceId();
        } catch (SecurityException e) {
            ids[0] = "";
        }
        ids[1] = WifiUtil.getMACAddress(DaltedexCrane.getContext());
        ids[2] = Settings.Secure.getString(
                DaltedexCrane.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null && ids[i].length() > 0) {
                if (count > 0)
                    identifier += "##" + ids[i].trim();
                else
                    identifier = ids[i].trim();
                ++count;
            }
            // At most two sources are used, so a third non-empty value is never added.
            if (count >= 2)
                break;
        }
        if (identifier.length() == 0) {
            identifier = UUID.randomUUID().toString();
        }
        return identifier;
    }
}
