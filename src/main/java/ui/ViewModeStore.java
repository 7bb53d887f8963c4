/*
 * Holds the mode in a single enum instance, reads it lazily and writes through on every change.
 */
package ui;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenrelix.vault.VaultApp;

/**
 * The content view mode of the import picker, kept in the default preferences.
 */
public enum ViewModeStore {
    INSTANCE;

    private static final String KEY = "PREF_IMPORT_VIEW_MODE";
    /**
     * Null until the first read, so the preference is loaded at most once per process.
     */
    private Integer mode;

    public int getMode() {
        if (mode == null) {
            mode = PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance()).getInt(KEY, 0);
        }
        return mode;
    }

    public void setMode(Context context, int mode) {
        this.mode = mode;
        // The memory copy changes at once, while apply writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, mode).apply();
    }
}
