/*
 * Packs a single file or a directory tree into a ZIP archive, and extracts a ZIP archive into a
 * target directory. zip opens the output stream and hands each top-level item to
 * zipFileOrDirectory, which recurses through directories and builds entry names from a "/"-joined
 * path prefix. unZip copies each file entry to disk and records the files it creates, so that when
 * deleteDest is set it can remove them if extraction fails.
 */
package com.daltedex.telecom.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
        public static void zip(String src, String dest) throws IOException {
            ZipOutputStream out = null;
            try {
                File outFile = new File(dest);
                File fileOrDirectory = new File(src);
                out = new ZipOutputStream(new FileOutputStream(outFile));
                // A plain file becomes one entry named after the file. For a directory only its
                // children are added, with an empty prefix, so the directory's own name is not in
                // the archive: for "logs" holding "a.txt" and "sub/b.txt" the entries are "a.txt"
                // and "sub/b.txt".
                if (fileOrDirectory.isFile()) {
                    zipFileOrDirectory(out, fileOrDirectory, "");
                } else {
                    File[] entries = fileOrDirectory.listFiles();
                    if (entries == null)
                        throw new IOException("Cannot list " + src);
                    for (int i = 0; i < entries.length; i++) {
                        zipFileOrDirectory(out, entries[i], "");
                    }
                }
            } catch (IOException ioe) {
                // IOExceptions are printed and not rethrown, so the caller is not told that
                // zipping failed.
                ioe.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public static boolean unZip(String zipFilePathName,
                                    String targetFilePathName, boolean deleteSrc,
                                    boolean deleteDest) {
            File srcFile = new File(zipFilePathName);
            if (!srcFile.exists())
                return false;

            InputStream in = null;
            OutputStream out = null;
            ZipFile zipFile = null;
            ArrayList<String> unzipFile = new ArrayList<String>();
            try {
                zipFile = new ZipFile(zipFilePathName);
                Enumeration<?> entryEnum = zipFile.entries();
                // Entries are copied in 1 KB chunks through this one shared buffer.
                byte[] buffer = new byte[1024];
                int length = 0;
                while (entryEnum.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) entryEnum.nextElement();
                    File destFile = new File(targetFilePathName, zipEntry.getName());
                    // Each entry must resolve, after canonicalisation, strictly inside the target
                    // directory. Appending the separator means a sibling such as "target2" does
                    // not match "target", and an entry like "../x" fails the check. A failure ends
                    // in the catch block and the method returns false.
                    if (!destFile.getCanonicalPath().startsWith(
                            new File(targetFilePathName).getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid zip entry: " + zipEntry.getName());
                    }
                    // Directory entries are skipped; the folders they need are made by mkdirs when
                    // a file inside them is written.
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    if (!destFile.exists()) {
                        File dir = destFile.getParentFile();
                        if (!dir.exists())
                            dir.mkdirs();
                        // Only files that did not already exist are recorded, so a rollback
                        // deletes these but leaves overwritten files in place.
                        unzipFile.add(destFile.getAbsolutePath());
                        destFile.createNewFile();
                    }
                    in = zipFile.getInputStream(zipEntry);
                    out = new FileOutputStream(destFile);
                    length = in.read(buffer);
                    while (length != -1) {
                        out.write(buffer, 0, length);
                        length = in.read(buffer);
                    }
                    // Streams are closed per entry; the finally block closes the last pair again,
                    // which has no further effect.
                    out.close();
                    in.close();
                }
                zipFile.close();
                if(deleteSrc && srcFile.exists()) {
                    srcFile.delete();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // With deleteDest set, the archive itself is deleted along with the files this
                    // call created.
                    if (deleteDest) {
                        srcFile.delete();
                        for (String path : unzipFile) {
                            File f = new File(path);
                            f.delete();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return false;
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                    if (zipFile != null)
                        zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private static void zipFileOrDirectory(ZipOutputStream out,
                                               File fileOrDirectory, String curPath) throws IOException {
            FileInputStream in = null;
            try {
                if (fileOrDirectory.isDirectory()) {
                    File[] entries = fileOrDirectory.listFiles();
                    if (entries == null)
                        throw new IOException("Cannot list " + fileOrDirectory);
                    for (int i = 0; i < entries.length; i++) {
                        // The prefix grows by one directory name per level, so "sub" inside a root
                        // item "logs" yields entry names beginning "logs/sub/". Empty directories
                        // produce no entry.
                        zipFileOrDirectory(out, entries[i], curPath
                                + fileOrDirectory.getName() + "/");
                    }
                } else {
                    int bytes_read = 0;
                    final int MAX_BUFFER = 4 * 1024;
                    byte[] buffer = new byte[MAX_BUFFER];
                    in = new FileInputStream(fileOrDirectory);
                    ZipEntry entry = new ZipEntry(curPath + fileOrDirectory.getName());
                    out.putNextEntry(entry);
                    while ((bytes_read = in.read(buffer)) != -1)
                        out.write(buffer, 0, bytes_read);
                    // Ends the entry before the next putNextEntry call starts another.
                    out.closeEntry();
                }
            } catch (IOException ioe) {
                // Errors are caught per file or directory, so a failure is printed and the walk
                // continues with the next sibling.
                ioe.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
}
