/*
 * Holds one static Toast tied to the application context, so the static field keeps no activity
 * alive.
 */
package com.meltetor.dolly.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast sToast;

    // 只保留一个Toast, 连续调用时替换文字
    public static void showSingleToast(Context context, String text) {
        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(text);
        }
        sToast.show();
    }
}
