/*
 * Builds a shareable content Uri for a file, with a fallback when FileProvider rejects the path.
 * Before N the plain file Uri is returned. On N and later the file is copied into the app cache
 * directory and a provider Uri is made for the copy, or null is returned if the copy fails.
 */
package app.util2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenrelix.photodesk.VaultFileUtil;
import com.zenrelix.vault.CrashLogger;

import storage.AppCacheDirs;

import java.io.File;
import java.io.IOException;

public class FileUriHelper {
    public static Uri getSafeUri(Context context, String authority, File file) {
        try {
            return FileProvider.getUriForFile(context, authority, file);
        } catch (IllegalArgumentException e) {
            CrashLogger.recordException(e);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.w(FileUriHelper.class.getSimpleName(), "Returning Uri.fromFile to avoid 'external-path' bug for pre-N devices", e);
                return Uri.fromFile(file);
            } else {
                Log.w(FileUriHelper.class.getSimpleName(), "ANR Risk -- Copying the file to cache to avoid 'external-path' bug for N+ devices", e);
                File cacheDir = AppCacheDirs.getCacheDir(context.getApplicationContext());
                // The copy keeps the source's name, so two files with the same name share one
                // cache path.
                File copiedFile = new File(cacheDir.getAbsolutePath(), file.getName());
                VaultFileUtil.trimCache();
                try {
                    VaultFileUtil.copyFile(file, copiedFile);
                    Log.i(FileUriHelper.class.getSimpleName(), "Completed Android N+ file copy" +
                            ". Attempting to return the cached file");
                    // This is not covered by the IllegalArgumentException handler, so a rejection
                    // of the cache path propagates to the caller.
                    return FileProvider.getUriForFile(context,authority, copiedFile);
                } catch (IOException ce) {
                    Log.e(FileUriHelper.class.getSimpleName(), "Failed to copy the file", ce);
                    CrashLogger.recordException(ce);
                } catch (java.lang.OutOfMemoryError ooe) {
                    Log.e(FileUriHelper.class.getSimpleName(), "Failed to copy the file - OutOfMemoryError", ooe);
                    CrashLogger.recordException(ooe);
                }
                return null;
            }
        }
    }

}
