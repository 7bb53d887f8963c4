package com.zenrelix.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.VaultApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import storage.StoragePaths;
import vault.wifi.WifiMonitor;

/**
 * What the cloud tests share: the device (permissions granted, Wi-Fi connected), a
 * premium user with an account, and running the sync service the app asked Android to start.
 */
public class CloudRun {

    /**
     * Starts the stand-in, empties the queue and makes the user premium with this account. The
     * MainActivity of an earlier test is forgotten (the app keeps it in a static field).
     */
    public static AppPreferences premiumUser(String account) throws IOException {
        MainActivity.instance = null;
        // a set-up user: the wizard's permissions granted, so MainActivity asks for none
        shadowOf(VaultApp.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // ... who has just unlocked the vault
        AutoLockTimer.setEnabled(true);
        AutoLockTimer.markPaused();
        StandInServer.start(0);
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setFirstStart(false);
        prefs.setPremium(true);
        prefs.setCloudAccount(account);
        CloudBackupManager.getInstance().clearTasks();
        return prefs;
    }

    /** The device reports a connected Wi-Fi network (the receiver MainActivity registers). */
    public static void wifiConnected() {
        WifiMonitor monitor = WifiMonitor.getInstance();
        try {
            monitor.unregister();
        } catch (IllegalArgumentException registeredWithAnEarlierTestsApp) {
            // the monitor outlives the app of an earlier test
        }
        monitor.register();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        VaultApp.getInstance().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file in the vault (the API 29+ root), relative like "pics/a.jpg". */
    public static File vaultFile(String relative, int size) throws IOException {
        File file = new File(StoragePaths.vaultRootScoped + relative);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + relative.length());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Runs the CloudSyncService the app asked to start, as Android would, until it stops itself. */
    public static CloudSyncService runStartedService() throws InterruptedException {
        Intent started;
        do {
            started = shadowOf(VaultApp.getInstance()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(CloudSyncService.class.getName()));
        assertTrue("the app started no sync service", started != null);
        CloudSyncService service = Robolectric.buildService(CloudSyncService.class, started).create()
                .startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Waits (up to 30 s) for background work, running what it posts to the main thread. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
