/*
 * Lets the user turn this app's device admin on or off through Policy. onCreate reads
 * isAdminActive once to set the button and text labels. A click then either opens the system
 * add-device-admin screen with an explanation string under request code 10, or removes the admin
 * at once; it finishes in both cases. onActivityResult only logs a successful activation. onPause
 * and onResume share AutoLockTimer state with the other wizard screens.
 */
package com.zenrelix.wizards;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DebugFlags;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.deviceadmin.Policy;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

public class PreventUninstallActivity extends Activity
{
    /**
     * Created in onCreate. The click listener and both admin helpers read it, so they must not run
     * before onCreate.
     */
    private Policy policy;

    Button activateButton;
    TextView advancedTitle;
    TextView advancedSubtitle;

    View.OnClickListener activateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.activate_button)
            {
                if (!policy.isAdminActive())
                {
                    startAdminActivation();
                }
                else
                {
                    removeAdmin();
                }

                // Runs in both branches, so the labels are never refreshed here; the next launch
                // of this screen reads the new state in onCreate.
                finish();
            }
        }
    };

    private void startAdminActivation()
    {
        // The system screen asks the user to confirm, and EXTRA_ADD_EXPLANATION supplies the text
        // shown there.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policy.getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.prevent_uninstall_desc));
        // Request code 10 is the one onActivityResult checks.
        startActivityForResult(intent, 10);
    }

    private void removeAdmin()
    {
        final DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Takes effect without a confirmation screen. The component must belong to this app for
        // the call to be allowed.
        mDPM.removeActiveAdmin(policy.getAdminComponent());
    }



    /**
     * Sets the labels for an inactive admin: the activate button text and the prevent-uninstall
     * description.
     */
    private void showInactiveText()
    {
        activateButton.setText(R.string.activate);
        advancedTitle.setText(R.string.advanced_security);
        advancedSubtitle.setText(R.string.prevent_uninstall_desc);
    }

    private void showActiveText()
    {
        activateButton.setText(R.string.deactivate);
        advancedTitle.setText(R.string.deactivate_advanced_security);
        advancedSubtitle.setText(R.string.deactivate__uninstall_desc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful request 10 is logged. Every other combination, including a canceled
        // activation, goes to super.
        if (requestCode == 10 && resultCode == RESULT_OK)
        {
            Log.w("Vault", "User Activated DeviceAdmin mode");
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prevent_uninstall_activity_new);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.al);
        int bgColor = AppPreferences.getInstance(this).getBackgroundColor();
        rl.setBackgroundColor(bgColor);
        getWindow().setStatusBarColor(bgColor);

        activateButton = (Button) findViewById(R.id.activate_button);
        activateButton.setOnClickListener(activateClickListener);

        advancedTitle = findViewById(R.id.advanced_title);
        advancedSubtitle = findViewById(R.id.advanced_subtitle);
        ImageButton backKey = (ImageButton) findViewById(R.id.back);
        backKey.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Built after the views are found, because showInactiveText and showActiveText write to
        // them.
        policy = new Policy(this);
        if (!policy.isAdminActive())
        {
            showInactiveText();
        }
        else
        {
            showActiveText();
        }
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

        if (MainActivity.instance != null)
        {
            if (MainActivity.instance.shouldCloseAfterUnlock)
            {
                if (DebugFlags.traceEnabled) Log.d("", "PreventUninstallActivity Another App Unlocked, closing.");
                PreventUninstallActivity.this.finish();
                return;

            }
        }

        final ActivityStartingHandler starter = ActivityStartingHandler.getInstance();

        // Both conditions are needed: no lock request is made when needsUnlock is false or when no
        // ActivityStartingHandler exists.
        if (AutoLockTimer.needsUnlock() && starter != null)
        {
            starter.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
        }
    }

}
