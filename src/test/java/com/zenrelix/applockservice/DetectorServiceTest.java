/*
 * Robolectric tests of the app-lock detector. setUp saves one locked package, com.example.chat, in
 * the default shared preferences and reloads LockedAppList. Each test starts DetectorService
 * through startService, and tearDown destroys any service left running. lockScreenAfterOpening
 * feeds a foreground event to the shadow UsageStatsManager, lets main-looper time pass, and reads
 * which package the ActivityLock screen was opened for. The tests cover a boot start, a fresh
 * LockedAppList singleton, and ServiceRunner.refreshService starting or stopping the detector as
 * preferences change.
 */
package com.zenrelix.applockservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenrelix.applock.ActivityLock;
import com.zenrelix.applock.LockedAppList;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.VaultApp;

import app.servicerunner.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DetectorServiceTest {
    private Application app;
    private ServiceController<DetectorService> service;
    /**
     * Added to each event's timestamp and then incremented, so events from successive calls get
     * strictly increasing times: now minus 100 ms, then minus 99 ms, and so on.
     */
    private int events;

    @Before
    public void setUp() {
        app = VaultApp.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .clear().putString("PREF_APP_LIST", "com.example.chat;").commit();
        // Makes the singleton read the list just written, so the detector sees com.example.chat as
        // locked.
        LockedAppList.getInstance().loadPackages();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void startService(Intent intent) {
        // create() followed by startCommand(0, 1) runs one start request as Android would. The
        // controller is kept so tearDown can destroy it.
        service = Robolectric.buildService(DetectorService.class, intent).create().startCommand(0, 1);
    }

    /** Brings an app to the front and lets the detector poll; returns the app the lock screen opened for. */
    private String lockScreenAfterOpening(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis() - 100 + events++, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 600 ms of main-looper time gives the detector a chance to poll and see the event. A null
        // next activity then means no lock screen was opened.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Any activity started must be ActivityLock, and the locked package travels in the "locked
        // package name" extra.
        assertEquals(ActivityLock.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("locked package name");
    }

    @Test
    public void bootStartsDetectorWhichLocksTheLockedApp() {
        new StartupServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DetectorService.class.getName(), started.getComponent().getClassName());
        startService(started);
        assertTrue(DetectorService.running);
        // An unlocked app opens no lock screen but is still recorded as lastPackage.
        assertNull(lockScreenAfterOpening("com.example.maps"));
        assertEquals("com.example.maps", DetectorService.lastPackage);
        assertEquals("com.example.chat", lockScreenAfterOpening("com.example.chat"));
    }

    @Test
    public void serviceRestartedInANewProcessStillKnowsTheLockedApps() throws Exception {
        // A new process: nothing has loaded the saved list yet.
        Field instance = LockedAppList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        startService(new Intent(app, DetectorService.class));
        assertEquals("com.example.chat", lockScreenAfterOpening("com.example.chat"));
    }

    @Test
    public void runnerStopsDetectorWhenAlwaysOffOrNothingToLock() {
        startService(new Intent(app, DetectorService.class));
        // With lock type template 3, refreshService stops the running detector.
        AppPreferences.getInstance().setLockTypeTemplate(3);
        ServiceRunner.refreshService();
        assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With template 0 and com.example.chat still in the list, refreshService starts no new
        // service.
        AppPreferences.getInstance().setLockTypeTemplate(0);
        ServiceRunner.refreshService();
        assertNull(shadowOf(app).getNextStartedService());
        // An empty saved list, once reloaded, leaves nothing to lock, so refreshService stops the
        // detector again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_APP_LIST", "").commit();
        LockedAppList.getInstance().loadPackages();
        ServiceRunner.refreshService();
        assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With setLockNewApps(true) and no service running, refreshService starts the detector
        // even though the list is empty.
        AppPreferences.getInstance().setLockNewApps(true);
        service.destroy();
        service = null;
        ServiceRunner.refreshService();
        assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
