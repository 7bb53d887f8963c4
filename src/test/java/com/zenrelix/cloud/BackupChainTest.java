package com.zenrelix.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.CloudStandIn;
import storage.StoragePaths;

/**
 * The backup chain restores what only the server has, then uploads what only the phone has, and
 * ends; a later upload check uploads again what the server lost.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupChainTest {

    @Test
    public void restorePassThenUploadPassThenTheChainEnds() throws Exception {
        String account = "lou@example.com";
        CloudRun.premiumUser(account);
        CloudRun.wifiConnected();
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        cbm.activateUser(null);
        CloudRun.runStartedService();
        // backed up from another phone: only on the server
        byte[] old = "picture from the old phone".getBytes("UTF-8");
        Files.write(CloudStandIn.stored(account, "/.Vault/old/", "a.jpg").toPath(), old);
        // only on this phone
        File fresh = CloudRun.vaultFile("new/b.jpg", 700);

        cbm.startBackupTask();
        CloudRun.waitFor(() -> !cbm.syncRunning);
        CloudRun.runStartedService();

        assertArrayEquals(old, Files.readAllBytes(new File(StoragePaths.vaultRootScoped + "old/a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(fresh.toPath()), Files.readAllBytes(CloudStandIn.stored(account, "/.Vault/new/", "b.jpg").toPath()));
        assertEquals(0, cbm.taskCount());

        // the server loses b.jpg after a check that listed it: the next check queues it again
        assertTrue(cbm.fetchBackupData(true, false));
        assertEquals(0, cbm.taskCount());
        CloudStandIn.stored(account, "/.Vault/new/", "b.jpg").delete();
        assertTrue(cbm.fetchBackupData(true, false));
        assertEquals(1, cbm.taskCount());
    }
}
