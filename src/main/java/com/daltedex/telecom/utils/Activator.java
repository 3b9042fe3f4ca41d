/*
 * Registers the device with a remote activation service. doActivate builds a JSON description of
 * the app and device with getActivationInfo, POSTs it from a background AsyncTask, and takes a
 * token from the response's Set-Cookie header. Back on the main thread, the token is saved under
 * auth_token and the caller's callback is told of success or failure. Every activation type except
 * new sends the saved token back as a Cookie header. getUniqueIdentifier builds a device
 * identifier once and caches it in preferences for later activations.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Activator
{
    public interface IActivateCallBack
    {
        void onActivateSuccess(final String cookie);

        void onActivateFailed();
    }

    private static final String TAG = "Activator";

    public static final String ACTIVATE_TYPE_NEW = "new";
    public static final String ACTIVATE_TYPE_EFFECTIVE = "effective";
    public static final String ACTIVATE_TYPE_UPGRADE = "upgrade";
    public static final String ACTIVATE_TYPE_RENEW = "renew";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String RESULT = "result";
    public static final String CHANNEL_TEST = "010000";
    private static final int IDENTIFIER_ARRAY_LENGTH = 3;

    public static void doActivate(final String activateType, final IActivateCallBack callBack, String appKey)
    {
        final String activationInfo = getActivationInfo(activateType, appKey).toString();
        if (activationInfo == null)
        {
            TLog.e(TAG, "activate info is null");
            return;
        }

        // Read once, before the task runs, so later changes to the saved token do not affect this
        // request.
        final String token = PrefEssentialUtil.getKeyString(AUTH_TOKEN, "");

        new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                TLog.i(TAG, "activate");
                HttpURLConnection urlConnection = null;
                String result = null;
                try
                {
                    URL url = new URL("https://ws2.service.example/auth/activate");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setRequestProperty("contentType", "UTF-8");
                    // A new activation is sent without the Cookie header; every other type sends
                    // the saved token.
                    if (!Activator.ACTIVATE_TYPE_NEW.equals(activateType))
                    {
                        urlConnection.setRequestProperty("Cookie", token);
                    }
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    OutputStream out = urlConnection.getOutputStream();

                    TLog.i(TAG, "Activator request" + activationInfo);
                    out.write(activationInfo.getBytes("UTF-8"));
                    // getResponseCode completes the request. Any status other than 200 yields
                    // null, which onPostExecute reports as a failure.
                    int retCode = urlConnection.getResponseCode();
                    TLog.i(TAG, "retcode" + retCode);
                    if (retCode != HttpURLConnection.HTTP_OK)
                    {
                        return null;
                    }
                    InputStream in = urlConnection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileUtils.copyFile(in, baos);
                    // The token is the value of the first header named exactly Set-Cookie; the raw
                    // set-cookie field is also stored under the cookie key, even when the token
                    // turns out empty.
                    result = getTokenFromHeader(urlConnection);
                    String header = urlConnection.getHeaderField("set-cookie");
                    PrefEssentialUtil.setKey("cookie", header);
                    if (TextUtils.isEmpty(result))
                    {
                        return null;
                    }
                    return result;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return null;
                }
                finally
                {
                    // Runs on every exit path, including the early null returns.
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);
                // Runs on the main thread. The token is saved even when no callback was given, and
                // a null or empty result only triggers onActivateFailed.
                if (!TextUtils.isEmpty(s))
                {
                    PrefEssentialUtil.setKey(AUTH_TOKEN, s);
                }
                if (callBack != null)
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        callBack.onActivateSuccess(s);
                    }
                    else
                    {
                        callBack.onActivateFailed();
                    }
                }
            }
        }.execute("");
    }

    private static String getTokenFromHeader(final HttpURLConnection conn)
    {
        Map<String, List<String>> responseHeaderMap = conn.getHeaderFields();
        int size = responseHeaderMap.size();
        // HttpURLConnection can report index 0 as the status line with a null key, hence the null
        // check. The name match is case-sensitive, and the first Set-Cookie value wins.
        for (int i = 0; i < size; i++)
        {
            String responseHeaderKey = conn.getHeaderFieldKey(i);
            String responseHeaderValue = conn.getHeaderField(i);
            if (responseHeaderKey != null && responseHeaderKey.equals("Set-Cookie"))
            {
                return responseHeaderValue;
            }
        }
        return null;
    }

    private static JSONObject getActivationInfo(final String activateType, String appKey)
    {
        JSONObject jsonObject;
        String appVerision = null;
        String osVersion;
        String identifier = null;
        String imei = "";
        String simId = "";
        String model;
        String locale;
        String mnc;
        String manufacturer;
        String apiLevel;
        String resolution;
        String dpi;
        String physicalSize;
        boolean permissionGranted = false;
        if (WalkieTalkie.getContext() != null)
        {
            int permission = WalkieTalkie.getContext().checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");
            // Any result other than PERMISSION_DENIED counts as granted. Without the permission,
            // the identifier, SIM serial, device id and operator are all sent as empty strings.
            permissionGranted = (permission != PackageManager.PERMISSION_DENIED);
        }
        String appName = "daltedex.andes.android.sdk";
        appVerision = "10242";
        String channelCode = CHANNEL_TEST;
        String osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        apiLevel = String.valueOf(Build.VERSION.SDK_INT);
        // Height comes first, e.g. a 1080 by 1920 portrait screen gives 1920*1080.
        resolution = String.format("%d*%d", DeviceUtil.getScreenHeight(), DeviceUtil.getScreenWidth());
        dpi = String.valueOf(DeviceUtil.getScreenDpi());
        identifier = permissionGranted ? getUniqueIdentifier() : "";
        // Rounded to two decimals, e.g. 4.589 becomes 4.59.
        physicalSize = String.format("%.2f", Double.valueOf(DeviceUtil.getScreenSize()));
        if (WalkieTalkie.getContext() != null)
        {
            TelephonyManager tp = (TelephonyManager) WalkieTalkie.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            simId = permissionGranted ? tp.getSimSerialNumber() : "";
            imei = permissionGranted ? tp.getDeviceId() : "";
            mnc = permissionGranted ? tp.getSimOperator() : "";
            Locale locale1 = WalkieTalkie.getContext().getResources().getConfiguration().locale;
            // Language plus lowercased country, e.g. en and US give en-us; without a context,
            // locale and mnc fall back to empty strings.
            locale = locale1.getLanguage() + "-" + locale1.getCountry().toLowerCase(Locale.ENGLISH);
        }
        else
        {
            locale = "";
            mnc = "";
        }
        jsonObject = new JSONObject();
        try
        {
            jsonObject.put("app_name", appName);
            jsonObject.put("app_version", appVerision);
            jsonObject.put("os_name", osName);
            jsonObject.put("os_version", osVersion);
            jsonObject.put("device_info", model);
            jsonObject.put("channel_code", channelCode);
            jsonObject.put("imei", imei);
            jsonObject.put("simid", simId);
            jsonObject.put("locale", locale);
            jsonObject.put("mnc", mnc);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("api_level", apiLevel);
            jsonObject.put("resolution", resolution);
            jsonObject.put("dpi", dpi);
            jsonObject.put("physical_size", physicalSize);
            jsonObject.put("identifier", identifier);
            jsonObject.put("activate_type", activateType);
        }
        catch (JSONException e)
        {
            // A failed put is logged only when TLog.DBG is set, and the object is still returned
            // with whatever keys were already added.
            if (TLog.DBG)
            {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    private static String getUniqueIdentifier()
    {
        String identifier = PrefEssentialUtil.getKeyString("unique_activate_identifier", "");
        // A stored identifier is reused as is, so one is built only while the preference is still
        // empty.
        if (identifier.length() <= 0)
        {
            String[] identifierArr = new String[IDENTIFIER_ARRAY_LENGTH];
            int index = 0;
            if (WalkieTalkie.getContext() != null)
            {
                TelephonyManager tm = (TelephonyManager) WalkieTalkie.getContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
                // The candidates in priority order are device id, MAC address and ANDROID_ID; the
                // index counter fills the three slots in that order.
                identifierArr[index ++] = tm.getDeviceId();
                identifierArr[index ++] = WifiUtil.getMACAddress(WalkieTalkie.getContext());
                identifierArr[index ++] = Settings.Secure.getString(WalkieTalkie.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                int validID = 0;

                // Join at most two of the available ids
                for (int i = 0; i < IDENTIFIER_ARRAY_LENGTH; i++)
                {
                    // Null or empty candidates are skipped, e.g. no device id, MAC aa and
                    // ANDROID_ID bb give aa##bb.
                    if (null != identifierArr[i] && identifierArr[i].length() > 0)
                    {
                        if (validID > 0)
                        {
                            identifier += "##" + identifierArr[i].trim();
                        }
                        else
                        {
                            identifier = identifierArr[i].trim();
                        }
                        validID++;
                    }

                    if (validID >= 2)
                    {
                        break;
                    }
                }

                if (0 == identifier.length())
                {
                    // Falls back to a random UUID when no candidate is usable; the result is
                    // stored so later calls return the same value.
                    identifier = UUID.randomUUID().toString();
                }
                PrefEssentialUtil.setKey("unique_activate_identifier", identifier);
            }
            else
            {
                // Without a context nothing is built or stored, and the empty stored value is
                // returned.
                Log.e(TAG, "context is null");
            }
        }
        return identifier;
    }

}
