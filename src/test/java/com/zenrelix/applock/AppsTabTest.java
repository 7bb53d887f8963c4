/*
 * Robolectric tests of MainActivity's Apps tab, fed three launcher entries through the shadow
 * package manager: Maps, Settings and Chat. openAppsTab starts the activity, moves to page 1 and
 * waits until the list gets its adapter. rows, checkBoxOf and savedList then read labels, tick
 * boxes, and read the list saved to preferences. Ticking an app while usage access is denied first
 * shows a dialog that leads to the usage access settings, and the lock goes through only once that
 * screen returns with access granted. Other tests cover search, the toolbar that slides away on
 * touch, the toolbar buttons, and AppsAdapter's ordering and filtering on its own.
 */
package com.zenrelix.applock;

import static com.zenrelix.vault.LockTestKit.setUsageAccess;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrelix.applockservice.DetectorService;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.LockTestKit;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.wizards.LockTypeSetupActivity;
import com.zenrelix.wizards.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Apps tab, MainActivity's page 1. */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {
    private Application app;
    private ActivityController<MainActivity> main;
    private ListView list;

    /**
     * Builds a launcher ResolveInfo whose label comes from nonLocalizedLabel, so no resources are
     * needed; the activity name is the package plus ".Main".
     */
    private static ResolveInfo launcherEntry(String pkg, CharSequence label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        return ri;
    }

    @Before
    public void setUp() {
        app = LockTestKit.freshApp();
        LockedAppList.getInstance().loadPackages();
        AppPreferences.getInstance().setFirstStart(false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : new ResolveInfo[]{launcherEntry("com.example.maps", "Maps"),
                launcherEntry("com.android.settings", "Settings"), launcherEntry("com.example.chat", "Chat")}) {
            // All three entries answer the launcher query in this order, which is also the order
            // the lock-all save keeps.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);
        }
    }

    /** Starts MainActivity and swipes to the Apps tab, which loads the launcher apps. */
    private MainActivity openAppsTab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains activities MainActivity started on launch, so tests read only those started by
        // their own clicks.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        // Advances the looper clock 1100 ms for work the tab posts after the page change.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        list = a.findViewById(R.id.app_list);
        // Polls in real time, sleeping 10 ms up to 200 times (about 2 seconds) and idling the
        // looper each round, because the list is filled by work that idling alone does not finish.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private List<String> rows(Adapter adapter) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Section headers are items too, so the labels include the "System apps" and
            // "Installed apps" rows.
            rows.add(((AppInfo) adapter.getItem(i)).label);
        }
        return rows;
    }

    private CheckBox checkBoxOf(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows the ListView has laid out as children are searched; a row that is off-screen
        // or missing fails with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.app_name);
            if (name != null && name.getText().toString().equals(label)) {
                return list.getChildAt(i).findViewById(R.id.app_checkbox);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private String savedList() {
        // Pausing makes the activity write the list, and resuming puts it back. The default "?"
        // tells a missing key apart from an empty list.
        main.pause();
        String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_APP_LIST", "?");
        main.resume();
        return saved;
    }

    @Test
    public void tickedAppIsLockedThroughTheUsageAccessDialogAndSaved() throws Exception {
        // With usage access ignored, ticking an app cannot lock it yet.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity a = openAppsTab();
        // Settings, from com.android.settings, goes under System apps; installed apps follow in
        // label order, Chat before Maps.
        assertEquals(Arrays.asList("System apps", "Settings", "Installed apps", "Chat", "Maps"), rows(list.getAdapter()));

        CheckBox chat = checkBoxOf("Chat");
        chat.performClick();
        // The box stays clear while the usage access dialog is up.
        assertFalse(chat.isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", settings.intent.getAction());
        // Request code 10000 ties the returned result to the usage access request.
        assertEquals(10000, settings.requestCode);
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result returns, so on return the pending tick of Chat is
        // applied and saved, and DetectorService is started.
        shadowOf(a).receiveResult(settings.intent, 0, null);

        assertTrue(checkBoxOf("Chat").isChecked());
        assertEquals("com.example.chat;", savedList());
        assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        checkBoxOf("Maps").performClick();
        assertTrue(checkBoxOf("Maps").isChecked());
        // Each locked package is saved followed by a semicolon, in the order it was locked.
        assertEquals("com.example.chat;com.example.maps;", savedList());
        checkBoxOf("Maps").performClick();
        assertEquals("com.example.chat;", savedList());
    }

    private boolean allChecked(boolean checked) {
        return checkBoxOf("Settings").isChecked() == checked && checkBoxOf("Chat").isChecked() == checked
                && checkBoxOf("Maps").isChecked() == checked;
    }

    @Test
    public void lockAllThroughUsageAccessThenUnlockAllAndLockAllAgain() throws Exception {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity a = openAppsTab();
        a.findViewById(R.id.button_select_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10000, settings.requestCode);
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, 0, null);
        assertTrue(allChecked(true));
        // Lock-all saves packages in launcher query order (maps, settings, chat), not in row
        // order.
        assertEquals("com.example.maps;com.android.settings;com.example.chat;", savedList());

        // The same button toggles. With every app locked it unlocks all and saves an empty list,
        // and the next click locks all again.
        a.findViewById(R.id.button_select_all).performClick();
        assertTrue(allChecked(false));
        assertEquals("", savedList());
        a.findViewById(R.id.button_select_all).performClick();
        assertTrue(allChecked(true));
        assertEquals("com.example.maps;com.android.settings;com.example.chat;", savedList());
    }

    @Test
    public void searchClearBackRefreshAndToolbarButtons() throws Exception {
        MainActivity a = openAppsTab();
        View search = a.findViewById(R.id.search_holder);
        EditText edit = a.findViewById(R.id.search_edit);
        a.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        edit.setText("MA");
        // Search ignores case: "MA" keeps only Maps, and both section headers stay.
        assertEquals(Arrays.asList("System apps", "Installed apps", "Maps"), rows(list.getAdapter()));
        a.findViewById(R.id.button_search_clear).performClick();
        assertEquals(5, rows(list.getAdapter()).size());
        edit.setText("set");
        // Closing search with its back button drops the filter even though "set" is still in the
        // field.
        a.findViewById(R.id.button_search_back).performClick();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(5, rows(list.getAdapter()).size());
        a.findViewById(R.id.button_search).performClick();
        // The hardware back key closes an open search and is consumed, so onKeyDown returns true.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, search.getVisibility());
        edit.setText("chat");
        // Refresh reloads all five rows even with "chat" left in the hidden search field.
        a.findViewById(R.id.button_refresh).performClick();
        assertEquals(5, rows(list.getAdapter()).size());

        View bar = a.findViewById(R.id.buttons_holder);
        // A touch down on the list slides the toolbar up by its own height within 300 ms; lifting
        // the finger slides it back to 0.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0.5);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, bar.getTranslationY(), 0.5);

        a.findViewById(R.id.button_help_apps).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is told which layout to show through the help_id extra.
        assertEquals(R.layout.help_apps_toolbar_new, help.getIntExtra("help_id", 0));
        a.findViewById(R.id.button_activate).performClick();
        assertEquals(LockTypeSetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.button_unlock_mode).performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchClosedBeforeTheFirstLoadLeavesTheTabWorking() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.button_search).performClick();
        ((EditText) a.findViewById(R.id.search_edit)).setText("ch");
        a.findViewById(R.id.button_search_back).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.search_holder).getVisibility());
    }

    @Test
    public void adapterPutsProtectedAppsFirstLockedFirstAndSearchesLiterally() {
        // Zed is locked before the adapter sees it, so it sorts first among installed apps.
        LockedAppList.getInstance().addPackage("com.example.zed");
        AppsAdapter adapter = new AppsAdapter();
        // There are six entries: two system packages, the vault's own package, and three installed
        // apps, one of them with a SpannableString label.
        adapter.setResolveList(Arrays.asList(launcherEntry("com.example.alpha", "alpha"),
                launcherEntry("com.android.contacts.extra", "Contacts"), launcherEntry("com.example.zed", new SpannableString("Zed")),
                launcherEntry("com.example.dots", "A.B"), launcherEntry(app.getPackageName(), "Vault"),
                launcherEntry("com.android.settings", "Settings")));
        // The vault's own package gets no row. System apps come first, then the locked Zed, then
        // A.B before alpha.
        assertEquals(Arrays.asList("System apps", "Contacts", "Settings", "Installed apps", "Zed", "A.B", "alpha"), rows(adapter));
        adapter.applySearch("a.");
        // The dot is matched as a plain character: "a." keeps only A.B, where a one-character
        // wildcard would also match alpha and Contacts.
        assertEquals(Arrays.asList("System apps", "Installed apps", "A.B"), rows(adapter));
        adapter.resetFilter();
        // After the reset, all seven rows return, headers included.
        assertEquals(7, adapter.getCount());
    }
}
