/*
 * Hosts the setup wizard in one frame and picks the first screen from the launching intent's
 * "first" and "reset" extras. Screens are swapped through replaceFragment. PIN callbacks go to the
 * SetupWizardFragment that showStep stores in wizardFragment, while showIntroStep leaves that
 * field unchanged. Creation tints the holder and status bar and starts Calldorado. Resuming either
 * finishes when MainActivity asks to close, or, outside first run and reset, reports a start when
 * a re-lock is due.
 */
package com.zenrelix.wizards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calldorado.Calldorado;
import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.PinEntryCallback;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.util.HashMap;

import app.util2.DebugFlags;

import wizard.SetupWizardFragment;
import wizard.WizardStartFragment;

public class SetupActivity extends FragmentActivity implements PinEntryCallback {

    private int currentStep = 0;
    boolean firstRun = false;
    boolean resetRequested = false;
    SetupWizardFragment wizardFragment = null;


    /**
     * This callback and the three below forward to the fragment from the last showStep, and do
     * nothing while none has been created.
     */
    @Override
    public void onPinChanged(char[] pin) {
        if (null != wizardFragment) {
            wizardFragment.onPinChanged(pin);
        }

    }

    @Override
    public void onReset() {
        if (null != wizardFragment) {
            wizardFragment.onReset();
        }
    }

    @Override
    public void onCancel() {
        if (null != wizardFragment) {
            wizardFragment.onCancel();
        }

    }

    @Override
    public void onPinVerified(char[] pin){
        if (null != wizardFragment) {
            wizardFragment.onPinVerified(pin);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of the back key reach this check, so finish runs for each,
        // and the event is still passed to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //Only when back button is pressed
            Log.d("SetupActivity", "Just got KEYCODE_BACK event");
            finish();
        }

        // Otherwise continue as normal
        return super.dispatchKeyEvent(event);
    }

    /**
     * Setup Calldorado
     */
    private void configureCalldorado() {

        // Both the EULA and privacy-policy conditions are set to accepted, and acceptConditions
        // runs before start.
        HashMap<Calldorado.Condition, Boolean> conditions = new HashMap<>();
        conditions.put(Calldorado.Condition.EULA, true);
        conditions.put(Calldorado.Condition.PRIVACY_POLICY, true);

        Calldorado.acceptConditions(VaultApp.getInstance(), conditions);
        Calldorado.start(VaultApp.getInstance());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_holder);

        int colorApp = AppPreferences.getInstance(this).getBackgroundColor();
        FrameLayout vContainer = (FrameLayout)findViewById(R.id.wizard_ui_holder);

        vContainer.setBackgroundColor(colorApp);
        Window window = getWindow();
        window.setStatusBarColor(colorApp);

        configureCalldorado();
        // Missing extras leave both flags false, which leads to the intro step.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            firstRun = extras.getBoolean("first", false);
            resetRequested = extras.getBoolean("reset", false);
        }

        // First run starts at step 7 on API 23 and up and at step 5 otherwise, and a reset also
        // starts at step 5; none of these is added to the back stack.
        if (firstRun) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                showStep(7, false);
            } else {
                showStep(5, false);
            }

        } else {
            if (resetRequested) {
                showStep(5, false);
            } else {
                showIntroStep();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // MainActivity.instance may be null, and the close request is checked first so that
        // nothing else runs once finishing.
        if (MainActivity.instance != null && MainActivity.instance.shouldCloseAfterUnlock) {
            if (DebugFlags.debugEnabled) {
                Log.d("SetupActivity", "Another App Unlocked, closing.");
            }
            finish();
            return;
        }

        // A start is reported only outside first run and reset, and only when AutoLockTimer needs
        // an unlock and the handler exists; any exception it throws is printed and ignored.
        if (!(firstRun || resetRequested)) {
            ActivityStartingHandler aSHandler = ActivityStartingHandler.getInstance();
            if (AutoLockTimer.needsUnlock() && null != aSHandler) {
                try {
                    aSHandler.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Puts the wizard at the first step
     */
    public void showIntroStep() {
        Fragment newFragment = new WizardStartFragment();
        // If not start from first run, put the introduction wizard on the backstack
        boolean addToBackStack = true;

        // The intro is always added to the back stack under the name "firstlevel".
        replaceFragment(newFragment, addToBackStack);
    }

    /**
     * Puts the wizard at the specified step
     * @param step step
     * @param addToBackStack true - add the step to the back stack
     */
    public void showStep(int step, boolean addToBackStack) {
        currentStep = step;

        // The second argument is the inverse of addToBackStack, so a step shown without a
        // back-stack entry gets true.
        wizardFragment = SetupWizardFragment.newInstance(step, !addToBackStack);

        replaceFragment(wizardFragment, addToBackStack);
    }

    public void replaceFragment(Fragment frag, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        // If the holder currently shows a Marker fragment, the whole back stack is cleared before
        // the new fragment is committed.
        Fragment f = fm.findFragmentById(R.id.wizard_ui_holder);
        // This check and the popBackStack call run before the new transaction is built, so they see the
        // holder as it was before the replacement.
        if (f instanceof Marker) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.wizard_ui_holder, frag);
        if (addToBackStack) {
            // Every entry shares the name "firstlevel", and commit is asynchronous, so the
            // replacement happens on a later main-thread pass.
            fragmentTransaction.addToBackStack("firstlevel");
        }
        fragmentTransaction.commit();
    }


}
