/*
 * Each level method passes its message through format and hands the result to android.util.Log.
 * The Class overloads turn the class into a tag with tagOf and delegate to the String-tag
 * versions. format falls back to appending the arguments when String.format rejects the pattern,
 * so logging a mismatched message never throws.
 */
package com.daltedex.telecom.tools.debug;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's log, through android.util.Log. The message is a format only when arguments come with it (messages
 * built by concatenation may hold a '%').
 */
public class TLog {
    public static final boolean DBG = true;

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void v(Class<?> cls, String msg, Object... args) {
        v(tagOf(cls), msg, args);
    }

    public static void d(Class<?> cls, String msg, Object... args) {
        d(tagOf(cls), msg, args);
    }

    public static void i(Class<?> cls, String msg, Object... args) {
        i(tagOf(cls), msg, args);
    }

    public static void w(Class<?> cls, String msg, Object... args) {
        w(tagOf(cls), msg, args);
    }

    public static void e(Class<?> cls, String msg, Object... args) {
        e(tagOf(cls), msg, args);
    }

    public static void printStackTrace(Throwable throwable) {
        if (throwable != null) {
            // Logged at error level under the tag "TLog", not the caller's tag.
            Log.e("TLog", Log.getStackTraceString(throwable));
        }
    }

    public static String tagOf(Class<?> cls) {
        // A null class gives the tag "null" rather than throwing.
        return cls == null ? "null" : cls.getSimpleName();
    }

    public static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        // Fallback example: format("a %d", "x") throws IllegalFormatConversionException and yields
        // "a %d x". A missing argument ("%s %s" with one) fails the same way and takes the same
        // path.
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(msg);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
