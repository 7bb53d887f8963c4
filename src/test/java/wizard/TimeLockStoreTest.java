/*
 * Checks TimeLockStore's summary texts and its stored form, a PREF_TIMELOCK_LIST string in the
 * default shared preferences holding rules separated by semicolons.
 */
package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored form of the time lock rules and their summary texts. */
@RunWith(RobolectricTestRunner.class)
public class TimeLockStoreTest {

    private static void store(String value) {
        PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance()).edit()
                .putString("PREF_TIMELOCK_LIST", value).commit();
    }

    @Test
    public void formatsTimesAndDays() {
        TimeLockRule rule = new TimeLockRule();
        rule.hourStart = 8;
        rule.hourEnd = 16;
        rule.minuteEnd = 5;
        TimeLockStore store = TimeLockStore.getInstance();
        // Hours and minutes are padded to two digits; minuteStart stays 0.
        assertEquals("08:00 - 16:05", store.formatTimeRange(rule));
        // With no day set, the summary is empty.
        assertEquals("", store.formatDays(rule));
        rule.sunday = true;
        rule.friday = true;
        assertEquals("Sunday, Friday", store.formatDays(rule));
    }

    @Test
    public void savesAndLoadsRulesSkippingBrokenEntries() {
        TimeLockStore store = TimeLockStore.getInstance();
        // Each entry holds start hour and minute, end hour and minute, then Sunday to Saturday
        // flags; the middle entry has only two numbers and is expected to be skipped.
        store("8,0,16,0,1,0,0,0,0,0,2;7,30;22,15,23,45,0,1,1,1,1,1,0");
        store.load();
        assertEquals(2, store.rules.size());
        TimeLockRule first = store.rules.get(0);
        assertTrue(first.sunday);
        assertFalse(first.saturday); // only "1" sets a day
        assertEquals("22:15 - 23:45", store.getTimeRange(1));
        assertEquals("Monday, Tuesday, Wednesday, Thursday, Friday", store.getDaysSummary(1));

        store.save();
        // The broken entry is gone and the first rule's trailing 2 is written back as 0.
        assertEquals("8,0,16,0,1,0,0,0,0,0,0;22,15,23,45,0,1,1,1,1,1,0",
                PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance()).getString("PREF_TIMELOCK_LIST", null));
        // An empty string is expected to leave no rules, replacing those loaded before.
        store("");
        store.load();
        assertEquals(0, store.rules.size());
    }
}
