package com.zenrelix.vault;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import startup.ServiceInitializer;

/**
 * Obtains Crashlytics lazily; log and recordException do nothing if no instance can be obtained.
 */
public class CrashLogger {

    private static FirebaseCrashlytics crashlytics = null;
    private static void initCrashlytics() {
        if (crashlytics == null) {
            try {
                crashlytics = FirebaseCrashlytics.getInstance();
            } catch (IllegalStateException e) {
                VaultApp app = VaultApp.getInstance();
                if (app != null) {
                    ServiceInitializer.initialize(app);
                    crashlytics = FirebaseCrashlytics.getInstance();
                }
            }
        }
    }

    public static void log(String message) {
        initCrashlytics();
        if (crashlytics != null) {
            crashlytics.log(message);
        }
    }

    public static void recordException(Throwable throwable) {
        initCrashlytics();
        if (crashlytics != null) {
            crashlytics.recordException(throwable);
        }
    }
}
