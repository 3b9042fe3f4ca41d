/*
 * Most methods first answer false, null or 0 for null arguments or missing files. They then do the
 * work inside try/finally, catch the IOException into the log, and close streams through close,
 * which swallows close errors. Bytes move through copy in 8192-byte chunks. Every writer first
 * makes the parent directories with makeParentDirs. copyFile(File, File) opens the source and
 * delegates to writeToFile, and copyFiles recurses over directories on top of it.
 * readBytesFromFile is the read path shared by getFileBuffer and readAudioBytesFromFile.
 */
package com.daltedex.telecom.utils.storage;

import com.daltedex.telecom.tools.debug.TLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the SDK. They report failures in the log and through their result, never by throwing.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Chunk size of copy and truncateFileFromEnd; files of any size pass through in pieces this
     * large.
     */
    private static final int BUFFER_SIZE = 8192;

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * The length of the file at |path|, 0 when there is none.
     */
    public static long getFileLength(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // A directory or a missing path both give 0.
        return file.isFile() ? file.length() : 0;
    }

    /**
     * The content of the file at |path|, null when it can't be read.
     */
    public static byte[] getFileBuffer(String path) {
        return path == null ? null : readBytesFromFile(new File(path));
    }

    public static byte[] readBytesFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The initial capacity is only a hint; the stream is read to its end whatever length
            // was reported.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            copyFile(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The recorded audio kept in |file|; null when there is none (no file, or an empty one).
     */
    public static byte[] readAudioBytesFromFile(File file) {
        byte[] bytes = readBytesFromFile(file);
        // An empty file counts as no recording: a 0-byte file gives null, not an empty array.
        return bytes == null || bytes.length == 0 ? null : bytes;
    }

    /**
     * The lines of |file|, null when it can't be read.
     */
    public static List<String> readStringsFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            // Decodes as UTF-8 whatever the platform default; readLine drops the line endings.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return null;
        } finally {
            close(reader);
        }
    }

    public static boolean writeByteArrayToFile(File file, byte[] bytes) {
        // Parent directories are made before opening, so a file in a missing directory can still
        // be written.
        if (file == null || bytes == null || !makeParentDirs(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the file ends up holding exactly
            // these bytes.
            out = new FileOutputStream(file);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean writeStringToFile(File file, String content, boolean append) {
        if (file == null || content == null || !makeParentDirs(file)) {
            return false;
        }
        Writer writer = null;
        try {
            // append true adds to the end, false replaces the content; FileWriter encodes with the
            // platform default charset.
            writer = new FileWriter(file, append);
            writer.write(content);
            return true;
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return false;
        } finally {
            close(writer);
        }
    }

    /**
     * Writes each string of |contents| as a line of |file|.
     */
    public static boolean writeStringsToFile(File file, List<String> contents, boolean append) {
        if (contents == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : contents) {
            // Every line gets a trailing newline, the last one too: [a, b] writes "a\nb\n". An
            // empty list writes nothing but still creates or, without append, empties the file.
            sb.append(line).append('\n');
        }
        return writeStringToFile(file, sb.toString(), append);
    }

    /**
     * Writes what |in| holds into |file| (|in| is left open).
     */
    public static boolean writeToFile(File file, InputStream in) {
        if (file == null || in == null || !makeParentDirs(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The stream is read to its end; closing in stays the caller's job.
            copy(in, out);
            return true;
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Copies the file |src| to |dst|; nothing happens when |src| is no file.
     */
    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // Failures inside writeToFile come back as false. The IOException caught here comes
            // from opening src.
            return writeToFile(dst, in);
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * Copies what is left in |in| into |out| (both are left open).
     */
    public static void copyFile(InputStream in, ByteArrayOutputStream out) throws IOException {
        // Collects into memory with the same loop as copy; readBytesFromFile uses it.
        copy(in, out);
    }

    /**
     * Copies |files| (directories with what they hold) into the directory |dstDir|.
     */
    public static boolean copyFiles(File[] files, File dstDir) {
        // The destination directory is made when missing; if it can't be made, nothing is copied.
        if (files == null || dstDir == null || (!dstDir.isDirectory() && !dstDir.mkdirs())) {
            return false;
        }
        boolean success = true;
        for (File file : files) {
            File dst = new File(dstDir, file.getName());
            if (file.isDirectory()) {
                // listFiles gives null for an unreadable directory, and the recursive call then
                // returns false for it.
                success &= copyFiles(file.listFiles(), dst);
            } else {
                // &= keeps going after a failed item, so one bad file doesn't stop the rest; the
                // result is false if any item failed.
                success &= copyFile(file, dst);
            }
        }
        return success;
    }

    public static boolean deleteFile(File file) {
        // A missing file gives false, the same as one that couldn't be deleted.
        return file != null && file.exists() && file.delete();
    }

    /**
     * Deletes |dir| and everything in it.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // Children go first because File.delete only removes empty directories. Their results are
        // ignored, but any child left behind makes the final delete return false.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Keeps only the last |maxLength| bytes of the file at |path| (the newest part of a log).
     */
    public static boolean truncateFileFromEnd(String path, int maxLength) {
        if (path == null || maxLength < 0) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile() || file.length() <= maxLength) {
            // Nothing to cut when the file fits: a 100-byte file with maxLength 200 stays as is
            // and gives true, and a missing path gives false.
            return file.isFile();
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // The kept tail is moved to the front in place. For example, a 20000-byte file with
            // maxLength 10000 starts reading at 10000 and writing at 0. The read position always
            // stays ahead of the write position, so every byte is read before its place is
            // overwritten.
            long from = raf.length() - maxLength;
            byte[] buffer = new byte[BUFFER_SIZE];
            long readPos = from;
            long writePos = 0;
            int read;
            while (true) {
                raf.seek(readPos);
                read = raf.read(buffer);
                if (read <= 0) {
                    break;
                }
                raf.seek(writePos);
                raf.write(buffer, 0, read);
                readPos += read;
                writePos += read;
            }
            // Cuts off the old copy of the tail left behind the moved bytes.
            raf.setLength(maxLength);
            return true;
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return false;
        } finally {
            close(raf);
        }
    }

    /**
     * Gives the file at |path| the octal permissions |mode| ("755"): those of the owner, and those of all the
     * others (Java's File can't tell the group from the others).
     */
    public static boolean chmod(String mode, String path) {
        // Three or four octal digits; with four, as in "0755", only the last three count.
        if (mode == null || path == null || !mode.matches("[0-7]{3,4}")) {
            TLog.w(TAG, "chmod: invalid mode=[%s] or path=[%s]", mode, path);
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        // Only the owner digit and the last (others) digit are used; the middle group digit is
        // ignored.
        String digits = mode.substring(mode.length() - 3);
        int owner = digits.charAt(0) - '0';
        int others = digits.charAt(2) - '0';
        // Everything is cleared for everybody first; & instead of && runs all three calls even
        // when one fails. Each permission is then granted if the owner or the others have it, and
        // owner-only unless the others have it. For example, "750" gives read, write and execute
        // to the owner only, while "604" gives read to all and write to the owner only.
        boolean ok = file.setReadable(false, false) & file.setWritable(false, false) & file.setExecutable(false, false);
        ok &= file.setReadable((owner & 4) != 0 || (others & 4) != 0, (others & 4) == 0);
        ok &= file.setWritable((owner & 2) != 0 || (others & 2) != 0, (others & 2) == 0);
        ok &= file.setExecutable((owner & 1) != 0 || (others & 1) != 0, (others & 1) == 0);
        return ok;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Reads until end of stream; a read of 0 bytes just loops again.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static boolean makeParentDirs(File file) {
        // The absolute path gives a bare file name its parent (the working directory); a null
        // parent is a root and needs nothing made.
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are dropped because the caller's result is already decided.
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
