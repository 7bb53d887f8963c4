/*
 * Decides, each time another app comes to the foreground or an activity starts, whether to cover
 * it with the lock screen, and tracks which packages were recently unlocked so they stay open for
 * a while. onForegroundAppChanged and onActivityStarted check a package against the static
 * tempAllowed table and LockedAppList, and blockActivity launches ActivityLock for a locked
 * package. An allowed package is written to DetectorService.lastPackage. Broadcast receivers add
 * entries to tempAllowed after a successful unlock, clear it when the screen turns off, and offer
 * to lock newly installed apps. Receivers are added through registerReceivers and removed with
 * unregisterAllReceivers.
 */
package com.zenrelix.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.util2.DebugFlags;
import com.zenrelix.applockservice.DetectorService;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.VaultApp;
import vault.wifi.ForegroundAppListener;

import java.util.Hashtable;
import java.util.Iterator;

public class ActivityStartingHandler implements ForegroundAppListener
{

    /**
     * Created lazily by getInstance; instances built through the public constructor share
     * tempAllowed but are not stored here.
     */
    public static ActivityStartingHandler instance = null;

    /**
     * Recently unlocked packages, each mapped to the pending runnable that will drop it. The field
     * is static, so every instance sees the same grants, and Hashtable synchronizes each lookup
     * made by the detection path and the receivers.
     */
    private static Hashtable<String, Runnable> tempAllowed = new Hashtable<String, Runnable>();
    private Handler handler;
    /**
     * Package from the last ACTION_PACKAGE_REMOVED broadcast, compared with the next
     * ACTION_PACKAGE_ADDED so a reinstall is skipped.
     */
    private String removedPackage = "";
    private Context context;
    /**
     * Short activity names inside this app that never trigger a lock, so the lock screen is not
     * itself locked.
     */
    private String[] exemptActivities = {".ActivityLock", ".LockPatternActivity"};

    private BroadcastReceiver screenOffReceiver = null;
    private BroadcastReceiver newAppReceiver = null;
    private BroadcastReceiver unlockReceiver = null;
    /**
     * When true, registerReceivers skips the new-app receiver, and the screen-off receiver revokes
     * one package and then unregisters itself.
     */
    private boolean isMainActivity = false;


    public ActivityStartingHandler(Context context, boolean isMainActivity) {
        this.context = context;
        // A Handler built with no arguments binds to the Looper of the constructing thread, so the
        // relock runnables run on that thread; constructing on a thread without a Looper throws.
        handler = new Handler();
        this.isMainActivity = isMainActivity;
    }

    /**
     * Each helper checks for null and clears its field, so calling this twice, or before
     * registering, does nothing more.
     */
    public void unregisterAllReceivers() {
        if (DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "ActivityRunnable, Unregistering Receivers");
        }
        unregisterScreenReceiver();
        unregisterNewAppReceiver();
        unregisterUnlockReceiver();
    }

    private void unregisterScreenReceiver() {
        if (DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "ActivityRunnable, Unregistering Screen Receiver");
        }
        Context ctx = VaultApp.getInstance();
        // Unregistering a receiver that Android no longer holds throws IllegalArgumentException;
        // it is logged and not propagated.
        try {
            if (screenOffReceiver != null) {
                ctx.unregisterReceiver(screenOffReceiver);
                screenOffReceiver = null;
            }
        } catch (Exception ex) {
            Log.e("ActivityStartingHandler", "Error in unregister receiver: " + ex);}
    }

    private void unregisterNewAppReceiver() {
        if (DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "ActivityRunnable, Unregistering New App Receiver");
        }
        Context ctx = VaultApp.getInstance();
        try {
            if (newAppReceiver != null) {
                ctx.unregisterReceiver(newAppReceiver);
                newAppReceiver = null;
            }
        } catch (Exception ex) {
            Log.e("ActivityStartingHandler", "Error in unregister receiver: " + ex);}
    }

    public void unregisterUnlockReceiver() {
        Context ctx = VaultApp.getInstance();
        if (DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "ActivityRunnable, Unregistering App Unlock Receiver");
        }
        try {
            if (unlockReceiver != null) {
                ctx.unregisterReceiver(unlockReceiver);
                unlockReceiver = null;
            }
        } catch (Exception ex) {
            Log.e("ActivityStartingHandler", "Error in unregister receiver: " + ex);
        }
    }

    @Override
    public void onForegroundAppChanged(String activePackage) {
        // Locks on this so this check and onActivityStarted do not interleave.
        synchronized(this){
            // The package com.zenrelix.zikalaza always gets the lock screen, even when it is
            // temp-allowed or not in the locked list, and it is still recorded as the last
            // package.
            if (activePackage.contentEquals("com.zenrelix.zikalaza")) {
                blockActivity(activePackage);
                DetectorService.lastPackage = activePackage;
                return;
            }

            LockedAppList lockedList = LockedAppList.getInstance();

            // A temp-allowed package passes without the locked list being consulted.
            if(tempAllowed.containsKey(activePackage)) {
                DetectorService.lastPackage = activePackage;
                return;
            }

            // A locked package is blocked and lastPackage keeps its old value; any other package
            // becomes the new lastPackage. Example: if "a" is locked and not temp-allowed,
            // ActivityLock starts with "a" as the locked package name.
            if (lockedList.isLocked(activePackage)) {
                blockActivity(activePackage);
            } else {
                DetectorService.lastPackage = activePackage;
            }
        }
    }


    public void onActivityStarted(String activityPackage, String activityName) {
        synchronized(this) {
            // The exemption applies only when the package is this app's own package and the
            // activity name matches one entry exactly.
            if (activityPackage.equals(context.getPackageName())) {
                for (int i = 0; i < exemptActivities.length; i++) {
                    if (activityName.equals(exemptActivities[i])) {
                        DetectorService.lastPackage = activityPackage;
                        return;
                    }
                }
            }
            checkPackage(activityPackage, activityName);
        }
    }

    private void blockActivity(String packageName) {
        if(DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "Blocking: " + packageName);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context; the
        // package extra tells ActivityLock what was blocked.
        Intent lockedIntent = new Intent(context, ActivityLock.class);
        lockedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lockedIntent.putExtra("locked package name", packageName);
        Context ctx = VaultApp.getInstance();
        // A failed start is logged and reported instead of thrown, so the caller's detection keeps
        // running.
        try {
            ctx.startActivity(lockedIntent);
        } catch (Exception e) {
            Log.e("ActivityStartingHandler", "blockActivity err", e);
            CrashLogger.recordException(e);
        }
    }

    /**
     * Like blockActivity but also passes the activity name; a failed start here propagates to the
     * caller.
     */
    private void blockActivityWithName(String packageName, String activity) {
        if(DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "Blocking: " + packageName);
        }
        Intent lockedIntent = new Intent(context, ActivityLock.class);
        lockedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lockedIntent.putExtra("locked package name", packageName);
        lockedIntent.putExtra("locked activity name", activity);
        Context ctx = VaultApp.getInstance();
        ctx.startActivity(lockedIntent);
    }

    /**
     * Drops every grant but leaves their runnables posted; each later removes a key that is
     * already gone.
     */
    public static void clearTempAllowed() {
        tempAllowed.clear();
    }



    /**
     * The same decision as onForegroundAppChanged, except that the com.zenrelix.zikalaza case also
     * passes the activity name to the lock screen. The nested synchronized block is reentrant when
     * it is entered from onActivityStarted.
     */
    private void checkPackage(String activePackage, String activityName) {
        synchronized(this){
            if (activePackage.contentEquals("com.zenrelix.zikalaza")) {
                blockActivityWithName(activePackage, activityName);
                DetectorService.lastPackage = activePackage;
                return;
            }

            LockedAppList lockedList = LockedAppList.getInstance();

            if(tempAllowed.containsKey(activePackage)) {
                DetectorService.lastPackage = activePackage;
                return;
            }


            if (lockedList.isLocked(activePackage)) {
                blockActivity(activePackage);
            } else {
                DetectorService.lastPackage = activePackage;
            }
        }
    }

    /**
     * Returns "(unknown)" when the package can't be found, for example if it is gone by the time
     * the broadcast is handled.
     */
    private String getAppLabel(String appPackage) {
        PackageManager packageManager = VaultApp.getInstance().getPackageManager();
        ApplicationInfo applicationInformation = null;

        try {
            applicationInformation = packageManager.getApplicationInfo(appPackage, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        return (applicationInformation != null ?
                packageManager.getApplicationLabel(applicationInformation) : "(unknown)").toString();
    }
    /**
     * Built with the application context and isMainActivity set to true, so only the screen-off
     * and unlock receivers are registered.
     */
    public static ActivityStartingHandler getInstance() {
        if(instance == null) {
            instance = new ActivityStartingHandler(VaultApp.getInstance(), true);
            instance.registerReceivers();
        }
        return instance;
    }

    private void logTempAllowed() {
        StringBuilder sb = new StringBuilder();
        sb.append("Temp allowed: ");
        Iterator<String> iter = tempAllowed.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            sb.append(key);
            sb.append(", ");
        }
        Log.d("ActivityStartingHandler",sb.toString());
    }

    /**
     * A registration failure is printed, and the receivers after it in that branch are not
     * registered.
     */
    public void registerReceivers() {
        try {
            if (isMainActivity) {
                registerScreenReceiver();
                registerUnlockReceiver();
                return;
            }
            registerScreenReceiver();
            registerNewAppReceiver();
            registerUnlockReceiver();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");

        screenOffReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                final String action = intent.getAction();
                if (action.equals("android.intent.action.SCREEN_OFF")) {
                    // In main-activity mode the receiver acts once: it revokes the grant for
                    // com.zenrelix.zikalaza and unregisters itself.
                    if (isMainActivity) {
                        if (DebugFlags.traceEnabled) {
                            Log.d("ActivityStartingHandler", "RECEIVED SCREEN OFF for Main Activity!");
                        }
                        removeVaultPackageEntry();
                        if (DebugFlags.traceEnabled) {
                            Log.d("ActivityStartingHandler", "Unregistering Main Activity Screen Broadcast receiver.");
                        }
                        unregisterScreenReceiver();
                    } else {
                        // With any other timeout value, grants end only through their own
                        // runnables.
                        int timeOut = AppPreferences.getInstance().getRelockTimeout();
                        // 999999: relock every app when the screen turns off
                        if (timeOut == 999999) {
                            if (DebugFlags.traceEnabled) {
                                Log.d("ActivityStartingHandler", "Screen State Changed to: " + action + " Cleaning app list!");
                            }
                            tempAllowed.clear();
                        }
                    }
                }
            }
        };
        // Registered on the application context, so it is not tied to the life of one activity.
        Context ctx = VaultApp.getInstance();
        ctx.registerReceiver(screenOffReceiver, filter);
    }

    private void removeVaultPackageEntry() {
        if (DebugFlags.traceEnabled) {
            Log.d("ActivityStartingHandler", "Removing Vault Package:com.zenrelix.zikalaza");
        }
        tempAllowed.remove("com.zenrelix.zikalaza");
    }

    private void registerUnlockReceiver() {
        unlockReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The package named in the broadcast extra is the one given a temporary pass.
                    String packageName = intent.getStringExtra("com.appsplanet.appslockerapp.extra.package.name");
                    int timeout = AppPreferences.getInstance().getRelockTimeout();
                    // With a relock timeout of zero or less, no grant is recorded, so the package
                    // is locked again at its next check.
                    if (timeout > 0) {
                        if (tempAllowed.containsKey(packageName)) {
                            if (DebugFlags.traceEnabled) {
                                Log.d("ActivityStartingHandler", "Extending timeout for: " + packageName);
                            }
                            // Cancelling the old runnable before replacing it stops an earlier
                            // timer from removing the renewed grant.
                            handler.removeCallbacks(tempAllowed.get(packageName));
                        }
                        Runnable timeoutRunnable = new LockTimeoutRunnable(packageName);
                        tempAllowed.put(packageName, timeoutRunnable);
                        // The preference is in seconds: 30 posts a delay of 30000 ms. The 999999
                        // setting also posts a delay of 999999000 ms, alongside the clear on
                        // screen off.
                        timeout = AppPreferences.getInstance().getRelockTimeout() * 1000;

                        if (DebugFlags.traceEnabled) {
                            Log.d("ActivityStartingHandler", "Setting timeout for " +
                                    "package:" + packageName + " to: " + timeout);
                        }
                        handler.postDelayed(timeoutRunnable, timeout);
                        if (DebugFlags.traceEnabled) {
                            logTempAllowed();
                        }
                    }
                }
            }
        };
        IntentFilter unlockFilter = new IntentFilter();
            unlockFilter.addAction("com.appsplanet.appslockerapp.applicationpassedtest");
        // From API 33 the receiver is registered as not exported; earlier versions instead require
        // the sender to hold the com.zenrelix.vault.permission.APP_UNLOCKED permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VaultApp.getInstance().registerReceiver(unlockReceiver, unlockFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            VaultApp.getInstance().registerReceiver(unlockReceiver, unlockFilter, "com.zenrelix.vault.permission.APP_UNLOCKED", null);
        }
    }

    private void registerNewAppReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI as their data, so the filter matches them only
        // when it names this scheme.
        filter.addDataScheme("package");
        newAppReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null || intent.getData() == null) {
                    return;
                }
                final String action = intent.getAction();
                // For "package:com.example.app" the scheme-specific part is "com.example.app".
                final String data = intent.getData().getSchemeSpecificPart();
                if (action.contentEquals(Intent.ACTION_PACKAGE_REMOVED)) {
                    removedPackage = data;
                    return;
                }

                // ACTION_PACKAGE_CHANGED passes the filter but is ignored here.
                if (!action.contentEquals(Intent.ACTION_PACKAGE_ADDED)) {
                    return;
                }
                // An add right after a removal of the same package is a reinstall, not a new app
                if (removedPackage.contentEquals(data)) {
                    return;
                }

                if (DebugFlags.traceEnabled) {
                    Log.d("ActivityStartingHandler", "App installed, action: " + action);
                    Log.d("ActivityStartingHandler", "App installed, data: " + data);
                }

                // A lock prompt appears only when the user preference allows it; the activity
                // receives the app label and the package name.
                if (AppPreferences.getInstance().isLockNewApps()) {
                    Intent lockNewApp = new Intent(VaultApp.getInstance(), LockNewAppActivity.class);
                    String appName = getAppLabel(data);
                    lockNewApp.putExtra("name", appName);
                    lockNewApp.putExtra("package", data);
                    lockNewApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    VaultApp.getInstance().startActivity(lockNewApp);
                }
            }
        };
        Context ctx = VaultApp.getInstance();
        ctx.registerReceiver(newAppReceiver, filter);
    }


    /**
     * Posted once for each grant; when it fires it ends that package's temporary pass.
     */
    private class LockTimeoutRunnable implements Runnable
    {
        private String packageName;

        LockTimeoutRunnable(String newPackage) {
            packageName = newPackage;
        }

        public void run() {
            if (DebugFlags.traceEnabled) {
                Log.d("ActivityStartingHandler", "Lock timeout Expires: " + packageName);
            }
            tempAllowed.remove(packageName);
        }
    }

}
