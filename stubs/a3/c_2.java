// Stand-in for the Reprint fingerprint library's Reprint facade (library not served by Maven Central); hands on to Android's FingerprintManager.
package a3;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class c_2 {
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
    public static boolean f() {
        FingerprintManager fm = manager();
        return fm != null && fm.isHardwareDetected();
    }

    /** At least one fingerprint is enrolled. */
    public static boolean d() {
        FingerprintManager fm = manager();
        return fm != null && fm.hasEnrolledFingerprints();
    }

    /** Starts listening; the listener hears each failure and the success. */
    public static void a(final b_2 listener) {
        c();
        FingerprintManager fm = manager();
        if (fm == null) {
            listener.a(a_2.HARDWARE_UNAVAILABLE, true, null, MODULE_TAG, 0);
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
                a_2 reason = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        ? a_2.LOCKED_OUT : a_2.UNKNOWN;
                listener.a(reason, true, errString, MODULE_TAG, errorCode);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (!signal.isCanceled()) {
                    listener.a(a_2.SENSOR_FAILED, false, helpString, MODULE_TAG, helpCode);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (!signal.isCanceled()) {
                    listener.a(a_2.AUTHENTICATION_FAILED, false, null, MODULE_TAG, 0);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (!signal.isCanceled()) {
                    listener.b(MODULE_TAG);
                }
            }
        }, null);
    }

    /** Stops listening. */
    public static void c() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
