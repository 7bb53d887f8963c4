/*
 * Exercises the main screen and the screens it starts. Each test grants permissions and sets the
 * manufacturer to Google in setUp, then starts MainActivity with startMain and uses next or drain
 * to pop started intents. Results that would come back from other activities are handed over with
 * receiveResult. Some tests change state shared between tests (premium, BillingManager price,
 * SHOW_SETTINGS, manufacturer) and set it back before they end.
 */
package com.zenrelix.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.SkuDetails;
import com.calldorado.AfterCallActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrelix.applock.BreakInListActivity;
import com.zenrelix.cloud.PrivacyActivity;
import com.zenrelix.photodesk.InputDialogActivity;
import com.zenrelix.photodeskimport.PhotoDeskImportActivity;
import com.zenrelix.wizards.LockSettingsActivity;
import com.zenrelix.wizards.LockTypeSetupActivity;
import com.zenrelix.wizards.PasswordRecoverySetupActivity;
import com.zenrelix.wizards.PreventUninstallActivity;
import com.zenrelix.wizards.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import billing.BillingManager;
import wizard.BackupStorageFragment;

/** The main screen: upgrade, exit dialog, drawer, help, protected-device warning, after-call toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceWithPlayServices.class)
public class MainActivityTest {

    /** The device has Google Play services, as the phones the app runs on do. */
    @Implements(GoogleApiAvailability.class)
    public static class DeviceWithPlayServices {
        /**
         * Always reports success, so code that checks for Play services takes its device path.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the main screen doesn't stop at permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Google is the default maker; the warning test shows it gets no protected-device warning.
        ShadowBuild.setManufacturer("Google");
    }

    /**
     * intent may be null; the looper is idled so posted work and starts have happened before the
     * test reads anything.
     */
    private MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Pops the intent, so a second call returns the next one or null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void drain(Activity activity) {
        // The non-short-circuit | pops both queues on every round, and the loop ends only when
        // both are empty.
        while (next(activity) != null | shadowOf(activity).getNextStartedActivityForResult() != null) {
            // started by onCreate (lock screen etc.)
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void upgradeGoesFromDrawerThroughAccountToBillingWhichIsUnavailable() throws Exception {
        MainActivity main = startMain(null);
        drain(main);
        // The drawer's upgrade item opens PaymentActivity.
        main.findViewById(R.id.upgrade_action).performClick();
        Intent upgrade = next(main);
        assertEquals(PaymentActivity.class.getName(), upgrade.getComponent().getClassName());

        PaymentActivity payment = start(PaymentActivity.class, upgrade);
        // With no price loaded, the fallback description is shown.
        assertEquals(app.getString(R.string.upgrade_desc_fallback), text(payment, R.id.pay_hook_desc));
        payment.findViewById(R.id.button_try).performClick();
        Intent privacy = next(payment);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // Accepting privacy leads to the account picker, and choosing an account stores it.
        // Billing is unavailable here, so a toast says so, the user stays non-premium, and the
        // payment screen stays open.
        shadowOf(payment).receiveResult(privacy, Activity.RESULT_OK, null);
        Intent picker = next(payment);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(payment).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));

        assertEquals("ann@example.com", AppPreferences.getInstance().getCloudAccount());
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getInstance().isPremium());
        assertFalse(payment.isFinishing());

        // A price injected into the shared BillingManager shows in the description. The finally
        // block clears it so other tests see no price.
        BillingManager.getInstance().skuDetails = new SkuDetails(
                "{\"productId\":\"monthlysubscription\",\"type\":\"subs\",\"price\":\"€1.99\"}");
        try {
            PaymentActivity priced = start(PaymentActivity.class, upgrade);
            assertEquals(app.getString(R.string.upgrade_desc, "€1.99"), text(priced, R.id.pay_hook_desc));
        } finally {
            BillingManager.getInstance().skuDetails = null;
        }
    }

    @Test
    public void premiumTurnsUpgradeIntoPremiumVersionAndShowsUnsubscribe() {
        MainActivity plain = startMain(null);
        assertEquals(app.getString(R.string.upgrade_to_premium), text(plain, R.id.upgrade_text));
        assertEquals(View.GONE, plain.findViewById(R.id.unsubscribe_action).getVisibility());

        AppPreferences.getInstance().setPremium(true);
        MainActivity premium = startMain(null);
        assertEquals(app.getString(R.string.premium_version), text(premium, R.id.upgrade_text));
        // Premium turns the upgrade row into a disabled "premium version" label, shows unsubscribe
        // and hides ad settings.
        assertFalse(premium.findViewById(R.id.upgrade_action).isEnabled());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.unsubscribe_action).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.ad_settings_action).getVisibility());
        drain(premium);
        premium.findViewById(R.id.unsubscribe_action).performClick();
        // Unsubscribe opens the store's subscriptions page.
        assertEquals("https://play.google.com/store/account/subscriptions", next(premium).getDataString());
    }

    @Test
    public void wizardPremiumCheckHearsNoPurchaseFromTheStore() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, BackupStorageFragment.newInstance(4, true)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The store reports no purchase, so the wizard shows "not found", hides its progress bar
        // and leaves premium off.
        assertEquals(app.getString(R.string.restore_not_found), text(host, R.id.backup_text_info));
        assertEquals(View.GONE, host.findViewById(R.id.progressBar).getVisibility());
        assertFalse(AppPreferences.getInstance().isPremium());
    }

    @Test
    public void backOnGalleryRootAsksToExitAndOnlyOkCloses() {
        MainActivity main = startMain(null);
        drain(main);
        main.onBackPressed();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Back on the gallery root asks with request code 770.
        assertEquals(770, asked.requestCode);
        Intent exit = asked.intent;
        assertEquals(ExitDialogActivity.class.getName(), exit.getComponent().getClassName());

        ExitDialogActivity dialog = start(ExitDialogActivity.class, exit);
        // No ad is placed in the exit dialog here.
        assertEquals(0, ((LinearLayout) dialog.findViewById(R.id.ad_holder)).getChildCount());
        dialog.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        // Robolectric does not pass the dialog's result to the main screen, so the test delivers
        // it. Cancel keeps the main screen open and OK finishes it.
        shadowOf(main).receiveResult(exit, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());

        ExitDialogActivity again = start(ExitDialogActivity.class, exit);
        again.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
        shadowOf(main).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachDrawerItemStartsWhatItsHandlerNames() {
        // With the SIM country set to "de", the ad-settings item is visible and opens a dialog.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        MainActivity main = startMain(null);
        drain(main);
        Object[][] items = {
                {R.id.upgrade_action, PaymentActivity.class},
                {R.id.breakin_action, BreakInListActivity.class},
                {R.id.lock_action, LockSettingsActivity.class},
                {R.id.activate_applock_action, LockTypeSetupActivity.class},
                {R.id.prevent_uninstall_action, PreventUninstallActivity.class},
                {R.id.unlock_setting_action, SetupActivity.class},
                {R.id.recovery_setting_action, PasswordRecoverySetupActivity.class},
        };
        // Each item must start exactly its class, and the manifest must resolve that intent.
        for (Object[] item : items) {
            main.findViewById((Integer) item[0]).performClick();
            Intent started = next(main);
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        }

        main.findViewById(R.id.share_action).performClick();
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND carrying the share text in a chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_vault), share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.privacy_policy_action).performClick();
        Intent browser = next(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_settings_action).getVisibility());
        main.findViewById(R.id.ad_settings_action).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void everyHelpLayoutOpensInHelpActivityAndBackClosesIt() throws Exception {
        MainActivity main = startMain(null);
        drain(main);
        // The first help button passes the gallery layout as help_id.
        main.findViewById(R.id.button_help1).performClick();
        Intent help = next(main);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(R.layout.help_gallery_default1, help.getIntExtra("help_id", 0));

        // Every R.layout field starting with help_ is opened. The field name is the assertion
        // message, so a failure names the layout. Each must hold an R.id.al LinearLayout and a
        // back button that finishes the screen.
        for (Field field : R.layout.class.getFields()) {
            if (!field.getName().startsWith("help_")) {
                continue;
            }
            HelpActivity screen = start(HelpActivity.class,
                    new Intent(app, HelpActivity.class).putExtra("help_id", field.getInt(null)));
            assertTrue(field.getName(), screen.findViewById(R.id.al) instanceof LinearLayout);
            ImageButton back = screen.findViewById(R.id.back);
            back.performClick();
            assertTrue(field.getName(), screen.isFinishing());
        }
    }

    @Test
    public void protectedDeviceWarningForPremiumUsersOnListedMakers() {
        // Premium on a Xiaomi device shows the warning fragment with both texts.
        AppPreferences.getInstance().setPremium(true);
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity main = startMain(null);
        drain(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ProtectedDeviceWarning"));
        assertEquals(app.getString(R.string.device_warning), text(main, R.id.warning1));
        assertEquals(app.getString(R.string.warning_add), text(main, R.id.warning2));
        // The settings link opens the MIUI security center with this app's package, removes the
        // warning, and a later main screen does not show it again.
        main.findViewById(R.id.settings_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = next(main);
        assertEquals("com.miui.securitycenter", settings.getComponent().getPackageName());
        assertEquals(app.getPackageName(), settings.getStringExtra("extra_pkgname"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProtectedDeviceWarning"));
        assertNull(startMain(null).getSupportFragmentManager().findFragmentByTag("ProtectedDeviceWarning"));

        // SHOW_SETTINGS set back to true lets the warning appear again. On HUAWEI it shows its own
        // text, hides the second line, and closing it clears SHOW_SETTINGS.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SHOW_SETTINGS", true).commit();
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity huawei = startMain(null);
        assertEquals(app.getString(R.string.huawei_warning), text(huawei, R.id.warning1));
        assertEquals(View.GONE, huawei.findViewById(R.id.warning2).getVisibility());
        huawei.findViewById(R.id.protected_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(huawei.getSupportFragmentManager().findFragmentByTag("ProtectedDeviceWarning"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOW_SETTINGS", true));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SHOW_SETTINGS", true).commit();
        ShadowBuild.setManufacturer("Google");
        // Google shows no warning even with SHOW_SETTINGS set, and a non-premium user sees none
        // either.
        assertNull(startMain(null).getSupportFragmentManager().findFragmentByTag("ProtectedDeviceWarning"));
        AppPreferences.getInstance().setPremium(false);
        ShadowBuild.setManufacturer("samsung");
        assertNull(startMain(null).getSupportFragmentManager().findFragmentByTag("ProtectedDeviceWarning"));
    }

    @Test
    public void afterCallToolbarShowsCloudStatusAndItsButtonsDriveMainActivity() {
        startMain(null);
        // A ringing state followed by idle ends a call, which logs "Call ended" and starts the
        // after-call screen from the application context.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("PhoneStateMonitor").get(0).msg.startsWith("Call ended"));
        Intent afterCall;
        // Skips other intents started through the application until AfterCallActivity appears.
        while ((afterCall = shadowOf(app).getNextStartedActivity()) != null
                && !AfterCallActivity.class.getName().equals(afterCall.getComponent().getClassName())) {
            // activities MainActivity started
        }
        assertNotNull(afterCall);
        AfterCallActivity screen = start(AfterCallActivity.class, afterCall);
        // The cloud text shows the backup warning.
        assertEquals(app.getString(R.string.backup_status_warning), text(screen, R.id.cloud_text));

        Object[][] buttons = {
                {R.id.import_layout, "EXTRA_ADD_NEW_IMAGES", PhotoDeskImportActivity.class.getName()},
                {R.id.camera_layout, "EXTRA_TAKE_PHOTO", MediaStore.ACTION_IMAGE_CAPTURE},
                {R.id.new_folder_layout, "EXTRA_NEW_FOLDER", InputDialogActivity.class.getName()},
                {R.id.cloud_layout, "EXTRA_UPGRADE", PaymentActivity.class.getName()},
        };
        // Each button opens MainActivity with its own boolean extra, and the main screen then
        // starts the matching target.
        for (Object[] button : buttons) {
            screen.findViewById((Integer) button[0]).performClick();
            Intent open = next(screen);
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra((String) button[1], false));
            MainActivity main = startMain(open);
            Intent action = null;
            // All started intents are drained. An intent is compared by class name, or by action
            // when it has no component, as with the camera capture.
            for (Intent started = next(main); started != null; started = next(main)) {
                String name = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
                if (button[2].equals(name)) {
                    action = started;
                }
            }
            assertNotNull((String) button[1], action);
        }
        screen.findViewById(R.id.help_layout).performClick();
        // The help button opens the gallery help layout.
        assertEquals(R.layout.help_gallery_default1, next(screen).getIntExtra("help_id", 0));
    }
}
