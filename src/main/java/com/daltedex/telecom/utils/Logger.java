/*
 * Appends a one-line record of a method call and its parameters to a fixed-name file at the root
 * of external storage, named for auto-test logging. generateLog formats the text and printToFile
 * writes it.
 */
package com.daltedex.telecom.utils;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Logger {

    public static final String AUTO_TEST_LOG_FILE_NAME = "auto_test_log_real.txt";

    /**
     * Builds "name(k1=v1,k2=v2)" plus the platform line separator, keeping the map's insertion
     * order; for "call" with {a=1, b=2} this gives "call(a=1,b=2)", and an empty map gives
     * "call()".
     */
    private static String generateLog(@NonNull String methodName, @NonNull LinkedHashMap<String, String> map) throws IllegalArgumentException {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(methodName);
        if (TextUtils.isEmpty(methodName) || map == null) {
            throw new IllegalArgumentException();
        } else {
            sBuilder.append("(");
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                String params = String.format("%s=%s,", key, value);
                sBuilder.append(params);
            }
            // With a non-empty map the text ends in the comma after the last pair, so removing the
            // last comma leaves the list without a trailing separator.
            int lastCommaIndex = sBuilder.lastIndexOf(",");
            if (lastCommaIndex != -1) {
                // 删掉最后一个逗号
                sBuilder.deleteCharAt(lastCommaIndex);
            }
            sBuilder.append(")");
        }
        return sBuilder.toString() + System.getProperty("line.separator");
    }

    public static void printToFile(@NonNull String methodName, @NonNull LinkedHashMap<String, String> map) {
        String logStr = null;
        try {
            logStr = generateLog(methodName, map);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("Logger", "null method name or params");
        }
        String logFilePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator + AUTO_TEST_LOG_FILE_NAME;
        FileUtils.writeStringToFile(new File(logFilePath), logStr, true);
    }
}
