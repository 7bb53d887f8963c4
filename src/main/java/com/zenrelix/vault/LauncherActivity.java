/*
 * Entry point that initializes the app, resets the auto-lock grace period and then routes at once.
 * It sends the user to the setup wizard on first start, to the unlock hand-off when AutoLockTimer
 * requires one, or otherwise to MainActivity. On each route the launcher finishes itself. A
 * granted permission callback re-enters the same routing through continueStartup.
 */
package com.zenrelix.vault;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.wizards.SetupActivity;

import wizard.WeakMessageHandler;
import permissions.PermissionCallback;
import permissions.PermissionHelper;
import startup.AppInitializer;
import wizard.TimeChangeListener;

public class LauncherActivity extends AppCompatActivity implements LauncherListener,
        TimeChangeListener {
    private final Handler handler = new WeakMessageHandler(this);


    @Override
    public void onCanceled() {
    }

    @Override
    public void onTimeChanged(final int hour, final int minute, final int second) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // If the superclass onCreate throws, the error is recorded and the activity closes
            // before any initialization runs.
            super.onCreate(savedInstanceState);
        } catch (Exception e)
        {
            CrashLogger.recordException(e);
            finish();
            return;
        }

        // Initialization and the grace reset happen before routing, because routeToStart reads
        // preferences and AutoLockTimer state.
        AppInitializer.init(this);
        AutoLockTimer.resetGraceMillis();

        // Whatever the SDK level or the first-start flag, every branch ends in routeToStart.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!AppPreferences.getInstance().isFirstStart()) {
                routeToStart();
            } else {
                routeToStart();
            }
        } else {
            routeToStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        try {
            // Results are forwarded to PermissionHelper. StackOverflowError is caught separately
            // because it is an Error rather than an Exception; in both cases the failure is only
            // recorded.
            PermissionHelper.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (StackOverflowError err) {
            CrashLogger.recordException(err);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    static void continueStartup(LauncherActivity self) {
        self.routeToStart();
    }

    private void routeToStart()
    {
        AppPreferences.getInstance(this).setCurrentTheme(2);
        if (AppPreferences.getInstance().isFirstStart()) {
            openSetupActivity();
        } else {
            ActivityStartingHandler b = ActivityStartingHandler.getInstance();
            // When an unlock is due and the handler exists, the handler takes over and the
            // launcher finishes without opening MainActivity.
            if (AutoLockTimer.needsUnlock()&& b != null) {
                b.onActivityStarted("com.zenrelix.zikalaza", "LauncherActivityzikalaza");
                finish();
            } else {
                openMainActivity();
            }
        }
    }

    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onDenied() {
        }

        @Override
        public void onGranted() {
            continueStartup(LauncherActivity.this);
        }
    };

    private void openMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task, and EXCLUDE_FROM_RECENTS keeps
        // the started task out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    private void openSetupActivity() {
        Intent intent = new Intent(getApplicationContext(), SetupActivity.class);
        intent.putExtra("first", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

}
