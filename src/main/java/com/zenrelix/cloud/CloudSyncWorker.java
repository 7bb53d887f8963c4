/*
 * Runs the cloud task queue as a one-time WorkManager job. enqueueSync decides whether a job is
 * worth enqueuing and remembers its id. doWork promotes the worker to the foreground with a
 * syncing notification, then hands control to CloudSyncService.runTaskLoop with itself and its
 * input data. cancelWork cancels only the most recently enqueued request.
 */
package com.zenrelix.cloud;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.NotificationChannelHelper;
import com.zenrelix.vault.R;

import java.util.UUID;

import vault.wifi.WifiMonitor;
import app.util2.DebugFlags;

public class CloudSyncWorker extends Worker {

    /**
     * Id of the last request enqueued in this process; null before any enqueue and after
     * cancelWork.
     */
    private static UUID workId;

    public CloudSyncWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);

    }

    public static void cancelWork(Context context) {
        try {
            if (workId != null) {
                WorkManager.getInstance(context).cancelWorkById(workId);
                workId = null;
            }
        } catch (Exception e) {
            Log.e("CloudSyncWorker", "cancelWork err", e);
            CrashLogger.recordException(e);
        }
    }

    private ForegroundInfo createForegroundInfo() {
        NotificationChannelHelper helper =
                NotificationChannelHelper.create(getApplicationContext());
        Notification notification =
                helper.buildCloudNotification(R.string.cloud_service_syncing,
                        R.drawable.baseline_cloud_white_24);

        return new ForegroundInfo(1338, notification);
    }

    /**
     * No enqueue happens while CloudSyncService reports a sync running or while the saved queue is
     * empty. Unless forceSync is set, backup must be enabled and, when it is limited to WiFi,
     * WifiMonitor must report a connection. Errors in the queue count or preference checks are
     * only logged and do not block the enqueue.
     */
    public static void enqueueSync(Context context, boolean forceSync) {
        if (CloudSyncService.syncRunning) {
            return;
        }
        try {
            int taskCount = CloudBackupManager.getInstance().taskCount();
            if (taskCount == 0) {
                if (DebugFlags.traceEnabled) Log.d("CloudSyncWorker", "runThisWorker - Task list is empty");
                return;
            }
        } catch (Exception e) {
            Log.e("CloudSyncWorker", "runThisWorker err1: " + e.getMessage(), e);
        }
        if (context == null) {
            CrashLogger.recordException(new NullPointerException("Context is null"));
            return;
        }
        try {
            if (!forceSync && !AppPreferences.getInstance(context).isVaultBackupActive()) {
                return;
            }
            if (!forceSync && AppPreferences.getInstance(context).isVaultBackupWiFi()) {
                if (!WifiMonitor.getInstance().connected) {
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("CloudSyncWorker", "runThisWorker err2: " + e.getMessage(), e);
            CrashLogger.recordException(e);
        }
        Data.Builder taskInput = new Data.Builder();
        // doWork reads this back through getInputData and passes it on to runTaskLoop.
        taskInput.putBoolean("forcesync", forceSync);
        Data data = taskInput.build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CloudSyncWorker.class)
                .setInputData(data).build();
        workId = request.getId();
        if (DebugFlags.traceEnabled) Log.d("CloudSyncWorker", "enqueue()");
        WorkManager.getInstance(context).enqueue(request);
    }

    @Override
    public Result doWork() {
        try {
            if (DebugFlags.traceEnabled) Log.d("CloudSyncWorker", "doWork()");
            Data data = getInputData();
            // Requested before the task loop starts; id 1338 keeps it apart from the detector's
            // 1337.
            setForegroundAsync(createForegroundInfo());
            CloudSyncService.runTaskLoop(getApplicationContext(), false,
                    null, null, this, data);

        } catch (Exception e) {
            Log.e("CloudSyncWorker", "doWork err", e);
            CrashLogger.recordException(e);
        }
        // Success is returned even after an exception, so WorkManager does not retry this run;
        // another sync needs a new enqueueSync.
        return Result.success();
    }
}
