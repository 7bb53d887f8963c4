package com.zenrelix.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.cloud.CloudRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.CloudStandIn;
import storage.StoragePaths;

/**
 * The storage migration moves the vault from the legacy folder to the app folder, and
 * MainActivity then runs the first cloud sync after it. Robolectric here runs SDK 35 only, so the
 * service is started directly (MainActivity starts it on API 29).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeMoveFilesServiceTest {

    @Test
    public void movesVaultToAppFolderThenSyncs() throws Exception {
        String account = "ned@example.com";
        AppPreferences prefs = CloudRun.premiumUser(account);
        CloudRun.wifiConnected();
        CloudBackupManager.getInstance().activateUser(null);
        CloudRun.runStartedService();
        File legacy = new File(StoragePaths.vaultRootLegacy + "pics/old.jpg");
        legacy.getParentFile().mkdirs();
        byte[] data = new byte[900];
        data[5] = 5;
        try (FileOutputStream out = new FileOutputStream(legacy)) {
            out.write(data);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        UpgradeMoveFilesService.start(main);
        UpgradeMoveFilesService service = Robolectric.buildService(UpgradeMoveFilesService.class,
                shadowOf(VaultApp.getInstance()).getNextStartedService()).create().startCommand(0, 1).get();
        CloudRun.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1339, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(legacy.exists());
        assertArrayEquals(data, Files.readAllBytes(new File(StoragePaths.vaultRootScoped + "pics/old.jpg").toPath()));
        assertTrue(prefs.isUpgradeMoveFile());

        // MainActivity heard the migration end and ran the sync after it
        CloudRun.waitFor(() -> shadowOf(VaultApp.getInstance()).peekNextStartedService() != null);
        CloudRun.runStartedService();
        assertEquals(900, CloudStandIn.stored(account, "/.Vault/pics/", "old.jpg").length());
        assertFalse(prefs.isInitialCloudSyncAfterDataMigration());
    }
}
