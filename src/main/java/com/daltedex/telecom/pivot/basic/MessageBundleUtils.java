/*
 * Converts between MessageBundle, Android Bundle, string maps and JSON, keeping only non-empty
 * string keys and values. Bundle-to-JSON conversion skips every key in sExcludedKeywords.
 * toString(MessageBundle) layers the bundle's own fields on top of its content JSON and raises the
 * status of messages still in transmission. JSON errors are printed and give an empty or partial
 * result rather than an exception.
 */
package com.daltedex.telecom.pivot.basic;

import android.os.Bundle;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBundleUtils {
    private static final String TAG = "MessageBundleUtils";
    /**
     * Keys that toJson(Bundle) never copies; it holds only raw-data, so recorded audio bytes stay
     * out of serialized output.
     */
    private static ArrayList<String> sExcludedKeywords;

    static {
        sExcludedKeywords = new ArrayList<>();
        sExcludedKeywords.add("raw-data");
    }

    /**
     * A null bundle gives "{}".
     */
    public static String toString(Bundle input) {
        return toJson(input).toString();
    }

    public static String toString(MessageBundle message) {
        if (message == null) {
            return "";
        }

        // Non-string content values are dropped by this conversion, so messageContent and options
        // are copied back below with Bundle.get; e.g. content {messageContent: "hi"} ends up as
        // "content":"hi" with no messageContent key.
        JSONObject jsonObject = toJson(message.contentBundle);
        try {
            // The has() check means an empty messageContent is never renamed.
            if (message.contentBundle != null && message.contentBundle.containsKey("messageContent")
                    && jsonObject.has("messageContent")) {
                jsonObject.remove("messageContent");
                jsonObject.put("content", message.contentBundle.get("messageContent"));
            }

            if (message.contentBundle != null && message.contentBundle.containsKey("options")) {
                jsonObject.put("options", message.contentBundle.get("options"));
            }
            jsonObject.put("index", message.messageIndex);
            jsonObject.put("type", message.messageType);
            jsonObject.put("time", message.timestamp);
            // Only plain-text messages expose keyword, as text.
            if (message.messageType == WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT) {
                jsonObject.put("text", message.keyword);
            }
            int transmitStatus = message.transmissionStatus;
            // Messages still in transmission are reported to the UI with the matching
            // in-progress status (1 -> 2, 4 -> 5).
            if (MessageManager.getInst().isInTransmission(message.messageUniqueId)) {
                if (transmitStatus == WalkieTalkie.UNSENT) {
                    transmitStatus = WalkieTalkie.SENDING;
                } else if (transmitStatus == WalkieTalkie.UNRECV) {
                    transmitStatus = WalkieTalkie.RECVING;
                }
            }

            jsonObject.put("transmissionStatus", transmitStatus);
            jsonObject.put("peerId", message.peerId);
            jsonObject.put("generators", message.senderId);
            // Attributes pass through toBundle and toJson, so entries with empty keys or values
            // are dropped.
            jsonObject.put("attributes", toJson(message.attributes));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static Bundle toBundle(String json) {
        return toBundle(toJson(json));
    }

    /**
     * Returns null for malformed input, which toBundle(JSONObject) turns into an empty Bundle.
     */
    private static JSONObject toJson(String json) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject toJson(Bundle in) {
        JSONObject json = new JSONObject();

        if (in == null) {
            return json;
        }

        Set<String> keys = in.keySet();
        for (String key : keys) {
            // Ignore the key in sExcludedKeyword.
            if (sExcludedKeywords.contains(key)) {
                continue;
            }

            // getString with a default yields "" for missing, null or non-string values, so such
            // keys are skipped by the emptiness check below.
            String value = in.getString(key, "");
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }

            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    public static JSONObject toJson(HashMap<String, String> attributes) {
        return toJson(toBundle(attributes));
    }

    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // optString gives the text form of numbers, booleans and nested objects, so these
            // survive as strings; empty strings are dropped.
            String value = json.optString(key);

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                bundle.putString(key, value);
            }
        }

        return bundle;
    }

    /**
     * Copies every entry unfiltered; expects a non-null map.
     */
    public static Bundle toBundle(HashMap<String, String> attributes) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        return bundle;
    }
}
