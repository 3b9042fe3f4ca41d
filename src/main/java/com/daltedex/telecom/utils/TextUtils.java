package com.daltedex.telecom.utils;

/**
 * String helpers of the SDK (as android.text.TextUtils has them, usable off Android too).
 */
public class TextUtils {

    /**
     * Whether |str| is null or has no characters.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Whether |a| and |b| hold the same characters (two nulls are equal).
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        // Lengths are checked first, so strings of different lengths never compare characters.
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        // Two Strings use String.equals. Other CharSequences are compared char by char, so "ab"
        // equals new StringBuilder("ab").
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tokens' strings with |delimiter| between them.
     */
    public static String join(CharSequence delimiter, Iterable<?> tokens) {
        // For example, ["a", "b"] with "," gives "a,b". A null token is written as "null", and
        // tokens itself must not be null.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object token : tokens) {
            if (!first) {
                sb.append(delimiter);
            }
            sb.append(token);
            first = false;
        }
        return sb.toString();
    }
}
