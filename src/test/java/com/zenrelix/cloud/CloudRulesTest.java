/*
 * Robolectric tests of the rules CloudBackupManager and CloudSyncService rely on. The task queue
 * is stored in AppPreferences as task strings joined by "***". The tests also cover
 * stripVaultPath, which server files a restore check queues, how the task loop settles each upload
 * result, and that two concurrent runTaskLoop calls run a task only once. Each test begins with
 * CloudRun.premiumUser, which clears the queue and sets the account, so tasks never carry over
 * between tests. seed writes a file of zero bytes into CloudStandIn's storage for the account
 * under /.Vault/r/.
 */
package com.zenrelix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import standin.CloudStandIn;
import storage.StoragePaths;

/**
 * The rules the cloud jobs rest on: the stored queue, vault paths, restore decisions, result codes,
 * one task loop at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    @Test
    public void queueKeepsTaskFieldsAndOrderAndFiltersNonPremium() throws Exception {
        AppPreferences prefs = CloudRun.premiumUser("ola@example.com");
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        // The rename task's source folder is given with a /s prefix and is stored stripped to
        // /.Vault/a/, as the peek below shows, while the path stays whole.
        cbm.queueOperation("/s/.Vault/a/", "/.Vault/b/", "x.jpg", "y.jpg", CloudBackupManager.renameOperation, "/s/.Vault/a/x.jpg", false);
        cbm.queueOperation("/.Vault/c/", "", "z.jpg", "", CloudBackupManager.deleteOperation, "/s/.Vault/c/z.jpg", false);
        // Each queued task is one entry in the saved task list, and the entries are separated by
        // ***.
        assertEquals(2, prefs.getTaskList().split("\\*\\*\\*").length);

        CloudTask task = cbm.peekTask();
        assertEquals("ola@example.com", task.account);
        assertEquals("/.Vault/a/", task.sourceFolder);
        assertEquals("/.Vault/b/", task.targetFolder);
        assertEquals("x.jpg", task.sourceName);
        assertEquals("y.jpg", task.targetName);
        assertEquals(CloudBackupManager.renameOperation, task.operation);
        assertEquals("/s/.Vault/a/x.jpg", task.path);
        // parseTask and toString round-trip: parsing a task's string and printing it again gives
        // the same text.
        CloudTask again = cbm.parseTask(task.toString());
        assertEquals(task.toString(), again.toString());
        // A task string with an empty path parses to null.
        task.path = "";
        assertNull(cbm.parseTask(task.toString()));

        // Removing the head leaves the delete of z.jpg first, so the queue keeps insertion order.
        cbm.removeFirstTask();
        assertEquals("z.jpg", cbm.peekTask().sourceName);

        // Without premium the upload is not queued but the download is. The count is 2, the z.jpg
        // delete plus the d.jpg download, and the second stored entry is the download.
        prefs.setPremium(false);
        cbm.queueOperation("/.Vault/c/", "", "u.jpg", "", CloudBackupManager.uploadOperation, "/s/.Vault/c/u.jpg", false);
        cbm.queueOperation("/.Vault/c/", "", "d.jpg", "1", CloudBackupManager.downloadOperation, "http://h/files/d", false);
        assertEquals(2, cbm.taskCount());
        assertEquals(CloudBackupManager.downloadOperation, cbm.parseTask(prefs.getTaskList().split("\\*\\*\\*")[1]).operation);
    }

    @Test
    public void stripVaultPathCutsBeforeTheVaultFolderOnly() throws Exception {
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        // Everything before /.Vault is cut off. A path that already starts with /.Vault, or has no
        // /.Vault in it, comes back unchanged.
        assertEquals("/.Vault/a/b.jpg", cbm.stripVaultPath("/storage/x/.Vault/a/b.jpg"));
        assertEquals("/.Vault/a/", cbm.stripVaultPath("/.Vault/a/"));
        assertEquals("/sdcard/pics/", cbm.stripVaultPath("/sdcard/pics/"));
    }

    @Test
    public void restoreQueuesDownloadsOnlyForMissingOrChangedFilesInsideTheVault() throws Exception {
        String account = "pia@example.com";
        CloudRun.premiumUser(account);
        seed(account, "same.jpg", 100);
        seed(account, "changed.jpg", 100);
        seed(account, "missing.jpg", 100);
        // A name that climbs out with ../ must not be queued, so only two of the four seeded files
        // lead to downloads.
        seed(account, "../../../../outside.jpg", 100);
        // Locally same.jpg matches the server's 100 bytes, changed.jpg has 50 and missing.jpg is
        // absent.
        CloudRun.vaultFile("r/same.jpg", 100);
        CloudRun.vaultFile("r/changed.jpg", 50);

        CloudBackupManager cbm = CloudBackupManager.getInstance();
        // The call with (false, true) compares the server listing with the vault: changed.jpg and
        // missing.jpg are queued, and same.jpg and the ../ name are not.
        assertTrue(cbm.fetchBackupData(false, true));
        assertEquals(2, cbm.taskCount());
        CloudTask first = cbm.peekTask();
        cbm.removeFirstTask();
        CloudTask second = cbm.peekTask();
        assertEquals(CloudBackupManager.downloadOperation, first.operation);
        // The order of the two downloads is not fixed, so the names are compared as sets.
        assertEquals(new TreeSet<>(Arrays.asList("changed.jpg", "missing.jpg")), new TreeSet<>(Arrays.asList(first.sourceName, second.sourceName)));
        CloudTask missing = first.sourceName.equals("missing.jpg") ? first : second;
        // The download path ends in /files/, then the account, an underscore and the name
        // CloudStandIn gave the stored file.
        assertTrue(missing.path.endsWith("/files/" + account + "_" + CloudStandIn.stored(account, "/.Vault/r/", "missing.jpg").getName()));
    }

    @Test
    public void taskLoopFinishesOrDropsEachResultAndReportsNoSpace() throws Exception {
        String account = "quinn@example.com";
        AppPreferences prefs = CloudRun.premiumUser(account);
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        cbm.activateUser(null);
        // The three uploads are a zero-byte file, a file that does not exist and a 3000-byte file;
        // the quota of 2000 is smaller than the big file.
        File empty = CloudRun.vaultFile("t/empty.jpg", 0);
        File big = CloudRun.vaultFile("t/big.jpg", 3000);
        cbm.queueOperation("/.Vault/t/", "", "empty.jpg", "", CloudBackupManager.uploadOperation, empty.getPath(), false);
        cbm.queueOperation("/.Vault/t/", "", "gone.jpg", "", CloudBackupManager.uploadOperation, StoragePaths.vaultRootScoped + "t/gone.jpg", false);
        cbm.queueOperation("/.Vault/t/", "", "big.jpg", "", CloudBackupManager.uploadOperation, big.getPath(), false);
        CloudStandIn.quota = 2000;
        try {
            // The finally block restores the usual quota even if the run throws, because the field
            // is static and would otherwise limit later tests.
            CloudSyncService.runThisService(com.zenrelix.vault.VaultApp.getInstance(), true);
            CloudRun.runStartedService();
        } finally {
            CloudStandIn.quota = 5368709120L;
        }
        // zero file (7) and missing file with a vault (5) finish, no space (4) drops: none retried
        assertEquals(0, cbm.taskCount());
        // The no-space result is kept as the cloud status, and neither empty.jpg nor big.jpg
        // reaches the server.
        assertEquals(CloudSyncService.STATUS_NO_SPACE, prefs.getCloudCurrentStatus());
        assertFalse(CloudStandIn.stored(account, "/.Vault/t/", "empty.jpg").exists());
        assertFalse(CloudStandIn.stored(account, "/.Vault/t/", "big.jpg").exists());
    }

    @Test
    public void twoStartsAtOnceRunOneLoopAndReleaseBothWakeLocks() throws Exception {
        String account = "ray@example.com";
        CloudRun.premiumUser(account);
        CloudRun.wifiConnected();
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        cbm.activateUser(null);
        CloudRun.runStartedService();
        // The wake lock is a private static field, read by reflection. Releasing every hold first
        // means the final check sees only what these two starts leave.
        Field field = CloudSyncService.class.getDeclaredField("wakeLock");
        field.setAccessible(true);
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) field.get(null);
        while (wakeLock.isHeld()) {
            wakeLock.release(); // left by earlier tests' starts that no service ran
        }
        File a = CloudRun.vaultFile("two/a.jpg", 100);
        cbm.queueOperation("/.Vault/two/", "", "a.jpg", "", CloudBackupManager.uploadOperation, a.getPath(), false);
        int[] reports = new int[1];
        LocalBroadcastManager.getInstance(VaultApp.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports[0]++;
            }
        }, new IntentFilter(CloudSyncService.intentAction));
        // Two start requests, each of which may take the wake lock; the end of the test needs both
        // released.
        CloudSyncService.runThisService(VaultApp.getInstance(), false);
        CloudSyncService.runThisService(VaultApp.getInstance(), false);
        // each settings read waits (1 s at most) for the other loop's: both pass the running check
        // together, and a second loop would read the head task before the first has finished it
        CyclicBarrier together = new CyclicBarrier(2);
        // Overriding getSharedPreferences puts the barrier in each loop's path without changing
        // what the loop reads.
        Context app = new ContextWrapper(VaultApp.getInstance()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                try {
                    together.await(1, TimeUnit.SECONDS);
                } catch (Exception otherLoopGone) {
                    // from then on each read goes on alone
                }
                return super.getSharedPreferences(name, mode);
            }
        };
        // Both loops are called directly, each on its own thread, with the barrier context and the
        // other four arguments null.
        Thread first = new Thread(() -> CloudSyncService.runTaskLoop(app, true, null, null, null, null));
        Thread second = new Thread(() -> CloudSyncService.runTaskLoop(app, true, null, null, null, null));
        first.start();
        second.start();
        first.join();
        second.join();
        // Idling the main looper delivers the local broadcasts the loops posted before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // the task ran once: started and finished
        assertEquals(2, reports[0]);
        // The server holds all 100 bytes, and no hold on the wake lock is left.
        assertEquals(100, CloudStandIn.stored(account, "/.Vault/two/", "a.jpg").length());
        assertFalse(wakeLock.isHeld());
    }

    private static void seed(String account, String name, int size) throws Exception {
        File file = CloudStandIn.stored(account, "/.Vault/r/", name);
        // mkdirs creates any missing parent folders, including those for the ../ name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }
}
