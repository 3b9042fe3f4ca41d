package com.daltedex.telecom.utils;

import android.os.Build;

/**
 * Whether the device is an emulator, from what Build says of it.
 */
public class EmulatorDetector {

    /**
     * True as soon as any one Build field matches an emulator marker; a real device with a
     * matching field is reported as an emulator too.
     */
    public static boolean isRunOnEmulator() {
        // Only the brand test needs two fields: BRAND and DEVICE must both start with "generic".
        return startsWith(Build.FINGERPRINT, "generic")
                || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.FINGERPRINT, "emulator")
                || contains(Build.MODEL, "google_sdk")
                || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for")
                || contains(Build.MANUFACTURER, "Genymotion")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT)
                || contains(Build.HARDWARE, "goldfish")
                || contains(Build.HARDWARE, "ranchu");
    }

    /**
     * A null Build field never matches, so the checks can't throw.
     */
    private static boolean startsWith(String value, String prefix) {
        return value != null && value.startsWith(prefix);
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }
}
