/*
 * Both root paths live in static fields. init computes them once and registers a listener that
 * computes them again whenever either storage-location preference key changes. Callers should read
 * getDefaultPath or the fields only after init. playVideo is separate and shares no state with the
 * paths.
 */
package storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenrelix.vault.AppPreferences;

import java.io.File;

import app.util2.FileUriHelper;

/**
 * The vault's root folders, "<storage location>/.Vault/", under the locations kept in
 * AppPreferences: vaultRootScoped for API 29 and later, vaultRootLegacy below. Both end with "/"
 * and follow a change of the stored locations.
 */
public class StoragePaths {
    private static final String VAULT_FOLDER = "/.Vault/";

    public static String vaultRootScoped;
    public static String vaultRootLegacy;

    /**
     * Held in a static field because SharedPreferences keeps registered listeners only weakly.
     * Without a strong reference the listener could be collected and the paths would stop
     * following changes.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener locationListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    if ("DEFAULT_STORAGE_LOCATION".equals(key) || "DEFAULT_STORAGE_LOCATION_NEW".equals(key)) {
                        refresh();
                    }
                }
            };

    public static void init(Context context) {
        // Runs first, so the paths are set even if the preferences never change.
        refresh();
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(locationListener);
    }

    private static void refresh() {
        vaultRootScoped = vaultRoot(AppPreferences.getInstance().getStorageLocationNew());
        vaultRootLegacy = vaultRoot(AppPreferences.getInstance().getStorageLocation());
    }

    private static String vaultRoot(String location) {
        // A location of "/storage/emulated/0" gives "/storage/emulated/0/.Vault/". A null location
        // leaves the root null, not "null/.Vault/".
        return location == null ? null : location + VAULT_FOLDER;
    }

    public static String getDefaultPath() {
        // Chooses by the running API level: 29 (Q) or later reads the scoped root, anything lower
        // reads the legacy root. Either may be null if its location is unset.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? vaultRootScoped : vaultRootLegacy;
    }

    /**
     * Hands a vault video to a player app through the app's FileProvider.
     */
    public static void playVideo(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = FileUriHelper.getSafeUri(activity, "com.zenrelix.vault.fileprovider", new File(path));
        // If no content URI can be made for the file, nothing is started.
        if (data == null) {
            return;
        }
        intent.setDataAndType(data, "video/*");
        // Without this grant the player could not read the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Falls back to a chooser with an empty title when no activity takes the direct
            // intent.
            activity.startActivity(Intent.createChooser(intent, ""));
        }
    }
}
