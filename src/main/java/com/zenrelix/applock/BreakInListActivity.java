/*
 * Lists recorded break-in attempts and asks for camera permission when it is missing. Each
 * onResume loads the list from BreakInRecorder.breakinsPath on a background task and attaches it
 * to a new adapter. onResume also closes the screen when another app has just been unlocked, or
 * sends the user back through the vault lock if AutoLockTimer says the vault needs unlocking
 * again. onPause marks the timer as paused for that later check.
 */
package com.zenrelix.applock;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.BreakInRecorder;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import app.util2.DebugFlags;

import permissions.PermissionCallback;
import permissions.PermissionHelper;

import java.util.ArrayList;

/**
 * Shows the list of recorded break-in attempts.
 */
public class BreakInListActivity extends Activity {

    ListView appList = null;

    BreakInAdapter adapter = null;
    private ArrayList<BreakInItem> breakInList = null;
    LoadBreakInsTask loadTask = null;
    // Reference to this activity
    Activity hostActivity = this;
    private LinearLayout instructionsHolder;

    /**
     * Requests the camera permission and switches AutoLockTimer to its longer grace time.
     */
    View.OnClickListener activateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PermissionHelper.INSTANCE.requestPermissions(BreakInListActivity.this, new String[]{Manifest.permission.CAMERA},
                    cameraPermissionCallback);
            AutoLockTimer.useLongGrace();
        }
    };

    /**
     * A grant changes nothing here, because the next onResume checks the permission again and
     * hides the instructions. A denial hides them at once.
     */
    private final PermissionCallback cameraPermissionCallback = new PermissionCallback() {
        @Override
        public void onGranted() {
        }

        @Override
        public void onDenied() {
            if(instructionsHolder!=null) instructionsHolder.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the camera instructions and their activate button only while the camera permission is
     * missing. It must run after instructionsHolder is looked up.
     */
    private void setupCameraInstructions() {
        if (PermissionHelper.INSTANCE.hasPermission(Manifest.permission.CAMERA)) {
            instructionsHolder.setVisibility(View.GONE);
        } else {
            Button linkButton = findViewById(R.id.activate_button);
            if (linkButton != null) {
                linkButton.setOnClickListener(activateClickListener);
            }
            instructionsHolder.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Creates the adapter and starts loading the recorded break-ins.
     */
    private void loadBreakIns() {
        // A new adapter is created on every load, so the list is rebuilt each time.
        adapter = new BreakInAdapter();
        loadTask = new LoadBreakInsTask();
        loadTask.execute();

    }

    /**
     * An asynchronous task which loads the recorded break-ins and shows them in the list.
     */
    public class LoadBreakInsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {

            // Runs off the main thread. The list is written to the activity's field, and
            // onPostExecute reads it on the main thread.
            BreakInListActivity.this.breakInList = BreakInLoader.loadBreakIns(BreakInRecorder.breakinsPath);
            // Always reports success, so the adapter is always refreshed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                adapter.setItems(BreakInListActivity.this, BreakInListActivity.this.breakInList);
                BreakInListActivity.this.appList.setAdapter(adapter);
            }
        }

    }


    /**
     * Reuses the adapter created by loadBreakIns, so it needs loadBreakIns to have run first.
     */
    public void reloadBreakIns() {
        loadTask = new LoadBreakInsTask();
        loadTask.execute();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.breakin_list_activity_new);

        RelativeLayout al = findViewById(R.id.al);
        al.setBackgroundColor(AppPreferences.getInstance(this).getBackgroundColor());
        int color = AppPreferences.getInstance(this).getBackgroundColor();
        getWindow().setStatusBarColor(color);

        appList = findViewById(R.id.app_list);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.card_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BreakInListActivity.this, HelpActivity.class);
                intent.putExtra("help_id", R.layout.help_breakin_new);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause time so AutoLockTimer.needsUnlock can decide on the next resume.
        AutoLockTimer.markPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            PermissionHelper.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception ex) {
            CrashLogger.recordException(ex);
        }
    }

    /**
     * Starts the load before any checks, so it runs even when the screen then closes. If the vault
     * needs unlocking, a start of the vault's main activity is reported to
     * ActivityStartingHandler. Otherwise the grace time goes back to its default.
     */
    @Override
    public void onResume() {
        loadBreakIns();
        super.onResume();
        if (MainActivity.instance != null
                && MainActivity.instance.shouldCloseAfterUnlock) {
            if (DebugFlags.traceEnabled) {
                Log.d("BreakInListActivity", "Another App Unlocked, closing.");
            }
            finish();
            return;
        } else {
            ActivityStartingHandler activityHandler = ActivityStartingHandler.getInstance();
            if (AutoLockTimer.needsUnlock() && activityHandler != null) {
                activityHandler.onActivityStarted("com.zenrelix.zikalaza",
                        "MainActivityzikalaza");
            } else {
                AutoLockTimer.resetGraceMillis();
            }
        }
        // The instructions view is looked up on each resume. Below Android M it is always hidden.
        instructionsHolder = findViewById(R.id.instructions_holder);
        if (instructionsHolder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               setupCameraInstructions();
            } else {
                instructionsHolder.setVisibility(View.GONE);
            }
        }
    }
}
