/*
 * Loads a native library by name, trying the app's native library directory first, then the system
 * loader, and finally extracting the armeabi-v7a copy of the library from the installed APK into
 * the app's data directory and loading that. Before any attempt it deletes a copy left by an
 * earlier extraction, so the fallback always writes a fresh file. The native directory comes from
 * ApplicationInfo.nativeLibraryDir via reflection, or from a "lib" folder beside the files
 * directory. Any failure of the first attempt leads to the extraction path, and if extraction
 * yields no file the first error is rethrown.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.storage.FileUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibLoadUtils {
    private static final String TAG = "LibLoadUtils";

    /**
     * Whenever this returns, it returns true: each failing path either ends in a successful load
     * from the extracted copy or throws.
     */
    public static boolean loadLibrary(String libName) {
        LogUtil.d(TAG, "loadLibrary start, libName = " + libName);
        // On Android this maps "foo" to "libfoo.so"; the empty-result branch builds the same
        // pattern by hand.
        String mapLibName = System.mapLibraryName(libName);
        if (TextUtils.isEmpty(mapLibName)) {
            mapLibName = "lib" + libName + ".so";
        }

        File so = null; //library.so
        final String nativeLibPath = getNativeDirPath();
        if (!TextUtils.isEmpty(nativeLibPath)) {
            so = new File(nativeLibPath, mapLibName);
        }
        // Removes the file an earlier fallback extracted (same name, beside the files directory),
        // so a later extraction starts clean.
        clearCopyLib(mapLibName);

        Error error = null;

        // On API 16 the library is always loaded from a copy extracted from the APK.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // Setting error here skips both direct loads and sends control straight to the
            // copy-from-APK step.
            error = new Error("API 16,force copy so");
        } else if (so != null && so.exists()) {
            try {
                LogUtil.i(TAG, "loadLibrary: so.getAbsolutePath() = " + so.getAbsolutePath());
                System.load(so.getAbsolutePath());
                LogUtil.i(TAG, "loadLibrary success from " + so.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                error = e;
                final String exceptionExtraInfo = "load native lib failed: " + so.getAbsolutePath();
                LogUtil.e(TAG, exceptionExtraInfo);
            }
        } else {
            try {
                LogUtil.d(TAG, "loadLibrary: libName = " + libName);
                System.loadLibrary(libName);
                LogUtil.d(TAG, "loadLibrary success from " + libName);
            } catch (UnsatisfiedLinkError e) {
                error = e;
                LogUtil.e(TAG, "UnsatisfiedLinkError e = " + e.getMessage());
            }
        }

        // 加载失败，直接copy so
        if (error != null) {
            // A null or empty path means extraction failed, so the error from the first attempt is
            // rethrown instead.
            String copyLibPath = copyLibFromApk(mapLibName);
            if (TextUtils.isEmpty(copyLibPath)) {
                throw error;
            }
            try {
                LogUtil.d(TAG, "loadLibrary: copyLibPath = " + copyLibPath);
                System.load(copyLibPath);
                // Clearing error is what makes the final return true and the end log show no
                // error.
                error = null;
                LogUtil.d(TAG, "loadLibrary success from copyLibPath: " + copyLibPath);
            } catch (UnsatisfiedLinkError e) {
                LogUtil.e(TAG, "copy lib failed: " + copyLibPath);
                throw e;
            }
        }

        LogUtil.d(TAG, "loadLibrary end, libName = " + libName + ", error = " + error);

        return (error == null);
    }

    /**
     * Prefers the nativeLibraryDir field, read by reflection; if the lookup or read fails, it
     * derives a path from the files directory.
     */
    private static String getNativeDirPath() {
        Context context = WalkieTalkie.getContext();
        Field field = null;
        try {
            field = ApplicationInfo.class.getField("nativeLibraryDir");
        } catch (SecurityException e) {
            TLog.e(TAG, e.getMessage());
        } catch (NoSuchFieldException e) {
            TLog.e(TAG, e.getMessage());
        }

        if (field != null) {
            try {
                return (String) field.get(context.getApplicationInfo());
            } catch (IllegalArgumentException e) {
                TLog.e(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                TLog.e(TAG, e.getMessage());
            }
        }

        File fileDir = context.getFilesDir();
        if (fileDir != null) {
            // For a files directory "<data>/files" this yields "<data>/lib".
            File file = new File(fileDir.getParentFile(), "lib");
            return file.getAbsolutePath();
        }
        return null;
    }

    private static void clearCopyLib(String mapLibName) {
        if (!TextUtils.isEmpty(mapLibName)) {
            Context context = WalkieTalkie.getContext();

            File fileDir = context.getFilesDir();
            if (fileDir == null || fileDir.getParentFile() == null) {
                return;
            }

            // Same location and name that copyLibFromApk writes to, so this deletes exactly that
            // copy.
            File newLib = new File(fileDir.getParentFile(), mapLibName);
            if (newLib.exists()) {
                newLib.delete();
            }
        }
    }

    /**
     * Looks only for the APK entry lib/armeabi-v7a/<name>; when that entry, the files directory or
     * any I/O step is missing or fails, the caught exception is dropped and null is returned.
     */
    private static String copyLibFromApk(String mapLibName) {
        if (TextUtils.isEmpty(mapLibName)) {
            return null;
        }

        Context context = WalkieTalkie.getContext();
        String filePath = context.getApplicationInfo().sourceDir;
        String newSoPath = null;
        ZipFile zipfile = null;
        InputStream is = null;

        try {
            zipfile = new ZipFile(filePath);
            ZipEntry soEntry = zipfile.getEntry("lib" + File.separator + "armeabi-v7a" + File.separator + mapLibName);

            File fileDir = null;
            if (context.getFilesDir() != null) {
                fileDir = context.getFilesDir().getParentFile();
            }

            if (soEntry != null && fileDir != null) {
                File newLib = new File(fileDir, mapLibName);
                if (newLib.exists()) {
                    newLib.delete();
                }

                is = zipfile.getInputStream(soEntry);
                FileUtils.writeToFile(newLib, is);
                // Sets mode 755 on the extracted file before System.load uses it.
                FileUtils.chmod("755", newLib.getAbsolutePath());
                // The path is reported only if the file exists after writing.
                if (newLib.exists()) {
                    newSoPath = newLib.getAbsolutePath();
                }
            }
        } catch (Exception e) {

        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (Exception e) {

                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }

        return newSoPath;
    }
}
