/*
 * Static helpers for the VoIP call code: a process-wide call id counter, null-tolerant wrappers
 * that switch a GeneralGuard on or off with logging, a check that text looks like an IPv4 address,
 * vibration pulses for a disconnect, a logged system-setting read, and a kernel check. The kernel
 * check reads /proc/version through a shell command and turns VoIP off when the kernel version
 * starts with "2". The atomic counter is the only shared state.
 */
package com.daltedex.telecom.voip.util;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.daltedex.telecom.tools.debug.TLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class VoipCoreUtil {
    /**
     * Starts at 0, so the first id handed out is 1. incrementAndGet keeps ids distinct across
     * threads, and after Integer.MAX_VALUE the next id wraps to Integer.MIN_VALUE.
     */
    private static AtomicInteger callIdGenerator = new AtomicInteger();

    public static int generateCallId() {
        return callIdGenerator.incrementAndGet();
    }

    public static void logWhenVoipCoreNull(String msg) {
        LogUtil.e("VOIPCALL", "VoipCore is null: " + msg);
    }

    /**
     * A null guard is only logged as a warning, so callers may pass a guard that was never
     * created.
     */
    public static void turnOnGuard(GeneralGuard guard) {
        if (guard == null) {
            TLog.w("VoipCoreUtil", "Warning: the guard is null!");
        } else {
            TLog.i("VoipCoreUtil", "turn on the guard: " + guard);
            guard.on();
        }
    }

    public static void turnOffGuard(GeneralGuard guard) {
        if (guard == null) {
            TLog.w("VoipCoreUtil", "Warning: turnOff, the guard is null!");
        } else {
            TLog.i("VoipCoreUtil", "turn off the guard: " + guard);
            guard.off(true);
        }
    }

    public static boolean isValidIpv4(String input) {
        String[] strings = input.split("\\.");
        if (strings.length == 4) {

            String[] parts = strings;
            int count = strings.length;

            for (int index = 0; index < count; ++index) {
                String s = parts[index];

                int i;
                try {
                    i = Integer.parseInt(s.trim());
                } catch (NumberFormatException e) {
                    return false;
                }

                if (i < 0 || i > 255) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public static void vibrate(Context ctx, long milliseconds) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService("vibrator");
        vibrator.vibrate(milliseconds);
    }

    /**
     * Gives one 100 ms pulse at once. When a handler is supplied, a second 100 ms pulse is posted
     * 500 ms later on that handler's thread; with a null handler only the first pulse happens.
     */
    public static void disconnectVibrate(final Context ctx, Handler handler) {
        vibrate(ctx, 100L);
        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VoipCoreUtil.vibrate(ctx, 100L);
                }
            }, 500L);
        }

    }

    /**
     * Settings.System.getInt is called without a default, so a missing setting reaches the caller
     * as SettingNotFoundException rather than as a value.
     */
    public static int getSystemSetting(Context context, String name, int defaultVal) throws Settings.SettingNotFoundException {
        int value = Settings.System.getInt(context.getContentResolver(), name);
        TLog.i("VoipCoreUtil", name + ": " + value);
        return value;
    }

    /**
     * Returns false only when the parsed version starts with "2", as in "2.6.32". A null version,
     * when nothing was read, leaves VoIP enabled.
     */
    public static boolean kernalEnableVoip() {
        boolean enable = true;
        String kernel = getKernelVersion();
        if (kernel != null && kernel.startsWith("2")) {
            enable = false;
        }
        return enable;
    }

    private static String getKernelVersion() {
        BufferedReader bufferedReader = null;
        String kernelVersion = "";

        try {
            // Every output line is appended to kernelVersion with no separator. An IOException
            // keeps whatever was read up to that point.
            Process process = Runtime.getRuntime().exec("cat /proc/version");
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isr, 8192);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                kernelVersion += line;
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // take the token following "version " as the kernel version
        String mLinuxKernal = null;
        if (!TextUtils.isEmpty(kernelVersion)) {
            String Keyword = "version ";
            int index = kernelVersion.indexOf(Keyword);
            // Example: "Linux version 4.9.112 (builder@host) ..." becomes "4.9.112 (builder@host)
            // ..." here, and the cut at the first space gives "4.9.112".
            kernelVersion = kernelVersion.substring(index + Keyword.length());
            index = kernelVersion.indexOf(" ");
            mLinuxKernal = kernelVersion.substring(0, index);
        }

        return mLinuxKernal;
    }
}
