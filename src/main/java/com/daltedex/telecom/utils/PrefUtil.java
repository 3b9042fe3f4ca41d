/*
 * Uses the same PreferenceSqlUtil findById, saveOrUpdate and deleteById calls as
 * PrefEssentialUtil, storing every value as text. It adds a float setter and containsKey. Getters
 * fall back to the default only for a missing row or null value.
 */
package com.daltedex.telecom.utils;

import android.annotation.SuppressLint;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.db.model.PreferenceMetaInfo;
import com.daltedex.telecom.db.sqlutils.PreferenceSqlUtil;

@SuppressLint("CommitPrefEdits")
public class PrefUtil
{
    public static String ControlPrefix = "control_";
    private static final String TAG = "PrefUtil";

    /**
     * getKeyBoolean reads these strings as false, so store them with setKey(String, String) and
     * read them with getKeyString.
     */
    public static final String CONTROL_ENABLE = "YES";
    public static final String CONTROL_DISABLE = "NO";

    /**
     * A non-integer stored string throws NumberFormatException, and the long and float getters
     * behave the same for their formats.
     */
    public static int getKeyInt(String key, int defaultVal) {
        PreferenceMetaInfo info = PreferenceSqlUtil.getInstance().findById(key);
        int value = defaultVal;
        if (info != null && info.getValue() != null) {
            value = Integer.valueOf(info.getValue());
        }
        return value;
    }

    public static int getKeyIntRes(String key, int defaultValRes) {
        return getKeyInt(key, -1);
    }

    /**
     * Any stored text other than true, case-insensitive, reads as false rather than the default.
     */
    public static boolean getKeyBoolean(String key, boolean defaultVal) {
        PreferenceMetaInfo info = PreferenceSqlUtil.getInstance().findById(key);
        boolean value = defaultVal;
        if (info != null && info.getValue() != null) {
            value = Boolean.valueOf(info.getValue());
        }
        return value;
    }

    public static boolean getKeyBooleanRes(String key, int defaultValRes) {

        return getKeyBoolean(key, WalkieTalkie.getContext().getResources().getBoolean(defaultValRes));

    }

    public static String getKeyString(String key, String defaultVal) {
        PreferenceMetaInfo info = PreferenceSqlUtil.getInstance().findById(key);
        String value = defaultVal;
        if (info != null && info.getValue() != null) {
            value = info.getValue();
        }
        return value;
    }

    public static String getKeyStringRes(String key, int defaultValRes) {

        return getKeyString(key, WalkieTalkie.getContext().getResources().getString(defaultValRes));
    }

    public static long getKeyLong(String key, long defaultVal) {
        PreferenceMetaInfo info = PreferenceSqlUtil.getInstance().findById(key);
        long value = defaultVal;
        if (info != null && info.getValue() != null) {
            value = Long.parseLong(info.getValue());
        }
        return value;
    }

    public static float getKeyFloat(String key, float defaultVal) {
        PreferenceMetaInfo info = PreferenceSqlUtil.getInstance().findById(key);
        float value = defaultVal;
        if (info != null && info.getValue() != null) {
            value = Float.valueOf(info.getValue());
        }
        return value;
    }

    public static void setKey(String key, String val) {
        PreferenceMetaInfo info = new PreferenceMetaInfo();
        info.setKey(key);
        info.setValue(val);
        PreferenceSqlUtil.getInstance().saveOrUpdate(info);
    }

    public static void setKey(String key, int val) {
        setKey(key, String.valueOf(val));
    }

    public static void setKey(String key, boolean val) {
        setKey(key, String.valueOf(val));
    }

    /**
     * Example: 1.5f is stored as "1.5", which getKeyFloat parses back.
     */
    public static void setKey(String key, float val) {
        setKey(key, String.valueOf(val));
    }

    public static void setKey(String key, long val) {
        setKey(key, String.valueOf(val));
    }

    public static void deleteKey(String key) {
        PreferenceSqlUtil.getInstance().deleteById(key);
    }

    /**
     * True for any existing row, even one with a null value, for which the getters still return
     * defaults.
     */
    public static boolean containsKey(String key) {
        PreferenceMetaInfo o = PreferenceSqlUtil.getInstance().findById(key);
        return o != null;
    }

}
