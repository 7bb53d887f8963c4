package media;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrelix.vault.VaultApp;

/**
 * Media listing settings, kept in the default preferences.
 */
public class MediaPrefs {
    public static final MediaPrefs INSTANCE = new MediaPrefs();

    private MediaPrefs() {
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance());
    }

    /**
     * 0 name ascending, 1 name descending, 2 date ascending, 3 date descending.
     */
    public int getSortOrder() {
        return prefs().getInt("PREF_MEDIA_SORT_ORDER", 0);
    }

    public boolean isIncludeVideos() {
        return prefs().getBoolean("PREF_MEDIA_INCLUDE_VIDEOS", true);
    }
}
