package storage;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folders: the copies made for sharing and opening files (under the app cache,
 * reached by the FileProvider), the external cache, and a temp folder for downloads.
 */
public class AppCacheDirs {

    public static File getCacheDir(Context context) {
        return subFolder(context.getCacheDir(), "files");
    }

    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    public static File getTempDir(Context context) {
        return subFolder(context.getCacheDir(), "temp");
    }

    private static File subFolder(File parent, String name) {
        File folder = new File(parent, name);
        folder.mkdirs();
        return folder;
    }
}
