/*
 * End-to-end Robolectric tests showing that vault actions reach CloudStandIn's storage. In the
 * first test, two pictures are hidden through MainActivity's import result, then one is deleted
 * and one renamed through FileActionHandler; after each step CloudRun.runStartedService runs the
 * queued tasks. A failed unhide must leave the queue length unchanged. CloudSyncWorker.enqueueSync
 * must carry one upload through WorkManager. picture writes a 2048-byte patterned file under DCIM
 * to be imported.
 */
package com.zenrelix.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageButton;

import com.zenrelix.photodesk.FileActionHandler;
import com.zenrelix.photodesk.VaultOperationTask;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodeskimport.data.ImageItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.CloudStandIn;
import storage.StoragePaths;

/**
 * Vault changes queue cloud tasks, and the sync service (or its WorkManager worker) runs them
 * against the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Test
    public void hiddenDeletedAndRenamedFilesReachTheServer() throws Exception {
        String account = "hal@example.com";
        CloudRun.premiumUser(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CloudRun.wifiConnected();
        // Activating the user asks for the sync service, and running it marks the account active
        // on the server.
        CloudBackupManager.getInstance().activateUser(null);
        CloudRun.runStartedService();
        assertTrue(CloudStandIn.active(account));

        // the import screen answers with two pictures to hide
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new ImageItem(picture("p1.jpg")));
        picked.add(new ImageItem(picture("p2.jpg")));
        // The result goes to MainActivity under request code 1212, with the picked items in the
        // medialist extra.
        shadowOf(main).callOnActivityResult(1212, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("medialist", picked));
        // Hiding runs off the main thread, so the wait ends only once the app has asked to start
        // the sync service.
        CloudRun.waitFor(() -> shadowOf(VaultApp.getInstance()).peekNextStartedService() != null);
        CloudSyncService service = CloudRun.runStartedService();
        File hidden1 = new File(StoragePaths.vaultRootScoped + "Import/p1.jpg");
        File hidden2 = new File(StoragePaths.vaultRootScoped + "Import/p2.jpg");
        // The server copy must equal the hidden file in the vault byte for byte.
        assertArrayEquals(Files.readAllBytes(hidden1.toPath()), Files.readAllBytes(CloudStandIn.stored(account, "/.Vault/Import/", "p1.jpg").toPath()));
        assertTrue(CloudStandIn.stored(account, "/.Vault/Import/", "p2.jpg").exists());
        // The sync ran in the foreground with notification id 1338, and afterwards the toolbar's
        // cloud button shows ic_cloud_ok.
        assertEquals(1338, shadowOf(service).getLastForegroundNotificationId());
        ImageButton cloudIcon = main.findViewById(R.id.button_cloud);
        assertEquals(R.drawable.ic_cloud_ok, shadowOf(cloudIcon.getDrawable()).getCreatedFromResId());

        // delete p1 and rename p2 through the vault's file actions
        FolderItem folder = new FolderItem(hidden1.getParent());
        FileActionHandler handler = new FileActionHandler(main, folder);
        handler.setItem(com.zenrelix.photodesk.data.MediaItem.fromFile(hidden1, 0));
        handler.performAction(R.id.delete);
        // Delete asks for confirmation first, and the positive button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        handler.setItem(com.zenrelix.photodesk.data.MediaItem.fromFile(hidden2, 0));
        handler.performAction(R.id.rename);
        Intent ask = shadowOf(main).getNextStartedActivity();
        // Rename opens a name dialog; its answer, beach, keeps the .jpg ending on the server.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("input_dialog_new_name", "beach"));
        // One service run carries out both the delete and the rename.
        CloudRun.runStartedService();
        assertFalse(CloudStandIn.stored(account, "/.Vault/Import/", "p1.jpg").exists());
        assertFalse(CloudStandIn.stored(account, "/.Vault/Import/", "p2.jpg").exists());
        assertTrue(CloudStandIn.stored(account, "/.Vault/Import/", "beach.jpg").exists());
    }

    @Test
    public void aFailedUnhideQueuesNoCloudDelete() throws Exception {
        CloudRun.premiumUser("joy@example.com");
        Robolectric.buildActivity(MainActivity.class).setup();
        File video = CloudRun.vaultFile("clips/v.mp4.idx", 100);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // a file where the Public folder should be: the move out of the vault fails
        new File(movies, "Public").createNewFile();
        // The count is taken before the unhide, so any task the unhide adds would show as a
        // difference.
        int queued = CloudBackupManager.getInstance().taskCount();
        ArrayList<com.zenrelix.photodesk.data.MediaItem> items = new ArrayList<>();
        items.add(com.zenrelix.photodesk.data.MediaItem.fromFile(video, 1));
        boolean[] finished = {false};
        // The callback only records that the operation ended, whatever its outcome.
        new VaultOperationTask(new FolderItem(movies.getPath()), items, (task, mode, aborted) -> finished[0] = true, 1).execute();
        CloudRun.waitFor(() -> finished[0]);
        // The video is still in the vault and the task count is unchanged, so no cloud delete was
        // queued.
        assertTrue(video.exists());
        assertEquals(queued, CloudBackupManager.getInstance().taskCount());
    }

    @Test
    public void workManagerWorkerRunsTheQueue() throws Exception {
        String account = "ivy@example.com";
        AppPreferences prefs = CloudRun.premiumUser(account);
        // as Android names the app's process; WorkManager runs work only in the default process
        VaultApp.getInstance().getApplicationInfo().processName = VaultApp.getInstance().getPackageName();
        // Running the androidx.startup provider initializes WorkManager before enqueueSync uses
        // it.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zenrelix.vault.androidx-startup");
        File file = CloudRun.vaultFile("trip/w.jpg", 300);
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        cbm.activateUser(null);
        cbm.queueOperation("/.Vault/trip/", "", "w.jpg", "", CloudBackupManager.uploadOperation, file.getPath(), false);
        CloudSyncWorker.enqueueSync(VaultApp.getInstance(), true);
        // The wait ends once the stored task list is empty and no sync loop is running.
        CloudRun.waitFor(() -> prefs.getTaskList().isEmpty() && !CloudSyncService.syncRunning);
        assertEquals(300, CloudStandIn.stored(account, "/.Vault/trip/", "w.jpg").length());
        // After the worker's run, the stored status is STATUS_PROGRESS.
        assertEquals(CloudSyncService.STATUS_PROGRESS, prefs.getCloudCurrentStatus());
    }

    private static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[2048];
        for (int i = 0; i < data.length; i++) {
            // The bytes depend on position and on the name's second character, so p1.jpg and
            // p2.jpg get different contents.
            data[i] = (byte) (i + name.charAt(1));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
