/*
 * Shows PermissionsFragment in fragment_holder and registers itself as that fragment's Refreshable
 * listener. The result starts as RESULT_CANCELED, so Prev, which only finishes, reports a cancel.
 * Next asks the fragment to check permissions and calls AutoLockTimer.useLongestGrace. When
 * refresh is called, the result becomes RESULT_OK, MainActivity is brought forward, a local
 * broadcast is sent and the screen closes. Resume runs the AutoLockTimer unlock check but, unlike
 * the other wizard screens, has no MainActivity close check.
 */
package com.zenrelix.wizards;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util2.DebugFlags;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import wizard.PermissionsFragment;
import wizard.Refreshable;

public class PermissionsActivity extends AppCompatActivity implements Refreshable
{
    private RelativeLayout container;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If inflating the layout runs out of memory, the error is logged and reported. The
        // activity then finishes and returns before any findViewById call, which would find no
        // views.
        try
        {
            setContentView(R.layout.permissions_activity);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreate err", e);
            CrashLogger.recordException(e);
            finish();
            return;
        }

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.container);
        int bgColor = AppPreferences.getInstance(this).getBackgroundColor();
        rl.setBackgroundColor(bgColor);
        getWindow().setStatusBarColor(bgColor);

        // Stays the result for any exit other than refresh, which replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        final PermissionsFragment permissionsFragment = new PermissionsFragment();
        permissionsFragment.setListener(this);

        final Bundle args = new Bundle();

        permissionsFragment.setArguments(args);
        // The tag must match the findFragmentByTag lookup in askForPermissions.
        transaction.replace(R.id.fragment_holder, permissionsFragment, "PermissionsFragment");
        // commitAllowingStateLoss does not throw if the state was already saved.
        transaction.commitAllowingStateLoss();

        ((Button) findViewById(R.id.prev_button)).setOnClickListener(this::onPrevClicked);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this::onNextClicked);

        container = (RelativeLayout) findViewById(R.id.container);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        final ActivityStartingHandler starter = ActivityStartingHandler.getInstance();

        final boolean needsUnlock = AutoLockTimer.needsUnlock();
        if(needsUnlock) {
            if(starter != null) {
                starter.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
            }
        }
    }

    private void openMainActivity()
    {

        final Intent mainAppIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity in the task forward rather than adding
        // a second one.
        mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainAppIntent);
    }

    private void askForPermissions()
    {
        try
        {
            final Fragment frag = getSupportFragmentManager().findFragmentByTag("PermissionsFragment");

            // instanceof is false for null, so a missing fragment is skipped without error.
            if (frag instanceof PermissionsFragment)
            {
                final PermissionsFragment permissions = (PermissionsFragment) frag;
                permissions.checkPermissions();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "askForPermissions err", e);
            CrashLogger.recordException(e);
        }
    }

    private void onPrevClicked(View v)
    {
        finish();
    }

    private void onNextClicked(View v)
    {
        askForPermissions();

        // Runs even when askForPermissions fails, since that method catches its own exceptions.
        AutoLockTimer.useLongestGrace();
    }

    @Override
    public void refresh()
    {
        // The OK result is set before finish so that the caller receives it.
        setResult(RESULT_OK);
        openMainActivity();
        sendStartBroadcast();
        finish();
    }

    private void sendStartBroadcast()
    {
        if (DebugFlags.traceEnabled) Log.d(TAG, "Sending Broadcast, START_CALLDORADO_ACTION");
        // Only receivers registered with LocalBroadcastManager for this exact action string get
        // the broadcast, and local broadcasts stay inside this app's process.
        final Intent startIntent = new Intent("StartCalldoradoFotoX");
        LocalBroadcastManager.getInstance(this).sendBroadcast(startIntent);
    }

    private static final String TAG = "PermissionsActivity";
}
