package com.tuya.sdk.panel.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    /**
     * Writes the bytes to the file, making its folder; false when that fails.
     */
    public static boolean byteToFile(byte[] bytes, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Fails only when the folder is missing and cannot be made.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Overwrites an existing file; the stream is closed in every case.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles is null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures are ignored, so some files may remain.
        file.delete();
    }

    /**
     * Deletes one file; true when it is gone.
     */
    public static boolean deleteFileSafely(File file) {
        if (file == null) {
            return false;
        }
        // Also true when the file never existed.
        return file.delete() || !file.exists();
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    public static String readTxtFile(String path) {
        try {
            // The whole file is read into memory; a null path throws instead of returning null.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Moves a file or folder to a new path, replacing what stands there.
     */
    public static boolean renameFilePath(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        if (!src.exists()) {
            return false;
        }
        // The target is removed first; if the rename then fails, the old target is already gone.
        delete(dest);
        return src.renameTo(dest);
    }
}
