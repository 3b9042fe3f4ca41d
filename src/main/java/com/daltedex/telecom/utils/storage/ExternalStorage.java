package com.daltedex.telecom.utils.storage;

import android.content.Context;
import android.os.Environment;

import com.daltedex.telecom.WalkieTalkie;

import java.io.File;

/**
 * The SDK's directories on the external storage (the app's own external files directory).
 */
public class ExternalStorage {

    public static boolean isSdcardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getDirectory(String type) {
        // Makes the directory when it is missing.
        return getDirectory(type, true);
    }

    /**
     * The directory |type| (a relative path) on the external storage, made when |needMkdirs|; null when there is
     * no external storage or the directory can't be made.
     */
    public static File getDirectory(String type, boolean needMkdirs) {
        Context context = WalkieTalkie.getContext();
        if (context == null || !isSdcardEnable()) {
            return null;
        }
        // getExternalFilesDir can give null when the storage isn't ready, hence this second check.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            return null;
        }
        // A null type gives the root itself.
        File dir = type == null ? root : new File(root, type);
        // An existing directory is kept as it is. A plain file in the way makes mkdirs fail, which
        // gives null. Without needMkdirs the returned directory may not exist.
        if (needMkdirs && !dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}
