/*
 * Robolectric tests of the break-in list screen and of BreakInLoader, which turns the break-in
 * folder into rows. Break-ins are either recorded for real, by failing a PIN on the vault's lock
 * screen, or written directly by breakIn in the same form: a photo named by its time plus a
 * preference entry holding details, app, time and type. The screen lists rows newest first under
 * one header per day, labelled Today or Yesterday with the date. It opens a detail screen from a
 * photo and deletes entries. Without camera permission it shows instructions and asks for the
 * permission instead.
 */
package com.zenrelix.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.BreakInRecorder;
import com.zenrelix.vault.FrontCameraShadow;
import com.zenrelix.vault.LockTestKit;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCameraShadow.class)
public class BreakInListTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        app = LockTestKit.freshApp();
        // The device clock (what DateUtils reads) shows the same time as the app's clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AutoLockTimer.setEnabled(true);
        AutoLockTimer.markPaused();
    }

    /** A break-in as BreakInRecorder leaves it: the photo and its details under the file name. */
    private static File breakIn(long time, String details, String app, int type) throws Exception {
        // The file name, the time plus ".jpeg", is also the key of the details entry.
        File photo = new File(BreakInRecorder.breakinsPath, time + ".jpeg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance()).edit()
                .putString(photo.getName(), details + "," + app + "," + time + "," + type).commit();
        return photo;
    }

    private static String day(long time) {
        // A date with weekday and no year, the format the list's headers are checked against.
        return DateUtils.formatDateTime(VaultApp.getInstance(), time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    private static List<String> rows(ListView list) throws Exception {
        // Waits up to about one second in real time for the list to get its adapter, idling the
        // looper every 10 ms.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BreakInItem item = (BreakInItem) list.getAdapter().getItem(i);
            rows.add(item.isHeader ? item.headerTitle : item.appName);
        }
        return rows;
    }

    @Test
    public void listsBreakInsByDayDeletesAndOpensDetail() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FrontCameraShadow.install();
        // A wrong PIN on the vault's lock screen records a real break-in for today, listed under
        // the app name Vault.
        LockTestKit.type(LockTestKit.lockScreen("com.zenrelix.zikalaza", 2), "2468");
        breakIn(now - DAY, "null", "Chat", 1);
        breakIn(now - 5 * DAY, "55", "Maps", 3);

        ActivityController<BreakInListActivity> controller = Robolectric.buildActivity(BreakInListActivity.class).setup();
        BreakInListActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.app_list);
        // Headers read "Today, " or "Yesterday, " plus the date, while the five-day-old entry gets
        // the date alone.
        assertEquals(List.of("Today, " + day(now), "Vault", "Yesterday, " + day(now - DAY), "Chat",
                day(now - 5 * DAY), "Maps"), rows(list));
        // The instructions are hidden because camera permission was granted above.
        assertEquals(View.GONE, screen.findViewById(R.id.instructions_holder).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the first entry row, the vault break-in under today's header.
        list.getChildAt(1).findViewById(R.id.breakin_pic).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BreakinDetailActivity.class.getName(), open.getComponent().getClassName());
        BreakinDetailActivity detail = Robolectric.buildActivity(BreakinDetailActivity.class, open).setup().get();
        assertEquals("Vault", ((TextView) detail.findViewById(R.id.break_in_app)).getText().toString());
        assertEquals("Entered PIN: 2468", ((TextView) detail.findViewById(R.id.break_in_data_detail)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.break_in_detail_pic)).getDrawable());

        // Child 3 is Chat, the only entry of yesterday. Deleting it removes that day's header too,
        // leaving four rows.
        list.getChildAt(3).findViewById(R.id.button_delete).performClick();
        for (int i = 0; i < 100 && list.getAdapter().getCount() != 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Today, " + day(now), "Vault", day(now - 5 * DAY), "Maps"), rows(list));
    }

    @Test
    public void cameraPermissionIsAskedForWhenMissing() {
        ActivityController<BreakInListActivity> controller = Robolectric.buildActivity(BreakInListActivity.class).setup();
        BreakInListActivity screen = controller.get();
        View instructions = screen.findViewById(R.id.instructions_holder);
        assertEquals(View.VISIBLE, instructions.getVisibility());
        screen.findViewById(R.id.activate_button).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Pausing and resuming makes the screen check the permission again and hide the
        // instructions.
        controller.pause().resume();
        assertEquals(View.GONE, instructions.getVisibility());
        MainActivity.instance = null; // the process came back straight into this screen
        screen.findViewById(R.id.card_help).performClick();
        assertEquals(R.layout.help_breakin_new, shadowOf(screen).getNextStartedActivity().getIntExtra("help_id", 0));
    }

    @Test
    public void loaderPutsNewestFirstUnderOneHeaderPerDayAndSkipsBadEntries() throws Exception {
        // A fixed moment, so the grouping does not depend on the clock.
        long noon = 1710072000000L;
        breakIn(noon - 5 * DAY, "1", "Old", 2);
        breakIn(noon, "2", "Late", 2);
        breakIn(noon - 1000, "3", "Early", 1);
        // A comma in the entered details splits the stored value into five fields, and this entry
        // is left out of the result.
        breakIn(noon - 2000, "1,2", "CommaInPin", 2);
        // A file in the folder with no details entry is skipped as well.
        new File(BreakInRecorder.breakinsPath, "notes.txt").createNewFile();
        List<String> names = new ArrayList<>();
        for (BreakInItem item : BreakInLoader.loadBreakIns(BreakInRecorder.breakinsPath)) {
            names.add(item.isHeader ? "#" : item.appName);
        }
        // Each "#" is a day header: noon's day holds Late then Early, newest first, and the
        // five-day-old Old gets its own header.
        assertEquals(List.of("#", "Late", "Early", "#", "Old"), names);
        // A folder that does not exist gives null, not an empty list.
        assertNull(BreakInLoader.loadBreakIns(BreakInRecorder.breakinsPath + "missing/"));
    }
}
