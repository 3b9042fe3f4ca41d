/*
 * Formats epoch milliseconds with a caller-given pattern in the default locale and time zone.
 */
package com.daltedex.telecom.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    /**
     * Builds a new formatter each call, and an invalid pattern throws IllegalArgumentException.
     */
    public static String formatTimeInMillisToDate(long timeInMillis, String dateFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        Date resultDate = new Date(timeInMillis);
        return simpleDateFormat.format(resultDate);
    }
}
