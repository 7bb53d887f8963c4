/*
 * Robolectric tests cover SetupActivity's chooser and its pattern, PIN and fake-crash wizards.
 * They also cover the first-run and after-reset flows, which add permissions, recovery data,
 * backup and a welcome folder. Helpers drive the UI as a user would: draw sends one touch stroke
 * across the pattern grid, typePin taps keys found by their "num" id names, and click and draw
 * idle the main looper so posted work finishes before the next check. Pages are found through
 * wizardFragment's child fragments by pager tag, and each test checks the lock type, code and
 * flags saved in AppPreferences.
 */
package com.zenrelix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import storage.StoragePaths;

/** Jobs 2-6: the setup wizards hosted by SetupActivity. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private SetupActivity start(Intent intent) {
        // The intent's extras, such as "first" or "reset", pick the flow the activity shows.
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The view of the wizard page at this position (FragmentPagerAdapter's tag). */
    private static View page(SetupActivity activity, int position) {
        return activity.wizardFragment.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Draws a pattern through the given dots (0-8, row by row) with one finger stroke. */
    private static void draw(View page, int... dots) {
        View grid = page.findViewById(R.id.lock_pattern_view);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // A dot's centre is at (2*column+1)/6 of the grid's width and (2*row+1)/6 of its
            // height. Dot 5 is column 2, row 1, so x is five sixths of the width and y is half the
            // height.
            float x = grid.getWidth() * (dots[i] % 3 * 2 + 1) / 6f;
            float y = grid.getHeight() * (dots[i] / 3 * 2 + 1) / 6f;
            // The first dot starts the stroke with ACTION_DOWN and each later dot extends it with
            // ACTION_MOVE; all events share one timestamp.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) {
                // ACTION_UP at the last dot's position ends the stroke, so the grid treats the
                // pattern as finished.
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typePin(View page, String pin) {
        for (char c : pin.toCharArray()) {
            // Looks up the key id by name, so '7' resolves to R.id.num7; every character must be a
            // digit that has a matching id.
            int id = page.getResources().getIdentifier("num" + c, "id", page.getContext().getPackageName());
            click(page.findViewById(id));
        }
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunWizardAsksPermissionsThenSavesPinRecoveryAndOpensWelcomeFolder() {
        // With the "first" extra, the permissions page comes first, so the PIN pages start at
        // position 1.
        SetupActivity activity = start(new Intent(VaultApp.getInstance(), SetupActivity.class).putExtra("first", true));
        // permissions page: the system asks, the user allows, then the overlay setting is turned on
        click(activity.findViewById(R.id.next_button));
        PermissionsActivityTest.answer(activity, true);
        ShadowSettings.setCanDrawOverlays(true);
        // Advances the looper by 600 ms so that delayed tasks posted after the permission answer
        // run before the PIN page is used.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        runPinWizardFrom(activity, 1);
    }

    @Test
    public void setupAfterResetSavesPinRecoveryAndOpensWelcomeFolder() {
        // After a reset there is no permissions page, so the PIN page is at position 0.
        runPinWizardFrom(start(new Intent(VaultApp.getInstance(), SetupActivity.class).putExtra("reset", true)), 0);
    }

    /** PIN, confirm, recovery data, backup (no store here: none found), summary, finish. */
    private static void runPinWizardFrom(SetupActivity activity, int pinPage) {
        View next = activity.findViewById(R.id.next_button);
        typePin(page(activity, pinPage), "1234");
        click(next);
        typePin(page(activity, pinPage + 1), "1234");
        click(next);
        View question = page(activity, pinPage + 2);
        ((TextView) question.findViewById(R.id.edit_security_emal)).setText("me@example.com");
        ((TextView) question.findViewById(R.id.edit_security_question)).setText("Pet?");
        ((TextView) question.findViewById(R.id.edit_security_answer)).setText("Rex");
        click(next);
        // Advances two seconds of looper time so that delayed work on the backup page runs before
        // its text is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("No backup found.", text(page(activity, pinPage + 3), R.id.backup_text_info));
        click(next);
        assertEquals("Backup: No backup found.", text(page(activity, pinPage + 4), R.id.backup_summary));
        click(next);

        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals("1234", prefs.getPinCode());
        // Finishing this flow saves lock type 2, the same type the PIN wizard saves.
        assertEquals(2, prefs.getLockType());
        assertEquals("me@example.com", prefs.getSecurityEmail());
        assertEquals("Rex", prefs.getSecurityAnswer());
        // The welcome folder under the scoped vault root must hold two non-empty images.
        File welcome = new File(StoragePaths.vaultRootScoped + "Welcome");
        assertTrue(new File(welcome, "IMG001.jpg").length() > 0);
        assertTrue(new File(welcome, "IMG002.jpg").length() > 0);
        Intent started;
        do {
            // Skips started intents, including those without a component, until MainActivity is
            // found.
            started = shadowOf(activity).getNextStartedActivity();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertTrue(activity.isFinishing());
    }

    /** Receivers now listening for the payment-status broadcast. */
    private static int paymentListeners() {
        // Reads LocalBroadcastManager's private mActions map by reflection. The map links each
        // action to its list of registered entries; a missing key counts as zero.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(VaultApp.getInstance()), "mActions");
        return actions.containsKey("PaymentStatusChangeVault") ? actions.get("PaymentStatusChangeVault").size() : 0;
    }

    @Test
    public void chooserMarksCurrentModeAndSavesFingerprintOption() {
        // The count is taken first because activities from earlier tests may still be registered.
        int listening = paymentListeners();
        // The current mode is PIN (type 2), so the PIN card should be white and the pattern card
        // should not.
        AppPreferences.getInstance().setLockType(2);
        AppPreferences.getInstance().setLockWithFingerprint(false);
        FingerprintManager fingerprints = VaultApp.getInstance().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        // Hardware present and one enrolled fingerprint make the fingerprint option visible.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        SetupActivity activity = start(new Intent(VaultApp.getInstance(), SetupActivity.class));

        int white = activity.getResources().getColor(R.color.white);
        assertEquals(white, ((CardView) activity.findViewById(R.id.pin_card)).getCardBackgroundColor().getDefaultColor());
        assertNotEquals(white, ((CardView) activity.findViewById(R.id.pattern_card)).getCardBackgroundColor().getDefaultColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprint_holder).getVisibility());
        click(activity.findViewById(R.id.fingerprint_checkbox));
        assertTrue(AppPreferences.getInstance().isLockWithFingerprint());

        // Opening the chooser registers one receiver. Choosing fake crash hands type 4 to the
        // wizard fragment and removes that receiver.
        assertEquals(listening + 1, paymentListeners());
        click(activity.findViewById(R.id.fake_crash_card));
        assertEquals(4, activity.wizardFragment.getArguments().getInt("type"));
        assertEquals(listening, paymentListeners()); // the chooser's receiver left with its view
    }

    @Test
    public void patternWizardSavesConfirmedPatternAsLockType1() {
        SetupActivity activity = start(new Intent(VaultApp.getInstance(), SetupActivity.class));
        click(activity.findViewById(R.id.pattern_card));
        View next = activity.findViewById(R.id.next_button);
        // Next stays disabled until a pattern is drawn.
        assertFalse(next.isEnabled());

        // Dots 0, 1 and 2 form the top row and dot 5 is the middle of the right column; the saved
        // pattern below is these indices joined as "0125".
        draw(page(activity, 0), 0, 1, 2, 5);
        click(next);
        draw(page(activity, 1), 0, 1, 2, 5);
        click(next);
        // The third click, on the summary page, saves and finishes.
        click(next);

        assertEquals("0125", AppPreferences.getInstance().getUnlockPattern());
        assertEquals(1, AppPreferences.getInstance().getLockType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinWizardShowsSummaryAndSavesLockType2() {
        SetupActivity activity = start(new Intent(VaultApp.getInstance(), SetupActivity.class));
        click(activity.findViewById(R.id.pin_card));
        View next = activity.findViewById(R.id.next_button);

        typePin(page(activity, 0), "2580");
        click(next);
        typePin(page(activity, 1), "2580");
        click(next);
        assertTrue(text(page(activity, 2), R.id.pin_summary).endsWith("2580"));
        click(next);

        assertEquals("2580", AppPreferences.getInstance().getPinCode());
        assertEquals(2, AppPreferences.getInstance().getLockType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fakeCrashWizardSavesPinAsLockType3() {
        SetupActivity activity = start(new Intent(VaultApp.getInstance(), SetupActivity.class));
        click(activity.findViewById(R.id.fake_crash_card));
        View next = activity.findViewById(R.id.next_button);

        typePin(page(activity, 0), "9876");
        click(next);
        typePin(page(activity, 1), "9876");
        click(next);
        // The third click passes the summary and saves; the fake-crash wizard stores lock type 3
        // even though the chooser hands its fragment type 4.
        click(next);

        assertEquals("9876", AppPreferences.getInstance().getPinCode());
        assertEquals(3, AppPreferences.getInstance().getLockType());
    }

    @Test
    public void pinWizardKeepsWrongOrShortPinsOnTheirPage() {
        SetupActivity activity = start(new Intent(VaultApp.getInstance(), SetupActivity.class));
        click(activity.findViewById(R.id.pin_card));
        View next = activity.findViewById(R.id.next_button);
        ViewPager pager = activity.findViewById(R.id.pager);

        typePin(page(activity, 0), "123");
        // Three digits are too short, so the pager stays on page 0 with pin_warning on the field.
        click(next);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.pin_warning), ((TextView) page(activity, 0).findViewById(R.id.enter_password)).getError().toString());
        // The extra digit brings the entry to four digits, so next moves on to the confirmation
        // page.
        typePin(page(activity, 0), "4");
        click(next);
        typePin(page(activity, 1), "4321");
        // A confirmation that does not match keeps page 1 with pin_confirmation_warning and saves
        // nothing, so the lock type stays -1.
        click(next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.pin_confirmation_warning),
                ((TextView) page(activity, 1).findViewById(R.id.enter_password)).getError().toString());
        assertEquals(-1, AppPreferences.getInstance().getLockType());
    }
}
