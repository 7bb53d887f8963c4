/*
 * Helpers shared by the app-lock tests. freshApp resets preferences, break-in photos and
 * MainActivity's close-after-unlock flag. lockScreen builds ActivityLock for a package after
 * setting the lock type and PIN 1357. type presses that screen's keypad buttons. setUsageAccess
 * sets the usage-stats app-op for the app's own uid.
 */
package com.zenrelix.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import com.zenrelix.applock.ActivityLock;

import org.robolectric.Robolectric;

import java.io.File;

/** Shared steps of the app-lock tests. */
public class LockTestKit {

    /** Empty preferences and no break-in photos left from another test. */
    public static Application freshApp() {
        Application app = VaultApp.getInstance();
        // commit writes synchronously, so the cleared values are in place before the next read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        File[] old = new File(BreakInRecorder.breakinsPath).listFiles();
        // listFiles returns null when the folder is missing; the loop then does nothing.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // MainActivity.instance is static and survives between tests. Without this reset, an
        // unlock of another app in an earlier test would close the next main screen.
        if (MainActivity.instance != null) {
            MainActivity.instance.shouldCloseAfterUnlock = false;
        }
        return app;
    }

    /**
     * mode is an AppOpsManager mode, for example MODE_ALLOWED or MODE_IGNORED.
     */
    public static void setUsageAccess(int mode) {
        Application app = VaultApp.getInstance();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The lock screen ActivityStartingHandler opens for pkg, with PIN 1357. */
    public static ActivityLock lockScreen(String pkg, int lockType) {
        // Stored before the activity is built, so its onCreate reads this lock type and PIN.
        AppPreferences.getInstance().setLockType(lockType);
        AppPreferences.getInstance().setPinCode("1357");
        Intent intent = new Intent(VaultApp.getInstance(), ActivityLock.class).putExtra("locked package name", pkg);
        return Robolectric.buildActivity(ActivityLock.class, intent).setup().get();
    }

    /**
     * Indexed by digit: KEYS[3] is the button for 3.
     */
    private static final int[] KEYS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
            R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};

    /** Presses keypad keys: digits, or '<' for backspace. */
    public static void type(Activity lock, String keys) {
        for (char key : keys.toCharArray()) {
            // key - '0' maps '0'..'9' to 0..9. "13<5" presses 1, 3, backspace, 5. Any other
            // character falls outside KEYS and throws.
            lock.findViewById(key == '<' ? R.id.button_backspace : KEYS[key - '0']).performClick();
        }
    }
}
