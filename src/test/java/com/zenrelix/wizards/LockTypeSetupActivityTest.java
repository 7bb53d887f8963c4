/*
 * Robolectric tests drive LockTypeSetupActivity by clicking its option holders and the shared next
 * button. They then check what it wrote to AppPreferences and to the default shared preferences,
 * which service it started or stopped, and what the WifiMonitor singleton reports through
 * isAllowed. Each test builds the activity with start, reaches wizard pages with page by the
 * pager's fragment tag, and idles the main looper after every click so queued UI work has run. The
 * wifi test also calls the monitor's receiver directly after setting the shadow WifiManager's
 * connection info, so those two calls must stay in that order.
 */
package com.zenrelix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrelix.applockservice.DetectorService;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import vault.wifi.WifiMonitor;

/** Jobs 7-9: lock timing chosen in LockTypeSetupActivity and obeyed by WifiMonitor. */
@RunWith(RobolectricTestRunner.class)
public class LockTypeSetupActivityTest {
    /**
     * Day-toggle ids in Calendar order from Sunday, so DAY_OF_WEEK minus one indexes this array;
     * on a Tuesday DAY_OF_WEEK is 3, giving index 2 and num_tuesday.
     */
    private static final int[] DAYS = {R.id.num_sunday, R.id.num_monday, R.id.num_tuesday,
            R.id.num_wednesday, R.id.num_thursday, R.id.num_friday, R.id.num_saturday};

    private LockTypeSetupActivity start() {
        LockTypeSetupActivity activity = Robolectric.buildActivity(LockTypeSetupActivity.class).setup().get();
        // Runs work posted during creation, such as fragment transactions, before any view lookup;
        // without it the pager's child fragments may not exist yet.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Finds a page by the tag FragmentPagerAdapter gives its fragments: "android:switcher:" plus
     * the pager id and position. If no fragment has that tag, the getView call throws
     * NullPointerException.
     */
    private static View page(LockTypeSetupActivity activity, int position) {
        return activity.currentFragment.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /**
     * Idling after the click lets work posted by the click listener finish before the next
     * assertion runs.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the raw stored string, or null when the key is absent, so assertions check the exact
     * saved encoding rather than a parsed value.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance()).getString(key, null);
    }

    @Test
    public void alwaysOnAndAlwaysOffSetTemplateAndRefreshDetector() {
        AppPreferences.getInstance().setLockNewApps(true);
        LockTypeSetupActivity activity = start();
        click(activity.findViewById(R.id.always_on_holder));
        click(activity.findViewById(R.id.next_button));
        // Always-on saves template 0 and always-off saves 3; the time and wifi tests expect 1 and
        // 2.
        assertEquals(0, AppPreferences.getInstance().getLockTypeTemplate());
        // getNextStartedService removes the oldest recorded service start from the application's
        // shadow, so this check consumes that record.
        assertEquals(DetectorService.class.getName(),
                shadowOf(VaultApp.getInstance()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Creates a DetectorService instance ahead of the always-off choice, whose stop request is
        // checked below.
        Robolectric.buildService(DetectorService.class).create();
        activity = start();
        click(activity.findViewById(R.id.always_off_holder));
        click(activity.findViewById(R.id.next_button));
        assertEquals(3, AppPreferences.getInstance().getLockTypeTemplate());
        assertEquals(DetectorService.class.getName(),
                shadowOf(VaultApp.getInstance()).getNextStoppedService().getComponent().getClassName());
        // After always-off, the monitor is expected to report false from isAllowed.
        assertFalse(WifiMonitor.getInstance().isAllowed(activity));
    }

    /** Sets a row's window to the whole day, as turning its four wheels does. */
    private static void wholeDay(View row) {
        ((WheelView) row.findViewById(R.id.wheel_hour_start)).setCurrentItem(0);
        ((WheelView) row.findViewById(R.id.wheel_minute_start)).setCurrentItem(0);
        ((WheelView) row.findViewById(R.id.wheel_hour_end)).setCurrentItem(23);
        ((WheelView) row.findViewById(R.id.wheel_minute_end)).setCurrentItem(59);
    }

    @Test
    public void timeLockSavesSeveralRulesThatWifiMonitorObeys() {
        LockTypeSetupActivity activity = start();
        click(activity.findViewById(R.id.time_lock_holder));
        View rules = page(activity, 0);
        ViewGroup holder = rules.findViewById(R.id.settings_holder);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives an index
        // from 0 to 6 into DAYS.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        // first rule: the whole day, but not today
        View first = holder.getChildAt(0);
        wholeDay(first);
        // Clicking today's toggle turns that day off for this rule; the saved list below records a
        // 0 at today's position.
        click(first.findViewById(DAYS[today]));
        assertEquals("00:00 - 23:59", ((TextView) first.findViewById(R.id.time_info)).getText().toString());
        // second rule: the whole day, every day; a third one is added and removed again
        click(rules.findViewById(R.id.add_button));
        wholeDay(holder.getChildAt(1));
        click(rules.findViewById(R.id.add_button));
        click(holder.getChildAt(2).findViewById(R.id.remove_button));

        // The first next moves to the summary page at position 1; the second next saves.
        click(activity.findViewById(R.id.next_button));
        ViewGroup summary = page(activity, 1).findViewById(R.id.summary_holder);
        assertEquals(2, summary.getChildCount());
        click(activity.findViewById(R.id.next_button));

        // Builds the first rule's seven day flags in DAYS order, each with a leading comma. On a
        // Wednesday (today 3) this gives ",1,1,1,0,1,1,1".
        StringBuilder days = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            days.append(d == today ? ",0" : ",1");
        }
        // Each rule is saved as start hour, start minute, end hour, end minute and seven day
        // flags, all comma-separated, and rules are joined by a semicolon.
        assertEquals("0,0,23,59" + days + ";0,0,23,59,1,1,1,1,1,1,1", pref("PREF_TIMELOCK_LIST"));
        assertEquals(1, AppPreferences.getInstance().getLockTypeTemplate());
        // The second rule covers all of every day, so the current time falls inside a rule on
        // whatever day the test runs.
        assertTrue(WifiMonitor.getInstance().isAllowed(activity));
    }

    /**
     * Builds the broadcast for a wifi network state change, carrying a TYPE_WIFI NetworkInfo that
     * is either connected or disconnected.
     */
    private static Intent networkState(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void wifiLockSavesTickedNetworksThatWifiMonitorObeys() {
        WifiManager wifi = (WifiManager) VaultApp.getInstance().getSystemService(Context.WIFI_SERVICE);
        // SSIDs carry quote marks, as WifiConfiguration uses for text names, and the list rows and
        // the saved preference keep those marks.
        for (String ssid : new String[]{"\"Home\"", "\"Cafe\""}) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            wifi.addNetwork(config);
        }
        LockTypeSetupActivity activity = start();
        click(activity.findViewById(R.id.location_lock_holder));
        ListView list = page(activity, 0).findViewById(R.id.wifi_list);
        // populateItems makes the adapter create its rows inside the ListView; without it
        // getChildCount would not reach the two configured networks.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the Home row's checkbox is ticked; Cafe stays unticked.
            if (((TextView) row.findViewById(R.id.wifi_name)).getText().toString().equals("\"Home\"")) {
                click(row.findViewById(R.id.wifi_ap_checkbox));
            }
        }
        click(activity.findViewById(R.id.next_button));
        ViewGroup summary = page(activity, 1).findViewById(R.id.summary_holder);
        assertEquals("\"Home\"", ((TextView) summary.getChildAt(0).findViewById(R.id.hotspot_info)).getText().toString());
        click(activity.findViewById(R.id.next_button));
        // Each saved network is followed by a semicolon, so one ticked network is stored as
        // "\"Home\";".
        assertEquals("\"Home\";", pref("PREF_WIFI_LIST"));
        assertEquals(2, AppPreferences.getInstance().getLockTypeTemplate());

        // the monitor hears the system's network broadcasts: locking only on a saved network
        WifiMonitor monitor = WifiMonitor.getInstance();
        // The connection info is set before each broadcast so that the receiver sees this SSID
        // when it handles the broadcast.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes(StandardCharsets.UTF_8)).build());
        // The inner WifiStateReceiver is created on the monitor instance and called directly,
        // instead of waiting for a system broadcast.
        monitor.new WifiStateReceiver().onReceive(activity, networkState(true));
        assertTrue(monitor.isAllowed(activity));
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Cafe".getBytes(StandardCharsets.UTF_8)).build());
        monitor.new WifiStateReceiver().onReceive(activity, networkState(true));
        // Cafe was not ticked, so connecting to it gives false.
        assertFalse(monitor.isAllowed(activity));
        monitor.new WifiStateReceiver().onReceive(activity, networkState(false));
        // A disconnect broadcast gives false as well, even though Home is saved.
        assertFalse(monitor.isAllowed(activity));
    }
}
