/*
 * Robolectric tests that feed foreground-app changes and broadcasts to one registered
 * ActivityStartingHandler and read back which lock screen, if any, it starts. Each test begins
 * with only com.example.chat in the saved locked list and no temporarily allowed apps. Unlocks
 * happen by typing the PIN on a real lock screen, and its broadcast reaches the handler once the
 * main looper idles. Relock timeouts are given in seconds and checked by advancing the main looper
 * clock; later tests cover which senders may report an unlock below API 33 and the offer to lock a
 * newly installed app.
 */
package com.zenrelix.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.LockTestKit;
import com.zenrelix.vault.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The lock decision, the relock timeouts and the new-app offer (the detector's handler). */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartingHandlerTest {
    private Application app;
    private ActivityStartingHandler handler;

    @Before
    public void setUp() {
        app = LockTestKit.freshApp();
        // Loads, edits and saves the list, so the stored list holds only com.example.chat before
        // the handler is built.
        LockedAppList.getInstance().loadPackages();
        LockedAppList.getInstance().addPackage("com.example.chat");
        LockedAppList.getInstance().savePackages();
        ActivityStartingHandler.clearTempAllowed();
        handler = new ActivityStartingHandler(app, false);
        // Without the receivers, the unlock, screen-off and package broadcasts would not reach the
        // handler.
        handler.registerReceivers();
    }

    @After
    public void tearDown() {
        handler.unregisterAllReceivers();
        ActivityStartingHandler.clearTempAllowed(); // the allowed apps are static: none for the next test
    }

    /** The package the next lock screen was opened for, or null when none was opened. */
    private String lockScreenFor(String foregroundPackage) {
        // Drains activities started earlier, so the one read after the call was started by this
        // foreground change alone.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        handler.onForegroundAppChanged(foregroundPackage);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(ActivityLock.class.getName(), next.getComponent().getClassName());
        // The lock screen carries the package it guards in this extra.
        return next.getStringExtra("locked package name");
    }

    private void unlockWithPin(String pkg) {
        LockTestKit.type(LockTestKit.lockScreen(pkg, 2), "1357");
        // Idling delivers the lock screen's unlock broadcast to the handler's receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locksOnlyLockedAppsAndTheVault() {
        assertEquals("com.example.chat", lockScreenFor("com.example.chat"));
        assertNull(lockScreenFor("com.example.maps"));
        // The vault's own package is locked even though it was never added to the list.
        assertEquals("com.zenrelix.zikalaza", lockScreenFor("com.zenrelix.zikalaza"));
    }

    @Test
    public void unlockedAppStaysOpenUntilItsRelockTimeoutEnds() {
        AppPreferences.getInstance().setRelockTimeout(15);
        unlockWithPin("com.example.chat");
        assertNull(lockScreenFor("com.example.chat"));
        // With a 15 second timeout the app is still open after 14 seconds. Two more seconds, 16 in
        // all, pass the timeout, and the next switch locks it.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(lockScreenFor("com.example.chat"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("com.example.chat", lockScreenFor("com.example.chat"));
    }

    @Test
    public void relockTimeoutZeroLocksAgainAtOnce() {
        AppPreferences.getInstance().setRelockTimeout(0);
        unlockWithPin("com.example.chat");
        // Zero leaves no unlock window, so the very next foreground switch locks again.
        assertEquals("com.example.chat", lockScreenFor("com.example.chat"));
    }

    @Test
    public void screenOffRelocksOnlyWithTheScreenOffTimeout() {
        AppPreferences.getInstance().setRelockTimeout(60);
        unlockWithPin("com.example.chat");
        // Screen-off leaves an unlock made with a 60 second timeout in place, but drops one made
        // with the 999999 timeout.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lockScreenFor("com.example.chat"));

        AppPreferences.getInstance().setRelockTimeout(999999);
        unlockWithPin("com.example.chat");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.chat", lockScreenFor("com.example.chat"));
    }

    @Test
    public void belowApi33OnlyTheAppsOwnPermissionReportsAnUnlock() throws Exception {
        // Sixty seconds keeps a reported unlock in force through the final check.
        AppPreferences.getInstance().setRelockTimeout(60);
        // The receivers are registered again with SDK_INT faked at 32 so the pre-33 registration
        // path runs. The finally block puts the real level back so no later code sees 32.
        handler.unregisterAllReceivers();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            handler.registerReceivers();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent unlocked = new Intent("com.appsplanet.appslockerapp.applicationpassedtest")
                .putExtra("com.appsplanet.appslockerapp.extra.package.name", "com.example.chat");
        // A second installed package sends the same unlock broadcast; the handler must ignore it,
        // so chat is still locked afterwards.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("com.example.other", 0).sendBroadcast(unlocked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.chat", lockScreenFor("com.example.chat"));
        app.sendBroadcast(unlocked); // the app holds its own permission
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lockScreenFor("com.example.chat"));
    }

    private void sendPackageBroadcast(String action, String pkg) {
        // Package broadcasts name the package in a package: data URI, and idling delivers the
        // broadcast before the caller checks.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newlyInstalledAppIsOfferedAndOkLocksIt() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.game";
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The offer only appears with this setting on, and the dialog's question quotes the label
        // Game.
        AppPreferences.getInstance().setLockNewApps(true);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");

        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(LockNewAppActivity.class.getName(), offer.getComponent().getClassName());
        LockNewAppActivity dialog = Robolectric.buildActivity(LockNewAppActivity.class, offer).setup().get();
        assertEquals("Lock the newly installed app Game?", ((TextView) dialog.findViewById(R.id.lock_question)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(dialog.isFinishing());
        // The saved list is the package names, each followed by a semicolon, with the new app
        // after the already locked chat.
        assertEquals("com.example.chat;com.example.game;",
                PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_APP_LIST", ""));
        assertEquals("com.example.game", lockScreenFor("com.example.game"));
    }

    @Test
    public void noOfferWhenLockNewAppsIsOffOrOnReinstall() {
        // Lock-new-apps is still off here, so the add starts nothing.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
        assertNull(shadowOf(app).getNextStartedActivity());
        AppPreferences.getInstance().setLockNewApps(true);
        // A removal just before the add makes it a reinstall, which is not offered even with the
        // setting on.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
