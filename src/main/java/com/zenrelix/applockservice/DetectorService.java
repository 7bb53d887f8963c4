/*
 * Foreground service that polls the usage-stats event log every 500 ms for the app most recently
 * moved to the foreground and hands its package name to an ActivityStartingHandler. onCreate loads
 * the resource patterns, posts the ongoing notification and sets running. Each onStartCommand
 * replaces the polling task. onDestroy flags the current task inactive, so its next run
 * unregisters the handler's receivers. The static running, lastPackage and monitorTask fields are
 * shared across service instances.
 */
package com.zenrelix.applockservice;

import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.NotificationChannelHelper;
import com.zenrelix.vault.R;

import java.util.regex.Pattern;

import vault.wifi.ForegroundAppListener;
import vault.wifi.WifiMonitor;
import app.util2.DebugFlags;

public class DetectorService extends Service {
    /**
     * Set true once onCreate succeeds and on each start command, and false in onDestroy.
     */
    public static boolean running = false;

    public static String lastPackage = "";
    private static Thread monitorThread;
    private static Pattern activityPattern;
    private static String logcatCommand;
    private static String logcatClearCommand;
    private static ActivityMonitorTask monitorTask;
    /**
     * Created in startMonitoring on the thread that runs onStartCommand, which for a service is
     * the main thread, so every poll runs there.
     */
    Handler handler;

    private void loadPatterns()
    {
        String pattern = getResources().getString(R.string.activity_name_pattern);

        if (DebugFlags.traceEnabled)Log.d("DetectorService", "pattern: " + pattern);
        // A malformed pattern resource throws PatternSyntaxException here, which onCreate catches
        // before it stops the service.
        activityPattern = Pattern.compile(pattern,
                Pattern.CASE_INSENSITIVE);
        logcatCommand = getResources().getString(R.string.logcat_command);
        logcatClearCommand = getResources().getString(R.string.logcat_clear_command);
    }

    private String findForegroundPackage() {
        // The loop overwrites currentApp on each MOVE_TO_FOREGROUND event from the last 10
        // seconds, so the latest one wins. The result is null when there is no such event, no
        // manager or a thrown query.
        UsageStatsManager mUsageStatsManager = (UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);
        String currentApp = null;
        try {
            long time = System.currentTimeMillis();
            if (mUsageStatsManager != null) {
                android.app.usage.UsageEvents usageEvents = mUsageStatsManager.queryEvents(time - 10000, time);
                // One Event object is reused, because getNextEvent fills it in place.
                android.app.usage.UsageEvents.Event event = new android.app.usage.UsageEvents.Event();

                /* Go through the UsageEvents */
                while (usageEvents.hasNextEvent())
                {
                    usageEvents.getNextEvent(event);

                    /* Check if the event was a MOVE_TO_FOREGROUND */
                    if (event.getEventType() ==  android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND)
                    {
                        currentApp = event.getPackageName();
                    }
                }
            }
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }

        return currentApp;
    }

    private void startMonitoring() {
        ActivityStartingHandler activityStartingHandler = new ActivityStartingHandler(this, false);
        // The old loop exits on its next run and unregisters its own handler's receivers, instead
        // of polling beside the new one.
        if (monitorTask != null) {
            monitorTask.active = false;
        }
        lastPackage = "";
        handler = new Handler();
        activityStartingHandler.registerReceivers();
        monitorTask = new ActivityMonitorTask(activityStartingHandler);
        handler.postDelayed(monitorTask, 500);
    }

    /***
     * Polls the foreground app and reports a newly detected one to the listener
     */
    private class ActivityMonitorTask implements Runnable {

        ForegroundAppListener listener;
        boolean active = true;

        ActivityMonitorTask(ForegroundAppListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // An inactive task ends the loop by not rescheduling. In this class this is the only
            // place the handler's receivers are released.
            if (!active) {
                Log.w("DetectorService", "ActivityRunnable, Running set to false, exiting!");
                ((ActivityStartingHandler) listener).unregisterAllReceivers();
                return;
            }
            // While WifiMonitor disallows monitoring, usage stats are not queried and the check
            // repeats every 10 seconds instead of every 500 ms.
            if (!WifiMonitor.getInstance().isAllowed(DetectorService.this)) {
                handler.postDelayed(this, 10000);
                return;
            }

            String packageName = findForegroundPackage();
            // A null result and this app's own package are ignored, but the task still schedules
            // its next run.
            if (packageName != null && !packageName.equals(getPackageName())) {
                if (!packageName.contentEquals(lastPackage)) {
                    if (packageName.contentEquals("com.zenrelix.vault")) {
                        return;
                    }
                    if (listener != null) {
                        listener.onForegroundAppChanged(packageName);
                        if (DebugFlags.traceEnabled) {
                            Log.d("DetectorService", "Detected new app: " + packageName);
                        }
                    }
                }
            }
            handler.postDelayed(this, 500);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failure in pattern loading or notification setup stops the service instead of leaving
        // it half started.
        try {
            loadPatterns();
            running = true;
            NotificationChannelHelper helper = NotificationChannelHelper.create(this);
            helper.setupAppLockChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01");
            builder.setContentTitle(getText(R.string.app_name));
            builder.setContentText(getText(R.string.service_running));
            builder.setSmallIcon(R.drawable.bar_icon_small);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            Notification notification = builder.build();
            startForeground(1337, notification);
            // Below Android 7.1 DetectorDummyService is started as well, reusing notification id
            // 1337.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                Intent dummyIntent = new Intent(this, DetectorDummyService.class);
                startService(dummyIntent);
            }

        } catch (Exception e) {
            Log.e("DetectorService", "onCreate err", e);
            CrashLogger.recordException(e);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;

        // Only the flag is cleared; the pending callback stays on the handler and does the cleanup
        // when it runs.
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        if (monitorTask != null) {
            monitorTask.active = false;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startMonitoring();
        running = true;
        // START_STICKY has the system recreate a killed service, and the new onStartCommand
        // restarts polling.
        return START_STICKY;
    }
}
