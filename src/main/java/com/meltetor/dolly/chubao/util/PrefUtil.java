/*
 * Keeps one app-private SharedPreferences file behind static helpers, so any class can read and
 * write typed values by key without holding a Context. initialize must run before any other
 * method, because every accessor dereferences the shared static field. Writes go through apply,
 * which saves asynchronously.
 */
package com.meltetor.dolly.chubao.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    private static final String PREF_NAME = "clawcrane_pref";

    /**
     * Volatile, so the double-checked locking in initialize hands other threads a fully built
     * instance.
     */
    private static volatile SharedPreferences sPreferences = null;

    /**
     * Once the field is set, later calls are ignored, even with another Context. The outer check
     * skips the lock on the common path.
     */
    public static void initialize(Context context) {
        if (sPreferences == null) {
            synchronized (PrefUtil.class) {
                if (sPreferences == null) {
                    sPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                }
            }
        }
    }

    public static boolean hasKey(String key) {
        return sPreferences.contains(key);
    }

    public static void removeKey(String key) {
        sPreferences.edit().remove(key).apply();
    }

    /**
     * Each setter opens its own editor and applies one change. A read in the same process sees the
     * new value at once, before it reaches disk.
     */
    public static void setKey(String key, int val) {
        sPreferences.edit().putInt(key, val).apply();
    }

    public static void setKey(String key, boolean val) {
        sPreferences.edit().putBoolean(key, val).apply();
    }

    public static void setKey(String key, long val) {
        sPreferences.edit().putLong(key, val).apply();
    }

    public static void setKey(String key, String val) {
        sPreferences.edit().putString(key, val).apply();
    }

    public static void setKey(String key, float val) {
        sPreferences.edit().putFloat(key, val).apply();
    }

    /**
     * Getters return the default when the key is absent.
     */
    public static String getString(String key, String defaultVal) {
        return sPreferences.getString(key, defaultVal);
    }

    public static int getInt(String key, int defaultVal) {
        return sPreferences.getInt(key, defaultVal);
    }

    public static long getLong(String key, long defaultVal) {
        return sPreferences.getLong(key, defaultVal);
    }

    public static float getFloat(String key, float defaultVal) {
        return sPreferences.getFloat(key, defaultVal);
    }

    public static boolean getBoolean(String key, boolean defaultVal) {
        return sPreferences.getBoolean(key, defaultVal);
    }
}
