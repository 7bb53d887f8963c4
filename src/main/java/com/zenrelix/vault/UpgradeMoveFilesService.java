/*
 * Moves the vault folder from its legacy path to the scoped path as a foreground service. start
 * launches it, onStartCommand posts the notification and goes foreground, then runs moveVault on a
 * new thread. moveVault walks the tree with moveFolder, records the upgrade flags and, in its
 * finally block, broadcasts a refresh and stops the service. moveFolder tries a rename for each
 * file and falls back to copyFile followed by a delete.
 */
package com.zenrelix.vault;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import storage.StoragePaths;

/**
 * Moves the vault from the legacy folder to the app's scoped folder (started on API 29), in the
 * foreground on the data-migration channel. It then marks the move done, asks for the first cloud
 * sync after it and tells MainActivity to refresh.
 */
public class UpgradeMoveFilesService extends Service {
    private static final String TAG = "UpgradeMoveFilesService";
    private final ServiceBinder binder = new ServiceBinder();

    public static void start(Context context) {
        Intent intent = new Intent(context, UpgradeMoveFilesService.class);
        // From API 26 a background app must use startForegroundService, and the service must then
        // call startForeground soon, which onStartCommand does first.
        if (Build.VERSION.SDK_INT < 26) {
            context.startService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder keeps this instance so bound clients can reach the running service.
        binder.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannelHelper.create(this).setupDataMigrationChannel();
        Notification notification = new NotificationCompat.Builder(this, "channel_03")
                .setContentTitle(getString(R.string.data_migration))
                .setContentText(getString(R.string.data_migration_text))
                .setSmallIcon(R.drawable.app_icon)
                .build();
        // Going foreground before the move starts keeps the service running through a long copy.
        startForeground(1339, notification);

        // onStartCommand runs on the main thread, so the file work goes to its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                moveVault();
            }
        }).start();
        // If the process is killed, the system does not restart the service with this intent.
        return START_NOT_STICKY;
    }

    private void moveVault() {
        try {
            String from = StoragePaths.vaultRootLegacy;
            String to = StoragePaths.vaultRootScoped;
            // If either path is unset or both are the same, nothing is moved, but the move is
            // still marked done.
            if (from != null && to != null && !from.equals(to)) {
                moveFolder(new File(from), new File(to));
            }
            AppPreferences preferences = AppPreferences.getInstance();
            // moveFolder logs and skips single files that fail, so the move can be marked done
            // while some files are left under the legacy folder.
            preferences.setUpgradeMoveFileDone();
            preferences.setInitialCloudSyncAfterDataMigration(true);
        } catch (Exception e) {
            Log.e(TAG, "moveVault err", e);
            CrashLogger.recordException(e);
        } finally {
            // Runs on success and on failure, so the view is always told to refresh and the
            // service always stops.
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("UpgradeMoveFilesService_Refresh_View"));
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Moves every file under source to the same place under target; a file that fails to move
     * stays where it was. Emptied source folders are removed.
     */
    private static void moveFolder(File source, File target) {
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        // Creates the target and any missing parents before children are moved into it.
        target.mkdirs();
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                moveFolder(child, dest);
            } else if (!child.renameTo(dest)) {
                try {
                    copyFile(child, dest);
                    child.delete();
                } catch (IOException e) {
                    Log.e(TAG, "move err: " + child, e);
                    CrashLogger.recordException(e);
                    // Removes a partial copy so the source stays the only version of the file.
                    dest.delete();
                }
            }
        }
        // File.delete removes a directory only when it is empty, so a folder still holding a
        // failed file is kept.
        source.delete();
    }

    private static void copyFile(File source, File dest) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                // The file is copied in 64 KiB chunks.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
