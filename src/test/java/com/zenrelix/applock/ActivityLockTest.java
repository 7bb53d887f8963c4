/*
 * Robolectric tests that open ActivityLock for a chat package in its pattern, PIN and fake-crash
 * modes and check both outcomes of an attempt. A pass must finish the screen and send the unlock
 * broadcast naming the package. A failure must start the home screen, finish without that
 * broadcast, and leave exactly one break-in photo whose stored details begin with what was
 * entered. setUp gives each test a fresh app with camera permission and the front-camera shadow
 * installed, which the break-in photo relies on. A last test unlocks the PIN screen through a
 * shadowed fingerprint reader.
 */
package com.zenrelix.applock;

import static com.zenrelix.vault.LockTestKit.lockScreen;
import static com.zenrelix.vault.LockTestKit.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.BreakInRecorder;
import com.zenrelix.vault.FrontCameraShadow;
import com.zenrelix.vault.LockTestKit;
import com.zenrelix.vault.R;
import com.zenrelix.wizards.PasswordResetActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCameraShadow.class)
public class ActivityLockTest {
    /**
     * The lock screens and break-in details show this package's label as "(unknown)".
     */
    private static final String CHAT = "com.example.chat";
    private Application app;

    @Before
    public void setUp() {
        app = LockTestKit.freshApp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FrontCameraShadow.install();
    }

    /** The unlock broadcast ActivityStartingHandler listens for, naming the unlocked app. */
    private String unlockedPackage() {
        // Scans every broadcast sent through the app and returns the package extra of the first
        // unlock broadcast. It returns null when none was sent, which the failure check depends
        // on.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.appsplanet.appslockerapp.applicationpassedtest".equals(i.getAction())) {
                return i.getStringExtra("com.appsplanet.appslockerapp.extra.package.name");
            }
        }
        return null;
    }

    private void assertUnlocked(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(CHAT, unlockedPackage());
    }

    private void assertWentHomeWithBreakIn(Activity a, String details) {
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        assertNull(unlockedPackage());
        // A single wrong attempt must add exactly one photo, so the break-in folder has to start
        // empty in each test.
        File[] photos = new File(BreakInRecorder.breakinsPath).listFiles();
        assertEquals(1, photos.length);
        // The details are stored under the photo's file name as comma-separated fields, entered
        // input first and app label second, so a wrong PIN 2468 gives a value starting
        // "2468,(unknown),".
        String meta = AppPreferences.getInstance().getPreferenceValue(photos[0].getName());
        assertTrue(meta, meta.startsWith(details + ",(unknown),"));
    }

    private void assertOpensPasswordReset(Activity a) {
        assertEquals(PasswordResetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rightPinUnlocksAndLetsTheAppThrough() {
        // Mode 2 is the PIN pad, typed into through the kit; this key sequence has to end in a
        // pass.
        ActivityLock a = lockScreen(CHAT, 2);
        type(a, "139<57");
        assertUnlocked(a);
    }

    @Test
    public void wrongPinGoesHomeAndRecordsBreakIn() {
        ActivityLock a = lockScreen(CHAT, 2);
        type(a, "2468");
        assertWentHomeWithBreakIn(a, "2468");
    }

    /**
     * Touches the centre of each 3x3 cell in turn: the column is cell % 3, the row is cell / 3,
     * and each centre sits at (2n+1)/6 of the view size. Cell 5 is column 2, row 1, so x is 5/6 of
     * the width and y is 3/6 of the height. The first point is a down, the rest are moves, and an
     * up at the last point ends the gesture; all events share one timestamp.
     */
    private static void draw(LockPatternView v, int... cells) {
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int k = 0; k < cells.length; k++) {
            x = v.getWidth() * (cells[k] % 3 * 2 + 1) / 6f;
            y = v.getHeight() * (cells[k] / 3 * 2 + 1) / 6f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws on the pattern screen ActivityLock opened and hands its result back. */
    private ActivityLock patternAttempt(int... cells) {
        // The stored pattern is cells 0, 1, 2, 5 in draw's numbering. Mode 1 does not take input
        // itself; it opens the pattern screen for a result with request code 2.
        AppPreferences.getInstance().setUnlockPattern("0125");
        ActivityLock a = lockScreen(CHAT, 1);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        LockPatternActivity p = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        draw((LockPatternView) p.findViewById(R.id.lock_pattern_view), cells);
        assertTrue(p.isFinishing());
        // Hands the pattern screen's result code back to ActivityLock with no data intent, so the
        // lock screen decides from the code alone.
        shadowOf(a).receiveResult(request.intent, shadowOf(p).getResultCode(), null);
        return a;
    }

    @Test
    public void rightPatternUnlocks() {
        // 0 to 2 passes over 1
        assertUnlocked(patternAttempt(0, 2, 5));
    }

    @Test
    public void wrongPatternGoesHomeAndRecordsBreakIn() {
        // Pattern attempts store no entered text, so the details field reads "null".
        assertWentHomeWithBreakIn(patternAttempt(0, 3, 6, 7), "null");
    }

    @Test
    public void forgotPathsOpenPasswordReset() {
        // Each mode has its own route to PasswordResetActivity: the help card on the PIN screen, a
        // long press on the fake crash title, and the forgot button on the pattern screen.
        ActivityLock pin = lockScreen(CHAT, 2);
        pin.findViewById(R.id.card_help).performClick();
        assertOpensPasswordReset(pin);
        ActivityLock fake = lockScreen(CHAT, 3);
        fake.findViewById(R.id.fake_app_title).performLongClick();
        assertOpensPasswordReset(fake);
        AppPreferences.getInstance().setUnlockPattern("0125");
        Intent request = shadowOf(lockScreen(CHAT, 1)).getNextStartedActivityForResult().intent;
        LockPatternActivity p = Robolectric.buildActivity(LockPatternActivity.class, request).setup().get();
        // The pattern screen's title shows the locked app's label.
        assertEquals("(unknown)", ((TextView) p.findViewById(R.id.pattern_title)).getText().toString());
        p.findViewById(R.id.button_forgot_pattern).performClick();
        assertOpensPasswordReset(p);
    }

    private ActivityLock fakeCrashReport(String pin) {
        // Mode 3 starts with the PIN form hidden. Only the report button reveals it, and send
        // checks the PIN typed there.
        ActivityLock a = lockScreen(CHAT, 3);
        assertEquals(View.GONE, a.findViewById(R.id.secondLayout).getVisibility());
        a.findViewById(R.id.btnreport).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.secondLayout).getVisibility());
        ((EditText) a.findViewById(R.id.edit_pin)).setText(pin);
        a.findViewById(R.id.btnsend).performClick();
        return a;
    }

    @Test
    public void fakeCrashHidesThePinBehindReport() {
        assertUnlocked(fakeCrashReport("1357"));
    }

    @Test
    public void fakeCrashWrongPinGoesHomeAndRecordsBreakIn() {
        // The wrong entry is recorded as typed, even when it is shorter than the right PIN 1357.
        assertWentHomeWithBreakIn(fakeCrashReport("99"), "99");
    }

    @Test
    public void fingerprintUnlocksPinScreen() {
        // The shadow reports hardware and one enrolled fingerprint, which is what makes the PIN
        // screen show its fingerprint icon.
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        ActivityLock a = lockScreen(CHAT, 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fingerprint_icon).getVisibility());
        reader.authenticationSucceeds();
        // Advances the main looper 600 ms so that work the screen posts after the successful scan
        // runs before the unlock is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertUnlocked(a);
    }
}
