/*
 * Provides a static logging front end. Every call goes through log(level, tag, message), which
 * forwards to sLogger only when the level's ordinal is at or above the threshold. Both fields are
 * public and can be changed at run time, and setting either one to null silences all logging.
 */
package com.daltedex.baker.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

    /**
     * The default logger is built with a null assist, so it writes to Android's Log.
     */
    public static ILogger sLogger = new BakerLogger(null);
    public static ILogger.LogLevel logLevel = ILogger.LogLevel.DEBUG;

    public static void log(ILogger.LogLevel logLevel, String tag, String message) {
        if (sLogger != null && LogUtils.logLevel != null && logLevel != null &&
                logLevel.ordinal() >= LogUtils.logLevel.ordinal()) {
            sLogger.log(logLevel, tag, message);
        }
    }

    public static void log(String tag, String message) {
        // The threshold itself is used as the level, so these messages always pass the filter
        // while the threshold is non-null.
        log(LogUtils.logLevel, tag, message);
    }

    public static void v(String tag, String message) {
        log(ILogger.LogLevel.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(ILogger.LogLevel.DEBUG, tag, message);
    }

    public static void w(String tag, String message) {
        log(ILogger.LogLevel.WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(ILogger.LogLevel.ERROR, tag, message);
    }

    public static void printStackTrace(String tag, Exception e) {
        String logContent = getStackTraceInfo(e);
        log(ILogger.LogLevel.ERROR, tag, logContent);
    }

    /**
     * The full stack trace, including causes, is written into a string so it can be logged as a
     * single ERROR message.
     */
    private static String getStackTraceInfo(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
