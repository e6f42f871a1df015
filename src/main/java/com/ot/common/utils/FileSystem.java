package com.ot.common.utils;

import android.content.Context;

import java.io.File;

/**
 * Files for the Excel export. They live under the app's external files dir, which the
 * FileProvider (res/xml/file_paths, external-files-path) shares.
 */
public class FileSystem {

    /**
     * The folder dirName under the app's external files dir, made if missing; null if it cannot
     * be made.
     */
    public static File CreateDir(Context context, String dirName) {
        File dir = new File(context.getExternalFilesDir(null), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * The file fileName + ".xls" in dir; null when dir is null. jxl creates or replaces it.
     */
    public static File CreateFile(File dir, String fileName) {
        if (dir == null) {
            return null;
        }
        return new File(dir, fileName + ".xls");
    }
}
