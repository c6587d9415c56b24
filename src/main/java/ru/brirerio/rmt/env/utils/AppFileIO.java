package ru.brirerio.rmt.env.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * File helpers of the records storage.
 */
public class AppFileIO {

    /**
     * Size of the file in bytes, 0 when it is missing.
     */
    public static long FileSizeOnly(String path) {
        if (path == null)
            return 0;
        File f = new File(path);
        return f.exists() ? f.length() : 0;
    }

    public static boolean IsFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean DeleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Readable size: "512 B", "1.5 KB", "2.0 MB"; a negative size is "unknown".
     */
    public static String UserFormatFileSize(long bytes) {
        if (bytes < 0)
            return "unknown";
        if (bytes < 1024)
            return bytes + " B";
        String[] units = new String[]{"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The app's default records folder (no trailing separator).
     */
    public static String GetDefaultDirRecords(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        return base.getAbsolutePath() + File.separator + "records";
    }

    /**
     * The day's records folder: base/env/<day>/ (ends in a separator), made when missing. The
     * base is basePath when it is a writable filesystem folder, else the default folder.
     */
    public static String GetActiveDirRecords(Context context, String basePath, long unixTime) {
        String base = IsUsableDir(basePath) ? basePath : GetDefaultDirRecords(context);
        if (!base.endsWith(File.separator))
            base += File.separator;
        String dir = base + "env" + File.separator
                + com.brirerio.auxiliary.utils.AppDateTime.GetDirNameByUnixTime(unixTime) + File.separator;
        File fDir = new File(dir);
        if (!fDir.exists())
            fDir.mkdirs();
        return dir;
    }

    // A non-empty absolute path of a folder that exists (or can be made) and is writable
    private static boolean IsUsableDir(String path) {
        if (path == null || path.length() == 0)
            return false;
        File f = new File(path);
        if (!f.isAbsolute())
            return false;
        if (!f.isDirectory() && !f.mkdirs())
            return false;
        return f.canWrite();
    }
}
