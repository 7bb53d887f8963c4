/*
 * Checks WifiMonitor.isAllowed against the lock type template saved in AppPreferences: templates 0
 * and unknown ones lock, 3 does not, and 1 locks only while a TimeLockStore rule spans the current
 * hour and has today's flag set.
 */
package vault.wifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wizard.TimeLockRule;
import wizard.TimeLockStore;

/** WifiMonitor.isAllowed: whether the detector locks now, by the lock timing template. */
@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {

    private static boolean allowed(int template) {
        AppPreferences.getInstance().setLockTypeTemplate(template);
        return WifiMonitor.getInstance().isAllowed(VaultApp.getInstance());
    }

    /**
     * Spans hour:00 to hour:59, with minuteStart left unset, and sets all seven day flags to
     * everyDay.
     */
    private static TimeLockRule ruleForHour(int hour, boolean everyDay) {
        TimeLockRule rule = new TimeLockRule();
        rule.hourStart = hour;
        rule.hourEnd = hour;
        rule.minuteEnd = 59;
        rule.sunday = rule.monday = rule.tuesday = rule.wednesday = rule.thursday = rule.friday = rule.saturday = everyDay;
        return rule;
    }

    @Test
    public void alwaysOnLocksAlwaysOffNever() {
        assertTrue(allowed(0));
        assertTrue(allowed(7)); // unknown templates lock
        assertFalse(allowed(3));
    }

    @Test
    public void timeLockLocksOnlyInsideAWindowThatAllowsToday() {
        Time now = new Time(); // the monitor's clock (the host's)
        now.setToNow();
        int hour = now.hour;
        TimeLockStore store = TimeLockStore.getInstance();
        store.rules.clear();
        // (hour + 12) % 24 wraps, e.g. hour 15 gives 3, so this rule misses the current hour.
        store.rules.add(ruleForHour((hour + 12) % 24, true));
        assertFalse(allowed(1));
        // Covers this hour but no day of the week, so still no lock.
        store.rules.add(ruleForHour(hour, false));
        assertFalse(allowed(1));
        store.rules.add(ruleForHour(hour, true));
        assertTrue(allowed(1));
        store.rules.clear();
        assertFalse(allowed(1));
    }
}
