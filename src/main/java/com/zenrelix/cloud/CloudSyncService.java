/*
 * Runs a queue of cloud backup tasks (downloads, uploads, deletes, renames and user operations)
 * against a backup server over HTTP, either inside this Android service or from a worker.
 * runThisService checks the settings and the queue, takes a partial wake lock and starts the
 * service, whose onStartCommand starts a thread running runTaskLoop. runTaskLoop peeks each task
 * from CloudBackupManager and sends it to downloadFile or postFileRequest, then uses the numeric
 * resultCode to remove, drop or retry it. The static syncRunning flag, the lock object, the wake
 * lock and the remoteFolderNames map are shared by every caller: syncRunning allows one loop at a
 * time, and the map is cleared when a loop ends. Each status change is written to preferences and
 * sent as a local broadcast, and space figures from the server's stats JSON pass through
 * parseStatsResponse into storeSpaceInfo.
 */
package com.zenrelix.cloud;

import vault.wifi.WifiMonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ForegroundInfo;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.NotificationChannelHelper;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;

import storage.FileUtils;
import storage.StoragePaths;

import app.util2.DebugFlags;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CloudSyncService extends Service {

    public static String logTag = "CloudSyncService";
    /**
     * Action of the local broadcast sent by sendStatusBroadcast; receivers must register for this
     * exact string.
     */
    public static String intentAction = "Clound_Valt_X_Intent";
    /**
     * Key of the int extra in that broadcast, which carries the folder-update flag (0 or 1).
     */
    public static String statusChangedExtra = "Clound_Valt_X_status_changed";
    /**
     * Status values stored in preferences by sendStatusBroadcast and read back as plain ints.
     */
    public static int STATUS_IDLE = 1;
    /**
     * Has the same value as STATUS_IDLE, so anyone reading the stored status sees 1 for both.
     */
    public static int STATUS_PAUSED = STATUS_IDLE;
    public static int STATUS_WAITING = 2;
    public static int STATUS_STARTED = 3;
    public static int STATUS_COMPLETED = 4;
    public static int STATUS_PROGRESS = 5;
    public static int STATUS_NO_SPACE = 6;
    /**
     * Volatile so the unlocked checks in runThisService and runTaskLoop see the latest value. It
     * is set to true only inside the synchronized block of runTaskLoop and set back to false in
     * that method's finally.
     */
    static volatile boolean syncRunning = false;
    /**
     * The class object is the monitor. It guards setting syncRunning, creating the wake lock and
     * releasing it.
     */
    private final static Object lock = CloudSyncService.class;
    /**
     * Created on first need by runThisService and reused after that. It is acquired there and
     * released by releaseWakeLock.
     */
    private static PowerManager.WakeLock wakeLock = null;
    // A root folder names remapping lookup
    private final static HashMap<String, String> remoteFolderNames = new HashMap<>();

    /**
     * Sends GET to {server}/backup/{account}/stats and compares the free space with the file size.
     * Returns 0 when there is room, 1 when there is not (and stores the figures), 2 on HTTP 204,
     * and 3 on any other status, read error or exception. postFileRequest maps these to 0-proceed,
     * 4, 3 and 2.
     */
    private static int checkRemoteSpace(File file, String account) {
        CloudFileInfo fileInfo = new CloudFileInfo();
        fileInfo.resultCode = 2;
        OkHttpClient client = null;
        try {
            // The base URL is the JVM system property "vault.server", or a built-in default. The
            // account goes into the path as given, so account "abc" gives base +
            // "/backup/abc/stats".
            String statsUrl = String.format("%s/backup/%s/stats", System.getProperty("vault.server", "https://cloud.example"), account);
            URL url = new URL(statsUrl);
            client = createHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder
                    .url(url)
                    .build();
            Response httpResponse = client.newCall(request).execute();
            int responseCode = httpResponse.code();
            // The account check only logs and records; it never changes the result, and the URL
            // uses the account argument.
            VaultApp app = VaultApp.getInstance();
            if (app != null) {
                AppPreferences appPreferences = AppPreferences.getInstance(app);
                String cloudAccount = appPreferences.getCloudAccount();
                if(TextUtils.isEmpty(cloudAccount)){
                    CrashLogger.recordException(new NullPointerException("canUpload - Execute called, cloud account NOT set"));
                    if(DebugFlags.traceEnabled) {
                        Log.d(logTag, "canUpload - Execute called, cloud account NOT set");
                    }
                } else {
                    if(DebugFlags.traceEnabled) {
                        Log.d(logTag, "canUpload - Execute called, cloud account set");
                    }
                }
            }
            // A 204 gives 2, which the upload treats as finished without sending. Every other
            // non-200 gives 3, which makes the task retry.
            if (responseCode != 200) {
                // The body is not read on this path, so the response is closed here to free its
                // connection.
                httpResponse.close();
                if (responseCode == 204) {
                    return 2;
                }
                return 3;
            }
            InputStream inputStream = null;
            BufferedInputStream bis = null;
            BufferedReader rd = null;
            StringBuilder sb = null;
            try {
                ResponseBody entity = httpResponse.body();
                if (entity != null) {
                    inputStream = entity.byteStream();
                    bis = new BufferedInputStream(inputStream);
                    rd = new BufferedReader(new InputStreamReader(bis));
                    String line;
                    sb = new StringBuilder();
                    // readLine drops line breaks, so the joined string is the body with its
                    // newlines removed.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.recordException(e);
                return 3;
            } finally {
                // Streams are closed in reverse order of wrapping. An IOException from any close
                // reaches the outer catch, which returns 3.
                if (rd != null) {
                    rd.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            if (sb != null) {
                fileInfo.body = sb.toString();
            }

            // Fills fileInfo in place. Its null return on failure is not checked, so a failure
            // shows up only as unset fields in the comparison below.
            parseStatsResponse(fileInfo);

            // Free space is compared with the local file size. For example, 1,000 bytes free and
            // a 4,000-byte file give 1, and the figures are stored. If freeSpace is null here,
            // unboxing throws and the outer catch returns 3.
            if (fileInfo.freeSpace < file.length()) {
                storeSpaceInfo(fileInfo);
                return 1;
            }

            // Reached when free space is at least the file length, equal included. The figures are
            // not stored on this path.
            return 0;
        } catch (Exception ex) {
            // Any failure from the call itself, such as a timeout or an unreachable host, ends
            // here and returns 3. Each call builds its own client, so evicting clears only this
            // client's pooled connections.
            CrashLogger.recordException(ex);
            if (client != null) {
                client.connectionPool().evictAll();
            }
        }
        return 3;
    }

    /**
     * Builds the WorkManager foreground info for a download. It uses notification id 1338, the
     * same id the service's syncing, upload and download notifications use, so each one replaces
     * the last. A null context gives null, and the caller then skips setForegroundAsync.
     */
    private static ForegroundInfo createDownloadForegroundInfo(Context context) {
        Notification notification;
        if (context == null) {
            return null;
        }
        NotificationChannelHelper notificationChannelHelper = NotificationChannelHelper.create(context);
        notification = notificationChannelHelper.buildCloudNotification(R.string.cloud_service_downloading, R.drawable.baseline_cloud_download_white_24);

        return new ForegroundInfo(1338, notification);
    }

    /**
     * A new client on every call, with 30-second connect, read and write timeouts. No connection
     * pool is shared between requests.
     */
    private static OkHttpClient createHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.connectTimeout(30L, unit).readTimeout(30L, unit).writeTimeout(30L, unit).build();
    }

    /**
     * Upload counterpart of createDownloadForegroundInfo, with the same id 1338 and a null result
     * for a null context.
     */
    private static ForegroundInfo createUploadForegroundInfo(Context context) {
        Notification notification;
        if (context == null) {
            return null;
        }
        NotificationChannelHelper notificationChannelHelper = NotificationChannelHelper.create(context);
        notification = notificationChannelHelper.buildCloudNotification(R.string.cloud_service_uploading, R.drawable.baseline_cloud_upload_white_24);

        return new ForegroundInfo(1338, notification);
    }

    /**
     * Shared loop for the service (isService true: releases the wake lock and stops the service on
     * API 26+) and the worker (isService false: sets foreground info through worker and cancels
     * work at the end). It drains the CloudBackupManager queue one task at a time until the queue
     * is empty or an unforced run loses its settings or WiFi.
     */
    public static void runTaskLoop(Context context, boolean isService, CloudSyncService service, Intent intent, CloudSyncWorker worker, Data inputData){
        // A second caller returns at once while a loop is running, releasing the wake lock its
        // start acquired. The flag is checked again and set under the lock when the work block
        // starts, and cleared in its finally.
        if (syncRunning) {
            if (isService) {
                releaseWakeLock();
            }
            return;
        }
        // The service reads "forcesync" from the intent extras, where a missing key gives false.
        // The worker reads it from inputData. runThisService stores its manualSync argument under
        // this key.
        boolean forceSync = false;
        if(isService) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    forceSync = extras.getBoolean("forcesync");
                }
            }
        } else {
            if(inputData != null) {
                forceSync = inputData.getBoolean("forcesync", false);
            }
        }
        // Only an unforced run checks these preconditions. Each exit undoes the start: the service
        // releases its wake lock and stops itself on API 26+, where it was started in the
        // foreground, and the worker cancels its work.
        if(!forceSync) {
            try {
                // With no context the preferences can't be read. The worker branch does nothing
                // but return, because cancelWork would need the context.
                if (context == null) {
                    CrashLogger.recordException(new NullPointerException("Context is null"));
                    if(isService){
                        releaseWakeLock();
                        if (Build.VERSION.SDK_INT >= 26) {
                            if (service != null) {
                                service.stopSelf();
                            }
                        }
                    }
                    return;
                }
                // With backup turned off, the run ends at once and queued tasks stay for a later
                // start.
                if (!AppPreferences.getInstance(context).isVaultBackupActive()) {
                    if(isService){
                        releaseWakeLock();
                        if (Build.VERSION.SDK_INT >= 26) {
                            if (service != null) {
                                service.stopSelf();
                            }
                        }
                    } else {
                        CloudSyncWorker.cancelWork(context);
                    }
                    return;
                }
                // When backup is limited to WiFi, WifiMonitor's connected flag decides. A
                // disconnected state ends the run the same way a disabled backup does.
                boolean isWiFi = AppPreferences.getInstance(context).isVaultBackupWiFi();
                if (isWiFi) {
                    WifiMonitor wifiMonitor = WifiMonitor.getInstance();
                    if (!wifiMonitor.connected) {
                        if(isService){
                            releaseWakeLock();
                            if (Build.VERSION.SDK_INT >= 26) {
                                if (service != null) {
                                    service.stopSelf();
                                }
                            }
                        } else {
                            CloudSyncWorker.cancelWork(context);
                        }
                        return;
                    }
                }
            } catch (Exception ex) {
                // Any exception while reading the settings ends the run with the same cleanup as a
                // failed check.
                Log.e(logTag, "onStartCommand err1", ex);
                CrashLogger.recordException(ex);
                if(isService){
                    releaseWakeLock();
                    if (Build.VERSION.SDK_INT >= 26) {
                        if (service != null) {
                            service.stopSelf();
                        }
                    }
                } else {
                    CloudSyncWorker.cancelWork(context);
                }
                return;
            }
        }
        synchronized (lock) {
            // Another thread may have started a loop between the unlocked check and here. Only the
            // thread that changes the flag from false to true goes on, and the loser releases its
            // own wake lock.
            if (syncRunning) {
                if (isService) {
                    releaseWakeLock();
                }
                return;
            }
            syncRunning = true;
        }
        try {
            CloudTask task;
            // Drives the retry delay. It goes up by 2 for each failed attempt of the head task and
            // returns to 0 when a task is finished or dropped.
            int failedCount = 0;
            // set once a download task has run in this pass
            boolean folderChanged = false;
            while (true) {
                // peekTask leaves the task at the head of the queue. It is removed only after its
                // result is known, so a task whose loop is cut short by an exception stays queued
                // for the next run.
                task = CloudBackupManager.getInstance().peekTask();
                // Checked again on every pass, so a change to the backup or WiFi settings stops an
                // unforced run between tasks. A forced run stops only when the queue is empty.
                if (task == null || !forceSync && (!AppPreferences.getInstance(context).isVaultBackupActive()
                        || AppPreferences.getInstance(context).isVaultBackupWiFi() && !WifiMonitor.getInstance().connected)) {
                    break;
                }
                if (DebugFlags.traceEnabled) {
                    Log.d(logTag, "New Task, DisplayName:" + task.sourceName + " Source Folder:" + task.sourceFolder + " Operation: " + task.operation);
                }
                // STATUS_STARTED is stored and broadcast before each task, so the stored status
                // shows a task in progress.
                sendStatusBroadcast(CloudSyncService.STATUS_STARTED, 0);
                CloudFileInfo res;
                // The test uses contains, not equals, so any operation string that includes the
                // download operation name is handled as a download. All others go to
                // postFileRequest.
                if (task.operation.contains(CloudBackupManager.downloadOperation)) {
                    folderChanged = true;
                    // On API 26+ the service re-posts notification 1338 with the download text.
                    // The worker gives its foreground info to WorkManager instead.
                    if(isService) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            sendDownloadNotification(context);
                        }
                    } else {
                        if(worker != null) {
                            ForegroundInfo foregroundInfo = createDownloadForegroundInfo(context);
                            if(foregroundInfo  != null){
                                worker.setForegroundAsync(foregroundInfo);
                            }
                        }
                    }
                    // For a download, task.path is the URL to fetch. The local target is built
                    // from the storage location plus sourceFolder plus sourceName.
                    res = downloadFile(task.sourceFolder, task.sourceName, task.path);
                } else {
                    if(isService) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            sendUploadNotification(context);
                        }
                    } else {
                        if(worker != null) {
                            ForegroundInfo foregroundInfo = createUploadForegroundInfo(context);
                            if(foregroundInfo != null){
                                worker.setForegroundAsync(foregroundInfo);
                            }
                        }
                    }
                    // task.path is used twice: as the local file to upload and as the token
                    // argument, which postFileRequest sends only for activate-user.
                    res = CloudSyncService.postFileRequest(new File(task.path), task.account, task.sourceFolder, task.targetFolder,
                            task.sourceName, task.targetName, task.operation, task.path);
                }
                if (DebugFlags.traceEnabled) {
                    Log.d(logTag, "TaskData, Finished! DisplayName:" + task.sourceName + " Operation: " + task.operation);
                }
                // 0, 3, 5, 7 and 8 finish the task, 4 and 6 drop it, anything else is retried
                if (res.resultCode == 0 || res.resultCode == 3 || res.resultCode == 5 || res.resultCode == 7 || res.resultCode == 8) {
                    // Removes the head that peekTask returned. An empty queue at this point is
                    // only recorded, and the loop goes on to the next peek.
                    if (CloudBackupManager.getInstance().taskCount() != 0) {
                        CloudBackupManager.getInstance().removeFirstTask();
                    } else {
                        CrashLogger.recordException(new RuntimeException("Task count is 0"));

                        if (DebugFlags.traceEnabled) {
                            Log.d(logTag, "Task count is 0");
                        }
                    }
                    // After a successful upload or delete, the 200 body is read as stats JSON and
                    // the space figures are stored. Any exception here, such as from a missing
                    // body, is only recorded and the task still counts as done. The null result of
                    // parseStatsResponse is not checked, so storeSpaceInfo stores whatever fields
                    // it left.
                    if (res.resultCode == 0 && (task.operation.contains(CloudBackupManager.deleteOperation) || task.operation.contains(CloudBackupManager.uploadOperation))) {
                        try {
                            if(res.body.length() > 0) {
                                parseStatsResponse(res);
                                storeSpaceInfo(res);
                            }
                        } catch (Exception ex) {
                            CrashLogger.recordException(ex);
                        }
                    }
                    // folderUpdate is 1 only once the queue is empty after at least one download
                    // in this run. With three downloads queued, the first two broadcast 0 and the
                    // last broadcasts 1.
                    if (folderChanged && CloudBackupManager.getInstance().taskCount() == 0) {
                        if (DebugFlags.traceEnabled) {
                            Log.d(logTag, "Sending Folder update broadcast");
                        }
                        sendStatusBroadcast(CloudSyncService.STATUS_PROGRESS, 1);
                    } else {
                        sendStatusBroadcast(CloudSyncService.STATUS_PROGRESS, 0);
                    }
                    failedCount = 0;
                } else if (res.resultCode == 4) {
                    // Code 4 means no room on the server. The task is dropped rather than retried,
                    // and STATUS_NO_SPACE tells the UI.
                    CloudBackupManager.getInstance().removeFirstTask();
                    sendStatusBroadcast(CloudSyncService.STATUS_NO_SPACE, 0);
                    failedCount = 0;
                } else if (res.resultCode == 6) {
                    // Code 6 comes from a successful suspend-user operation. The task is removed
                    // and the stored status becomes 1, shared with STATUS_IDLE.
                    CloudBackupManager.getInstance().removeFirstTask();
                    sendStatusBroadcast(CloudSyncService.STATUS_PAUSED, 0);
                    failedCount = 0;
                } else {
                    // retry after a growing delay
                    sendStatusBroadcast(CloudSyncService.STATUS_WAITING, 0);
                    // The first failure sleeps 0 ms, and the kth failure sleeps (k−1)×20 s. After
                    // the sleep with failedCount 220 (2,200 s), the count becomes 222 and the task
                    // is dropped. That is 111 failed attempts and about 33.9 hours of waiting in
                    // total. An interrupt during the sleep throws, and the catch below ends the
                    // loop.
                    Thread.sleep(failedCount * 10000);
                    failedCount += 2;
                    if (failedCount > 220) {
                        // A task that keeps failing is removed without success, and
                        // STATUS_PROGRESS lets the loop go on to the next one.
                        CloudBackupManager.getInstance().removeFirstTask();
                        sendStatusBroadcast(CloudSyncService.STATUS_PROGRESS, 0);
                        failedCount = 0;
                    }
                }
            }
        } catch (IOException ex) {
            // Any exception ends the whole loop. The task at the head stays queued because it was
            // only peeked.
            ex.printStackTrace();
            CrashLogger.recordException(ex);
        } catch (Exception ex){
            ex.printStackTrace();
            CrashLogger.recordException(ex);
        } finally {
            // Runs on every exit from the work block. It clears the flag so a later start can run,
            // releases the service's wake lock, and stops the service or cancels the worker.
            if (DebugFlags.traceEnabled) {
                Log.d(logTag, "TaskData, Exiting...");
            }
            syncRunning = false;
            if(isService){
                releaseWakeLock();
            }
            // Folder remaps last for one run only. A folder that fails again in a later run gets a
            // new timestamped name.
            remoteFolderNames.clear();
            if(isService){
                if (Build.VERSION.SDK_INT >= 26) {
                    if(service != null) {
                        service.stopSelf();
                    }
                }
            } else {
                CloudSyncWorker.cancelWork(context);
            }
        }
    }

    /**
     * Fetches downloadUrl into storage location + serverFolder + fileName. resultCode is 0 on
     * success, 8 when saved under a safe new name, 3 for a path outside the storage location or
     * HTTP 403, and 2 for anything else, which makes the task retry.
     */
    private static CloudFileInfo downloadFile(String serverFolder, String fileName, String downloadUrl) {

        CloudFileInfo returnVal = new CloudFileInfo();
        returnVal.resultCode = 2;
        OkHttpClient client = null;

        try {
            String defaultStorageLocation;
            // From API 29 a different stored location is read. A null location is recorded and
            // returns 2, so the task is retried later.
            if (Build.VERSION.SDK_INT >= 29) {
                defaultStorageLocation = AppPreferences.getInstance().getStorageLocationNew();
            } else {
                defaultStorageLocation = AppPreferences.getInstance().getStorageLocation();
            }

            if (defaultStorageLocation == null) {
                CrashLogger.recordException(new NullPointerException("defaultStorageLocation is null"));
                return returnVal;
            }
            // The parts are joined without separators, so each must carry its own, for example
            // "/x/" + "photos/" + "a.jpg".
            File fileToSave = new File(defaultStorageLocation + serverFolder + fileName);
            // isInsideFolder resolves ".." and links. A folder or name that leads outside the
            // storage location gives 3, which finishes the task without writing anything.
            if (!isInsideFolder(defaultStorageLocation, fileToSave)) {
                returnVal.resultCode = 3;
                return returnVal;
            }

            // A malformed URL throws, and the outer catch gives 2.
            URL url = new URL(downloadUrl);

            InputStream inputStream = null;
            BufferedInputStream bis = null;
            OutputStream outStream = null;
            client = createHttpClient();

            Request.Builder requestBuilder;
            Request httpRequest;

            requestBuilder = new Request.Builder();
            httpRequest = requestBuilder.
                    url(url).
                    build();
            Response resp = client.newCall(httpRequest).execute();
            int responseCode = resp.code();
            if (DebugFlags.traceEnabled) {
                Log.d(logTag, "Download file, response code: " + responseCode);
            }

            // Only 403 is final (3). Every other non-200 keeps 2 and is retried.
            if (responseCode != 200) {
                resp.close();
                if (responseCode == 403) {
                    returnVal.resultCode = 3;
                }
                return returnVal;
            }
            try {
                ResponseBody entity = resp.body();
                // No body counts as success with nothing written, and no file is created.
                if (entity == null) {
                    returnVal.resultCode = 0;
                    return returnVal;
                }

                try {
                    inputStream = entity.byteStream();
                    bis = new BufferedInputStream(inputStream);

                    // 64 KiB copy buffer.
                    byte[] buffer = new byte[65536];
                    int bytesRead = 0;

                    // make sure folders exist
                    File parentFolder = new File(fileToSave.getParent());
                    // The mkdirs result is not checked. A folder that can't be created makes the
                    // FileOutputStream below throw IOException, which leads into the fallback.
                    parentFolder.mkdirs();

                    outStream = new FileOutputStream(fileToSave);
                    // Reads the raw stream, not bis, so bis never holds buffered bytes. The
                    // renamed-file path below reads through bis.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // read returns 0 only for a zero-length buffer, so this check only skips
                        // empty writes.
                        if (bytesRead > 0) {
                            outStream.write(buffer, 0, bytesRead);
                        }
                    }
                    returnVal.resultCode = 0;
                } catch (IOException ex) {
                    Log.e(logTag, "getFileRequest err1", ex);
                    CrashLogger.recordException(ex);
                    // Fallback on a write error. On API 29 and below, once the file was opened
                    // (the stream may be partly read), or when hasInvalidChars(…, false) is false for
                    // both the folder and the name, the partial file is deleted and the task is
                    // retried (2). Otherwise, on API 30 and above, whichever of the two has
                    // invalid characters gets a new name, and the data is written under it.
                    if (Build.VERSION.SDK_INT <= 29 || outStream != null
                            || !FileUtils.hasInvalidChars(serverFolder, false) && !FileUtils.hasInvalidChars(fileName, false)) {
                        // 2 makes runTaskLoop retry the task after its delay.
                        returnVal.resultCode = 2;
                        client.connectionPool().evictAll();
                        if (fileToSave.exists()) {
                            // delete partially downloaded file
                            fileToSave.delete();
                        }
                    } else {
                        // remove empty folder
                        File parentFolder = new File(fileToSave.getParent());
                        // File.delete removes a folder only when it is empty, so a folder that
                        // already holds other files stays.
                        if (parentFolder.exists()) {
                            parentFolder.delete();
                        }

                        String saveName = fileName;

                        // The remap is cached per original folder string. Every file of that
                        // folder in this run then lands in the same new folder, and only one
                        // rename-folder task is queued.
                        if (FileUtils.hasInvalidChars(serverFolder, false)) {
                            String directoryName = remoteFolderNames.get(serverFolder);
                            if (directoryName == null) {
                                String serverFolderOld = serverFolder;

                                // The trailing slash is dropped before making the safe name, and
                                // the new name ends with "/" so it can be joined directly. Folder
                                // "X/" gives toSafeName("X") + "-" + current millis + "/".
                                if(serverFolderOld.endsWith("/")) {
                                    serverFolderOld = serverFolderOld.substring(0, serverFolderOld.lastIndexOf("/"));
                                }

                                // remap folder name
                                directoryName = FileUtils.toSafeName(serverFolderOld) + "-" + System.currentTimeMillis() + "/";
                                remoteFolderNames.put(serverFolder, directoryName);

                                try {
                                    String oldNameDir;
                                    if(serverFolder.endsWith("/")){
                                        oldNameDir =   serverFolder;
                                    } else {
                                        oldNameDir =  serverFolder + "/";
                                    }

                                    // Queue remote operation
                                    CloudBackupManager.getInstance().queueOperation(oldNameDir, directoryName, "", "",
                                            CloudBackupManager.renameFolderOperation, defaultStorageLocation + directoryName, false);

                                } catch (IOException ex2) {
                                    // A failure to queue is only recorded; the file is still saved
                                    // under the new folder name.
                                    Log.e(logTag, "getFileRequest err2", ex2);
                                    CrashLogger.recordException(ex2);
                                }
                            }

                            // From here on serverFolder holds the new name, so the file rename and
                            // the local path below both use it.
                            serverFolder = directoryName;

                        }

                        if (FileUtils.hasInvalidChars(fileName, false)) {
                            String newName;
                            // Splits at the last dot: "a.jpg" gives toSafeName("a") + "-" + millis
                            // + ".jpg". For a name with no dot, lastIndexOf gives −1 and
                            // substring(−1) throws. That exception reaches the catch below, which
                            // gives 2.
                            int finalIndex = fileName.lastIndexOf(".");
                            String finalExt = fileName.substring(finalIndex);
                            // ".idx" names keep both extensions: "clip.mp4.idx" becomes
                            // toSafeName("clip") + "-" + millis + ".mp4.idx". If the part before
                            // ".idx" has no dot, substring throws as above.
                            if(!finalExt.equalsIgnoreCase(".idx")) {
                                String baseName = fileName.substring(0, finalIndex);
                                newName = FileUtils.toSafeName(baseName) + "-" + System.currentTimeMillis() + finalExt;
                            } else {
                                String midPart = fileName.substring(0, finalIndex);
                                int midIndex = midPart.lastIndexOf(".");
                                String midExt = midPart.substring(midIndex);
                                newName = FileUtils.toSafeName(midPart.substring(0, midIndex)) + "-" + System.currentTimeMillis() + midExt + finalExt;
                            }
                            saveName = newName;
                            try {
                                String oldnamePath;
                                // serverFolder may already be the remapped folder, so the queued
                                // file rename points at the file inside the new folder.
                                if(serverFolder.endsWith("/")){
                                    oldnamePath =  serverFolder;
                                } else {
                                    oldnamePath =  serverFolder + "/";
                                }

                                CloudBackupManager.getInstance().queueOperation(oldnamePath, "", fileName, newName,
                                        CloudBackupManager.renameOperation, defaultStorageLocation + oldnamePath + fileName, false);
                            } catch (IOException ex2) {
                                Log.e(logTag, "getFileRequest err3", ex2);
                                CrashLogger.recordException(ex2);
                            }
                        }

                        // The new names are checked again, since the remapped folder or file could
                        // still resolve outside the storage location.
                        File renamedFile = new File(defaultStorageLocation + serverFolder + saveName);
                        if (!isInsideFolder(defaultStorageLocation, renamedFile)) {
                            returnVal.resultCode = 3;
                            return returnVal;
                        }

                        try {
                            fileToSave = renamedFile;
                            byte[] renamedBuffer = new byte[65536];
                            int renamedBytesRead = 0;

                            // make sure folders exist
                            File renamedParentFolder = new File(fileToSave.getParent());
                            renamedParentFolder.mkdirs();

                            outStream = new FileOutputStream(fileToSave);
                            // This branch runs only when outStream was never opened, so no bytes
                            // were read yet and copying through bis starts at the beginning of the
                            // body.
                            while ((renamedBytesRead = bis.read(renamedBuffer)) != -1) {
                                if (renamedBytesRead > 0) {
                                    outStream.write(renamedBuffer, 0, renamedBytesRead);
                                }
                            }
                            // 8 finishes the task in runTaskLoop, as 0 does.
                            returnVal.resultCode = 8;
                        } catch (IOException ex2) {
                            Log.e(logTag, "getFileRequest err4", ex2);
                            CrashLogger.recordException(ex2);
                            // A second write failure gives 2 and the task retries. The folder
                            // remap stays in remoteFolderNames until this run ends.
                            returnVal.resultCode = 2;
                            client.connectionPool().evictAll();
                            // final security check
                            if (fileToSave.exists()) {
                                // delete partially downloaded file
                                fileToSave.delete();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Catches unchecked exceptions as well, such as the substring failures above, and
                // gives 2.
                Log.e(logTag, "getFileRequest err5", ex);
                CrashLogger.recordException(ex);
                client.connectionPool().evictAll();
                returnVal.resultCode = 2;
            } finally {
                // An IOException from any close or flush here reaches the outer catch and turns
                // the result into 2, even after a successful copy.
                if (bis != null) {
                    bis.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, "getFileRequest err6", ex);
            CrashLogger.recordException(ex);
            if (client != null) {
                client.connectionPool().evictAll();
            }
            returnVal.resultCode = 2;
        }
        return returnVal;
    }

    /**
     * Compares canonical paths and adds a trailing separator to the base, so base "/data/vault"
     * does not match "/data/vault2/x". A target equal to the base itself gives false.
     * Canonicalizing can throw IOException, which the callers' catches turn into 2.
     */
    private static boolean isInsideFolder(String baseFolder, File target) throws IOException {
        String basePath = new File(baseFolder).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sends the same stats request as checkRemoteSpace. On 200 it stores the space figures and
     * broadcasts STATUS_PROGRESS; on any other status or failure it leaves the stored figures
     * unchanged and returns nothing.
     */
    public static void fetchStats(String account){
        CloudFileInfo fileInfo = new CloudFileInfo();
        fileInfo.resultCode = 2;
        OkHttpClient client = null;
        try {

            String statsUrl = String.format("%s/backup/%s/stats", System.getProperty("vault.server", "https://cloud.example"), account);
            URL url = new URL(statsUrl);
            client = createHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder
                    .url(url)
                    .build();
            Response httpResponse = client.newCall(request).execute();
            int responseCode = httpResponse.code();
            VaultApp app = VaultApp.getInstance();
            if (app != null) {
                AppPreferences appPreferences = AppPreferences.getInstance(app);
                String cloudAccount = appPreferences.getCloudAccount();
                if(TextUtils.isEmpty(cloudAccount)){
                    CrashLogger.recordException(new NullPointerException("getStats - Execute called, cloud account NOT set"));
                    if(DebugFlags.traceEnabled){
                        Log.d(logTag, "getStats - Execute called, cloud account NOT set");
                    }
                } else {
                    if(DebugFlags.traceEnabled){
                        Log.d(logTag, "getStats - Execute called, cloud account set");
                    }
                }
            }
            if (responseCode != 200) {
                httpResponse.close();
                // A non-200 status leaves the stored figures and status as they were.
                return;
            }
            InputStream inputStream = null;
            BufferedInputStream bis = null;
            BufferedReader rd = null;
            StringBuilder sb = null;
            try {
                ResponseBody entity = httpResponse.body();
                if (entity != null) {
                    inputStream = entity.byteStream();
                    bis = new BufferedInputStream(inputStream);
                    rd = new BufferedReader(new InputStreamReader(bis));
                    String line;
                    sb = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.recordException(e);
                return;
            } finally {
                if (rd != null) {
                    rd.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            if (sb != null) {
                fileInfo.body = sb.toString();
            }

            parseStatsResponse(fileInfo);

            // Runs even when parsing failed, storing whatever the fields then hold.
            storeSpaceInfo(fileInfo);
            sendStatusBroadcast(STATUS_PROGRESS, 0);

        } catch (Exception ex) {
            Log.i(logTag, "STATS, System Error");
            CrashLogger.recordException(ex);
            if (client != null) {
                client.connectionPool().evictAll();
            }
        }
    }

    // Check if backup file exists in the old place
    private static boolean localBackupExists() {
        String path;

        // The backup root path depends on the API level. A null path is recorded and treated as no
        // backup.
        if (Build.VERSION.SDK_INT >= 29) {
            path = StoragePaths.vaultRootScoped;
        } else {
           path = StoragePaths.vaultRootLegacy;
        }
        if (path == null) {
            CrashLogger.recordException(new NullPointerException("pathname is null"));
            return false;
        }
        File backupFile = new File(path);
        if (backupFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Reads "backupdate", "freespace" and "usedspace" from the stats JSON, which must already be
     * in body. Invalid JSON or a missing key returns null, and fields assigned before the failing
     * key stay set.
     */
    public static CloudFileInfo parseStatsResponse(CloudFileInfo fileInfo){
        try {
            JSONObject json = new JSONObject(fileInfo.body);
            fileInfo.backupDate = json.getString("backupdate");
            fileInfo.freeSpace = json.getLong("freespace");
            fileInfo.usedSpace = json.getLong("usedspace");
        } catch (Exception ex) {
            Log.e(logTag, "Cannot parse as JSON", ex);
            CrashLogger.recordException(ex);
            return null;
        }
        return fileInfo;
    }

    /**
     * Result codes read by runTaskLoop: 0 is success and 6 is success of a suspend-user operation.
     * 3 covers other 2xx codes, 400, and a 204 from the space check. 4 covers 413 and too little
     * free space. 7 is an upload rejected with the body "zero file". 5 means the upload file is
     * missing but a local backup exists, and 1 means both are missing. 2 covers a null account, an
     * exception, and an upload with any other status and body. In other cases resultCode keeps the
     * value a new CloudFileInfo has. The token argument is sent, as x-token, only for the
     * activate-user operation.
     */
    private static CloudFileInfo postFileRequest(File file, String account, String sourceFolder,
                                                 String targetFolder, String name, String newname, String operation, String token){

        CloudFileInfo returnVal = new CloudFileInfo();

        if(account != null){

            // Only an upload checks space first. A result of 1 maps to 4 (drop), 2 to 3
            // (finished), 3 to 2 (retry), and 0 goes on to send.
            if (operation.contentEquals(CloudBackupManager.uploadOperation)) {
                int spaceRes = checkRemoteSpace(file, account);
                if (spaceRes == 1) {
                    returnVal.resultCode = 4;
                    return returnVal;
                } else if (spaceRes == 2) {
                    returnVal.resultCode = 3;
                    return returnVal;
                } else if (spaceRes == 3) {
                    returnVal.resultCode = 2;
                    return returnVal;
                }
            }


            // x-contentlength is the file length, or 0 when no file is given. File.length also
            // gives 0 for a missing file.
            long fileLength = 0;
            if (file != null) {
                fileLength = file.length();
            }
            URL url;
            OkHttpClient client = null;

            try {
                // Every operation posts to base + "/backup", and the server tells them apart by
                // the x-operation header.
                url = new URL(System.getProperty("vault.server", "https://cloud.example") + "/backup");

                client = createHttpClient();

                Request.Builder builder = new Request.Builder();
                builder.url(url);

                // Build the post body
                RequestBody formBody = new FormBody.Builder().build();

                // A null header value makes OkHttp throw, and the catch below turns that into 2.
                Headers.Builder headerBuilder = new Headers.Builder();
                headerBuilder.add("Connection", "Keep-Alive");
                headerBuilder.add("x-username",  account);
                headerBuilder.add("x-operation", operation);
                headerBuilder.add("x-sourcefolder", sourceFolder);
                headerBuilder.add("x-destinationfolder", targetFolder);
                headerBuilder.add("x-displayname", name);
                headerBuilder.add("x-newname",newname);
                if(operation.contentEquals(CloudBackupManager.activateUserOperation)) {
                    headerBuilder.add("x-token", token);
                }

                headerBuilder.add("x-contentlength", "" + fileLength);

                builder.headers(headerBuilder.build());

                if(operation.contentEquals(CloudBackupManager.uploadOperation)) {

                    if(file != null) {

                        // A missing file is never sent. The result is 5 (finished) when the local
                        // backup root exists and 1 (retried) when it does not.
                        if (!file.exists()) {
                            if (localBackupExists()) {
                                returnVal.resultCode = 5;
                            } else {
                                returnVal.resultCode = 1;
                            }
                            return returnVal;
                        }

                        MultipartBody.Builder multiBuilder = new MultipartBody.Builder();
                        multiBuilder.setType(MultipartBody.FORM);
                        // The file goes in the form part "upfile" with its own name and the media
                        // type image/jpeg, whatever its content.
                        multiBuilder.addFormDataPart("upfile", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
                        formBody = multiBuilder.build();
                    }

                }

                builder.post(formBody);

                Response resp = client.newCall(builder.build()).execute();
                int responseCode = resp.code();

                VaultApp app = VaultApp.getInstance();
                if (app != null) {
                    AppPreferences appPreferences = AppPreferences.getInstance(app);
                    String cloudAccount = appPreferences.getCloudAccount();
                    if(TextUtils.isEmpty(cloudAccount)){
                        CrashLogger.recordException(new NullPointerException("postFileRequest - Execute called, cloud account NOT set; operation: " + operation));
                        if(DebugFlags.traceEnabled) {
                            Log.d(logTag, "postFileRequest - Execute called, cloud account NOT set; operation: " + operation);
                        }
                    } else {
                        if(DebugFlags.traceEnabled) {
                            Log.d(logTag, "postFileRequest - Execute called, cloud account set");
                        }
                    }
                }
                if (DebugFlags.traceEnabled) {
                    Log.d(logTag, "Response Code: " + responseCode);
                }

                InputStream inputStream = null;
                BufferedInputStream bis = null;
                BufferedReader rd = null;
                StringBuilder sb = null;

                try {
                    // The body is read only for a 200 on upload or delete. Other 200s leave sb
                    // null, so body is not set.
                    if (responseCode == 200 && (operation.contentEquals(CloudBackupManager.uploadOperation) ||
                            operation.contentEquals(CloudBackupManager.deleteOperation))) {
                        ResponseBody entity = resp.body();
                        if (entity != null) {
                            inputStream = entity.byteStream();
                            bis = new BufferedInputStream(inputStream);
                            rd = new BufferedReader(new InputStreamReader(bis));
                            String line;
                            sb = new StringBuilder();
                            while ((line = rd.readLine()) != null) {
                                sb.append(line);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A read error is only logged. The result below still follows the status code.
                    Log.e(logTag, "postFileRequest err1", e);
                    CrashLogger.recordException(e);
                } finally {
                    if (DebugFlags.traceEnabled) {
                        Log.d(logTag, "Response Code: " + responseCode + "; Response message: " + sb);
                    }

                    // Set to null so the error-body branch below can open new readers without
                    // closing these twice.
                    if (rd != null) {
                        rd.close();
                        rd = null;
                    }
                    if (bis != null) {
                        bis.close();
                        bis = null;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                }

                // 200 gives 6 for suspend-user and 0 for every other operation, with the body
                // copied when one was read.
                if(responseCode == 200){
                    if (operation.contentEquals(CloudBackupManager.suspendUserOperation)) {
                        returnVal.resultCode = 6;
                    } else {
                        returnVal.resultCode = 0;
                    }
                    if(sb != null) {
                        returnVal.body = sb.toString();
                    }
                } else if(responseCode > 200 && responseCode < 300){
                    returnVal.resultCode = 3;
                } else if(responseCode == 400){
                    returnVal.resultCode = 3;
                } else if(responseCode == 413){
                    returnVal.resultCode = 4;
                } else {
                    try {
                        // check for 'Zero file'
                        if(operation.contentEquals(CloudBackupManager.uploadOperation)) {
                            ResponseBody entity = resp.body();
                            if (entity != null) {
                                inputStream = entity.byteStream();
                                bis = new BufferedInputStream(inputStream);
                                rd = new BufferedReader(new InputStreamReader(bis));
                                String line;
                                sb = new StringBuilder();
                                while ((line = rd.readLine()) != null) {
                                    sb.append(line);
                                }
                                // The match is exact and case-sensitive on the joined body, so
                                // "zero file" with any other text does not give 7.
                                if(sb.toString().equals("zero file")) {
                                    returnVal.resultCode = 7;
                                } else {
                                    returnVal.resultCode = 2;
                                }
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                        CrashLogger.recordException(ex);
                        returnVal.resultCode = 2;
                    } finally {
                        if (rd != null) {
                            rd.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
                // Closed on every path that reaches here, after the body streams are closed.
                resp.close();
            } catch (Exception ex) {
                Log.e(logTag, "postFileRequest err2", ex);
                CrashLogger.recordException(ex);
                if (client != null) {
                    client.connectionPool().evictAll();
                }
                returnVal.resultCode = 2;
            }
            return returnVal;
        } else {
            returnVal.resultCode = 2;
        }
        return returnVal;
    }

    /**
     * The lock keeps release from racing with creation in runThisService. The isHeld check keeps
     * release from throwing on an unheld lock. Wake locks count references by default, so each
     * call undoes one acquire.
     */
    static void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Starts a sync only when it has something to do: on API 29 exactly the upgrade-move flag must
     * be set, no loop may be running, the queue must not be empty, and an unforced sync needs
     * backup on and, if required, WiFi. It then holds a wake lock and starts the service.
     */
    public static void runThisService(Context context, boolean manualSync){

        boolean runService = true;
        if (Build.VERSION.SDK_INT == 29) {
            boolean upgradeFileMove = AppPreferences.getInstance(context).isUpgradeMoveFile();
            if (!upgradeFileMove) {
                runService = false;
            }
        }
        if(!runService) {
            return;
        }
        // An unlocked check; runTaskLoop checks again under the lock.
        if (syncRunning) {
            return;
        }
        try {
            // If taskCount throws, runService stays true and the service is started anyway.
            int count = CloudBackupManager.getInstance().taskCount();
            runService = count != 0;

        } catch (Exception ex) {
            String msg = "runThisService err1: " + ex.getMessage();
            Log.e(logTag, msg, ex);
        }

        if(!runService) {
            if (DebugFlags.traceEnabled) {
                Log.d(logTag, "runThisService - Task list is empty");
            }
            return;
        }

        // The settings are read from MainActivity.instance when it is set, or from the
        // application. The context argument is used only for the wake lock and for starting the
        // service.
        ContextWrapper ctx = MainActivity.instance;
        if(ctx == null){
            ctx = VaultApp.getInstance();
        }

        if(!manualSync) {
            boolean active = AppPreferences.getInstance(ctx).isVaultBackupActive();
            if (!active) {
                return;
            }
            if (AppPreferences.getInstance(ctx).isVaultBackupWiFi() &&
                    !WifiMonitor.getInstance().connected) {
                return;
            }
        }

        // Acquire wakelock and let the service run
        synchronized (lock) {
            // Created once and kept in the static field; later calls reuse it.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vault:UPLOAD_IMAGE_ROBOT_ID_WAKE_LOCK");
            }
        }
        // Acquired without a timeout. It is held until runTaskLoop, startForegroundNotification or
        // the failure path below releases it.
        wakeLock.acquire();

        try {
            Intent service = new Intent(context, CloudSyncService.class);
            service.putExtra("forcesync", manualSync);
            // From API 26 a foreground start requires the service to call startForeground soon
            // after; onStartCommand does this through startForegroundNotification.
            if (Build.VERSION.SDK_INT < 26) {
                context.startService(service);
            } else {
                ContextCompat.startForegroundService(context, service);
            }
        } catch (Exception ex) {
            String msg = "runThisService err2: " + ex.getMessage();
            Log.e(logTag, msg, ex);
            CrashLogger.recordException(ex);
            releaseWakeLock();
            try {
                // From API 31 the system can refuse a foreground service start from the
                // background. In that case the sync is handed to the WorkManager worker with the
                // same manualSync flag.
                if (Build.VERSION.SDK_INT >= 31) {
                    CloudSyncWorker.enqueueSync(context, manualSync);
                }
            } catch (Exception extra) {
                Log.e(logTag, "runThisService err3: " + extra.getMessage(), extra);
                CrashLogger.recordException(extra);
            }
        }
    }

    /**
     * The status is stored in preferences as well as broadcast, so it can be read later without
     * the broadcast. The extra keyed by statusChangedExtra carries folderUpdate, which is 1 only
     * when the folder view should refresh.
     */
    private static void sendStatusBroadcast(int status, int folderUpdate){
        // The status is stored before the broadcast, so a receiver that reads preferences sees the
        // new value.
        AppPreferences.getInstance().setCloudCurrentStatus(status);
        Intent intent = new Intent(intentAction);
        intent.putExtra(statusChangedExtra, folderUpdate);
        // LocalBroadcastManager delivers only to receivers inside this app process.
        LocalBroadcastManager.getInstance(VaultApp.getInstance()).sendBroadcast(intent);
    }

    /**
     * Re-posts notification 1338, which is the id used by startForeground, so the foreground
     * notification shows the download text.
     */
    private static void sendDownloadNotification(Context context) {

        Notification notification;

        if (context == null) {
            return;
        }

        if (DebugFlags.traceEnabled) {
            Log.d(logTag, "sendDownloadNotification");
        }

        NotificationChannelHelper notificationChannelHelper = NotificationChannelHelper.create(context);
        notification = notificationChannelHelper.buildCloudNotification(R.string.cloud_service_downloading, R.drawable.baseline_cloud_download_white_24);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1338, notification);
    }

    /**
     * Same as sendDownloadNotification, with the upload text and icon under the same id 1338.
     */
    private static void sendUploadNotification(Context context){

        Notification notification;

        if (context == null) {
            return;
        }
        if(DebugFlags.traceEnabled){
            Log.d(logTag, "sendUploadNotification");
        }

        NotificationChannelHelper notificationChannelHelper = NotificationChannelHelper.create(context);
        notification = notificationChannelHelper.buildCloudNotification(R.string.cloud_service_uploading, R.drawable.baseline_cloud_upload_white_24);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1338, notification);
    }

    /**
     * Meets the foreground-start requirement with notification 1338. On failure it releases the
     * wake lock and stops the service, but onStartCommand still goes on to start the loop thread.
     */
    private void startForegroundNotification() {
        Notification notification;
        try{
            if(DebugFlags.traceEnabled){
                Log.d(logTag, "startForeground");
            }
            NotificationChannelHelper notificationChannelHelper = NotificationChannelHelper.create(this);
            notification = notificationChannelHelper.buildCloudNotification(R.string.cloud_service_syncing, R.drawable.baseline_cloud_white_24);

            startForeground(1338, notification);
        } catch(Exception ex){
            Log.e(logTag, "startForeground err", ex);
            CrashLogger.recordException(ex);
            releaseWakeLock();
            stopSelf();
        }
    }

    /**
     * Reads the fields filled by parseStatsResponse. A missing used space is stored as 0. A missing free space is stored as
     * 5,368,709,120 bytes, which is 5 × 1024³ (5 GiB).
     */
    private static void storeSpaceInfo(CloudFileInfo fileInfo){
        long usedSpace;
        if(fileInfo.usedSpace != null) {
            usedSpace = fileInfo.usedSpace;
        } else {
            usedSpace = 0;
            CrashLogger.recordException(new NullPointerException("opRes.usedSpace is null"));
        }
        // Used space is stored before free space is checked, so both are always written, defaults
        // included.
        AppPreferences.getInstance().setCloudUsedSpace(usedSpace);
        long freeSpace;
        if(fileInfo.freeSpace != null) {
            freeSpace = fileInfo.freeSpace;
        } else {
            freeSpace = 5368709120L;
            CrashLogger.recordException(new NullPointerException("opRes.freeSpace is null"));
        }
        AppPreferences.getInstance().setCloudFreeSpace(freeSpace);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        // Must run before the thread starts so startForeground comes promptly after
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26){
            startForegroundNotification();
        }
        
        // The loop blocks on network calls and retry sleeps, so it runs on its own thread rather
        // than on the thread that calls onStartCommand.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runTaskLoop(CloudSyncService.this, true, CloudSyncService.this, intent,null, null);
            }
        });

        thread.start();
        // START_STICKY lets the system restart the service after killing it, with a null intent.
        // runTaskLoop then reads forceSync as false.
        return START_STICKY;
    }
}
