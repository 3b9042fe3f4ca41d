/*
 * Keeps int settings in a private SharedPreferences file, held in static fields and opened from
 * the context given at initialisation.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基于 SharedPreferences 的非必要配置项
 */
public class PrefNonEssentialUtil
{
    private static Context mContext;

    public static final String SP_LOG_SWITCH = "sp_non_essential";

    public static SharedPreferences prefInfo;
    private static final String TAG = "PrefNonEssentialUtil";

    public static final String LOOOP_ACCOUNT_FLAG = "looop_account_flag";

    /**
     * Must run first, because the getter and setter reopen the file from mContext when prefInfo is
     * null, and mContext is only set here.
     */
    public static void initializeSharedPreferences(Context context) {
        mContext = context;
        prefInfo = context.getSharedPreferences(SP_LOG_SWITCH, Context.MODE_PRIVATE);
    }

    public static int getKeyInt(String key, int defaultVal) {
        if (prefInfo == null) {
            prefInfo = mContext.getSharedPreferences(SP_LOG_SWITCH, Context.MODE_PRIVATE);
        }
        int value = prefInfo.getInt(key, defaultVal);
        return value;
    }

    public static void setKey(String key, int val) {
        if (prefInfo == null) {
            prefInfo = mContext.getSharedPreferences(SP_LOG_SWITCH, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor edit = prefInfo.edit();
        edit.putInt(key, val);
        // commit writes synchronously on the calling thread before returning.
        edit.commit();
    }
}
