/*
 * Hosts the password-recovery wizard in the wizard_ui_holder frame, tinted with the stored
 * background color, starting with PasswordRecoveryFragment. Fragments are placed through
 * replaceFragment, which adds each one to the back stack and first clears the stack when the
 * current fragment implements Marker. The back key finishes the activity, and onPause and onResume
 * share AutoLockTimer state with the other wizard screens.
 */
package com.zenrelix.wizards;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util2.DebugFlags;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

import wizard.PasswordRecoveryFragment;
import wizard.WizardPagerFragment;

public class PasswordRecoverySetupActivity extends FragmentActivity
{
    private int currentLevel = 0;
    WizardPagerFragment currentFragment = null;

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(@androidx.annotation.NonNull KeyEvent event)
    {
        // Any back key event, down or up, finishes the activity; super still receives the event
        // afterwards.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            Log.d("PasswordRecoverySetup", "Just got KEYCODE_BACK event");

            finish();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_pass_recovery_holder);

        // The holder and the status bar get the same color from AppPreferences.
        final int bgColor = AppPreferences.getInstance(this).getBackgroundColor();
        FrameLayout holder =(FrameLayout)findViewById(R.id.wizard_ui_holder);
        holder.setBackgroundColor(bgColor);
        getWindow().setStatusBarColor(bgColor);

        // The first fragment also goes through replaceFragment, so it too is added to the back
        // stack under firstlevel.
        replaceFragment(new PasswordRecoveryFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Every pause is reported to AutoLockTimer, whose needsUnlock result decides in onResume
        // whether the lock screen is requested.
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {

        // When MainActivity has shouldCloseAfterUnlock set, the screen closes and skips the lock
        // check. Otherwise the lock screen is requested if AutoLockTimer says an unlock is needed.
        super.onResume();
        if (MainActivity.instance != null)
        {

            if (MainActivity.instance.shouldCloseAfterUnlock) {
                if(DebugFlags.traceEnabled) Log.d("PasswordRecoverySetup", "Another App Unlocked, closing.");
                PasswordRecoverySetupActivity.this.finish();
                return;
            }
        }
        final ActivityStartingHandler starter = ActivityStartingHandler.getInstance();
        final boolean needsUnlock = AutoLockTimer.needsUnlock();

        if(needsUnlock) {
            if(starter != null) {
                starter.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
            }
        }
    }

    /**
     * If the fragment in the holder implements Marker, popBackStack is called with POP_BACK_STACK_INCLUSIVE
     * before the new fragment is placed. The "firstlevel" name is shared with the other wizard
     * screens.
     */
    public void replaceFragment(Fragment newFragment)
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.findFragmentById(R.id.wizard_ui_holder) instanceof Marker)
        {
            // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack. The pop is
            // queued and runs before the replace committed below.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.wizard_ui_holder, newFragment);
        transaction.addToBackStack("firstlevel");
        // Unlike commitAllowingStateLoss, plain commit throws IllegalStateException once state is
        // saved.
        transaction.commit();
    }

}
