/*
 * One queued cloud operation in its saved text form: toString joins the seven fields with
 * AppPreferences.LT_GT_MARKER, and CloudBackupManager.parseTask reads them back in this order.
 */
package com.zenrelix.cloud;

import com.zenrelix.vault.AppPreferences;

public class CloudTask {
    String account;
    String sourceFolder;
    String targetFolder;
    String sourceName;
    String targetName;
    String operation;
    String path;

    /**
     * A marker follows the last field too, and null fields become the text null.
     */
    @Override
    public String toString() {
        return (account + AppPreferences.LT_GT_MARKER +
                sourceFolder + AppPreferences.LT_GT_MARKER +
                targetFolder + AppPreferences.LT_GT_MARKER +
                sourceName + AppPreferences.LT_GT_MARKER +
                targetName + AppPreferences.LT_GT_MARKER +
                operation + AppPreferences.LT_GT_MARKER +
                path + AppPreferences.LT_GT_MARKER);
    }
}
