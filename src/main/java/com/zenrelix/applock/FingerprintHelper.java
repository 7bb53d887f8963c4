package com.zenrelix.applock;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

/**
 * This singleton class handles low level fingerprint authentication code
 */
@TargetApi(23)
public class FingerprintHelper {
    /**
     * Created lazily with no synchronization, so getInstance must be called from a single thread.
     */
    private static FingerprintHelper instance;

    private boolean stopped;
    private Drawable icon;

    private int resetDelay = 0;
    private boolean errorPending;
    private int failedAttempts;
    private Runnable resetRunnable;

    private ImageView iconView;
    private FingerprintCallback callback;

    public interface FingerprintCallback {
        /**
         * afterFailures is true when at least one failure was counted since the count was last
         * zeroed.
         */
        void onAuthFailed(final CharSequence message, boolean afterFailures);

        void onAuthenticated();
    }

    private FingerprintHelper() {
    }

    /**
     * The single instance of this class
     *
     * @return the instance
     */
    public static FingerprintHelper getInstance() {
        if (instance == null) {
            instance = new FingerprintHelper();
        }
        return instance;
    }

    /**
     * Initializes the FingerprintHelper instance with the necessary data
     *
     * @param iconView      - The main fingerprint image icon
     * @param errorPending  - A boolean that stores the error status of the last fingerprint authentication attempt
     * @param resetDelay    - Delay before onAuthenticated is delivered to the callback
     * @param callback      - A callback that goes to the using activity or fragment
     */
    public void init(ImageView iconView, boolean errorPending, int resetDelay, FingerprintCallback callback) {
        // Calling init again replaces the view, callback and reset runnable, and zeroes the
        // failure count.
        this.iconView = iconView;
        this.errorPending = errorPending;
        this.resetDelay = resetDelay;
        this.callback = callback;

        failedAttempts = 0;
        // One drawable instance is kept and tinted in place, so the red and green filters below
        // change this shared object.
        icon = VectorDrawableCompat.create(VaultApp.getInstance().getResources(),
                R.drawable.ic_fingerprint_36, null);
        // Restores the plain icon 1600 ms after a failure, unless b cancels it first.
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                if (getIconView() != null) {
                    // Revert back to the default icon
                    getIconView().setImageResource(R.drawable.ic_fingerprint_36);
                }
            }
        };
    }

    /**
     * Checks whether or not fingerprint scanner is ready
     *
     * @return true if it can be used, false otherwise
     */
    public boolean isFingerprintAvailable() {
        // Both Reprint checks must pass, while isHardwareDetected uses only the first.
        return (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered());
    }

    /**
     * Check whether fingerprint scanner hardware is available
     * @return true if available, false otherwise
     */
    public boolean isHardwareDetected() {
        return Reprint.isHardwarePresent();
    }

    /**
     * Starts listening the fingerprint touches
     */
    public void startListening() {
        // Returns without touching stopped, so an earlier stopListening still holds.
        if (!isFingerprintAvailable()) {
            return;
        }
        stopped = false;

        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onFailure(AuthenticationFailureReason reason, boolean fatal,
                                  CharSequence errorMessage, int moduleTag, int errorCode) {
                // With fatal true and errorPending false, the event only sets the flag. Once the
                // flag is set, each such event turns the icon red, reports onAuthFailed and zeroes
                // the count.
                if (fatal) {
                    // Only this branch checks stopped. Failure events after stopListening still
                    // change the icon and the count.
                    if (isStopped()) {
                        // Ignore the event
                        return;
                    }
                    if (isErrorPending()) {
                        // reset to error state
                        if (getIconView() != null) {
                            if (getIcon() != null) {
                                getIcon().setColorFilter(ContextCompat.getColor(VaultApp.getInstance(),
                                        R.color.red_500), PorterDuff.Mode.SRC_IN);
                            }
                            getIconView().setImageDrawable(getIcon());
                        }
                        if (getCallback() != null)
                        {
                            getCallback().onAuthFailed(errorMessage, getFailedAttempts() > 0);
                        }
                        setFailedAttempts(0);
                    } else {
                        setErrorPending(true);
                    }
                } else {
                    if (getIconView() != null) {
                        if (getIcon() != null) {
                            getIcon().setColorFilter(ContextCompat.getColor(VaultApp.getInstance(),
                                    R.color.red_500), PorterDuff.Mode.SRC_IN);
                        }
                        getIconView().setImageDrawable(getIcon());
                        // Posted on the view, so the revert runs on its thread 1600 ms later.
                        getIconView().postDelayed(getResetRunnable(), 1600);
                    }
                    setFailedAttempts(getFailedAttempts() + 1);
                }
            }

            @Override
            public void onSuccess(int moduleTag) {
                if (getIconView() != null) {
                    // Cancels a pending revert so it cannot overwrite the green icon.
                    getIconView().removeCallbacks(getResetRunnable());
                    getIconView().setImageResource(R.drawable.ic_fingerprint_36);
                    if (getIcon() != null) {
                        getIcon().setColorFilter(VaultApp.getInstance().getResources().getColor(R.color.green_400),
                                PorterDuff.Mode.SRC_IN);
                    }
                    getIconView().setImageDrawable(getIcon());
                }
                // Handler() binds to the looper of the thread delivering this callback, and that
                // thread must have one. onAuthenticated runs resetDelay ms later, after the count
                // has already been zeroed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getCallback() != null) {
                            getCallback().onAuthenticated();
                        }
                    }
                }, getResetDelay());
                setFailedAttempts(0);
            }
        });

        // Show the default fingerprint icon
        if (iconView != null) {
            iconView.setImageResource(R.drawable.ic_fingerprint_36);
        }
    }

    /**
     * Stops listening the fingerprint touches
     */
    public void stopListening() {
        // Set before the Reprint call so that fatal events arriving late are dropped.
        stopped = true;
        Reprint.cancelAuthentication();
    }

    private boolean isErrorPending() {
        return errorPending;
    }

    private Drawable getIcon() {
        return icon;
    }

    private FingerprintCallback getCallback() {
        return callback;
    }

    private ImageView getIconView() {
        return iconView;
    }

    private boolean isStopped() {
        return stopped;
    }

    private int getFailedAttempts() {
        return failedAttempts;
    }

    private Runnable getResetRunnable() {
        return resetRunnable;
    }

    private int getResetDelay() {
        return resetDelay;
    }

    private void setErrorPending(boolean errorPending) {
        this.errorPending = errorPending;
    }

    private void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }
}
