/*
 * Walks a premium user with no cloud account through MainActivity's verification steps. These are
 * the first dialog's positive button, the PrivacyActivity consent whose result code is passed
 * back, and the account chooser answered with an account name. The test then checks the stored
 * account, the activated cloud user, and the upload of a 500-byte vault file by the backup chain.
 * Last, it checks that suspendUser, called after premium is removed, makes the server report the
 * account inactive. It runs with the MainActivityTest.DeviceWithPlayServices shadows.
 */
package com.zenrelix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.MainActivityTest;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

/**
 * A premium user without an account verifies it: consent, the account picker, the account stored
 * and the cloud user activated; losing premium suspends the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceWithPlayServices.class)
public class VerifyAccountTest {

    @Test
    public void consentThenPickerActivatesTheAccountAndSuspendEndsIt() throws Exception {
        String account = "max@example.com";
        AppPreferences prefs = CloudRun.premiumUser(null);
        CloudRun.vaultFile("pics/m.jpg", 500);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CloudRun.wifiConnected();

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, consent).setup().get();
        privacy.findViewById(R.id.confirm_btn).performClick();
        // PrivacyActivity runs as its own activity; its result code is fed back to MainActivity,
        // which then opens the account chooser.
        shadowOf(main).receiveResult(consent, shadowOf(privacy).getResultCode(), null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser is recognized only by its action, and the answer supplies the account name
        // under KEY_ACCOUNT_NAME.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));

        assertEquals(account, prefs.getCloudAccount());
        // The first service run activates the user. The backup chain then requests a second start,
        // whose run uploads m.jpg.
        CloudRun.runStartedService();
        assertTrue(CloudStandIn.active(account));
        // the backup chain MainActivity started uploads the vault
        CloudRun.waitFor(() -> shadowOf(VaultApp.getInstance()).peekNextStartedService() != null);
        CloudRun.runStartedService();
        assertEquals(500, CloudStandIn.stored(account, "/.Vault/pics/", "m.jpg").length());

        // what BillingManager does when the subscription is gone
        prefs.setPremium(false);
        CloudBackupManager.getInstance().suspendUser();
        // suspendUser leads to a service start, and running it leaves the account inactive on the
        // server.
        CloudRun.runStartedService();
        assertFalse(CloudStandIn.active(account));
    }
}
