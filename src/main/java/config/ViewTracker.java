package config;

import com.zenrelix.vault.CrashLogger;

/**
 * Leaves the shown folder view mode as a breadcrumb in crash reports.
 */
public final class ViewTracker {

    public static void setFolderViewMode(int mode) {
        CrashLogger.log("folder view mode " + mode);
    }
}
