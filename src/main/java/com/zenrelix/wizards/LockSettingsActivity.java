/*
 * Lets the user pick a relock timeout from seven radio buttons and toggle the lock-new-apps flag,
 * keeping both in AppPreferences. onCreate loads the stored values into the views before it
 * attaches the listeners, and each later change is written straight back. Turning the checkbox on
 * needs usage access from BillingUtils.hasUsageAccess. Without it, a dialog offers the system
 * usage-access settings under request code 10000, and onActivityResult sets the flag once access
 * is found. onPause and onResume share AutoLockTimer state with the other wizard screens; on
 * resume they either close this screen or pass a fixed name pair to
 * ActivityStartingHandler.onActivityStarted.
 */
package com.zenrelix.wizards;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import dialogs.DialogBuilder;
import app.util2.BillingUtils;
import app.util2.DebugFlags;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

public class LockSettingsActivity extends FragmentActivity
{
    /**
     * Holds seven options, rbs1 to rbs7. initTimeoutSelection and timeoutListener must map each
     * one to the same stored value, or a saved choice reloads as a different button.
     */
    RadioGroup timeoutGroup;
    CheckBox lockNewAppsCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lock_settings_new);

        // The stored background color tints both the root layout and the status bar, so the two
        // match.
        RelativeLayout rl = findViewById(R.id.al);
        int bgColor = AppPreferences.getInstance(this).getBackgroundColor();
        rl.setBackgroundColor(bgColor);
        getWindow().setStatusBarColor(bgColor);

        timeoutGroup = (RadioGroup) findViewById(R.id.rg_timeout_options);
        lockNewAppsCheckBox = (CheckBox) findViewById(R.id.checkbox_lock_new_apps);
        // The stored selection is loaded before the listeners are attached. Otherwise check()
        // would fire timeoutListener, which writes the value back and, for rbs1, calls
        // clearTempAllowed.
        initTimeoutSelection();
        timeoutGroup.setOnCheckedChangeListener(timeoutListener);
        lockNewAppsCheckBox.setOnClickListener(lockCheckBoxListener);

        ImageButton backKey = (ImageButton) findViewById(R.id.back);
        backKey.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        ImageButton helpButton = (ImageButton)findViewById(R.id.card_help);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(LockSettingsActivity.this, HelpActivity.class);
                intent.putExtra("help_id", R.layout.help_lock_settings);
                startActivity(intent);
            }
        });
    }

    /**
     * Selects the button whose value equals the stored relock timeout. A value the listener never
     * writes, such as 45, falls to the default and shows rbs1. The stored 45 itself stays
     * unchanged until the user picks another option, because timeoutListener is not attached yet.
     */
    private void initTimeoutSelection()
    {
        final int timeout = AppPreferences.getInstance().getRelockTimeout();
        switch (timeout)
        {
            case 0:
                timeoutGroup.check(R.id.rbs1);
                break;
            case 15:
                timeoutGroup.check(R.id.rbs2);
                break;
            case 30:
                timeoutGroup.check(R.id.rbs3);
                break;
            case 60:
                timeoutGroup.check(R.id.rbs4);
                break;
            case 300:
                timeoutGroup.check(R.id.rbs5);
                break;
            case 600:
                timeoutGroup.check(R.id.rbs6);
                break;
            case 999999:
                timeoutGroup.check(R.id.rbs7);
                break;
            default:
                timeoutGroup.check(R.id.rbs1);
                break;
        }
        // Loaded from isLockNewApps with no usage-access check, so a stored true shows as checked
        // whatever hasUsageAccess would now return.
        lockNewAppsCheckBox.setChecked(AppPreferences.getInstance().isLockNewApps());
    }

    /**
     * Handles the return from the usage-access settings opened by lockCheckBoxListener. resultCode
     * and data are ignored; instead hasUsageAccess is asked again, and only if it now reports
     * access is the box checked and the flag stored as true. Without access nothing changes, so
     * the box stays unchecked as the listener left it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (requestCode == 10000)
            {
                if (BillingUtils.hasUsageAccess())
                {
                    // The preference below is written even if the view reference is null.
                    if (lockNewAppsCheckBox != null)
                    {
                        lockNewAppsCheckBox.setChecked(true);
                    }
                    AppPreferences.getInstance().setLockNewApps(true);
                }

            }
        }
        catch (Exception e)
        {
            // Any failure is printed and sent to CrashLogger instead of escaping the callback.
            e.printStackTrace();
            com.zenrelix.vault.CrashLogger.recordException(e);
        }

    }

    /**
     * Each button stores one fixed timeout. Only the 0 option and the fallback also call
     * clearTempAllowed.
     */
    RadioGroup.OnCheckedChangeListener timeoutListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkId)
        {
            // checkId is the newly checked id. A cleared group reports -1, which reaches the
            // default branch and acts like rbs1.
            switch (checkId)
            {
                case R.id.rbs1:
                {
                    AppPreferences.getInstance().setRelockTimeout(0);
                    ActivityStartingHandler.clearTempAllowed();
                    break;
                }
                case R.id.rbs2:
                {
                    AppPreferences.getInstance().setRelockTimeout(15);
                    break;
                }
                case R.id.rbs3:
                {
                    AppPreferences.getInstance().setRelockTimeout(30);
                    break;
                }
                case R.id.rbs4:
                {
                    AppPreferences.getInstance().setRelockTimeout(60);
                    break;
                }
                case R.id.rbs5:
                {
                    AppPreferences.getInstance().setRelockTimeout(300);
                    break;
                }
                case R.id.rbs6:
                {
                    // 10 * 60 is 600, the value initTimeoutSelection maps back to rbs6.
                    AppPreferences.getInstance().setRelockTimeout(10 * 60);
                    break;
                }
                case R.id.rbs7:
                {
                    // Must equal the 999999 case in initTimeoutSelection, or rbs7 would reload as
                    // rbs1.
                    AppPreferences.getInstance().setRelockTimeout(999999);
                    break;
                }
                default:
                {
                    AppPreferences.getInstance().setRelockTimeout(0);
                    ActivityStartingHandler.clearTempAllowed();
                }
            }
        }
    };

    /**
     * Runs after the CheckBox has already toggled, so isChecked gives the new state. Unchecking
     * always stores false. Checking with usage access stores true. Without access, a yes/no dialog
     * appears and the box is unchecked at once, so the flag stays false unless onActivityResult
     * later confirms access.
     */
    View.OnClickListener lockCheckBoxListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            {
                if (lockNewAppsCheckBox.isChecked())
                {
                    if (!BillingUtils.hasUsageAccess())
                    {
                        final Resources res = LockSettingsActivity.this.getResources();
                        final DialogBuilder dialog = new DialogBuilder(LockSettingsActivity.this, R.layout.spen_dialog_delete_folder);

                        dialog.setTitle(R.string.permission_title);
                        dialog.setNegativeButton(R.string.no, null);
                        dialog.setMessage(res.getString(R.string.usage_access_desc));
                        dialog.setPositiveButton(R.string.yes, new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                // Request code 10000 is the one onActivityResult tests for.
                                LockSettingsActivity.this.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                                        10000);

                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        // Reverts the toggle in the same click, so the box stays off if the user
                        // chooses no or leaves the settings screen without granting access.
                        lockNewAppsCheckBox.setChecked(false);
                    }
                    else
                    {
                        AppPreferences.getInstance().setLockNewApps(true);
                    }
                }
                else
                {
                    AppPreferences.getInstance().setLockNewApps(false);
                }
            }
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the AutoLockTimer.needsUnlock check in onResume.
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {

        // When MainActivity has shouldCloseAfterUnlock set, the screen closes without checking the
        // lock. Otherwise the lock screen is requested when AutoLockTimer says an unlock is needed. If
        // no ActivityStartingHandler instance exists, nothing is shown.
        super.onResume();
        if (MainActivity.instance != null)
        {

            if (MainActivity.instance.shouldCloseAfterUnlock) {
                if (DebugFlags.traceEnabled) Log.d("LockSettingsActivity", "Another App Unlocked, closing.");
                LockSettingsActivity.this.finish();
                return;

            }
        }
        final ActivityStartingHandler starter = ActivityStartingHandler.getInstance();

        final boolean needsUnlock = AutoLockTimer.needsUnlock();

        if(needsUnlock ){
            if(starter != null) {
                starter.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
            }
        }

    }

}
