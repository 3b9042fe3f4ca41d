/*
 * Answers questions about installed packages and the foreground app through the PackageManager and
 * ActivityManager of WalkieTalkie.getContext(). Install checks and version codes come from
 * getPackageInfo, and lookup failures become false, 0 or -1 instead of exceptions. Foreground
 * detection splits on API level: below KITKAT_WATCH it reads the top task through getRunningTasks,
 * and from KITKAT_WATCH on it reads a hidden processState field of running processes by
 * reflection. isAtLauncherHome and isOnlinePackageInstalled keep static caches that are filled on
 * first use.
 */
package com.daltedex.telecom.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PackageUtil
{
    private static final String TAG = "PackageUtil";

    public static final String DINGDING = "com.alibaba.android.rimet";
    public static final String YIXIN = "im.yixin";
    public static final String BLOVE_STORM = "com.blovestorm";
    public static final String YULORE_YELLOWPAGE = "com.yulore.yellowpage";
    public static final String TENCENT_QQPHONEBOOK = "com.tencent.qqphonebook";
    public static final String BAIDU_SHOUSHOU = "cn.opda.a.phonoalbumshoushou";
    public static final String CHINAMOBLIE_CONTACTS = "com.chinamobile.contacts.im";
    public static final String WEIHUA = "com.weihua.superphone";
    public static final String TENCENT_QQPIMSECURE = "com.tencent.qqpimsecure";
    public static final String QIHOO_360_SAFE = "com.qihoo360.mobilesafe";
    public static final String QIHOO_360_SAFE_MTK6573 = "com.qihoo360.mobilesafe_mtk6573";
    public static final String SAFETYCONTACTS_360 = "com.qihoo360.contacts";
    public static final String YYMEET = "com.yy.yymeet";
    public static final String YX = "com.yx";
    public static final String LIEBAO = "com.cleanmaster.mguard_cn";
    public static final String SOUGOU_SLEDOG = "com.sg.sledog";
    public static final String AILIAOICAL = "com.ailiaoicall";
    public static final String LEB_SECURITY = "com.lbe.security";
    public static final String ZTE_HEARTMANAGER = "com.zte.heartyservice";
    public static final String GIONEE_SOFTMANAGER = "com.gionee.softmanager";
    public static final String COOLPAD_PHONE_MANAGER = "com.yulong.android.seccenter";
    public static final String MEIZU_PHONE_MANAGER = "com.meizu.safe";
    public static final String VIVO_PHONE_MANAGER = "com.iqoo.secure";
    public static final String HUAWEI_PHONE_MANAGER = "com.huawei.systemmanager";
    public static final String LETV_SUPERMANAGER = "com.letv.android.supermanager";
    public static final String SAMSUNG_SECCENTER = "com.samsung.memorymanager";
    public static final String SAMSUNG_SECCENTER2 = "com.samsung.android.sm";
    public static final String COOLPAD_SECCENTER = "com.yulong.android.seccenter";

    public static final String SMARTISANOS_CENTER = "com.smartisanos.securitycenter";
    public static final String NUBIA_CENTER_1 = "cn.nubia.security";
    public static final String NUBIA_CENTER_2 = "cn.nubia.security2";

    public static final String MIUI_V6_PERMISSION_PACKAGE_NAME = "com.miui.securitycenter";

    public static final String MIUI_V6_AUTO_START_PERMISSION_ACTIVITY_NAME =
            "com.miui.permcenter.autostart.AutoStartManagementActivity";
    public static final String MIUI_V6_APP_PERMISSION_ACTIVITY_NAME =
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity";

    /**
     * Passed as a group, isPackageInstalled(String[]) reports true when either name is installed.
     */
    public static final String[] OPPO_PERMISSION_SETTING_PACKAGE_NAMES = { "com.oppo.safe", "com.color.safecenter" };
    // 是否安装了 com.daltedex.walkietalkie
    public static final int PACKAGE_EXIST = 1;
    public static final int PACKAGE_NO_EXIST = -1;
    private static final int PACKAGE_EXIST_UNKNOWN = 0;
    /**
     * Tri-state cache: 0 means not yet checked, 1 installed, -1 not installed. Once set, later
     * calls reuse it even if the package is installed or removed afterwards.
     */
    private static int sOnlinePackageExistCheck = PACKAGE_EXIST_UNKNOWN;

    // 判断是否安装了 com.daltedex.walkietalkie, 结果会被缓存
    public static boolean isOnlinePackageInstalled() {
        if (sOnlinePackageExistCheck == PACKAGE_EXIST_UNKNOWN) {
            sOnlinePackageExistCheck = isPackageInstalled("com.daltedex.walkietalkie") ? PACKAGE_EXIST : PACKAGE_NO_EXIST;
        }
        return sOnlinePackageExistCheck == PACKAGE_EXIST;
    }

    /**
     * Overwrites the cache with no lookup. PACKAGE_EXIST makes checks return true, any other
     * nonzero value makes them false, and 0 forces a fresh PackageManager query on the next check.
     */
    public static void setOnlinePackageInstalled(int installed) {
        sOnlinePackageExistCheck = installed;
    }

    /**
     * Installed means getPackageInfo returned without throwing. NameNotFoundException and any
     * other RuntimeException during the lookup both give false.
     */
    public static boolean isPackageInstalled(String pkgName) {
        try {
            PackageManager pm = WalkieTalkie.getContext().getPackageManager();
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Stops at the first installed name, and a null or empty array gives false. Example: for
     * {"a","b"} with only b installed, a fails, b succeeds, and the result is true.
     */
    public static boolean isPackageInstalled(String[] packageNames) {
        if (packageNames == null || packageNames.length == 0) {
            return false;
        }
        for (String pkg : packageNames) {
            if (isPackageInstalled(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing package or any failed lookup gives 0, so 0 cannot be told apart from absence.
     */
    public static int packageVersionCode(String pkgName) {
        int versionCode = 0;
        try {
            PackageManager pm = WalkieTalkie.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        } catch (Exception e) {
            // no action
        }
        return versionCode;
    }

    /**
     * True when versionCode is not 1, or when it is exactly 1 with more than 60 activities.
     * Example: version 1 with 45 activities gives false, and with 61 gives true. A missing package
     * or null activities throws inside the try and gives false.
     */
    public static boolean isHuaweiNewManager(String pkgName) {
        try {
            PackageManager pm = WalkieTalkie.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            int versionCode = info.versionCode;
            if (versionCode != 1) {
                return true;
            }
            if (info.activities.length > 60) {
                return true;
            }
        } catch (Exception e) {
            // no action
        }
        return false;
    }

    /**
     * Drops only the plain space character, so tabs stay. Example: "12 34 5" becomes "12345". A
     * null argument throws at toCharArray.
     */
    public static String getWithoutSpaceString(String rawString) {
        StringBuffer ret = new StringBuffer();
        char[] strArray = rawString.toCharArray();
        for (int i = 0; i < rawString.length(); i++) {
            if (strArray[i] != ' ') {
                ret.append(strArray[i]);
            }
        }
        return ret.toString();
    }

    /**
     * Home-activity class names, plus a map from each launcher package to its first such class,
     * filled once by isAtLauncherHome and never refreshed.
     */
    private static HashSet<String> sLauncher;
    private static HashMap<String, String> sLauncherPackage;

    /**
     * True only when the keyguard is not restricting input and the foreground matches a home
     * activity. Below KITKAT_WATCH the top class name is checked against sLauncher, and from
     * KITKAT_WATCH on the top package name is checked against sLauncherPackage keys. This matches
     * what getTopActivityOrPackageName returns on each level. A launcher installed after the first
     * call is not recognised.
     */
    public static boolean isAtLauncherHome() {
        TLog.d(TAG, "isAtLauncherHome");
        if (sLauncher == null || sLauncherPackage == null) {
            sLauncher = new HashSet<>();
            sLauncherPackage = new HashMap<>();
            PackageManager mPackageManager = WalkieTalkie.getContext().getPackageManager();
            Intent mHomeIntent = new Intent();
            mHomeIntent.setAction("android.intent.action.MAIN");
            mHomeIntent.addCategory("android.intent.category.HOME");
            List<ResolveInfo> resolves = mPackageManager.queryIntentActivities(mHomeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolves) {
                String className = resolveInfo.activityInfo.name;
                TLog.d(TAG, "activityName = " + className);
                sLauncher.add(className);
                if (!sLauncherPackage.containsKey(resolveInfo.activityInfo.packageName)) {
                    sLauncherPackage.put(resolveInfo.activityInfo.packageName, className);
                }

            }
        }

        String topActivity;
        KeyguardManager mKeyguardManager = (KeyguardManager) WalkieTalkie.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
        topActivity = getTopActivityOrPackageName();
        if (TLog.DBG)
            TLog.d(TAG, "abroadGuide, topActivity: " + topActivity + ", flag:" + flag +
                    ", sLauncher: " + sLauncher + ", sLauncherPackage:" + sLauncherPackage);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (sLauncher.contains(topActivity) && !flag) {
                TLog.d(TAG, "launcher, version = %d ", Build.VERSION.SDK_INT);
                return true;
            }
        } else {
            if (sLauncherPackage.containsKey(topActivity) && !flag) {
                TLog.d(TAG, "launcher packages, version = %d ", Build.VERSION.SDK_INT);
                return true;
            }

        }
        return false;
    }

    /**
     * Each API branch checks its own prefix. Empty results from the helpers give false.
     */
    public static boolean isAndesAtTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            String pkgName = getTopPackagesInLollipop();
            return !TextUtils.isEmpty(pkgName) && pkgName.startsWith("com.daltedex.walkietalkie");
        } else {
            String topActivity = getTopActivityPreLollipop();
            return !TextUtils.isEmpty(topActivity) && topActivity.startsWith("com.daltedex.andes_sdk");
        }
    }

    /**
     * Returns a package name from KITKAT_WATCH on but an activity class name below it, so callers
     * must compare against the matching kind. An empty string means nothing was found.
     */
    public static String getTopActivityOrPackageName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? getTopPackagesInLollipop() : getTopActivityPreLollipop();
    }

    /**
     * A package name on every API level, or empty when nothing is found.
     */
    public static String getPackageName() {
        String pkg;
        pkg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                getTopPackagesInLollipop() :
                getPackageNamePreLollipop();
        return pkg;
    }

    /**
     * Reads this app's own versionCode and gives -1 if the lookup throws, unlike the 0 from
     * packageVersionCode.
     */
    public static int getVersionCode() {
        int versionCode = -1;
        try {

            PackageManager manager = WalkieTalkie.getContext().getPackageManager();

            PackageInfo info = manager.getPackageInfo(
                    WalkieTalkie.getContext().getPackageName(), 0);

            versionCode = info.versionCode; // 获取版本号
            TLog.i(TAG, "getAppVersion: " + versionCode);  // 获取版本号(内部识别号)
        } catch (Exception e) {
            TLog.i(TAG, "getAppVersion error:");
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Does nothing when the package has no launch intent.
     */
    public static void launchApp(String packageName) {
        PackageManager packageManager = WalkieTalkie.getContext().getPackageManager();
        Intent app_intent = packageManager.getLaunchIntentForPackage(packageName);
        if (app_intent != null) {
            WalkieTalkie.getContext().startActivity(app_intent);
        }
    }

    // 通过反射读取 processState, 找到处于前台的进程
    private static String getTopPackagesInLollipop() {
        ActivityManager.RunningAppProcessInfo currentInfo = null;
        Field field = null;
        // Only a foreground process whose processState equals this value is taken as the top one.
        int START_TASK_TO_FRONT = 2;
        try {
            // If this lookup fails, field stays null and each getInt throws into its catch. state
            // then stays null, no process matches, and the method returns an empty string.
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityManager am = (ActivityManager) WalkieTalkie.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        if (appList != null) {
            for (ActivityManager.RunningAppProcessInfo app : appList) {
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Integer state = null;
                    try {
                        state = field.getInt(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (state != null && state == START_TASK_TO_FRONT) {
                        currentInfo = app;
                        break;
                    }
                }
            }
        }
        // Returns only the first package of the matched process. An empty string covers no match,
        // a null process list, or an empty pkgList.
        return currentInfo != null && currentInfo.pkgList.length > 0 ? currentInfo.pkgList[0] : "";
    }

    /**
     * A SecurityException from getRunningTasks is logged and, like an empty task list, yields an
     * empty string.
     */
    private static String getTopActivityPreLollipop() {
        ActivityManager am = (ActivityManager) WalkieTalkie.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = null;
        try {
            list = am.getRunningTasks(1);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
        String topActivity = "";
        if (list != null && list.size() > 0) {
            ComponentName cn = list.get(0).topActivity;
            topActivity = cn.getClassName();
        }
        return topActivity;
    }

    private static String getPackageNamePreLollipop() {
        ActivityManager am = (ActivityManager) WalkieTalkie.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = null;
        try {
            list = am.getRunningTasks(1);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
        String packageName = "";
        if (list != null && list.size() > 0) {
            ComponentName cn = list.get(0).topActivity;
            packageName = cn.getPackageName();
        }
        return packageName;
    }

    /**
     * Uses the task-based class name on every API level and needs an exact match. A null argument
     * gives false.
     */
    public static boolean isTopActivity(String activity) {
        String topActivity = getTopActivityPreLollipop();
        return topActivity.equals(activity);
    }

    /**
     * With no context it reports false rather than denied.
     */
    public static boolean isAudioRecordPermissionDeny() {
        return WalkieTalkie.getContext() != null && WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED;
    }
}
