/*
 * Drives PremiumPrompt and RateDialog through their static check methods on a Robolectric
 * activity, then reads the started activities and the fragment tagged "AppRater" to see what they
 * did. The launch counters live in the app's SharedPreferences, and time is moved by pulling the
 * stored first-launch timestamp back, since the code under test reads the real clock. Each test
 * asserts one rule: the launch and day thresholds, the one-hour wait, the store check, reset after
 * a prompt, premium exemption, and the forced-prompt cycle.
 */
package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.PaymentActivity;
import com.zenrelix.vault.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The premium prompt and the rate dialog, with the rules they count by. */
@RunWith(RobolectricTestRunner.class)
public class PromptRulesTest {
    private Application app;
    private FragmentActivity host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Time passes: the first launch the app recorded moves back (the host clock is the real one). */
    private void passTime(String file, String key, Duration time) {
        SharedPreferences prefs = app.getSharedPreferences(file, 0);
        // Subtracting makes the first launch look older. For example, 15 days takes 1,296,000,000
        // ms off the stored value. A missing key starts from 0, giving a negative time.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - time.toMillis()).commit();
    }

    private void passPremiumTime(Duration time) {
        passTime("premium_vault", "premium_date_firstlaunch_vault", time);
    }

    private void passRateTime(Duration time) {
        passTime("apprater_vault", "date_firstlaunch_vault", time);
    }

    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    private boolean paymentOpened() {
        Intent next = shadowOf(host).getNextStartedActivity();
        // Consumes one started intent, so each call checks only the next activity started since
        // the last check.
        return next != null && PaymentActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private DialogFragment rateDialog(FragmentActivity activity) {
        // Runs pending main-looper work so a dialog shown with a fragment transaction is attached
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AppRater");
    }

    @Test
    public void mainActivityOpensPaymentOnTheFifteenthLaunchAfterFifteenDays() {
        // Fourteen manual launches; MainActivity's own check below is the fifteenth.
        for (int launch = 1; launch <= 14; launch++) {
            PremiumPrompt.checkPremiumPrompt(app, host);
        }
        passPremiumTime(Duration.ofDays(15));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper tasks due within the next 600 ms, then any that remain, so work
        // MainActivity posts on start has run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        boolean opened = false;
        // Drains every activity MainActivity started, because the payment screen may not be the
        // first one.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            opened |= PaymentActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(opened);
    }

    @Test
    public void premiumPromptNeedsFifteenLaunchesAndFifteenDaysAndNeverForPremium() {
        for (int launch = 1; launch <= 14; launch++) {
            PremiumPrompt.checkPremiumPrompt(app, host);
            assertFalse(paymentOpened());
        }
        // After 14 days the fifteenth launch must not prompt; one more day then brings the
        // sixteenth call to the 15-day mark.
        passPremiumTime(Duration.ofDays(14));
        PremiumPrompt.checkPremiumPrompt(app, host);
        assertFalse("15 launches but 14 days", paymentOpened());
        passPremiumTime(Duration.ofDays(1));
        PremiumPrompt.checkPremiumPrompt(app, host);
        assertTrue(paymentOpened());
        PremiumPrompt.checkPremiumPrompt(app, host);
        assertFalse("counting starts again", paymentOpened());

        // With premium set, 15 launches and 30 days, which would otherwise prompt, must open
        // nothing.
        AppPreferences.getInstance().setPremium(true);
        for (int launch = 1; launch <= 15; launch++) {
            PremiumPrompt.checkPremiumPrompt(app, host);
        }
        passPremiumTime(Duration.ofDays(30));
        PremiumPrompt.checkPremiumPrompt(app, host);
        assertFalse(paymentOpened());
    }

    @Test
    public void rateNowOpensTheStoreListingAndStopsThePrompt() {
        installStore();
        // Three launches plus MainActivity's check make four, and the one-hour pass meets the time
        // rule.
        for (int launch = 1; launch <= 3; launch++) {
            RateDialog.checkLaunchPrompt(host);
        }
        passRateTime(Duration.ofHours(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = rateDialog(main);
        assertNotNull(dialog);
        // Empties the app's queue of started intents, so the next one read comes from the click.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens MainActivity started
        }
        dialog.getDialog().findViewById(R.id.rateNow).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        assertFalse(dialog.getDialog().isShowing());

        // Eight more rounds of both checks, well past the four-launch and every-third rules, must
        // not show the dialog again after rating.
        for (int launch = 1; launch <= 8; launch++) {
            RateDialog.checkLaunchPrompt(host);
            RateDialog.checkForcedPrompt(host);
        }
        assertNull(rateDialog(host));
    }

    @Test
    public void launchPromptNeedsFourLaunchesAnHourAndAStore() {
        for (int launch = 1; launch <= 3; launch++) {
            RateDialog.checkLaunchPrompt(host);
        }
        // Meets the launch and time rules so only the missing store blocks the fourth launch.
        passRateTime(Duration.ofHours(2));
        RateDialog.checkLaunchPrompt(host);
        assertNull("no store installed", rateDialog(host));

        installStore();
        // Three launches right after the storeless check do not prompt, which shows the failed
        // check reset the count; the fourth one does.
        for (int launch = 1; launch <= 3; launch++) {
            RateDialog.checkLaunchPrompt(host);
        }
        assertNull("the count started again after the storeless check", rateDialog(host));
        RateDialog.checkLaunchPrompt(host);
        DialogFragment dialog = rateDialog(host);
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.remaindMe).performClick();
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void launchPromptWaitsAnHourAfterTheFirstLaunch() {
        installStore();
        // Six launches within the first hour show nothing; once 61 minutes have passed, the
        // seventh shows the dialog at once.
        for (int launch = 1; launch <= 6; launch++) {
            RateDialog.checkLaunchPrompt(host);
        }
        assertNull(rateDialog(host));
        passRateTime(Duration.ofMinutes(61));
        RateDialog.checkLaunchPrompt(host);
        assertNotNull("the launches counted past four while waiting", rateDialog(host));
    }

    @Test
    public void forcedPromptShowsOnTheFirstCallThenEveryThirdAndRemindMeDismisses() {
        RateDialog.checkForcedPrompt(host);
        DialogFragment first = rateDialog(host);
        assertNotNull(first);
        first.getDialog().findViewById(R.id.remaindMe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateDialog(host));

        // Calls two and three stay silent and call four shows the dialog, so forced prompts come
        // on calls 1, 4, 7 and so on.
        RateDialog.checkForcedPrompt(host);
        RateDialog.checkForcedPrompt(host);
        assertNull(rateDialog(host));
        RateDialog.checkForcedPrompt(host);
        assertNotNull(rateDialog(host));
    }
}
