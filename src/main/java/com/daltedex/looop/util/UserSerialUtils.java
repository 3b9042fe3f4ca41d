package com.daltedex.looop.util;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;

public class UserSerialUtils {

    // serial number of the Android user the app runs as ("0" for the owner)
    public static String getUserSerial(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Without a UserManager this returns an empty string, which callers must tell apart from a
        // real serial.
        if (userManager == null) {
            return "";
        }
        return String.valueOf(userManager.getSerialNumberForUser(Process.myUserHandle()));
    }
}
