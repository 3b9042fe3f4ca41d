/*
 * Stream helpers for looop: a byte-for-byte comparison of a bundled asset with a file on disk, and
 * a buffered copy that the comparison also uses.
 */
package com.daltedex.looop.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileUtils {

    // true when dirPath/fileName holds the same bytes as the asset fileName
    public static boolean isEqual(Context context, String fileName, String dirPath) {
        // A missing local file returns false at once, without opening the asset.
        File file = new File(dirPath, fileName);
        if (!file.exists()) {
            return false;
        }
        // Try-with-resources closes both streams; any IOException, including an asset that does
        // not exist, gives false.
        try (InputStream asset = context.getAssets().open(fileName);
             InputStream local = new FileInputStream(file)) {
            // Both sides are read fully into memory before comparing, so the heap must hold two
            // copies of the file.
            return Arrays.equals(readAll(asset), readAll(local));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true whenever it finishes; a failure arrives as an IOException instead. Neither
     * stream is closed here.
     */
    public static boolean copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
        return true;
    }

    /**
     * Does not close the stream it reads; isEqual closes it.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        copy(is, os);
        return os.toByteArray();
    }
}
