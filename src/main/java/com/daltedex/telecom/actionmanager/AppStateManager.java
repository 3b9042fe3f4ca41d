/*
 * Reports whether this app's own process is the foreground process, using the context held by
 * WalkieTalkie. Every failure to tell, such as no context, no ActivityManager, no process list or
 * no matching entry, answers false.
 */
package com.daltedex.telecom.actionmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.util.List;

/**
 * Whether the app is at the foreground, as Android sees the importance of this process.
 */
public class AppStateManager {
    private static final String TAG = "AppStateManager";
    /**
     * Created lazily by the synchronized getInst, so concurrent first calls still share one
     * instance.
     */
    private static AppStateManager sInstance;

    public static synchronized AppStateManager getInst() {
        if (sInstance == null) {
            sInstance = new AppStateManager();
        }
        return sInstance;
    }

    private AppStateManager() {
    }

    public boolean isAppAtForeground() {
        // Before WalkieTalkie holds a context there is nothing to ask, so the app counts as
        // background.
        Context context = WalkieTalkie.getContext();
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null ActivityManager and a null process list are handled the same way.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String processName = context.getApplicationInfo().processName;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The own process matches by pid or by the application's process name; the first match
            // in the list decides the answer.
            if (process.pid == Process.myPid() || process.processName.equals(processName)) {
                // Only IMPORTANCE_FOREGROUND counts; any other importance, including that of a
                // merely visible process, gives false.
                boolean foreground = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                TLog.d(TAG, "isAppAtForeground: importance = [%d], foreground = [%s]", process.importance, foreground);
                return foreground;
            }
        }
        // Reached when the own process is not listed.
        return false;
    }
}
