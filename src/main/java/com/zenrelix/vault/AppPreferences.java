/*
 * Keeps the app's settings in the default SharedPreferences behind one shared instance: lock
 * method, PIN and pattern, security question, storage folders, theme and colors, cloud status and
 * space, interstitial settings and one-time flags. getInstance binds that instance to a Context on
 * every call. Each getter then looks up the default preferences for that Context and returns a
 * fixed fallback when its key is absent. Setters write through apply(), so the next getter sees
 * the new value at once while the disk write runs in the background. The class also builds shared
 * image-loader display options and holds two text markers with regex-escaped forms.
 */
package com.zenrelix.vault;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zenrelix.cloud.CloudSyncService;

import java.io.File;

public class AppPreferences {
    /**
     * Single shared instance, created lazily by either getInstance overload and never replaced
     * afterwards; only its context changes.
     */
    private static AppPreferences sInstance = null;
    /**
     * Context used for every preference lookup. It is overwritten on each getInstance call, so
     * every holder of the instance reads and writes through whichever context was passed last.
     */
    private Context mContext;
    /**
     * Built on the first getImageOptions call and reused for the rest of the process.
     */
    private static DisplayImageOptions sImageOptions = null;
    public static String LT_GT_MARKER = "<>";
    public static String STARS_MARKER = "***";
    /**
     * Same texts as the two markers above, with a backslash before each character. Used as
     * java.util.regex patterns, they match the marker text literally. For example,
     * replaceAll(ESCAPED_STARS, ...) matches "***" instead of treating * as a quantifier.
     */
    public static String ESCAPED_LT_GT = "\\<\\>";
    public static String ESCAPED_STARS = "\\*\\*\\*";

    /**
     * Returns the shared options. Images are cached in memory but not on disk, and a failed load
     * or an empty URI shows R.drawable.android. Bitmaps are drawn with corners rounded to a radius
     * of 20 pixels.
     */
    public static DisplayImageOptions getImageOptions() {
        // The first caller builds the options; later callers get the same object.
        if (sImageOptions == null) {
            sImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageOnFail(R.drawable.android)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .showImageForEmptyUri(R.drawable.android)
                    .build();
        }
        return sImageOptions;
    }

    private AppPreferences() {
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns the shared instance bound to the application context from VaultApp.getInstance().
     * Use this variant where no other context is at hand.
     */
    public static AppPreferences getInstance() {
        if (sInstance == null) {
            sInstance = new AppPreferences();
        }
        // Rebinding happens on every call, not only at creation, so a context set earlier through
        // getInstance(Context) is replaced here.
        sInstance.setContext(VaultApp.getInstance());
        return sInstance;
    }

    /**
     * Same as getInstance(), but binds the caller's context. Because the instance is shared, that
     * context stays in use for all callers until the next getInstance call.
     */
    public static AppPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPreferences();
        }
        sInstance.setContext(context);
        return sInstance;
    }

    /**
     * An install that never stored LOCK_WITH_FINGERPRINT reads true here, so fingerprint locking
     * counts as on until setLockWithFingerprint(false) is called.
     */
    public boolean isLockWithFingerprint() {
        boolean useFingerprint = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("LOCK_WITH_FINGERPRINT", true);
        return useFingerprint;
    }

    /**
     * Like every setter here, this edits the default preferences and uses apply(). The in-memory
     * value changes before this returns, while the disk write runs asynchronously and any failure
     * is not reported to the caller.
     */
    public void setLockWithFingerprint(boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("LOCK_WITH_FINGERPRINT", value);
        edit.apply();
    }

    /**
     * Returns "0000" until setPinCode stores a value; the stored string comes back exactly as
     * given, with no format check.
     */
    public String getPinCode() {
        String pinCode = PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_PIN_CODE", "0000");
        return pinCode;
    }

    public void setPinCode(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PREF_PIN_CODE", value);
        edit.apply();
    }

    /**
     * Falls back to 0 when nothing is stored. The unit is whatever setRelockTimeout was given,
     * since nothing here converts it.
     */
    public int getRelockTimeout() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_RELOCK_TIMEOUT", 0);
        return result;
    }

    public void setRelockTimeout(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_RELOCK_TIMEOUT", value);
        edit.apply();
    }

    public boolean isPremium() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_IS_PREMIUM", false);
        return result;
    }

    public void setPremium(boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_IS_PREMIUM", value);
        edit.apply();
    }

    /**
     * Returns null, not an empty string, when no account is stored, so callers need a null check.
     */
    public String getCloudAccount() {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_CLOUD_ACCOUNT", null);
        return result;
    }

    /**
     * Passing null removes the key, because SharedPreferences treats a null string as a remove.
     * getCloudAccount then returns its null fallback again.
     */
    public void setCloudAccount(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PREF_CLOUD_ACCOUNT", value);
        edit.apply();
    }

    /**
     * Each of the three security fields has its own key, and each reads as an empty string when
     * unset.
     */
    public String getSecurityQuestion() {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_SECURITY_QUESTION", "");
        return result;
    }

    public String getSecurityEmail() {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_SECURITY_EMAIL", "");
        return result;
    }

    public String getSecurityAnswer() {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_SECURITY_ANSWER", "");
        return result;
    }

    /**
     * The three security setters are independent; writing one neither clears nor validates the
     * others.
     */
    public void setSecurityQuestion(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PREF_SECURITY_QUESTION", value);
        edit.apply();
    }

    public void setSecurityEmail(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PREF_SECURITY_EMAIL", value);
        edit.apply();
    }

    public void setSecurityAnswer(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PREF_SECURITY_ANSWER", value);
        edit.apply();
    }

    /**
     * Returns the stored DEFAULT_STORAGE_LOCATION. When none is stored, it returns the path of the
     * primary external storage root, as Environment reports it at the time of this call.
     */
    public String getStorageLocation() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        File currentFolder = Environment.getExternalStorageDirectory();
        String location = currentFolder.getPath();
        File storage = new File(location);
        String result = preferences.getString("DEFAULT_STORAGE_LOCATION", location);
        return result;
    }

    /**
     * Variant with its own key, DEFAULT_STORAGE_LOCATION_NEW. Its fallback is the app-specific
     * external files directory instead of the storage root.
     */
    public String getStorageLocationNew() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String location = null;
        try {
            // getExternalFilesDir(null) returns null when shared storage is unavailable. That
            // case, and any exception here, leave location null.
            File externalFilesDir = mContext.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                location = externalFilesDir.getPath();
                File storage = new File(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the key is absent the fallback is returned as is, so the result can be null. Once a
        // value is stored, it is returned without any check that the directory exists.
        String result = preferences.getString("DEFAULT_STORAGE_LOCATION_NEW", location);
        return result;
    }

    /**
     * Writes only the older key; getStorageLocationNew reads a different key and is not affected.
     */
    public void setStorageLocation(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("DEFAULT_STORAGE_LOCATION", value);
        edit.apply();
    }

    public void setStorageLocationNew(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("DEFAULT_STORAGE_LOCATION_NEW", value);
        edit.apply();
    }

    /**
     * The task list is kept as one string under TASK_LIST; this class neither parses nor validates
     * it.
     */
    public String getTaskList() {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString("TASK_LIST", "");
        return result;
    }

    public void setTaskList(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("TASK_LIST", value);
        edit.apply();
    }

    /**
     * Returns -1 when no lock type is stored, and maps a stored 0 to 3, so 0 is never returned.
     * For example, setLockType(0) followed by getLockType() yields 3, while a stored 2 comes back
     * as 2.
     */
    public int getLockType() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_LOCK_TYPE", -1);
        if (result == 0)
            result = 3;
        return result;
    }

    public void setLockType(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_LOCK_TYPE", value);
        edit.apply();
    }

    /**
     * Unlike getLockType, a stored 0 is returned as 0 here, which is also the fallback when unset.
     */
    public int getLockTypeTemplate() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_LOCK_TYPE_TEMPLATE", 0);
        return result;
    }

    public void setLockTypeTemplate(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_LOCK_TYPE_TEMPLATE", value);
        edit.apply();
    }

    public boolean isLockNewApps() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_LOCK_NEW_APPS", false);
        return result;
    }

    public void setLockNewApps(boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_LOCK_NEW_APPS", value);
        edit.apply();
    }

    public String getUnlockPattern() {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_UNLOCK_PATTERN", "");
        return result;
    }

    public void setUnlockPattern(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("PREF_UNLOCK_PATTERN", value);
        edit.apply();
    }

    public boolean isVisiblePattern() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_VISIBLE_PATTERN", true);
        return result;
    }

    public int getViewType() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_VIEW_TYPE", 2);
        return result;
    }

    public void setViewType(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_VIEW_TYPE", value);
        edit.apply();
    }

    /**
     * Reads PREF_CURRENT_THEME (fallback 1) and returns the matching background: 1 gives bg1new,
     * and 2 to 10 give bg2 to bg10. Any other stored number, such as 0 or 11, leaves result null,
     * so callers must handle a null drawable. Resources come from VaultApp.getInstance(), not from
     * mContext.
     */
    public Drawable getThemeDrawable() {
        Drawable result = null;
        int currentTheme = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_CURRENT_THEME", 1);
        if (currentTheme == 1) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg1new);
        } else if (currentTheme == 2) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg2);
        } else if (currentTheme == 3) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg3);
        } else if (currentTheme == 4) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg4);
        } else if (currentTheme == 5) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg5);
        } else if (currentTheme == 6) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg6);
        } else if (currentTheme == 7) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg7);
        } else if (currentTheme == 8) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg8);
        } else if (currentTheme == 9) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg9);
        } else if (currentTheme == 10) {
            result = VaultApp.getInstance().getResources().getDrawable(R.drawable.bg10);
        }
        return result;
    }

    /**
     * Stores only the number, and getThemeDrawable resolves it on each call. Values outside 1 to
     * 10 are accepted here but later yield null.
     */
    public void setCurrentTheme(int currentTheme) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_CURRENT_THEME", currentTheme);
        edit.apply();
    }

    /**
     * The fallback color is resolved from the theme2 resources on every call, even when a stored
     * color exists, because Java evaluates the default argument before getInt runs.
     */
    public int getAccentColor() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("ACCENT_COLOR", androidx.core.content.ContextCompat.getColor(mContext, R.color.theme2_accent));
        return result;
    }

    public int getUnlockModeCardBgColor() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("UNLOCK_MODE_CARD_BG_COLOR", androidx.core.content.ContextCompat.getColor(mContext, R.color.theme2_unlock_mode_card_bg));
        return result;
    }

    public int getBackgroundColor() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("BACKGROUND_COLOR", androidx.core.content.ContextCompat.getColor(mContext, R.color.theme2_bg));
        return result;
    }

    /**
     * The key carries a _2 suffix and the fallback is theme2_bg_transparent2. As with the other
     * color getters, the result is a packed ARGB int.
     */
    public int getBackgroundTransparentColor() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("BACKGROUND_TRANSPARENT_COLOR_2", androidx.core.content.ContextCompat.getColor(mContext, R.color.theme2_bg_transparent2));
        return result;
    }

    // Cloud related functions

    public int getCloudCurrentStatus() {
        // A fresh install reports CloudSyncService.STATUS_PAUSED until setCloudCurrentStatus
        // stores another value.
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_CLOUD_CURRENT_STATUS", CloudSyncService.STATUS_PAUSED);
        return result;
    }

    public void setCloudCurrentStatus(int cloudCurrentStatus) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_CLOUD_CURRENT_STATUS", cloudCurrentStatus);
        edit.apply();
    }

    // End Cloud

    public boolean isUpgradeMoveFile() {
        // One-way flag: it reads false until setUpgradeMoveFileDone runs, and no method in this
        // class writes false to it.
        boolean moveFiles = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_UPGRADE_MOVE_FILE", false);
        return moveFiles;
    }

    void setUpgradeMoveFileDone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_UPGRADE_MOVE_FILE", true);
        edit.apply();
    }

    public boolean isFirstStart() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_FIRST_START", true);
        return result;
    }

    public void setFirstStart(boolean isFirstStart) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_FIRST_START", isFirstStart);
        edit.apply();
    }

    /**
     * Reads true until clearShowBreakInInfo writes false; no method in this class writes true to
     * it.
     */
    boolean isShowBreakInInfo() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_SHOW_BREAK_IN_INFO", true);
        return result;
    }

    void clearShowBreakInInfo() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_SHOW_BREAK_IN_INFO", false);
        edit.apply();
    }

    /**
     * Also one-way: it reads false until setAppIconUnhiddenAfterUpgrade writes true.
     */
    boolean isAppIconUnhiddenAfterUpgrade() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("APP_ICON_UNHIDDEN_AFTER_UPGRADE_NEW", false);
        return result;
    }

    void setAppIconUnhiddenAfterUpgrade() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("APP_ICON_UNHIDDEN_AFTER_UPGRADE_NEW", true);
        edit.apply();
    }

    /**
     * clearHideAppIcon is the only method here that writes this key, and it always writes false.
     */
    boolean isHideAppIcon() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_HIDE_APP_ICON", false);
        return result;
    }

    void clearHideAppIcon() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_HIDE_APP_ICON", false);
        edit.apply();
    }

    int getUseExitDialog() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_USE_EXIT_DIALOG", 1);
        return result;
    }

    void setUseExitDialog(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_USE_EXIT_DIALOG", value);
        edit.apply();
    }

    /**
     * Stored as an int rather than a boolean, with a fallback of 1, as for the exit-dialog and
     * close-settings values.
     */
    int getInterstitialBackFromFolder() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_INTERSTITIAL_BACK_FROM_FOLDER", 1);
        return result;
    }

    void setInterstitialBackFromFolder(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_INTERSTITIAL_BACK_FROM_FOLDER", value);
        edit.apply();
    }

    public int getInterstitialCloseDetail() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_INTERSTITIAL_CLOSE_DETAIL", 1);
        return result;
    }

    void setInterstitialCloseDetail(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_INTERSTITIAL_CLOSE_DETAIL", value);
        edit.apply();
    }

    /**
     * Falls back to 0, unlike the other interstitial values in this class, which fall back to 1.
     */
    public int getInterstitialOpenFolder() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_INTERSTITIAL_OPEN_FOLDER", 0);
        return result;
    }

    void setInterstitialOpenFolder(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_INTERSTITIAL_OPEN_FOLDER", value);
        edit.apply();
    }

    int getInterstitialCloseSettings() {
        int result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("PREF_INTERSTITIAL_CLOSE_SETTINGS", 1);
        return result;
    }

    void setInterstitialCloseSettings(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("PREF_INTERSTITIAL_CLOSE_SETTINGS", value);
        edit.apply();
    }

    /**
     * The long fallback applies whenever setCloudFreeSpace has never run. The primitive from
     * getLong is autoboxed into the returned Long.
     */
    Long getCloudFreeSpace() {
        Long result = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("PREF_CLOUD_FREE_SPACE", 5368709120L);
        return result;
    }

    public void setCloudFreeSpace(long result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("PREF_CLOUD_FREE_SPACE", result);
        edit.apply();
    }

    /**
     * Falls back to 0, so with nothing stored the used space reads as zero while the free space
     * reads as the large default above.
     */
    Long getCloudUsedSpace() {
        Long result = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("PREF_CLOUD_USED_SPACE", 0);
        return result;
    }

    public void setCloudUsedSpace(long result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("PREF_CLOUD_USED_SPACE", result);
        edit.apply();
    }

    /**
     * Reads false when unset; setInitialCloudSyncAfterDataMigration can set it either way.
     */
    public boolean isInitialCloudSyncAfterDataMigration() {
        boolean moveFiles = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PREF_INITIAL_CLOUD_SYNC_AFTER_DATA_MIGRATION", false);
        return moveFiles;
    }

    void setInitialCloudSyncAfterDataMigration(boolean result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_INITIAL_CLOUD_SYNC_AFTER_DATA_MIGRATION", result);
        edit.apply();
    }

    /**
     * Both backup settings read true when unset, so they count as on until set to false.
     */
    public boolean isVaultBackupActive() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("VAULT_BACKUP_ACTIVE", true);
        return result;
    }

    void setVaultBackupActive(boolean backupActive) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("VAULT_BACKUP_ACTIVE", backupActive);
        edit.apply();
    }

    public boolean isVaultBackupWiFi() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("VAULT_BACKUP_WI_FI", true);
        return result;
    }

    void setVaultBackupWiFi(boolean wiFi) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("VAULT_BACKUP_WI_FI", wiFi);
        edit.apply();
    }

    /**
     * Writes any string key. If a typed getter above also reads that key as a boolean, int or
     * long, that getter throws ClassCastException on its next call.
     */
    void setString(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Reads any string key with an empty-string fallback. Like the typed getters, it throws
     * ClassCastException if the key holds a non-string value.
     */
    public String getPreferenceValue(String key) {
        String result = PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
        return result;
    }
}
