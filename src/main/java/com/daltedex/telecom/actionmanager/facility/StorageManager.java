/*
 * Resolves directories and files for named storage areas such as playback and log. It prefers
 * external storage and falls back to the app's internal files directory. Public lookups ask
 * ExternalStorage first and switch to the internal fallback when the SD card is reported unusable
 * or no directory comes back. The fallback creates the subdirectory and, if that fails, returns
 * the internal root itself.
 */
package com.daltedex.telecom.actionmanager.facility;

import android.content.Context;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.storage.ExternalStorage;

import java.io.File;

public class StorageManager {

    private static final String TAG = StorageManager.class.getSimpleName();

    private static StorageManager sInstance = null;

    /**
     * 外部调用统一使用的单例函数
     *
     * @return 单例
     */
    public static synchronized StorageManager getInst() {
        if (sInstance == null) {
            sInstance = new StorageManager();
        }
        return sInstance;
    }

    public File getDirectory(String type) {
        return getDirectory(type, true);
    }

    /**
     * needMkdirs only affects the external lookup; the internal fallback always tries to create
     * its directory. The fallback is used whenever the SD card is reported disabled, even if
     * ExternalStorage returned a directory.
     */
    public File getDirectory(String type, boolean needMkdirs) {
        File dirFile = ExternalStorage.getDirectory(type, needMkdirs);
        if (!ExternalStorage.isSdcardEnable() || dirFile == null) {
            dirFile = getDirFromInternalStorage(type);
        }
        return dirFile;
    }

    public File getRootDirForPlayback() {
        return getDirInPlayback(null);
    }

    /**
     * A null dirName gives the playback root; otherwise the name is joined below it, so "abc"
     * becomes "playback" + separator + "abc". Unlike getDirectory, this also falls back when the
     * external directory does not exist yet.
     */
    public File getDirInPlayback(String dirName) {
        String relativeDirPath = "playback";
        if (dirName != null) {
            relativeDirPath = String.format("%s%s%s", relativeDirPath, File.separator, dirName);
        }
        File dirFile = ExternalStorage.getDirectory(relativeDirPath);
        if (!ExternalStorage.isSdcardEnable() || dirFile == null || !dirFile.exists()) {
            dirFile = getDirFromInternalStorage(relativeDirPath);
        }
        return dirFile;
    }

    /**
     * Only builds a File object inside the playback directory, which is created when missing; the
     * file itself is not created here.
     */
    public File getPlaybackIndexFile(String fileName) {
        File dirFile = getDirectory("playback");
        String filePath = dirFile.getAbsolutePath() + File.separator + fileName;
        return new File(filePath);
    }

    /**
     * Same as the playback index file, but under the "log" directory.
     */
    public File getLogFile(String fileName) {
        File dirFile = getDirectory("log");
        String filePath = dirFile.getAbsolutePath() + File.separator + fileName;
        return new File(filePath);
    }

    /**
     * 当在 SD 卡中无法直接读写文件时，需要用到内部的存储空间
     *
     * @param typeDir 子系统名
     * @return 其中的一个子目录
     */
    private File getDirFromInternalStorage(String typeDir) {
        String parentDirPath = getPathInInternalStorage(typeDir);
        File parentDir = new File(parentDirPath);
        boolean isSuccess = true;
        // A plain file sitting at the target path is deleted first, so mkdirs can make a directory
        // with that name.
        if (!parentDir.exists() || !parentDir.isDirectory()) {
            if (parentDir.exists() && !parentDir.isDirectory()) {
                parentDir.delete();
            }
            isSuccess = parentDir.mkdirs();
        }
        TLog.d(TAG, "use internal storage for " + typeDir + ", success = " + isSuccess);
        // If the subdirectory could not be made, the internal files root is returned instead, so
        // this method never returns null.
        if (!isSuccess) {
            parentDir = getInternalStorageRootPath();
        }
        return parentDir;
    }

    /**
     * 需要用到内部的存储空间时，想要的目录名称
     *
     * @param type 相对于内部存储根目录的子路径
     * @return 合适的路径
     */
    private String getPathInInternalStorage(String type) {
        Context context = WalkieTalkie.getContext();
        String rootPath = "";
        if (context != null) {
            File fileDir = context.getFilesDir();
            if (fileDir != null) {
                rootPath = fileDir.getAbsolutePath();
            }
        }
        // When no context or files directory is available, the root part stays empty and only the
        // separator and type remain.
        return String.format("%s%s%s", rootPath, File.separator, type);
    }

    /**
     * 获取内部的存储空间的根目录
     *
     * @return 根目录，取不到时为空路径
     */
    private File getInternalStorageRootPath() {
        Context context = WalkieTalkie.getContext();
        String rootPath = "";
        if (context != null) {
            File fileDir = context.getFilesDir();
            if (fileDir != null) {
                rootPath = fileDir.getAbsolutePath();
            }
        }
        return new File(rootPath);
    }
}
