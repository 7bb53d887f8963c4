/*
 * Hosts the password-reset wizard in the wizard_ui_holder frame, tinted with the stored background
 * color, starting with PasswordResetFragment placed through replaceFragment. The back key finishes
 * the activity at dispatch, and onResume only closes the screen when MainActivity.instance asks
 * for it.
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

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

import wizard.PasswordResetFragment;
import wizard.WizardPagerFragment;

/**
 * Hosts the password reset wizard. Unlike the other wizard screens, it neither marks AutoLockTimer
 * paused nor requests the lock screen on resume.
 */
public class PasswordResetActivity extends FragmentActivity
{
    private int currentLevel = 0;
    WizardPagerFragment currentFragment = null;

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(@androidx.annotation.NonNull KeyEvent event)
    {
        // Each back key event, down and up, calls finish before super sees it, so the event is not
        // consumed here.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            Log.d("PasswordResetActivity", "Just got KEYCODE_BACK event");

            finish();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_pass_reset_holder);

        final int bgColor = AppPreferences.getInstance(this).getBackgroundColor();
        // The color goes to both the fragment holder and the status bar.
        FrameLayout holder =(FrameLayout)findViewById(R.id.wizard_ui_holder);
        holder.setBackgroundColor(bgColor);
        getWindow().setStatusBarColor(bgColor);

        replaceFragment(new PasswordResetFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        if (MainActivity.instance != null)
        {

            if (MainActivity.instance.shouldCloseAfterUnlock) {
                if(DebugFlags.traceEnabled) Log.d("PasswordResetActivity", "Another App Unlocked, closing.");
                // No return is needed after finish, because nothing else in onResume follows.
                PasswordResetActivity.this.finish();
            }
        }
    }

    public void replaceFragment(Fragment newFragment)
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.findFragmentById(R.id.wizard_ui_holder) instanceof Marker)
        {
            // Pops every back stack entry when the current fragment implements Marker. The pop is
            // queued ahead of the replace below.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction  transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.wizard_ui_holder, newFragment);
        transaction.addToBackStack("firstlevel");
        // Every entry shares the name firstlevel, and commit throws if state has already been
        // saved.
        transaction.commit();
    }

}
