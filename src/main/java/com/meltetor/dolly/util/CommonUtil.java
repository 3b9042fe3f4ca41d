/*
 * Converts dp to px using system density. For example, 10 dp at density 1.5 gives 15.
 */
package com.meltetor.dolly.util;

import android.content.res.Resources;

public class CommonUtil {
    public static int dip2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
