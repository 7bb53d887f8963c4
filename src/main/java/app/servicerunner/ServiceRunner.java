/*
 * Decides whether the detector service should run and starts or stops it to match. Each
 * refreshService variant reads the lock type template, the number of locked apps and the
 * lock-new-apps preference. The no-argument forms use the application instance as their context,
 * and the others use the caller's context. The static DetectorService.running flag is checked
 * before each start and stop, so a service that is already running is not started again and one
 * that is stopped is not stopped again.
 */
package app.servicerunner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenrelix.applock.LockedAppList;
import com.zenrelix.applockservice.DetectorService;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.VaultApp;

public class ServiceRunner {

    public static void refreshService() {
        final AppPreferences appPreferences = AppPreferences.getInstance();

        // Lock type 3 does not use the detector service
        if (appPreferences.getLockTypeTemplate() == 3) {
            stopDetectorService();
        } else {
            final LockedAppList lockedAppList = LockedAppList.getInstance();
            // The service is needed when at least one app is locked or the lock-new-apps
            // preference is on; for example, zero locked apps with that preference off stops it.
            if (lockedAppList.count() > 0 || appPreferences.isLockNewApps()) {
                startDetectorService();
            } else {
                stopDetectorService();
            }
        }
    }

    /**
     * Makes the same decision as the no-argument variant, but passes the supplied context to each
     * lookup and to the start or stop call.
     */
    public static void refreshService(Context context) {
        final AppPreferences appPreferences = AppPreferences.getInstance(context);

        // Lock type 3 does not use the detector service
        if (appPreferences.getLockTypeTemplate() == 3) {
            ServiceRunner.stopDetectorService(context);
        } else {
            final LockedAppList lockedAppList = LockedAppList.getInstanceWithContext(context);
            if (lockedAppList.count() > 0 || appPreferences.isLockNewApps()) {
                ServiceRunner.startDetectorService(context);
            } else {
                ServiceRunner.stopDetectorService(context);
            }
        }
    }



    private static void startDetectorService() {
        try {

            if (!DetectorService.running) {
                Context context = VaultApp.getInstance();
                Intent intent = new Intent(context, DetectorService.class);
                // Below Android O a plain startService is allowed; from O on the service must be
                // started as a foreground service, which must then call startForeground shortly
                // after starting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        } catch (Exception e) {
            // Start failures are logged and recorded instead of thrown, so a refresh never throws
            // to its caller.
            Log.e("ServiceRunner", "runService() err", e);
            CrashLogger.recordException(e);
        }
    }


    private static void startDetectorService(Context context) {
        try {

            if (!DetectorService.running) {
                Intent intent = new Intent(context, DetectorService.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        } catch (Exception e) {
            Log.e("ServiceRunner", "runService(Context context) err", e);
            CrashLogger.recordException(e);
        }
    }


    private static void stopDetectorService() {
        if (DetectorService.running) {
            Context context = VaultApp.getInstance();
            Intent intent = new Intent(context, DetectorService.class);
            context.stopService(intent);
        }
    }

    private static void stopDetectorService(Context context) {
        if (DetectorService.running) {
            Intent intent = new Intent(context, DetectorService.class);
            context.stopService(intent);
        }
    }
}
