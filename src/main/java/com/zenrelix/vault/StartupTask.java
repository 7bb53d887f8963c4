/*
 * Runs once in the background after an upgrade: if the launcher icon was hidden, it is enabled
 * again and the hide flag is cleared. A stored flag keeps this from running again.
 */
package com.zenrelix.vault;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

/**
 * Start-up work kept off the main thread: once after an upgrade, a hidden launcher icon is shown
 * again.
 */
class StartupTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        AppPreferences prefs = AppPreferences.getInstance();
        // The flag is set whether or not the icon was hidden, so every later run skips this block.
        if (!prefs.isAppIconUnhiddenAfterUpgrade()) {
            if (prefs.isHideAppIcon()) {
                Context context = VaultApp.getInstance();
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, LauncherActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // Clears the hide setting so it matches the launcher component just enabled.
                prefs.clearHideAppIcon();
            }
            prefs.setAppIconUnhiddenAfterUpgrade();
        }
        return null;
    }
}
