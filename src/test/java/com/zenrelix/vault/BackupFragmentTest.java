/*
 * Checks the Backup tab after one upload has completed against the cloud backend. CloudRun sets up
 * a premium account and Wi-Fi and runs the started backup service. The upload's answer supplies
 * the used and free space, and the tab shows them when it is selected. Clicking its two switches
 * writes the backup preferences.
 */
package com.zenrelix.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.format.Formatter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.cloud.CloudRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The Backup tab shows the account and the server's space figures when it is shown, and
 * its switches set the backup settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {

    @Test
    public void tabShowsAccountAndSpaceAndSetsSwitches() throws Exception {
        // Keeps the preferences object so the switch effects can be read afterwards.
        AppPreferences prefs = CloudRun.premiumUser("kim@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a first backup: the server's answer carries the space figures
        CloudRun.wifiConnected();
        File file = CloudRun.vaultFile("docs/k.jpg", 4000);
        CloudBackupManager cbm = CloudBackupManager.getInstance();
        // A null argument is passed here; the tests do not depend on what it activates beyond the
        // user.
        cbm.activateUser(null);
        // Queues one upload of the 4000-byte vault file, and runStartedService runs the service
        // that sends it, so the server's reply carries the space figures.
        cbm.queueOperation("/.Vault/docs/", "", "k.jpg", "", CloudBackupManager.uploadOperation, file.getPath(), false);
        CloudRun.runStartedService();

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("Account: kim@example.com", ((TextView) main.findViewById(R.id.backup_account)).getText().toString());
        assertEquals("Used: " + Formatter.formatFileSize(main, 4000), ((TextView) main.findViewById(R.id.backup_used_space)).getText().toString());
        // Free space is 5368709120 less the 4000 bytes used, formatted the same way as the used
        // figure.
        assertEquals("Free: " + Formatter.formatFileSize(main, 5368709120L - 4000), ((TextView) main.findViewById(R.id.backup_free_space)).getText().toString());

        ((Switch) main.findViewById(R.id.backup_wifi_switch)).performClick();
        ((Switch) main.findViewById(R.id.backup_active_switch)).performClick();
        // Both settings start on, and one click on each switch turns it off.
        assertFalse(prefs.isVaultBackupWiFi());
        assertFalse(prefs.isVaultBackupActive());
    }
}
