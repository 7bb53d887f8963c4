/*
 * Moves media between the app's vault folders and public storage on a background thread, and runs
 * the follow-up flow that offers to delete the public originals. A task runs in one of three
 * modes: mode 1 restores vault items to public storage and queues cloud deletes, while modes 2 and
 * 3 import items into a vault folder and queue cloud uploads. Progress goes from doInBackground
 * through publishProgress to a LoadingFolderDialog on the UI thread, and onPostExecute reports
 * mode and abort state to a ResultCallback. The static pendingItems and deleteRecords lists carry
 * state between showDeleteOriginalFilesDialog, confirmDelete and checkDeletedFiles, which are
 * meant to be called in that order.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.util2.DebugFlags;

import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.ShareReceiverActivity;
import com.zenrelix.vault.VaultApp;

import dialogs.DialogBuilder;

import storage.ImportResult;

import media.DeleteRecord;
import media.MediaRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Triggers moving the files between different secure folders and public folders
 */
public class VaultOperationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Shared by every task and the delete dialogs: showDeleteOriginalFilesDialog sizes its
     * question from this list, confirmDelete turns each entry into a MediaStore URI, and every
     * dialog exit path clears it.
     */
    static final List<MediaItem> pendingItems = new ArrayList<>();
    /**
     * Pairs of file path and URI that confirmDelete passed to the system delete request;
     * checkDeletedFiles tests each path and then empties the list.
     */
    private static final List<DeleteRecord> deleteRecords = new ArrayList<>();
    /**
     * Counts progress updates on the UI thread; it is passed to the dialog before being
     * incremented, so it is a zero-based index.
     */
    int progressCount = 0;
    LoadingFolderDialog progressDialog;
    /**
     * 1 restores to public storage; 2 and 3 hide into the vault, and 3 also deletes each file in
     * pendingItems once the imports finish.
     */
    int mode = 1;
    FolderItem folder;
    /**
     * Source list for mode 1 only; modes 2 and 3 read mediaItems instead.
     */
    ArrayList<com.zenrelix.photodesk.data.MediaItem> items;
    ArrayList<MediaItem> mediaItems;
    /**
     * Copies of mediaItems in the photodesk item type, built only for the progress dialog.
     */
    ArrayList<com.zenrelix.photodesk.data.MediaItem> convertedItems;
    private final ResultCallback callback;
    /**
     * Set when an item's result asks to stop; it ends the loop and is reported to the callback.
     */
    private boolean aborted = false;

    /**
     * Shows the progress dialog on MainActivity.instance at once, so this must be built on the UI
     * thread. The mode field is still 1 here and stays 1, so the dialog uses the restore title and
     * doInBackground runs the restore path over items.
     */
    public VaultOperationTask(FolderItem folder, ArrayList<com.zenrelix.photodesk.data.MediaItem> items, ResultCallback
            callback, int mode) {
        super();
        showProgress(folder, items, MainActivity.instance);
        this.folder = folder;
        this.items = items;
        this.callback = callback;
    }

    /**
     * Any path that still exists makes the whole result a failure, and the dialog count is the
     * total number of records, not the failures. Example: three records with one file still
     * present gives the failure dialog for amount 3 and a log holding only that one path.
     */
    public static void checkDeletedFiles(Activity activity) {
        // With nothing recorded, the only work is to close the share receiver activity.
        if (deleteRecords.isEmpty()) {
            finishIfShareReceiver(activity);
            return;
        }

        try {
            boolean ok = true;
            StringBuilder log = new StringBuilder();

            for (DeleteRecord record : deleteRecords) {
                File deletedFile = new File(record.getPath());

                if (deletedFile.exists()) {
                    ok = false;
                    log.append("Path: ").append(record.getPath())
                            .append(" , ")
                            .append("URI: ").append(record.getUri() != null ? record.getUri().toString() : "null")
                            .append(" ; ");
                }
            }

            if (ok) {
                showDeleteResultDialog(activity, true, deleteRecords.size());
            } else {
                showDeleteResultDialog(activity, false, deleteRecords.size());
                CrashLogger.log(log.toString());
                CrashLogger.recordException(new RuntimeException("Files are NOT deleted"));
                if (DebugFlags.traceEnabled) {
                    Log.d("VaultOperationRequest", "Files are NOT deleted - " + log.toString());
                }
            }
            // Clearing makes a second call a no-op apart from finishing the share receiver, so one
            // delete request gives one result dialog.
            deleteRecords.clear();
        } catch (Exception e) {
            Log.e("VaultOperationRequest", "checkDeletedFilesAndShowInfo err", e);
            CrashLogger.recordException(e);
        }
    }

    /**
     * Picks the title from the mode field, so the caller must set mode before calling this; the
     * listener adds no behaviour.
     */
    private void showProgress(FolderItem folder, ArrayList<com.zenrelix.photodesk.data.MediaItem> items, Activity activity) {
        String title = "";
        if (mode == 1) {
            title = VaultApp.getInstance().getResources().getString(R.string.unhiding);
        } else {
            title = VaultApp.getInstance().getResources().getString(R.string.hiding);
        }
        progressDialog = new LoadingFolderDialog(activity, folder, items, new LoadingFolderDialog.DialogListener(){

        }, title);
        progressDialog.show();
    }

    /**
     * Every dialog exit path ends here, so a flow started from sharing closes its activity, while
     * other activities stay open.
     */
    private static void finishIfShareReceiver(Activity activity) {
        if (activity instanceof ShareReceiverActivity) {
            activity.finish();
        }
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the path and returns its _ID from the
     * first matching row. It returns -1 for a null context or URI, an empty path, no match, or a
     * query error. Example: a path indexed as row 42 gives 42, and confirmDelete appends it to
     * contentUri.
     */
    private static long getMediaId(Context context, Uri uri, String path) {
        long mediaId = -1;

        if (context == null) {
            CrashLogger.recordException(new NullPointerException("context is null"));
            return -1;
        }

        if (uri == null) {
            CrashLogger.recordException(new NullPointerException("contentUri is null"));
            return -1;
        }

        if (TextUtils.isEmpty(path)) {
            CrashLogger.recordException(new NullPointerException("path is empty"));
            return -1;
        }

        try {
            ContentResolver resolver = context.getContentResolver();

            // Search for the file path
            String selection = MediaStore.MediaColumns.DATA + "=?";
            String[] selectionArgs = new String[]{path};

            // Execute the query
            Cursor cursor = resolver.query(
                    uri, // Use the correct content URI based on media type
                    new String[]{MediaStore.MediaColumns._ID},
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // We found the ID
                    String _id = MediaStore.MediaColumns._ID;
                    // The ID is read as text and parsed; if later rows match, they are ignored.
                    mediaId = Long.parseLong(cursor.getString(cursor.getColumnIndex(_id)));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("VaultOperationRequest", "getMediaIdFromFilePath err", e);
            CrashLogger.recordException(e);
        }

        return mediaId;
    }

    /**
     * Creates a MediaStore row for an existing file under Pictures/Public or Movies/Public and
     * returns its URI. The result is null for bad arguments, a missing file or a failed insert,
     * and confirmDelete then falls back to the item's original URI.
     */
    private static Uri insertMediaRow(Context context, Uri contentUri, String path) {
        Uri newUri = null;

        if (context == null) {
            CrashLogger.recordException(new NullPointerException("context is null"));
            return null;
        }

        if (contentUri == null) {
            CrashLogger.recordException(new NullPointerException("contentUri is null"));
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            CrashLogger.recordException(new NullPointerException("path is empty"));
            return null;
        }

        File file = new File(path);
        if (file.exists()) {
            try {
                ContentResolver resolver = context.getContentResolver();

                Uri externalMediaUri;
                String mediaType;
                String relPath;

                // A reference comparison: only the images constant selects the picture branch, and
                // any other non-null URI is treated as video.
                if (contentUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                    externalMediaUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    mediaType = "image/*";
                    VaultFileUtil.getPublicPicturesDir();
                    String dirName = Environment.DIRECTORY_PICTURES;
                    relPath = dirName + "/Public";
                } else {
                    externalMediaUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    mediaType = "video/*";
                    VaultFileUtil.getPublicMoviesDir();
                    String dirName = Environment.DIRECTORY_MOVIES;
                    relPath = dirName + "/Public";
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
                // The row is inserted as pending and then published by the update below, a
                // two-step insert that MediaStore supports through IS_PENDING.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                // Execute the query
                Uri insertedUri = resolver.insert(
                        externalMediaUri, // Use the correct content URI based on media type
                        values);

                // Clearing first means the update changes only IS_PENDING and does not rewrite the
                // name, type or path.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);

                resolver.update(insertedUri, values, null, null);
                newUri = insertedUri;
            } catch (Exception e) {
                Log.e("VaultOperationRequest", "insertMediaRow err", e);
                CrashLogger.recordException(e);
            }
        }

        if (DebugFlags.traceEnabled) {
            String newUriStr = newUri != null ? newUri.toString() : "null";
            Log.d("VaultOperationRequest", "insertMediaRow - uri: " + newUriStr);
        }

        return newUri;
    }

    private static void onConfirmDialogCancelled(Activity activity, DialogInterface dialog) {
        pendingItems.clear();
        finishIfShareReceiver(activity);
    }

    private static void onDeleteDeclined(DialogBuilder dialog, Activity activity, View view) {
        dialog.dismiss();
        pendingItems.clear();
        finishIfShareReceiver(activity);
    }

    /**
     * Attempts to delete the selected files
     */
    private static void confirmDelete(DialogBuilder dialog, Activity activity, View view) {
        try {
            dialog.dismiss();

            deleteRecords.clear();
            List<Uri> uris = new ArrayList<>();

            for (MediaItem item : pendingItems) {
                Uri contentUri = null;
                // Type 0 is an image and type 1 a video. Any other type leaves contentUri null, so
                // getMediaId returns -1, and the item resolves only through its original URI.
                if (item.getMediaType() == 0) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (item.getMediaType() == 1) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }

                Uri uri = null;
                long mediaId = getMediaId(activity, contentUri, item.getPath());
                if (mediaId != -1) {
                    uri = ContentUris.withAppendedId(contentUri, mediaId);
                } else {
                    Uri iUri = item.originalUri;
                    if (iUri != null) {
                        String iUriStr = iUri.toString();
                        if (iUriStr.startsWith("content://media/")) {
                            uri = item.originalUri;
                        } else {
                            iUri = insertMediaRow(activity, contentUri, item.getPath());
                            if (iUri == null) {
                                uri = item.originalUri;
                            } else {
                                uri = iUri;
                            }
                        }
                    } else if (contentUri != null) {
                        uri = ContentUris.withAppendedId(contentUri, item.getId());
                    }
                }

                // Items with no URI are left out of both the request and deleteRecords, so
                // checkDeletedFiles never tests them.
                if (uri != null) {
                    uris.add(uri);
                    deleteRecords.add(new DeleteRecord(item.getPath(), uri));
                }
            }

            // Emptied before the request, so the question dialog cannot be shown again for the
            // same items.
            pendingItems.clear();

            if (uris.isEmpty()) {
                finishIfShareReceiver(activity);
                return;
            }

            AutoLockTimer.useLongestGrace();
            try {
                // The system shows its own confirmation for these URIs, and the outcome comes back
                // to the activity with request code 10111.
                PendingIntent deleteRequest = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
                activity.startIntentSenderForResult(
                        deleteRequest.getIntentSender(),
                        10111, null, 0, 0, 0, null);
            } catch (Exception e) {
                Log.e("VaultOperationRequest", "showDeleteOriginalFilesDialog err1", e);
                StringBuilder badUriStr = new StringBuilder("Bad URI: ");
                for (Uri uri : uris) {
                    if (uri == null) {
                        continue;
                    }
                    String uriStr = uri.toString();
                    if (!uriStr.startsWith("content://media/")) {
                        badUriStr.append(uriStr);
                        break;
                    }
                }
                CrashLogger.log(badUriStr.toString());
                CrashLogger.recordException(e);
                showDeleteResultDialog(activity, false, uris.size());
                // Cleared so a later checkDeletedFiles call does not show a second result for this
                // failed request.
                deleteRecords.clear();
            }
        } catch (Exception e) {
            // Any failure while resolving URIs resets both shared lists, so a partial run leaves
            // no state behind.
            Log.e("VaultOperationRequest", "showDeleteOriginalFilesDialog err2", e);
            CrashLogger.recordException(e);
            finishIfShareReceiver(activity);
            pendingItems.clear();
            deleteRecords.clear();
        }
    }

    private static void onResultDialogCancelled(Activity activity, DialogInterface dialog) {
        finishIfShareReceiver(activity);
    }

    private static void onResultDialogOk(DialogBuilder dialog, Activity activity, View view) {
        dialog.dismiss();
        finishIfShareReceiver(activity);
    }

    private static void onNoSpaceDialogCancelled(Activity activity, DialogInterface dialog) {
        finishIfShareReceiver(activity);
    }

    private static void onNoSpaceDialogOk(DialogBuilder dialog, Activity activity, View view) {
        dialog.dismiss();
        finishIfShareReceiver(activity);
    }

    /**
     * Show dialog asking is the selected files need to be deleted or not
     */
    public static void showDeleteOriginalFilesDialog(Activity activity) {
        // Does nothing for a missing or finishing activity, since a dialog cannot attach to it.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (pendingItems.isEmpty()) {
            finishIfShareReceiver(activity);
            return;
        }

        try {
            final DialogBuilder dialog = new DialogBuilder(activity, R.layout.spen_dialog_delete_folder);

            String dialogTitle = activity.getResources().getString(R.string.wizard_success);

            dialog.setTitle(dialogTitle);

            // The plural form follows the number of pending items, for example one versus several
            // files.
            String question = activity.getResources().getQuantityString(R.plurals.delete_original_files_question, pendingItems.size());
            dialog.setMessage(question);

            dialog.setCancelable(true);

            // Cancelling, declining and confirming all clear pendingItems; only confirming goes on
            // to the delete request.
            dialog.setOnCancelListener((di) ->
                    onConfirmDialogCancelled(activity, di)
            );

            dialog.setNegativeButton(R.string.no, (v) ->
                    onDeleteDeclined(dialog, activity, v)
            );

            dialog.setPositiveButton(R.string.yes, (v) ->
                    confirmDelete(dialog, activity, v)
            );

            // In MainActivity the dialog is posted 400 ms later on the main looper instead of
            // being shown at once; other activities show it immediately.
            if (activity instanceof MainActivity) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(dialog::show, 400);
            } else {
                dialog.show();
            }
        } catch (Exception e) {
            Log.e("VaultOperationRequest", "showDeleteOriginalFilesDialog err3", e);
            CrashLogger.recordException(e);
            finishIfShareReceiver(activity);
        }
    }

    /**
     * The flag chooses between success and error texts, and amount chooses the plural form; both
     * buttons and cancel finish the share receiver.
     */
    private static void showDeleteResultDialog(Activity activity, boolean ok, int amount) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final DialogBuilder dialog = new DialogBuilder(activity, R.layout.spen_dialog_delete_file);

        String dialogTitle;
        String dialogText;

        if (ok) {
            dialogTitle = activity.getResources().getString(R.string.wizard_success);
            dialogText = activity.getResources().getQuantityString(R.plurals.delete_original_files_success, amount);
        } else {
            dialogTitle = activity.getResources().getString(R.string.error);
            dialogText = activity.getResources().getQuantityString(R.plurals.delete_original_files_fail, amount);
        }

        dialog.setTitle(dialogTitle);

        dialog.setMessage(dialogText);

        dialog.setCancelable(true);

        dialog.setOnCancelListener((di) ->
                onResultDialogCancelled(activity, di)
        );

        dialog.setPositiveButton(R.string.ok, (v) ->
                onResultDialogOk(dialog, activity, v)
        );

        dialog.show();
    }

    /**
     * Shows a single-button error dialog with the no-space message; closing it in either way
     * finishes the share receiver.
     */
    public static void showNoSpaceDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final DialogBuilder dialog = new DialogBuilder(activity, R.layout.spen_dialog_delete_file);

        String dialogTitle = activity.getResources().getString(R.string.error);
        dialog.setTitle(dialogTitle);

        String noSpace = activity.getResources().getString(R.string.no_space_left);
        dialog.setMessage(noSpace);

        dialog.setCancelable(true);

        dialog.setOnCancelListener((di) ->
                onNoSpaceDialogCancelled(activity, di)
        );

        dialog.setPositiveButton(R.string.ok, (v) ->
                onNoSpaceDialogOk(dialog, activity, v)
        );

        dialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reset at the start of each run, before any progress is published.
        progressCount = 0;

        if (mode == 1) {
            for (MediaRef item : items) {
                ImportResult result = VaultFileUtil.unhideMedia(
                        (com.zenrelix.photodesk.data.MediaItem) item,
                        MainActivity.instance
                );

                // A failure that does not ask to abort still counts as progress and continues to
                // the next item, with no cloud delete, as the file stays in the vault.
                if (result.isSuccess() || !result.shouldAbort()) {
                    publishProgress((Void) null);
                } else {
                    aborted = true;
                    break;
                }
                if (!result.isSuccess()) {
                    continue;
                }
                try {
                    File f = new File(item.getPath());
                    String vaultPath = f.getParent();
                    // Makes sure the folder path ends with a separator for the cloud queue, for
                    // example "dir/a.jpg" gives "dir/".
                    if (!vaultPath.endsWith("/")) {
                        vaultPath += "/";
                    }
                    // From Android 10 on, the path is first passed through stripVaultPath before
                    // queuing.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                        vaultPath = CloudBackupManager.getInstance().stripVaultPath(vaultPath);
                    }
                    CloudBackupManager.getInstance().queueOperation(vaultPath,
                            "", item.getName(),
                            "", CloudBackupManager.deleteOperation, item.getPath(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (mode == 2 || mode == 3) {
            // Emptied at the start of every hide run, so mode 3 deletes only what is listed for
            // this run.
            pendingItems.clear();
            for (MediaItem item : mediaItems) {
                String path;
                try {
                    ImportResult result = VaultFileUtil.importMedia(item, folder);

                    if (!result.isSuccess()) {
                        if (result.shouldAbort()) {
                            aborted = true;
                            break;
                        }
                        // A failed import that still reports a path is treated like a success, so
                        // that file is uploaded and counted; one without a path is skipped without
                        // progress.
                        if (result.getPath() != null) {
                            path = result.getPath();
                        } else {
                            continue;
                        }
                    } else {
                        path = result.getPath();
                    }

                    // The item is rebuilt from its new vault path so the upload uses the vault
                    // folder and name, not the source location.
                    MediaItem newItem = MediaItem.fromFile(new File(path), item.getMediaType());
                    String vaultPath = newItem.getFolderPath();
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                        vaultPath = CloudBackupManager.getInstance().stripVaultPath(vaultPath);
                    }
                    CloudBackupManager.getInstance().queueOperation(vaultPath,
                            "", newItem.getName(),
                            "", CloudBackupManager.uploadOperation, newItem.getPath(), false);

                    publishProgress((Void) null);
                } catch (Exception e) {
                    Log.e("VaultOperationRequest", "doInBackground err", e);
                    CrashLogger.recordException(e);
                }
            }
            if (mode == 3) {
                // The camera's photo is the app's own file: it goes at once, with no delete request.
                for (MediaItem item : pendingItems) {
                    new File(item.getPath()).delete();
                }
            }
        }

        try {
            // A sync is requested after every run, including an aborted or empty one; an
            // IOException here is printed and does not change the result.
            CloudBackupManager.getInstance().requestSync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread: the dialog is dismissed before the callback, and any exception
        // from either step is caught with no further action.
        super.onPostExecute(result);
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (callback != null) {
                callback.onTaskFinished(this, mode, aborted);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (progressDialog != null) {
            // The dialog gets the count from before the increment, so three items produce indexes
            // 0, 1 and 2.
            progressDialog.updateThumbnail(progressCount, mode);
        }
        progressCount++;
        super.onProgressUpdate(values);
    }

    /**
     * fromPrivate selects mode 3, otherwise mode 2. Items are converted to the photodesk MediaItem
     * for the progress dialog, and their tag is kept. With keepFiles set, no dialog is shown and
     * progressDialog stays null. A null activity falls back to MainActivity.instance.
     */
    public VaultOperationTask(FolderItem folder, ArrayList<MediaItem> items, ResultCallback callback, Activity activity,
                              boolean keepFiles, boolean fromPrivate) {
        super();

        if (fromPrivate) {
            mode = 3;
        } else {
            mode = 2;
        }
        this.mediaItems = items;
        this.callback = callback;
        this.folder = folder;

        // Each converted copy keeps the source item's tag, matching the Javadoc, and the list
        // order follows mediaItems.
        convertedItems = new ArrayList<>();
        for (MediaItem mItem : items) {
            com.zenrelix.photodesk.data.MediaItem converted = com.zenrelix.photodesk.data.MediaItem.fromFile(
                    new File(mItem.getPath()), mItem.getMediaType()
            );
            converted.tag = mItem.tag;
            convertedItems.add(converted);
        }
        // With keepFiles set, progressDialog stays null, so onProgressUpdate and onPostExecute
        // skip the dialog and only count and call back.
        if (!keepFiles) {
            if (activity == null) {
                showProgress(folder, convertedItems, MainActivity.instance);
            } else {
                showProgress(folder, convertedItems, activity);
            }
        }
    }

    /**
     * Called once from onPostExecute on the UI thread with the task's mode and whether an item
     * stopped the run early.
     */
    public interface ResultCallback {
        /**
         * @param mode 1 = restore to public, 2 and 3 = hide
         */
        void onTaskFinished(VaultOperationTask task, int mode, boolean aborted);
    }
}
