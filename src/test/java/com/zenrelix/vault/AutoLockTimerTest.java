/*
 * Tests AutoLockTimer's grace period directly and through the vault screens. Each test starts from
 * freshApp with lock type 2 and PIN 1357, so the lock screen accepts "1357". The first test drives
 * enabled state, pauses and grace lengths by hand. The others check that a vault screen asks for
 * ActivityLock on start and resume, and that vault screens finish after another app is unlocked.
 */
package com.zenrelix.vault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenrelix.applock.ActivityLock;
import com.zenrelix.applock.BreakInListActivity;
import com.zenrelix.wizards.LockSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The vault relocking itself: the grace after leaving a vault screen, and closing after another app's unlock. */
@RunWith(RobolectricTestRunner.class)
public class AutoLockTimerTest {
    private Application app;

    @Before
    public void setUp() {
        app = LockTestKit.freshApp();
        AppPreferences.getInstance().setFirstStart(false);
        AppPreferences.getInstance().setLockType(2);
        AppPreferences.getInstance().setPinCode("1357");
        // Restores the default grace so a long grace set by an earlier test doesn't carry over.
        AutoLockTimer.resetGraceMillis();
    }

    @Test
    public void graceRunsFromTheLastPauseAndExpiryNeedsAnUnlock() throws Exception {
        AutoLockTimer.setEnabled(false);
        // While the timer is disabled, an unlock is needed no matter when the app was last paused.
        assertTrue(AutoLockTimer.needsUnlock());
        AutoLockTimer.setEnabled(true);
        // markPaused starts the grace, so right afterwards no unlock is needed.
        AutoLockTimer.markPaused();
        assertFalse(AutoLockTimer.needsUnlock());
        AutoLockTimer.useLongGrace();
        // The long grace still holds after 2.1 s.
        Thread.sleep(2100);
        assertFalse(AutoLockTimer.needsUnlock());
        AutoLockTimer.resetGraceMillis();
        // Going back to the default grace, those same 2.1 s since the pause are enough to need an
        // unlock.
        assertTrue(AutoLockTimer.needsUnlock());
        AutoLockTimer.markPaused();
        // Once expired, a new pause does not restore the grace; only an unlock does.
        assertTrue(AutoLockTimer.needsUnlock());
    }

    @Test
    public void vaultScreenAsksForTheLockScreenOnResumeWhenNeeded() {
        AutoLockTimer.setEnabled(false);
        ActivityController<LockSettingsActivity> settings = Robolectric.buildActivity(LockSettingsActivity.class).setup();
        Intent lockIntent = shadowOf(app).getNextStartedActivity();
        // The lock screen names the vault's own package and its activity through these two extras.
        assertEquals(ActivityLock.class.getName(), lockIntent.getComponent().getClassName());
        assertEquals("com.zenrelix.zikalaza", lockIntent.getStringExtra("locked package name"));
        assertEquals("MainActivityzikalaza", lockIntent.getStringExtra("locked activity name"));

        ActivityLock lock = Robolectric.buildActivity(ActivityLock.class, lockIntent).setup().get();
        // The right PIN finishes the lock screen, and afterwards resuming settings starts nothing
        // and the settings screen stays open.
        LockTestKit.type(lock, "1357");
        assertTrue(lock.isFinishing());
        settings.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(settings.get().isFinishing());
    }

    @Test
    public void vaultScreensCloseAfterAnotherAppWasUnlocked() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Enabled and just paused, so the vault screens below open without asking for the lock
        // screen.
        AutoLockTimer.setEnabled(true);
        AutoLockTimer.markPaused();
        ActivityController<BreakInListActivity> breakIns = Robolectric.buildActivity(BreakInListActivity.class).setup();
        assertFalse(breakIns.get().isFinishing());

        // Unlocking a different package (com.example.chat) makes each vault screen finish on its
        // next resume, the break-in list as well as the main screen.
        LockTestKit.type(LockTestKit.lockScreen("com.example.chat", 2), "1357");
        breakIns.pause().resume();
        assertTrue(breakIns.get().isFinishing());
        main.pause().resume();
        assertTrue(main.get().isFinishing());
    }
}
