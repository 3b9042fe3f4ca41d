/*
 * Installs a process-wide uncaught-exception handler that uploads the log and then hands the
 * exception to the handler that was the default before it. It also builds a plain-text crash
 * report from device build info, a timestamp and the whole cause chain of a throwable.
 */
package com.daltedex.telecom.tools.debug;

import android.os.Build;
import android.util.Log;

import com.daltedex.telecom.WalkieTalkie;

/**
 * Handle uncaught error in the application
 */
public class AndesExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "TExceptionHandler";
    private Thread.UncaughtExceptionHandler mDefaultUEH;

    public static void setDefaultUncaughtExceptionHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(new AndesExceptionHandler());
    }

    public AndesExceptionHandler()
    {
        // Read here, before setDefaultUncaughtExceptionHandler replaces the default, so the
        // previous handler is kept for chaining; if there was none, handling ends after the log
        // upload.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "uncaughtException");
        WalkieTalkie.uploadLog();

        if (mDefaultUEH != null) {
            mDefaultUEH.uncaughtException(t, e);
        }
    }

    public static String getMessage(Throwable e)
    {
        StringBuffer content=new StringBuffer();

        // Get basic info
        content.append("App version = ").append("\n\n");
        content.append("App buildnumber = ").append("\n\n");
        content.append("Phone = ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n\n");
        content.append("OS version = ").append(Build.VERSION.RELEASE).append("\n\n");
        content.append("Channel code = ").append("\n\n");
        content.append("TimeStamp = ").append(System.currentTimeMillis()).append("\n\n");

        // The do-while needs a non-null throwable. Each pass writes one throwable's toString and
        // its non-null stack frames, then a blank line, and then moves on to its cause until the
        // chain ends.
        do
        {
            content.append(e.toString()).append("\n");
            // Get stack trace info
            StackTraceElement[] sts = e.getStackTrace();
            for (StackTraceElement st : sts) {
                if (st != null) {
                    content.append(st.toString()).append("\n");
                }
            }

            content.append("\n");
            e=e.getCause();
        }
        while(e != null);

        return content.toString();
    }

}
