/*
 * Drives LockSettingsActivity and PreventUninstallActivity through Robolectric on a fresh app from
 * LockTestKit. Before each test, the auto-lock timer is enabled and paused and the temporarily
 * allowed apps are cleared. The first test maps each relock radio button to its stored timeout and
 * shows that choosing 0 ends ActivityStartingHandler's pass for an app that already got past the
 * lock. The second shows that the lock-new-apps box stays off until usage access is granted
 * through the settings screen. The third turns device admin on through the system request and off
 * again with the same button.
 */
package com.zenrelix.wizards;

import static com.zenrelix.vault.LockTestKit.setUsageAccess;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.applock.LockedAppList;
import com.zenrelix.deviceadmin.Policy;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.LockTestKit;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** LockSettingsActivity and PreventUninstallActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsScreensTest {
    private Application app;

    @Before
    public void setUp() {
        // A fresh app per test, shared by the helper below for reading started activities.
        app = LockTestKit.freshApp();
        AutoLockTimer.setEnabled(true);
        AutoLockTimer.markPaused();
        // Clears apps allowed by an earlier test, so a previous pass cannot skip the lock screen
        // here.
        ActivityStartingHandler.clearTempAllowed();
    }

    /**
     * Reports a foreground switch and says whether it started an activity, meaning the lock
     * screen. Taking the next started activity consumes it, so each call sees only what its own
     * switch started.
     */
    private boolean lockScreenOpensFor(ActivityStartingHandler detector, String pkg) {
        detector.onForegroundAppChanged(pkg);
        return shadowOf(app).getNextStartedActivity() != null;
    }

    @Test
    public void relockTimeoutIsSavedForTheLockAndZeroEndsTheAllowedApps() {
        LockSettingsActivity screen = Robolectric.buildActivity(LockSettingsActivity.class).setup().get();
        // With nothing saved yet, rbs1 starts out checked.
        assertEquals(R.id.rbs1, ((RadioGroup) screen.findViewById(R.id.rg_timeout_options)).getCheckedRadioButtonId());
        // Pairs each button with its stored seconds: rbs2=15, rbs3=30, rbs4=60, rbs5=300,
        // rbs6=600, rbs7=999999, rbs1=0. The run ends on rbs5 so the reopened screen must restore
        // 300 as rbs5.
        int[] buttons = {R.id.rbs2, R.id.rbs3, R.id.rbs4, R.id.rbs5, R.id.rbs6, R.id.rbs7, R.id.rbs1, R.id.rbs5};
        int[] seconds = {15, 30, 60, 300, 600, 999999, 0, 300};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(seconds[i], AppPreferences.getInstance().getRelockTimeout());
        }
        LockSettingsActivity again = Robolectric.buildActivity(LockSettingsActivity.class).setup().get();
        assertEquals(R.id.rbs5, ((RadioGroup) again.findViewById(R.id.rg_timeout_options)).getCheckedRadioButtonId());

        // Loads the locked package list and then marks the chat app as locked.
        LockedAppList.getInstance().loadPackages();
        LockedAppList.getInstance().addPackage("com.example.chat");
        ActivityStartingHandler detector = new ActivityStartingHandler(app, false);
        detector.registerReceivers();
        // Broadcasts, to this app's package only, that the chat app passed the lock; idling the
        // looper lets the handler's receiver record it.
        app.sendBroadcast(new Intent("com.appsplanet.appslockerapp.applicationpassedtest").setPackage(app.getPackageName())
                .putExtra("com.appsplanet.appslockerapp.extra.package.name", "com.example.chat"));
        shadowOf(Looper.getMainLooper()).idle();
        // Under the 300-second timeout, the app that passed opens again without the lock screen.
        assertFalse(lockScreenOpensFor(detector, "com.example.chat"));
        again.findViewById(R.id.rbs1).performClick();
        // Choosing rbs1, which is 0 seconds, ends the pass, so the next switch to the app shows
        // the lock again.
        assertTrue(lockScreenOpensFor(detector, "com.example.chat"));
        detector.unregisterAllReceivers();
        MainActivity.instance = null; // the process came back straight into this screen
        again.findViewById(R.id.card_help).performClick();
        // The help card opens a screen with this screen's help layout in "help_id", even with no
        // MainActivity instance.
        assertEquals(R.layout.help_lock_settings, shadowOf(again).getNextStartedActivity().getIntExtra("help_id", 0));
        again.findViewById(R.id.back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void lockNewAppsNeedsUsageAccess() {
        // Usage access is denied to start with.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        LockSettingsActivity screen = Robolectric.buildActivity(LockSettingsActivity.class).setup().get();
        CheckBox box = screen.findViewById(R.id.checkbox_lock_new_apps);
        box.performClick();
        // The click opens a dialog instead of checking the box; its positive button starts the
        // usage access settings screen for a result.
        assertFalse(box.isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.intent.getAction());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // The result code is 0, yet the box becomes checked and the preference is saved, so the
        // screen goes by the access now granted, not by the result code.
        shadowOf(screen).receiveResult(request.intent, 0, null);
        assertTrue(box.isChecked());
        assertTrue(AppPreferences.getInstance().isLockNewApps());
        // Once access is granted, each click saves the preference at once with no dialog.
        box.performClick();
        assertFalse(AppPreferences.getInstance().isLockNewApps());
        box.performClick();
        assertTrue(AppPreferences.getInstance().isLockNewApps());
    }

    @Test
    public void preventUninstallTurnsDeviceAdminOnAndOff() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        PreventUninstallActivity screen = Robolectric.buildActivity(PreventUninstallActivity.class).setup().get();
        Button button = screen.findViewById(R.id.activate_button);
        // While the app is not an admin, the button reads "Activate" and starts the system's
        // add-admin request.
        assertEquals("Activate", button.getText().toString());
        button.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        // The request names Policy.PolicyAdmin as the admin component, and the same component is
        // then made active.
        ComponentName admin = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(Policy.PolicyAdmin.class.getName(), admin.getClassName());
        // The system's confirmation screen makes it an admin.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(new Policy(app).isAdminActive());

        // Reopened while admin is active, the screen offers "Deactivate"; one click removes the
        // admin and finishes the screen, with no system request in between.
        PreventUninstallActivity again = Robolectric.buildActivity(PreventUninstallActivity.class).setup().get();
        Button deactivate = again.findViewById(R.id.activate_button);
        assertEquals("Deactivate", deactivate.getText().toString());
        deactivate.performClick();
        assertFalse(new Policy(app).isAdminActive());
        assertTrue(again.isFinishing());
    }
}
