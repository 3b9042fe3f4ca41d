/*
 * Stores settings as key/value string rows through PreferenceSqlUtil. Each setKey overload
 * converts its value with String.valueOf and calls saveOrUpdate, and each typed getter looks the
 * key up with findById and parses the stored text. A missing row or null value falls back to the
 * default, and the Res variants take that default from app resources.
 */
package com.daltedex.telecom.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.db.model.PreferenceMetaInfo;
import com.daltedex.telecom.db.sqlutils.PreferenceSqlUtil;

/**
 * 业务相关的配置项, 保存在数据库中
 */
@SuppressLint("CommitPrefEdits")
public class PrefEssentialUtil
{
    private static final String KEY_SELECTION = "key=?";
    public static final int CURRENT_VERSION = 1;

    /**
     * Splits on semicolons, trims the first part containing auth_token, and returns the text after
     * its first '='. Example: "a=1; auth_token=xy; b=2" gives "xy". Null, empty, or input with no
     * such part comes back unchanged.
     */
    public static String getAuthToken(String auth_token) {
        if (!TextUtils.isEmpty(auth_token)) {
            String[] parts = auth_token.split(";");
            if (parts != null && parts.length != 0) {
                for (String part : parts) {
                    if (part != null && part.contains("auth_token")) {
                        part = part.trim();
                        int index = part.indexOf("=");
                        if (index >= 0) {
                            try {
                                auth_token = part.substring(index + 1);
                                return auth_token;
                            } catch (IndexOutOfBoundsException e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
        return auth_token;
    }

    public static String getAuthToken() {
        return getKeyString("token_value", "");
    }

    /**
     * A stored value that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException to the caller. The default only covers a missing row or null value.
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

        return getKeyInt(key, WalkieTalkie.getContext().getResources().getInteger(defaultValRes));
    }

    /**
     * Only the text true, in any case, reads as true, so any other stored string gives false, not
     * the default.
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

    /**
     * As with getKeyInt, a non-numeric stored value throws instead of returning the default.
     */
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

    public static void setKey(String key, int val) {
        setKey(key, String.valueOf(val));
    }

    public static void setKey(String key, boolean val) {
        setKey(key, String.valueOf(val));
    }

    public static void setKey(String key, long val) {
        setKey(key, String.valueOf(val));
    }

    /**
     * Every setter ends here with the value as text, so another typed getter parses it. Example:
     * setKey(k, 5L) then getKeyInt(k, 0) returns 5.
     */
    public static void setKey(String key, String val) {
        PreferenceMetaInfo info = new PreferenceMetaInfo();
        info.setKey(key);
        info.setValue(val);
        PreferenceSqlUtil.getInstance().saveOrUpdate(info);
    }

    /**
     * Later getters for this key return their defaults.
     */
    public static void deleteKey(String key) {
        PreferenceSqlUtil.getInstance().deleteById(key);
    }

}
