/*
 * A Robolectric test covers PermissionsActivity's refusal path. The helper answer plays the system
 * permission screen: it finds the request intent the activity started and returns the permission
 * names and results to it. press clicks a button on the newest AlertDialog. After a denial, the
 * test checks that the error dialog's positive button asks again and a grant then leads to
 * MainActivity with RESULT_OK. It also checks that the negative button finishes the activity.
 * answer is package-visible and SetupActivityTest calls it too.
 */
package com.zenrelix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

/** Job 12: the permissions screen goes on when allowed; denied, its error dialog retries or quits. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private static PermissionsActivity start() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The system's permission screen answers the last request: the user allows or refuses it all. */
    static ShadowActivity.PermissionsRequest answer(Activity activity, boolean allow) {
        // Answers the most recent requestPermissions call with a results array of the same length,
        // filled with all grants or all denials.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow application's permission state is updated as well, so later permission checks
        // agree with the results delivered below.
        if (allow) {
            shadowOf(VaultApp.getInstance()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(VaultApp.getInstance()).denyPermissions(request.requestedPermissions);
        }
        Intent screen;
        // Skips other started intents until it finds the one with the request-permissions action.
        // If none remains, getNextStartedActivity returns null and getAction throws
        // NullPointerException.
        do {
            screen = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.getAction()));
        // Returns the answer as an activity result, with the name and result extras that the
        // platform's permission request uses.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
        return request;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deniedShowsErrorDialogWhoseRetryAsksAgainAndCancelQuits() {
        // The overlay permission is granted up front, so only the runtime permissions are
        // requested.
        ShadowSettings.setCanDrawOverlays(true);
        PermissionsActivity activity = start();
        activity.findViewById(R.id.next_button).performClick();
        ShadowActivity.PermissionsRequest first = answer(activity, false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        press(DialogInterface.BUTTON_POSITIVE);
        // Retry must make a new request, not reuse the first one.
        assertNotSame(first, answer(activity, true));
        Intent started; // past the system's permission screen and the lock screen (once the grace ran out)
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        shadowOf(VaultApp.getInstance()).denyPermissions(first.requestedPermissions); // taken back in the settings
        // A new activity built after the permissions are revoked asks again.
        activity = start();
        activity.findViewById(R.id.next_button).performClick();
        answer(activity, false);
        // The negative button of the error dialog quits instead of asking again.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
