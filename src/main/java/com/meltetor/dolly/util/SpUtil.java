/*
 * Stores and reads strings in one private SharedPreferences file named dolly, looked up on each
 * call from the given context.
 */
package com.meltetor.dolly.util;

import android.content.Context;
import android.content.SharedPreferences;

// 用户信息 (uid, token, nickname)
public class SpUtil {
    private static final String NAME = "dolly";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously, but getString sees the new value right away.
        sp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    /**
     * A missing key reads as an empty string.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }
}
