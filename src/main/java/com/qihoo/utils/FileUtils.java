/*
 * File-system helpers on paths and File objects that report failure as false, null or zero instead
 * of throwing. copyFile creates missing parent directories through makeDirs before streaming, and
 * getSize walks directories by recursing on itself.
 */
package com.qihoo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean makeDirs(String dirPath) {
        File dir = new File(dirPath);
        // True when the directory already exists or was created with all its parents; false when a
        // plain file holds the path or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isFileExists(String path) {
        return fileExists(path);
    }

    /** Deletes a file; false when it is missing or cannot be deleted. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /** Renames srcPath to destPath. */
    public static boolean renameFile(String destPath, String srcPath) {
        return new File(srcPath).renameTo(new File(destPath));
    }

    public static boolean copyFile(String srcPath, String destPath) {
        return copyFile(new File(srcPath), new File(destPath));
    }

    public static boolean copyFile(File src, File dest) {
        if (src == null || !src.isFile()) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null) {
            // The result is ignored; if the parent can't be made, opening the output stream throws
            // and the catch reports false.
            makeDirs(parent.getPath());
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error("FileUtils", "copyFile " + src + " -> " + dest, e);
            // A partly written destination is removed so a failed copy leaves no truncated file.
            dest.delete();
            return false;
        }
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readBytes(File file) {
        // A file above Integer.MAX_VALUE bytes can't fit one array, so it gives null before
        // anything is read.
        if (file == null || !file.isFile() || file.length() > Integer.MAX_VALUE) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the loop keeps filling from off until the
            // array is full or the stream ends.
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
            return data;
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    /** Bytes of a file, or of everything below a directory. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        // listFiles gives null when a directory can't be listed, which then counts as 0 bytes.
        // Example: a 10-byte file plus a subdirectory holding a 5-byte file gives 15.
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }
}
