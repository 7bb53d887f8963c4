package com.zenrelix.cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.zenrelix.vault.CrashLogger;

/**
 * One pass of the cloud sync chain: after delayMs it fetches the backup listing, then either
 * queues uploads (checkFiles) or reads the backup data and optionally queues restores. The
 * listener decides on the next pass; cancelled is set after an upload pass, so the download,
 * upload, stop chain ends.
 */
public class BackupTask extends AsyncTask<Void, Void, Void> {

    public interface CloudSyncListener {
        void onTaskFinished(BackupTask task);
    }

    public boolean cancelled = false;

    private final CloudSyncListener listener;
    private final boolean checkFiles;
    private final boolean createRestoreTasks;
    private final int delayMs;

    public BackupTask(CloudSyncListener listener, boolean checkFiles, boolean createRestoreTasks, int delayMs) {
        this.listener = listener;
        this.checkFiles = checkFiles;
        this.createRestoreTasks = createRestoreTasks;
        this.delayMs = delayMs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (delayMs > 0) {
                Thread.sleep(delayMs);
            }
            CloudBackupManager.getInstance().fetchBackupData(checkFiles, createRestoreTasks);
        } catch (Exception e) {
            Log.e("BackupTask", "doInBackground err", e);
            CrashLogger.recordException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        cancelled = checkFiles;
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }
}
