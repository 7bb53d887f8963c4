/*
 * Checks where LauncherActivity sends the user in three states: a fresh install, set up and
 * recently unlocked, and set up but locked. launch builds the launcher, lets the main looper run,
 * and returns the intent it started. The tests change preferences and AutoLockTimer between calls,
 * and preferences are not cleared in this class.
 */
package com.zenrelix.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.zenrelix.applock.ActivityLock;
import com.zenrelix.wizards.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The launcher routes to setup, to the main screen or to the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Looks first at what the activity started and then at what the application context started,
     * since a route can start from either one.
     */
    private Intent launch() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(VaultApp.getInstance()).getNextStartedActivity();
    }

    @Test
    public void routesFreshInstallToSetupThenMainOrLockScreen() {
        Intent setup = launch();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The setup screen is opened with first=true.
        assertTrue(setup.getBooleanExtra("first", false));

        // set up, unlocked a moment ago: the main screen with its three tabs
        AppPreferences.getInstance().setFirstStart(false);
        // Enabled and just paused means no unlock is needed, so the launcher goes straight to the
        // main screen.
        AutoLockTimer.setEnabled(true);
        AutoLockTimer.markPaused();
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        // The main screen's pager has three tabs.
        assertEquals(3, ((ViewPager) mainActivity.findViewById(R.id.pager)).getAdapter().getCount());

        // set up but locked: the lock screen for the vault itself
        AutoLockTimer.setEnabled(false);
        Intent lock = launch();
        assertEquals(ActivityLock.class.getName(), lock.getComponent().getClassName());
        // The lock screen names the vault's own package.
        assertEquals("com.zenrelix.zikalaza", lock.getStringExtra("locked package name"));
    }
}
