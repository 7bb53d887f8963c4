/*
 * Keeps the queue of cloud operations persisted as one preference string and builds it from the
 * server's backup listing. Every read reloads that string under the lock and every change saves
 * the whole list back, so pendingTasks is only a working copy. Restore and upload scans queue
 * their tasks as deferred and hold them in memory until flushDeferredTasks appends them in a
 * single save. fetchBackupData downloads the listing and routes it either to the upload comparison
 * or to restore-task creation. BackupTask callbacks chain further runs while syncRunning is set.
 */
package com.zenrelix.cloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.vault.VaultKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.StoragePaths;
import app.util2.DebugFlags;
import app.util2.JsonDownloader;

public class CloudBackupManager implements BackupTask.CloudSyncListener {

    /**
     * These operation codes are stored in each task and compared with contentEquals, so changing a
     * value orphans tasks already saved under the old one.
     */
    public static String copyOperation = "opcopy";
    public static String moveOperation = "opmove";
    public static String uploadOperation = "opupload";
    public static String downloadOperation = "opdownload";
    public static String deleteOperation = "opdelete";
    public static String renameOperation = "oprename";
    public static String renameFolderOperation = "oprenamefolder";
    public static String activateUserOperation = "opactivateuser";
    public static String suspendUserOperation = "opsuspenduser";
    public static String backupBaseUrl = "/files/";

    /**
     * Read from the listing's backupdate field by parseBackupData; it keeps its old value when
     * parsing fails first.
     */
    public long backupDate;

    public static String logTag = "CloudTaskList";
    private static CloudBackupManager instance;
    Lock lock = new ReentrantLock();
    /**
     * True from startBackupTask until a BackupTask finishes cancelled; while true, no second chain
     * can start.
     */
    boolean syncRunning = false;
    BackupTask syncTask;
    /**
     * Items array of the last listing read by parseBackupData or parseBackupList;
     * createRestoreTasks iterates it.
     */
    private JSONArray backupItems;

    private ArrayList<CloudTask> pendingTasks = new ArrayList<>();
    /**
     * Tasks collected during a scan, held in memory only until flushDeferredTasks moves them into
     * the saved list.
     */
    private ArrayList<CloudTask> deferredTasks = new ArrayList<>();

    private ArrayList<File> localFiles = new ArrayList<>();
    /**
     * Remote sizes keyed by path from /.Vault/ on, filled by parseBackupList.
     */
    HashMap<String, Integer> remoteFileSizes = new HashMap<>();

    /**
     * Maps each old folder path to the new path already queued for it, so a rename is added once;
     * cleared at the start of each createRestoreTasks run.
     */
    private final HashMap<String, String> lastFolderPaths = new HashMap<>();

    CloudBackupManager() throws IOException {
    }

    /**
     * Only on API 29 and later, and only when both paths are set, they differ and the mapping is
     * new. For example, a second item in /sdcard/.Vault/Pics/ finds it already mapped to
     * /.Vault/Pics/ and is skipped.
     */
    private void queueRenameFolder(String oldFolderPath, String newFolderPath) {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        if (oldFolderPath == null ||
                oldFolderPath.equals(newFolderPath)) {
            return;
        }
        if (newFolderPath == null) {
            return;
        }

        String queuedNewPath = lastFolderPaths.get(oldFolderPath);
        if (newFolderPath.equals(queuedNewPath)) {
            return;
        }

        // Not deferred, so this rename is saved ahead of the downloads from the same scan, which
        // wait for the flush.
        queueOperation(oldFolderPath,
                newFolderPath, "", "",
                renameFolderOperation, oldFolderPath, false);
        // Recorded even when queueOperation dropped the task for lack of premium or account.
        lastFolderPaths.put(oldFolderPath, newFolderPath);
    }

    public static CloudBackupManager getInstance() throws IOException {
        if (instance == null) {
            instance = new CloudBackupManager();
        }
        return instance;
    }

    /**
     * Replaces pendingTasks with the saved list, discarding unsaved in-memory changes. Unparsable
     * records are skipped, and an exception keeps whatever was parsed so far.
     */
    private void loadTaskList() {
        try {
            lock.lock();
            android.os.Process.getThreadPriority(android.os.Process.myTid());

            pendingTasks.clear();
            String taskList = AppPreferences.getInstance().getTaskList();
            if (taskList == null || taskList.length() == 0) {
                return;
            }
            // split treats ESCAPED_STARS as a regular expression, while saveTaskList joins the
            // records with STARS_MARKER.
            String[] tasks = taskList.split(AppPreferences.ESCAPED_STARS);
            if (tasks.length > 0) {
                for (int i = 0; i < tasks.length; i++) {
                    CloudTask task = parseTask(tasks[i]);
                    if (task != null) {
                        pendingTasks.add(task);
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            lock.unlock();
        }
    }

    /**
     * On a JSON error only the stack trace is printed, so a missing items array leaves backupItems
     * from an earlier call.
     */
    private void parseBackupData(String data) {
        try {
            JSONObject root = new JSONObject(data);
            backupDate = root.getLong("backupdate");
            backupItems = root.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveTaskList() {
        try {
            lock.lock();
            android.os.Process.getThreadPriority(android.os.Process.myTid());

            // Records are joined without a trailing marker. An empty list saves an empty string,
            // which loadTaskList reads as no tasks.
            String taskList = "";
            int taskCount = pendingTasks.size();
            for (int i = 0; i < taskCount; i++) {
                CloudTask task = pendingTasks.get(i);
                taskList += task.toString();
                if ((i + 1) < taskCount) {
                    taskList += AppPreferences.STARS_MARKER;
                }
            }
            AppPreferences.getInstance().setTaskList(taskList);
        } catch (Exception ignored) {

        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts the first BackupTask of a chain only when none is running; onTaskFinished then starts
     * follow-up tasks with other arguments.
     */
    public void startBackupTask() {
        if (!syncRunning) {
            syncTask = new BackupTask(this, false, true, 10000);
            syncTask.execute(null, null);
            syncRunning = true;
        }
    }

    public void requestSync() {
        Context context = VaultApp.getInstance();
        CloudSyncService.runThisService(context, false);
    }

    /**
     * Needs exactly seven fields after a regex split on ESCAPED_LT_GT. CloudTask.toString ends
     * with a marker and split drops trailing empty strings, so a record with an empty path comes
     * back short and is rejected. Fields containing the marker text also break the count. A null
     * field was saved as the text null and is read back as that text.
     */
    public CloudTask parseTask(String str) {
        String[] fields = str.split(AppPreferences.ESCAPED_LT_GT);
        if (fields == null || fields.length != 7) {
            return null;
        }

        CloudTask task = new CloudTask();
        task.account = fields[0];
        task.sourceFolder = fields[1];
        task.targetFolder = fields[2];
        task.sourceName = fields[3];
        task.targetName = fields[4];
        task.operation = fields[5];
        task.path = fields[6];
        return task;
    }

    /**
     * Activation is not one of the operations queueOperation lets through for non-premium users;
     * the sync request is made either way.
     */
    public void activateUser(String token) {
        if (token == null) {
            token = "debug test";
        }
        queueOperation("", "", "", "", activateUserOperation, token, false);
        Context context = VaultApp.getInstance();
        CloudSyncService.runThisService(context, false);
    }

    public boolean hasActivateUserTask() {
        // Reloads from preferences, then scans a copy of the list.
        loadTaskList();
        if (pendingTasks == null || pendingTasks.isEmpty()) {
            return false;
        }

        ArrayList<CloudTask> testTasks = new ArrayList<>(pendingTasks);
        for (CloudTask task: testTasks) {
            if (task == null || task.operation == null) {
                continue;
            }
            if (task.operation.contentEquals(activateUserOperation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-premium users may only queue suspend and download operations; anything else is dropped
     * silently. Reloading before the add and saving after it persists the task at once.
     */
    public void addTask(CloudTask task) {
        if(!(AppPreferences.getInstance().isPremium()) && !task.operation.contentEquals(suspendUserOperation) &&
        !task.operation.contentEquals(downloadOperation))
        {
            return;
        }
        loadTaskList();
        task = normalizePaths(task);
        pendingTasks.add(task);
        saveTaskList();
    }

    /**
     * Builds a task for the decoded account key, then either saves it at once or holds it as
     * deferred. It returns without queueing when the premium rule rejects the operation or the key
     * is empty.
     */
    public void queueOperation(String sourceFolder,
                               String targetFolder,
                               String sourceName,
                               String targetName,
                               String operation,
                               String path,
                               boolean deferred) {
        if(!AppPreferences.getInstance().isPremium() && !operation.contentEquals(suspendUserOperation) &&
                !operation.contentEquals(downloadOperation))
        {
            return;
        }
        String account = VaultKeys.getDecodedKey(VaultApp.getInstance());
        if (TextUtils.isEmpty(account)) {
            return;
        }

        CloudTask task = new CloudTask();
        task.account = account;
        task.sourceFolder = sourceFolder;
        task.targetFolder = targetFolder;
        task.sourceName = sourceName;
        task.targetName = targetName;
        task.operation = operation;
        task.path = path;
        if (deferred) {
            addDeferredTask(task);
        } else {
            addTask(task);
        }
    }

    /**
     * No premium check here; tasks arriving through queueOperation have already passed it.
     */
    public void addDeferredTask(CloudTask task) {
        task = normalizePaths(task);
        deferredTasks.add(task);
    }

    /**
     * Each finish starts the next task until one reports cancelled, which clears syncRunning. A
     * finish after that starts nothing.
     */
    @Override
    public void onTaskFinished(BackupTask task) {
        if (syncRunning) {
            if (!task.cancelled) {
                syncTask = new BackupTask(this, true, false, 0);
                syncTask.execute(null, null);
            } else {
                syncRunning = false;
            }
        }
    }

    public void clearTasks() {
        pendingTasks.clear();
        saveTaskList();
    }

    /**
     * Reloads, appends every deferred task and saves once. The deferred list is cleared in
     * finally, so those tasks are dropped even if an exception interrupts the append.
     */
    public void flushDeferredTasks() {
        if (deferredTasks.size() == 0) {
            return;
        }
        try {
            loadTaskList();
            for (int i = 0; i < deferredTasks.size(); i++) {
                CloudTask task = deferredTasks.get(i);
                pendingTasks.add(task);
            }
            saveTaskList();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            deferredTasks.clear();
        }
    }

    /**
     * Queues a deferred download for each listed item whose local copy is missing or differs in
     * size, and a rename from the listed folder to its /.Vault/ form. Example: location
     * /sdcard/Vault, folder /x/.Vault/Pics/ and name a.jpg give /sdcard/Vault/.Vault/Pics/a.jpg.
     */
    public void createRestoreTasks() {
        if (backupItems == null) {
            return;
        }
        try {
            String account = VaultKeys.getDecodedKey(VaultApp.getInstance());
            // A null key skips every item, but finally still flushes tasks deferred earlier.
            if (account != null) {
                lastFolderPaths.clear();
                int count = backupItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = backupItems.getJSONObject(i);
                    String folder = item.getString("folder");
                    String displayName = item.getString("displayname");
                    String remoteFileName = item.getString("file");
                    String fileSizeStr = item.getString("size");
                    String folderWithoutVault = stripVaultPath(folder);
                    String defaultStorageLocation;
                    if (Build.VERSION.SDK_INT >= 29) {
                        defaultStorageLocation = AppPreferences.getInstance().getStorageLocationNew();
                    } else {
                        defaultStorageLocation = AppPreferences.getInstance().getStorageLocation();
                    }

                    // A missing storage location ends the loop for all remaining items; downloads
                    // already deferred still get flushed.
                    if (defaultStorageLocation == null) {
                        CrashLogger.recordException(new NullPointerException("defaultStorageLocation is null"));
                        return;
                    }

                    String destFilePath = defaultStorageLocation +
                            folderWithoutVault +
                            displayName;
                    // The canonical comparison drops items whose name or folder resolves outside
                    // the storage location, for example through .. segments.
                    if (!isInsideFolder(defaultStorageLocation, destFilePath)) {
                        Log.w(logTag, "createRestoreTasks - skipping item outside storage location");
                        continue;
                    }
                    // A non-numeric size throws here and ends the loop through the outer catch.
                    boolean fileUptoDate = isFileUpToDate(destFilePath, fileSizeStr);
                    if (!fileUptoDate) {
                        // The server base is the vault.server system property when set. The remote
                        // file name gets the account and an underscore in front.
                        String downloadUrl = System.getProperty("vault.server", "https://storage.example") + backupBaseUrl + account + "_" + remoteFileName;
                        queueOperation(folder,
                                "",
                                displayName,
                                fileSizeStr,
                                downloadOperation,
                                downloadUrl,
                                true);
                    }
                    // Runs for every item inside the storage location, whether a download was
                    // queued or not.
                    queueRenameFolder(folder, folderWithoutVault);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "createRestoreTasks err", e);
            CrashLogger.recordException(e);
        } finally {
            flushDeferredTasks();
        }
    }

    /**
     * Requires the canonical target to start with the canonical base plus a separator, so
     * /a/Vault2/f is not inside /a/Vault. A canonicalization failure throws IOException to the
     * caller.
     */
    private static boolean isInsideFolder(String baseFolder, String filePath) throws IOException {
        String basePath = new File(baseFolder).getCanonicalPath();
        String targetPath = new File(filePath).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Up to date only when the file exists and its length equals the parsed size.
     */
    private boolean isFileUpToDate(String destFilePath, String fileSizeStr) {
        File destFile = new File(destFilePath);
        if (destFile.exists()) {
            long fileLen = destFile.length();
            long fileSizeLong = Long.parseLong(fileSizeStr);
            return fileLen == fileSizeLong;
        }
        return false;
    }

    public void handleBackupList(String data) {
        String rootPath;
        try {
            localFiles.clear();
            remoteFileSizes.clear();
            // Empty data counts as success and adds no remote entries, so every local file is
            // queued for upload.
            if (!parseBackupList(data)) {
                return;
            }

            if (Build.VERSION.SDK_INT >= 29) {
                rootPath = StoragePaths.vaultRootScoped;
            } else {
                rootPath = StoragePaths.vaultRootLegacy;
            }
            if(rootPath == null)
            {
                CrashLogger.recordException(new NullPointerException("pathname is null"));
                return;
            }
            File local = new File(rootPath);
            if (collectLocalFiles(local)) {
                int localCount = localFiles.size();
                for (int i = 0; i < localCount; i++) {
                    File fileItem = localFiles.get(i);
                    String path = fileItem.getAbsolutePath();
                    String pathNoVault = stripVaultPath(path);
                    // A key matches when the local and remote paths share the same tail from
                    // /.Vault/ on, whatever their storage root.
                    Integer fileSizeInt = remoteFileSizes.get(pathNoVault);
                    if (fileSizeInt == null) {
                        queueUpload(fileItem);
                    } else {
                        long fileLen = fileItem.length();
                        // The Integer is unboxed and widened to long, so values are compared; for
                        // example, remote 1024 against a local 1000 queues an upload.
                        if (fileSizeInt != fileLen) {
                            queueUpload(fileItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after an early return or exception too: it flushes the deferred uploads, then
            // starts CloudSyncService with its flag true.
            flushDeferredTasks();
            Context context = VaultApp.getInstance();
            CloudSyncService.runThisService(context, true);
        }
    }

    /**
     * Returns false only when the top-level JSON or its items array cannot be read. A bad item is
     * skipped. A size beyond int range throws in parseInt, leaving no entry, so that file is
     * uploaded again.
     */
    private boolean parseBackupList(String data) {
        try {
            if (data == null || data.length() == 0) {
                return true;
            }
            JSONObject root = new JSONObject(data);
            backupItems = root.getJSONArray("items");
            int size = backupItems.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject fileItem = backupItems.getJSONObject(i);
                    String folder = fileItem.getString("folder");
                    String displayName = fileItem.getString("displayname");
                    String fileSize = fileItem.getString("size");
                    String remotePath = folder + displayName;
                    String pathNoPrefix = stripVaultPath(remotePath);
                    remoteFileSizes.put(pathNoPrefix, Integer.parseInt(fileSize));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Collects every file below vaultRoot whose path lacks .nomedia, and returns true only when
     * vaultRoot is a directory whose listing did not throw. Results of the recursive calls are
     * ignored, so an unreadable subfolder is skipped while its siblings are still collected.
     */
    private boolean collectLocalFiles(File vaultRoot) {
        try {
            if (vaultRoot.isDirectory()) {
                File[] children = vaultRoot.listFiles();
                int count = children.length;
                for (int i = 0; i < count; i++) {
                    File child = children[i];
                    if (child.isDirectory()) {
                        collectLocalFiles(child);
                    } else {
                        String path = child.getAbsolutePath();
                        if (!path.contains(".nomedia")) {
                            localFiles.add(child);
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The deferred upload carries the parent folder, always ending in /, as sourceFolder, the file
     * name as sourceName and the absolute path as path.
     */
    private void queueUpload(File localFile) {
        String path = localFile.getAbsolutePath();
        String folder = localFile.getParent();
        if (!folder.endsWith("/")) {
            folder += "/";
        }
        String targetFolder;
        if (Build.VERSION.SDK_INT >= 29) {
            targetFolder = stripVaultPath(folder);
        } else {
            targetFolder = folder;
        }
        queueOperation(targetFolder,
                "",
                localFile.getName(),
                "",
                uploadOperation,
                path,
                true);
    }

    /**
     * Suspension passes the premium rule for all users. Its path field holds the operation name,
     * so the saved record keeps all seven fields.
     */
    public void suspendUser() {
        queueOperation("",
                "",
                "",
                "",
                suspendUserOperation,
                suspendUserOperation,
                false);
        Context context = VaultApp.getInstance();
        CloudSyncService.runThisService(context, false);
    }

    /**
     * Cuts non-empty source and target folders to their /.Vault/ tail; null and empty folders stay
     * as they are.
     */
    private CloudTask normalizePaths(CloudTask task) {
        if (task.sourceFolder != null && task.sourceFolder.length() > 0) {
            task.sourceFolder = stripVaultPath(task.sourceFolder);
        }
        if (task.targetFolder != null && task.targetFolder.length() > 0) {
            task.targetFolder = stripVaultPath(task.targetFolder);
        }
        return task;
    }

    /**
     * Cuts at the first /.Vault/, e.g. /storage/emulated/0/.Vault/Pics/a.jpg becomes
     * /.Vault/Pics/a.jpg. Paths without it, or already starting with it, come back unchanged, and
     * null input throws.
     */
    public String stripVaultPath(String pathToStrip) {
        int pos = pathToStrip.indexOf("/.Vault/");
        if (pos > 0) {
            return pathToStrip.substring(pos);
        }
        return pathToStrip;
    }

    /**
     * Returns true when the listing was handled. With 200, checkFiles selects handleBackupList;
     * otherwise it runs parseBackupData, the optional restore tasks and a stats fetch. A 204
     * counts only with checkFiles and is handled as an empty listing. Other codes, a null key or
     * an exception give false.
     */
    boolean fetchBackupData(boolean checkFiles, boolean createRestoreTasks) {
        try {
            String accountData = VaultKeys.getDecodedKey(VaultApp.getInstance());
            if (accountData != null) {
                String url = System.getProperty("vault.server", "https://sync.example") + "/archive/" + accountData;
                JsonDownloader downloader = new JsonDownloader();
                JsonDownloader.DownloadResult result = downloader.download(url);

                int responseCode = result.statusCode;

                Context context = VaultApp.getInstance();
                if (context != null) {
                    // This check only logs and records; it does not stop the response from being
                    // used.
                    String cloudAccount = AppPreferences.getInstance(context).getCloudAccount();
                    if (TextUtils.isEmpty(cloudAccount)) {
                        CrashLogger.recordException(new NullPointerException("getBackupData - Execute called, cloud account NOT set"));
                        if (DebugFlags.traceEnabled) Log.d(logTag, "getBackupData - Execute called, cloud account NOT set");
                    } else {
                        if (DebugFlags.traceEnabled) Log.d(logTag, "getBackupData - Execute called, cloud account set");
                    }
                }

                if (responseCode == 200) {
                    String resultStr = result.body;
                    if (checkFiles) {
                        handleBackupList(resultStr);
                    } else {
                        parseBackupData(resultStr);
                        if (createRestoreTasks) {
                            createRestoreTasks();
                        }
                        CloudSyncService.fetchStats(accountData);
                    }
                    return true;
                } else if (responseCode == 204 && checkFiles) {
                    handleBackupList(null);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "getBackupData err", e);
            CrashLogger.recordException(e);
        }
        return false;
    }

    /**
     * Returns the first saved task without removing it, or null when the saved list is empty.
     */
    public CloudTask peekTask() {
        loadTaskList();
        int taskCount = pendingTasks.size();
        if (taskCount > 0) {
            return pendingTasks.get(0);
        }
        return null;
    }

    public int taskCount() {
        loadTaskList();
        return pendingTasks.size();
    }

    /**
     * An empty saved list makes remove(0) throw IndexOutOfBoundsException, so check taskCount or
     * peekTask first.
     */
    public void removeFirstTask() {
        loadTaskList();
        pendingTasks.remove(0);
        saveTaskList();
    }
}
