/*
 * Shows the lock screen in front of a locked app and decides whether to let the user through. The
 * lock type stored in AppPreferences chooses one of three front ends: a pattern check run in
 * LockPatternActivity (type 1), a four-digit PIN pad (type 2), or a fake crash dialog that hides a
 * PIN field (type 3). Types 2 and 3 can also accept a fingerprint through FingerprintHelper, which
 * calls back into onAuthenticated and onAuthFailed. Every success ends in onPasswordUnlocked or
 * onPatternUnlocked. Every failure ends in goHome, which can record a break-in and then shows the
 * home screen. Both paths first store lockedPackage in DetectorService.lastPackage and then finish
 * this activity.
 */
package com.zenrelix.applock;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.zenrelix.applockservice.DetectorService;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.BreakInRecorder;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.wizards.PasswordResetActivity;

import app.util2.DebugFlags;
import app.util2.KeyboardUtils;
import app.util2.ProgressDialogFragment;
import app.util2.ScreenUtils;
import app.util3.ScreenSecurityUtils;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

public class ActivityLock extends AppCompatActivity implements View.OnClickListener, FingerprintHelper.FingerprintCallback {

    /**
     * Label shown on the lock screens and stored with break-ins. It is empty when the intent has
     * no extras.
     */
    private String appLabel;

    boolean galleryFlag = false;

    /**
     * Whether a fingerprint listener was set up for the PIN screen or for the fake crash screen.
     * The flags are saved across recreation, and onResume and onPause use them to start and stop
     * listening.
     */
    private boolean pinFingerprintEnabled = false;
    private boolean fakeCrashFingerprintEnabled = false;

    // Widgets
    private Button zeroButton;
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    FrameLayout backspaceButton;
    /**
     * The PIN field on the PIN screen. It only ever holds digits taken from the on-screen buttons.
     */
    private EditText pinInput;
    RelativeLayout firstLayout, secondLayout;
    EditText pinEditText;
    private CardView progressLayout;

    /**
     * Package and activity name of the locked target, read from the launching intent's extras.
     */
    String lockedPackage;
    String lockedActivity;

    /**
     * Handles the fake crash dialog buttons. Dismissing the dialog with OK or Cancel counts as a
     * failed attempt (type 3) and records a break-in with no PIN.
     */
    View.OnClickListener buttonClickListener = v -> {
        switch (v.getId()) {
            case R.id.btncancel:
                goHome(3, null, true);
                break;
            case R.id.btnok:
                goHome(3, null, true);
                break;
            // Swaps the crash message for the hidden PIN layout, clears the field and opens the
            // soft keyboard.
            case R.id.btnreport:
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                firstLayout.invalidate();
                secondLayout.invalidate();
                pinEditText.setText("");
                pinEditText.invalidate();
                KeyboardUtils.showKeyboard(getApplicationContext(), pinEditText);
                break;
            case R.id.btnsend:
                String pin = pinEditText.getText().toString();
                String correctPinCode = AppPreferences.getInstance().getPinCode();
                // The comparison ignores case and does not check length, unlike the PIN pad, which
                // only compares once exactly four digits are entered.
                if (pin.equalsIgnoreCase(correctPinCode)) {
                    onPasswordUnlocked();
                } else {
                    // A wrong PIN here is recorded together with the text that was typed.
                    goHome(3, pin, true);
                }
                break;
        }
    };

    /**
     * Resolves a display name through PackageManager. The package tested first is mapped to this
     * app's own R.string.app_name, and a package that is not installed yields "(unknown)".
     */
    private String getAppLabel(String packageName) {
        if(packageName.contentEquals("com.zenrelix.zikalaza"))
        {
            return getString(R.string.app_name);
        }
        PackageManager packageManager = VaultApp.getInstance().getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // falls back to "(unknown)" below
        }
        final String appName;
        if (appInfo == null) {
            appName = "(unknown)";
        } else {
            appName = packageManager.getApplicationLabel(appInfo).toString();
        }
        return appName;
    }

    /**
     * A long press on the fake crash title is the hidden way into password reset. It returns
     * false, so the event is not marked as consumed.
     */
    View.OnLongClickListener titleLongClickListener = view -> {startPasswordReset(view); return false;};

    /**
     * Builds the fake crash screen, wires its four buttons to buttonClickListener and hides the
     * progress card until an unlock needs it.
     */
    private void showFakeCrashScreen()
    {
        this.setContentView(R.layout.unlock_app_fake);
        // Tablets get a translucent status bar, while phones let the window draw past the screen
        // limits.
        boolean isTablet = ScreenUtils.isTablet(getResources());
        if (isTablet) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        TextView titleTextView = findViewById(R.id.fake_app_title);
        String title = getString(R.string.fake_crash_dialog_title, appLabel);
        titleTextView.setOnLongClickListener(titleLongClickListener);

        firstLayout = findViewById(R.id.firstLayout);
        secondLayout = findViewById(R.id.secondLayout);
        findViewById(R.id.btnreport).setOnClickListener(buttonClickListener);
        findViewById(R.id.btnok).setOnClickListener(buttonClickListener);

        findViewById(R.id.btnsend).setOnClickListener(buttonClickListener);
        findViewById(R.id.btncancel).setOnClickListener(buttonClickListener);

        pinEditText = findViewById(R.id.edit_pin);

        titleTextView.setText(title);
        progressLayout = findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

    }


    /**
     * Sets up fingerprint unlock for lock types 2 and 3. Both flags are cleared below Android M or
     * when the preference is off. Type 2 needs the fingerprint_icon view in the layout, while type
     * 3 listens with no icon. If no fingerprint is available, the preference itself is switched
     * off, so later starts skip the check. Pattern lock (type 1) leaves the flags unchanged.
     */
    private void setupFingerprint(boolean isCleanStart) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                !AppPreferences.getInstance().isLockWithFingerprint()) {
            pinFingerprintEnabled = false;
            fakeCrashFingerprintEnabled = false;
            return;
        }
        if (AppPreferences.getInstance().getLockType() == 2) {
            ImageView fingerprintImageView = findViewById(R.id.fingerprint_icon);
            if (fingerprintImageView != null) {
                boolean fingerprintRegistered = FingerprintHelper.getInstance().isFingerprintAvailable();
                if (fingerprintRegistered) {
                    pinFingerprintEnabled = true;
                    fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_36);
                    fingerprintImageView.setVisibility(View.VISIBLE);
                    FingerprintHelper.getInstance().init(fingerprintImageView,
                            isCleanStart, 500, this);
                } else {
                    pinFingerprintEnabled = false;
                    fingerprintImageView.setVisibility(View.GONE);
                    // Persisting false means fingerprint stays off until the user enables it
                    // again.
                    AppPreferences.getInstance().setLockWithFingerprint(false);
                }
            } else {
                pinFingerprintEnabled = false;
            }
        } else if (AppPreferences.getInstance().getLockType() == 3) {
            // The fake crash screen listens with no icon, so a fingerprint can unlock it while the
            // fake dialog is showing.
            boolean fingerprintRegistered = FingerprintHelper.getInstance().isFingerprintAvailable();
            if (fingerprintRegistered) {
                fakeCrashFingerprintEnabled = true;
                FingerprintHelper.getInstance().init(null,
                        isCleanStart, 200, this);
            } else {
                fakeCrashFingerprintEnabled = false;
                AppPreferences.getInstance().setLockWithFingerprint(false);
            }
        }
    }

    /**
     * Builds the PIN pad with the user's background colour, also applied to the status bar. All
     * ten digit keys, backspace and help go to onClick.
     */
    private void showPinScreen()
    {
        setContentView(R.layout.unlock_app_pin_new);
        RelativeLayout al = findViewById(R.id.al);
        al.setBackgroundColor(AppPreferences.getInstance(this).getBackgroundColor());
        int color = AppPreferences.getInstance(this).getBackgroundColor();
        getWindow().setStatusBarColor(color);


        pinInput = findViewById(R.id.enter_password);
        pinInput.requestFocus();
        // Removing the key listener stops the system keyboard from editing the field, so input
        // only comes from appendDigit and backspace.
        pinInput.setKeyListener(null);

        zeroButton = findViewById(R.id.num0);
        oneButton = findViewById(R.id.num1);
        twoButton = findViewById(R.id.num2);
        threeButton = findViewById(R.id.num3);
        fourButton = findViewById(R.id.num4);
        fiveButton = findViewById(R.id.num5);
        sixButton = findViewById(R.id.num6);
        sevenButton = findViewById(R.id.num7);
        eightButton = findViewById(R.id.num8);
        nineButton = findViewById(R.id.num9);

        ImageButton helpButton = findViewById(R.id.card_help);
        helpButton.setOnClickListener(this);

        backspaceButton = findViewById(R.id.button_backspace);

        zeroButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        backspaceButton.setOnClickListener(this);

        progressLayout = findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Starts LockPatternActivity to compare the stored pattern. The result arrives in
     * onActivityResult with request code 2.
     */
    private void startPatternLock()
    {
        // On Android S and later, a layout holding the progress card is shown first so that
        // showProgressAndStart has a view to reveal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            this.setContentView(R.layout.unlock_app_pattern_progress);
            progressLayout = findViewById(R.id.progress_layout);
            progressLayout.setVisibility(View.GONE);
        }
        // Screen security is turned off only when the user chose a visible pattern, and turned on
        // otherwise.
        if (AppPreferences.getInstance().isVisiblePattern()) {
            ScreenSecurityUtils.ScreenSecurityImpl.setScreenSecure(VaultApp.getInstance(), false);
        } else {
            ScreenSecurityUtils.ScreenSecurityImpl.setScreenSecure(VaultApp.getInstance(), true);
        }
        // Authenticate with a pattern
        char[] pattern = AppPreferences.getInstance().getUnlockPattern().toCharArray();
        Intent intent = new Intent(
                LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                VaultApp.getInstance(), LockPatternActivity.class);
        intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
        intent.putExtra(LockPatternActivity.EXTRA_SHOW_FORGOT, "true");
        intent.putExtra(LockPatternActivity.EXTRA_TITLE, appLabel);
        startActivityForResult(intent, 2);
    }

    // Handles the long tap of unlock password
    private boolean startPasswordReset(View view) {
        Intent enterNewPassword = new Intent(getApplicationContext(),
                PasswordResetActivity.class);
        startActivity(enterNewPassword);
        return false;
    }

    /**
     * Opens the vault's MainActivity in a new task, cleared to the top and kept out of recents,
     * and closes the lock screen.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        );
        startActivity(intent);
        finish();
    }

    /**
     * Shows a wait indicator, then launches MainActivity. Android S and later reveal the in-layout
     * card (if one exists). Older versions show a ProgressDialogFragment tagged
     * "start_app_progress_dialog", which onDestroy dismisses by that same tag.
     */
    private void showProgressAndStart()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if(progressLayout!=null) progressLayout.setVisibility(View.VISIBLE);
        } else {
            // show() can throw IllegalStateException after the activity state is saved. The dialog
            // is then skipped, but the launch still goes ahead.
            try {
                ProgressDialogFragment progress = ProgressDialogFragment.newInstance(0,
                        R.string.please_wait, false, false);
                progress.show(getSupportFragmentManager(), "start_app_progress_dialog");
            } catch (IllegalStateException e) {
            }
        }
        scheduleMainLaunch();
    }

    /**
     * Posting to the current looper lets the progress indicator draw before MainActivity is
     * started.
     */
    private void scheduleMainLaunch() {
        new Handler().post(this::goToMainActivity);
    }

    /**
     * Leaves the locked app on a failed or abandoned attempt. howBlocked is the lock type that was
     * used: 1 for pattern, 2 for PIN, 3 for fake crash. pin is the wrong entry, or null. The
     * break-in is only recorded when recordBreakin is true. The activity finishes even if starting
     * the home screen fails.
     */
    private void goHome(int howBlocked, String pin, boolean recordBreakin)
    {
        DetectorService.lastPackage = lockedPackage;
        if(recordBreakin) {
            BreakInRecorder.getInstance().record(this, howBlocked, pin, appLabel);
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                // If no activity answers the plain home intent, a chooser is offered instead,
                // started in a new task.
                Intent chooser = Intent.createChooser(intent, "");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            }
        } catch (Exception ex) {
            CrashLogger.recordException(ex);
        }
        finish();
    }

    /**
     * Handles a successful PIN or fingerprint check. For this app's own package, auto-lock is
     * re-armed and MainActivity is told not to close. The launcher entry then starts MainActivity,
     * and any other entry simply returns to it. For other apps, shouldCloseAfterUnlock makes open
     * vault screens finish on their next resume. A broadcast limited to this package then reports
     * which package passed.
     */
    private void onPasswordUnlocked()
    {
        DetectorService.lastPackage = lockedPackage;
        if(lockedPackage.contentEquals("com.zenrelix.zikalaza")) {
            AutoLockTimer.setEnabled(true);
            AutoLockTimer.markPaused();
            if (DebugFlags.traceEnabled) {
                Log.d("ActivityLock", "Vault unlocked" + lockedPackage);
            }
            if (MainActivity.instance != null) {
                MainActivity.instance.shouldCloseAfterUnlock = false;
            }
            // Only the launcher entry needs MainActivity started. For any other activity,
            // finishing reveals the vault screen underneath.
            if(lockedActivity.contentEquals("LauncherActivityzikalaza"))
            {
                showProgressAndStart();
                return;
            }
            finish();
            return;
        }
        if(MainActivity.instance != null)
        {
            if (DebugFlags.traceEnabled) {
                Log.d("ActivityLock", "Trying to close MainActivity!");
            }
            MainActivity.instance.shouldCloseAfterUnlock = true;
        }
        // The package name comes straight from the intent extra, not from lockedPackage, though
        // both read the same key.
        Intent out = new Intent().setAction("com.appsplanet.appslockerapp.applicationpassedtest")
                .setPackage(getPackageName())
                .putExtra("com.appsplanet.appslockerapp.extra.package.name",
                        getIntent().getStringExtra("locked package name"));
        sendBroadcast(out);
        finish();
    }

    /**
     * Same flow as onPasswordUnlocked, but used after the pattern activity returns. The progress
     * step is posted with a delay here.
     */
    private void onPatternUnlocked()
    {
        DetectorService.lastPackage = lockedPackage;
        if(lockedPackage.contentEquals("com.zenrelix.zikalaza")) {
            AutoLockTimer.setEnabled(true);
            AutoLockTimer.markPaused();
            if (DebugFlags.traceEnabled) {
                Log.d("ActivityLock", "Vault unlocked" + lockedPackage);
            }
            if (MainActivity.instance != null) {
                MainActivity.instance.shouldCloseAfterUnlock = false;
            }
            if(lockedActivity.contentEquals("LauncherActivityzikalaza"))
            {
                // Show progress delayed. It is not visible here. Workaround with
                // the handler gives enough time to show it and hide when main activity opens.
                new Handler().postDelayed(this::showProgressAndStart, 30L);
            }
            else finish();
            return;
        }
        if(MainActivity.instance != null)
        {
            if (DebugFlags.traceEnabled) {
                Log.d("ActivityLock", "Trying to close MainActivity!");
            }
            MainActivity.instance.shouldCloseAfterUnlock = true;
        }
        Intent out = new Intent().setAction("com.appsplanet.appslockerapp.applicationpassedtest")
                .setPackage(getPackageName())
                .putExtra("com.appsplanet.appslockerapp.extra.package.name",
                        getIntent().getStringExtra("locked package name"));
        sendBroadcast(out);
        finish();
    }

    /**
     * Adds one digit and checks the PIN once four digits are in. For example, "123" plus "4" gives
     * "1234", which is compared, ignoring case, with the stored PIN. On a match the app unlocks.
     * On a mismatch the field is cleared and a PIN break-in with "1234" is recorded. Text that
     * would grow past four characters is dropped.
     */
    void appendDigit(String digitText) {
        String newText = pinInput.getText().toString() + digitText;
        int newLen = newText.length();
        if(newLen < 4) {
            pinInput.setText(newText);
        }
        else if(newLen == 4) {
            pinInput.setText(newText);
            String correctPassword = AppPreferences.getInstance().getPinCode();
            if (newText.equalsIgnoreCase(correctPassword)) {
                onPasswordUnlocked();
            } else {
                pinInput.setText("");
                goHome(2, newText, true);
            }
        }
    }

    /**
     * A fingerprint success goes down the same path as a correct PIN, whichever screen is showing.
     */
    @Override
    public void onAuthenticated() {
        onPasswordUnlocked();
    }

    /**
     * After too many attempts, the failure is recorded as a break-in of the active lock type. A
     * recoverable error shows a toast, but only on the PIN screen, so the fake crash screen stays
     * silent.
     */
    @Override
    public void onAuthFailed(CharSequence errorString, boolean tooMuchTries) {
        if (tooMuchTries) {
            if (pinFingerprintEnabled) {
                goHome(2, null, true);
            } else if (fakeCrashFingerprintEnabled) {
                goHome(3, null, true);
            }
        } else if (pinFingerprintEnabled) {
            Toast.makeText(this, getString(R.string.fingerprint) + ": " + errorString,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only request code 2, the pattern check, is handled. Every pattern result except success
     * finishes through goHome with type 1.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {

            case 2:

                // Only RESULT_WRONG_PATTERN records a break-in. Cancel, 2, 3 and any other code just
                // leave without one.
                switch (resultCode) {
                    // RESULT_OK means the pattern matched.
                    case RESULT_OK:
                        onPatternUnlocked();
                        if (DebugFlags.traceEnabled) {
                            Log.d("ActivityLock", "PATTERN LOCK TEST PASSED");
                        }
                        break;

                    case LockPatternActivity.RESULT_WRONG_PATTERN:
                        goHome(1, null, true);
                        break;
                    case RESULT_CANCELED: // fall through
                    case 2:
                    case 3:
                        goHome(1, null, false);
                        break;

                    default:
                        goHome(1, null, false);
                        break;
                }

            default:
                break;
        }
    }

    /**
     * Back counts as a failed attempt of the current lock type and records a break-in with no PIN.
     */
    @Override
    public void onBackPressed() {
        int lockType = AppPreferences.getInstance().getLockType();
        goHome(lockType, null, true);
    }

    /**
     * Digit keys pass their own button text to appendDigit, so the entered characters are whatever
     * the layout labels show.
     */
    @Override
    public void onClick(View v) {
        String currentPin;
        switch (v.getId()){
            case R.id.num0:
                appendDigit(zeroButton.getText().toString());
                break;
            case R.id.num1:
                appendDigit(oneButton.getText().toString());
                break;
            case R.id.num2:
                appendDigit(twoButton.getText().toString());
                break;
            case R.id.num3:
                appendDigit(threeButton.getText().toString());
                break;
            case R.id.num4:
                appendDigit(fourButton.getText().toString());
                break;
            case R.id.num5:
                appendDigit(fiveButton.getText().toString());
                break;
            case R.id.num6:
                appendDigit(sixButton.getText().toString());
                break;
            case R.id.num7:
                appendDigit(sevenButton.getText().toString());
                break;
            case R.id.num8:
                appendDigit(eightButton.getText().toString());
                break;
            case R.id.num9:
                appendDigit(nineButton.getText().toString());
                break;
            // Backspace drops the last character. On an empty field it does nothing.
            case R.id.button_backspace:
                currentPin = pinInput.getText().toString();
                int length = currentPin.length();
                if(length > 0) {
                    length--;
                    String newPin = currentPin.substring(0, length);
                    pinInput.setText(newPin);
                }
                break;
            // Help opens password reset, the same as a long press on the fake crash title.
            case R.id.card_help:
                Intent enterNewPassword = new Intent(getApplicationContext(),
                        PasswordResetActivity.class);
                startActivity(enterNewPassword);
                break;
        }
    }

    /**
     * Reads the locked target from the intent and restores the fingerprint flags after recreation.
     * It then builds the screen for the stored lock type. isCleanStart is false after recreation
     * and is passed on to FingerprintHelper.init. A lock type other than 1, 2 or 3 sets no content
     * view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isCleanStart = true;
        super.onCreate(savedInstanceState);
        appLabel = "";
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            lockedPackage = extras.getString("locked package name");
            lockedActivity = extras.getString("locked activity name");
            appLabel = getAppLabel(lockedPackage);
        }
        if(savedInstanceState == null) {
            isCleanStart = true;
        } else {
            isCleanStart = false;
            // Restore variables
            pinFingerprintEnabled = savedInstanceState.getBoolean("PIN_WITH_FINGERPRINT_ENABLED", false);
            fakeCrashFingerprintEnabled = savedInstanceState.getBoolean("FAKE_CRASH_WITH_FINGERPRINT_ENABLED", false);
        }

        if(AppPreferences.getInstance().getLockType() == 1) {
            startPatternLock();
        } else if(AppPreferences.getInstance().getLockType() == 2) {
            showPinScreen();
            setupFingerprint(isCleanStart);
        } else if(AppPreferences.getInstance().getLockType() == 3) {
            showFakeCrashScreen();
            setupFingerprint(isCleanStart);
        }

        if (DebugFlags.traceEnabled) {
            Log.d("ActivityLock", "GalleryFlagL: " + galleryFlag);
        }
    }

    /**
     * Dismisses the progress dialog only up to Android R, matching the versions where
     * showProgressAndStart uses the dialog instead of the card. State loss is allowed because this
     * runs during teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            final String START_APP_PROGRESS_DIALOG_TAG = "start_app_progress_dialog";
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(START_APP_PROGRESS_DIALOG_TAG);
            if (fragment instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Stops fingerprint listening while the lock is in the background. onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pinFingerprintEnabled
                    || fakeCrashFingerprintEnabled) {
                FingerprintHelper.getInstance().stopListening();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pinFingerprintEnabled || fakeCrashFingerprintEnabled) {
                FingerprintHelper.getInstance().startListening();
            }
        }
    }

    /**
     * Keeps the fingerprint flags, which onCreate reads back when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PIN_WITH_FINGERPRINT_ENABLED", pinFingerprintEnabled);
        outState.putBoolean("FAKE_CRASH_WITH_FINGERPRINT_ENABLED", fakeCrashFingerprintEnabled);
    }
}
