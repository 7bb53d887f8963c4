/*
 * Hosts the lock-type wizard inside the wizard_ui_holder frame, starting with LockTypeFragment.
 * Every screen change, whether from onCreate, showHomeFragment or showLevelFragment, goes through
 * replaceFragment, which clears the back stack when the current fragment implements Marker. The
 * back key finishes the activity outright, and onPause and onResume share AutoLockTimer state with
 * the other wizard screens.
 */
package com.zenrelix.wizards;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util2.DebugFlags;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

import wizard.LockTypeFragment;
import wizard.WizardPagerFragment;

public class LockTypeSetupActivity extends FragmentActivity
{
    /**
     * Holds the last level passed to showLevelFragment; starts at 0.
     */
    private int currentLevel = 0;
    WizardPagerFragment currentFragment = null;

    /**
     * Every back key event, down and up alike, calls finish. The event still goes on to super, so
     * it is not consumed here.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(@androidx.annotation.NonNull KeyEvent event)
    {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            Log.d("LockTypeSetupActivity", "Just got KEYCODE_BACK event");
            finish();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_pass_reset_holder);

        replaceFragment(new LockTypeFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Reported on every pause; onResume below then asks AutoLockTimer whether an unlock is
        // needed.
        AutoLockTimer.markPaused();
    }

    /**
     * Same resume rule as the other wizard screens: close if MainActivity asks for it, otherwise
     * request the lock screen when AutoLockTimer says an unlock is needed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (MainActivity.instance != null) {
            if(MainActivity.instance.shouldCloseAfterUnlock) {
                if (DebugFlags.traceEnabled) Log.d("LockTypeSetupActivity", "Another App Unlocked, closing.");
                LockTypeSetupActivity.this.finish();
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

    public void showHomeFragment()
    {
        replaceFragment(new LockTypeFragment());
    }

    /**
     * Stores the level and the new WizardPagerFragment in fields before handing the fragment to
     * replaceFragment.
     */
    public void showLevelFragment(final int level)
    {
        currentLevel = level;
        currentFragment = WizardPagerFragment.newInstance(level);
        replaceFragment(currentFragment);
    }

    /**
     * If the fragment now in the holder implements Marker, popBackStack is called with a null name and
     * POP_BACK_STACK_INCLUSIVE before the new fragment goes in. Every call uses the same
     * "firstlevel" name.
     */
    public void replaceFragment(Fragment newFragment)
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.findFragmentById(R.id.wizard_ui_holder) instanceof Marker)
        {
            // With a null name and POP_BACK_STACK_INCLUSIVE, this pops every back stack entry. The
            // pop is queued asynchronously ahead of the transaction committed below, so it runs
            // first.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.wizard_ui_holder, newFragment);
        transaction.addToBackStack("firstlevel");
        // commit throws IllegalStateException if called after the activity's state is saved, so
        // callers must run while the activity is still active.
        transaction.commit();
    }

}
