// Stand-in for the Reprint fingerprint library's Reprint facade (library not served by Maven Central); hands on to Android's FingerprintManager.
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class Reprint {
    private static final int MODULE_TAG = 1;
    private static Context context;
    private static CancellationSignal cancellationSignal;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static FingerprintManager manager() {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** Fingerprint hardware is present. */
    public static boolean isHardwarePresent() {
        FingerprintManager fm = manager();
        return fm != null && fm.isHardwareDetected();
    }

    /** At least one fingerprint is enrolled. */
    public static boolean hasFingerprintRegistered() {
        FingerprintManager fm = manager();
        return fm != null && fm.hasEnrolledFingerprints();
    }

    /** Starts listening; the listener hears each failure and the success. */
    public static void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        FingerprintManager fm = manager();
        if (fm == null) {
            listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true, null,
                    MODULE_TAG, 0);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fm.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (signal.isCanceled()) {
                    return;
                }
                // This stub maps only a lockout to LOCKED_OUT and every other error code to
                // UNKNOWN; the Reprint library gives other codes, such as a timeout or unavailable
                // hardware, their own reasons.
                AuthenticationFailureReason reason =
                        errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                                ? AuthenticationFailureReason.LOCKED_OUT : AuthenticationFailureReason.UNKNOWN;
                listener.onFailure(reason, true, errString, MODULE_TAG, errorCode);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (!signal.isCanceled()) {
                    listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString,
                            MODULE_TAG, helpCode);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (!signal.isCanceled()) {
                    listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null,
                            MODULE_TAG, 0);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (!signal.isCanceled()) {
                    listener.onSuccess(MODULE_TAG);
                }
            }
        }, null);
    }

    /** Stops listening. */
    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
