package com.daltedex.telecom.utils;

import java.util.Random;

/**
 * Small algorithms: random bytes (the fake waveform shown for an async voice message).
 */
public class AlgorithmUtils {
    /**
     * One Random shared by all callers. java.util.Random is thread-safe but not cryptographically
     * strong.
     */
    private static final Random sRandom = new Random();

    /**
     * |length| random bytes (none for a negative length).
     */
    public static byte[] genRandomBytes(int length) {
        byte[] bytes = new byte[Math.max(0, length)];
        sRandom.nextBytes(bytes);
        return bytes;
    }
}
