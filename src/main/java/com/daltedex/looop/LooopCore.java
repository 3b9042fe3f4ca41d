/*
 * Copies the bundled host list and http list files from the app's assets into its private files
 * directory when FileUtils.isEqual reports either file differs from the copy at the assist's
 * config path. sendStart runs the whole check-and-copy step in one pass. The assist is kept in a
 * static field, so each new LooopCore replaces it for every instance. For the http list only, an
 * existing local file is kept when its JSON "version" field is higher than the bundled asset's,
 * and other existing files are deleted before being rewritten.
 */
package com.daltedex.looop;

import android.content.Context;
import android.util.Log;

import com.daltedex.looop.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class LooopCore {
    public static final String CONFIG_FILE = "hostlist.pb.data";
    public static final String HTTP_FILE = "httplist.pb.data";

    public static final String CONFIG_PUSH_FILE = "hostlist.pb.data.push";
    public static final String HTTP_PUSH_FILE = "httplist.pb.data.push";

    /**
     * Static and shared by all instances; the constructor overwrites it, so the most recently
     * built LooopCore decides which config path is used.
     */
    private static AbsLooopAssist sAssist;

    private static final String TAG = "LooopCore";
    private Context mContext;

    LooopCore(Context context, AbsLooopAssist assist) {
        mContext = context;
        sAssist = assist;
    }

    void sendStart() {
        updateLooopFile();
    }

    private void updateLooopFile() {
        Log.i(TAG, "Update files!");
        if (needUpdate()) {
            Log.i(TAG, "Update files!");
            // Uses the non-short-circuit & so both files are copied even if the first copy fails;
            // res is true only when both succeed.
            boolean res = copyFileToData(CONFIG_FILE) & copyFileToData(HTTP_FILE);
            Log.i(TAG, "copy result: " + res);
        } else {
            Log.i(TAG, "No need update files.");
        }
    }

    private boolean needUpdate() {
        // An update is needed if either file fails FileUtils.isEqual; both checks pass the same
        // getConfigPath() value.
        return !FileUtils.isEqual(mContext, CONFIG_FILE, sAssist.getConfigPath())
                || !FileUtils.isEqual(mContext, HTTP_FILE, sAssist.getConfigPath());
    }

    /**
     * Returns true only when the asset was written to the files directory. It returns false when
     * an IOException occurs or when the existing http list is newer than the bundled one.
     */
    private boolean copyFileToData(String filename) {
        boolean succ;
        OutputStream os = null;
        InputStream is = null;
        try {
            File oldFile = new File(mContext.getFilesDir(), filename);
            if (oldFile.exists()) {

                // only the http list is version-checked; other existing files are replaced
                if (filename == HTTP_FILE) {
                    Log.i(TAG, "path1:" + mContext.getFilesDir() + ", path2:" + mContext.getFilesDir().getAbsolutePath());
                    // check version, 检测文件的版本号,是一个 JsonObject
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(mContext.getFilesDir().getAbsolutePath()+"/"+filename)));
                    String line;
                    StringBuffer sb = new StringBuffer();
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    bufferedReader.close();
                    // Holds the version read from the existing file in the files directory; a
                    // missing field or content that is not valid JSON leaves it at 0.
                    int currentVersion = 0;
                    try {
                        currentVersion = new JSONObject(sb.toString()).optInt("version", 0);
                    }
                    catch (Exception e){
                    }
                    is = mContext.getAssets().open(filename);

                    // Lines are joined with no separator, which is harmless for JSON parsing but
                    // means the string is not a byte-exact copy of the asset.
                    bufferedReader = new BufferedReader(new InputStreamReader(is));
                    sb = new StringBuffer();
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    bufferedReader.close();
                    int oldVersion = 0;
                    try {
                        oldVersion = new JSONObject(sb.toString()).optInt("version", 0);
                    }
                    catch (Exception e) {
                    }

                    // Example: a local file with {"version":5} and an asset with {"version":3}
                    // gives currentVersion 5 and oldVersion 3, so the method returns false and the
                    // local file stays.
                    Log.i(TAG, "current version:"+currentVersion+",old:"+oldVersion);
                    // keep the local file when it is newer than the bundled one
                    if (oldVersion<currentVersion) {
                        // The finally block still runs and closes is, which the reader above has
                        // already closed.
                        return false;
                    }
                }else {
                    oldFile.delete();
                }

            }
            // MODE_PRIVATE overwrites any existing file, so an http list that reaches this point
            // is replaced without an explicit delete.
            os = mContext.openFileOutput(filename, Context.MODE_PRIVATE);

            Log.i(TAG, "file input address: "+sAssist.getConfigPath() + "/" + filename);
            is = mContext.getAssets().open(filename);
            // The copy helper's result becomes the method's return value unless an IOException is
            // thrown first.
            succ = FileUtils.copy(is, os);
        } catch (IOException e) {
            succ = false;
            e.printStackTrace();
        } finally {
            // Close failures are only printed and do not change succ.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return succ;
    }
}
