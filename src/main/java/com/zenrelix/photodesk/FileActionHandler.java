/*
 * Holds a list of MediaRef items set by setItems or setItem, and performAction sends them down one
 * of three paths: a delete confirmation, a folder picker for move or copy, or a rename dialog run
 * through InputDialogActivity. Each path changes the files with java.io.File, then queues one
 * matching CloudBackupManager operation per changed file, with cloudFolder naming folders the way
 * the backup expects. Delete, transfer and a successful rename all end in finish, which asks for a
 * sync and makes MainActivity and an open ImageViewActivity reload. The list is replaced on each
 * set call, so it must be set before performAction.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import dialogs.DialogBuilder;
import io.MediaLoaderUtils;
import media.MediaRef;

/**
 * Deletes, moves, copies and renames vault files and folders, mirrors each change to the cloud
 * backup and refreshes the gallery.
 */
public class FileActionHandler {
    private final Activity activity;
    private final FolderItem folder;
    /**
     * Filled by copying from the caller, so later changes to the caller's list don't reach this
     * handler.
     */
    private final ArrayList<MediaRef> items = new ArrayList<>();

    public FileActionHandler(Activity activity, FolderItem folder) {
        this.activity = activity;
        this.folder = folder;
    }

    /**
     * Replaces the current items; null leaves the list empty, so performAction then does nothing.
     */
    public void setItems(ArrayList<MediaRef> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Single-item form; null likewise empties the list.
     */
    public void setItem(MediaItem item) {
        items.clear();
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * R.id.delete, R.id.move, R.id.copy, R.id.rename (a file) or R.id.folder_rename.
     */
    public void performAction(int action) {
        // With nothing to act on, or no activity for dialogs, every action is skipped; unknown
        // action ids also fall through without effect.
        if (items.isEmpty() || activity == null) {
            return;
        }
        if (action == R.id.delete) {
            confirmDelete();
        } else if (action == R.id.move || action == R.id.copy) {
            chooseFolder(action == R.id.move);
        } else if (action == R.id.rename || action == R.id.folder_rename) {
            // Rename only ever uses the first item, even when several are selected.
            askName(items.get(0));
        }
    }

    private void confirmDelete() {
        // Media type 2 marks a folder; the first item alone picks the folder or file wording for
        // the whole batch.
        boolean isFolder = items.get(0).getMediaType() == 2;
        final DialogBuilder dialog = new DialogBuilder(activity,
                isFolder ? R.layout.spen_dialog_delete_folder : R.layout.spen_dialog_delete_file);
        dialog.setTitle(R.string.delete_title);
        // The count both picks the plural form and fills the format argument, e.g. 3 items give
        // the plural text showing 3.
        dialog.setMessage(activity.getResources().getQuantityString(
                isFolder ? R.plurals.delete_folders_question : R.plurals.delete_files_question, items.size(), items.size()));
        dialog.setCancelable(true);
        dialog.setNegativeButton(R.string.no, null);
        // Deletion runs only from the Yes button; No and cancel leave the files untouched.
        dialog.setPositiveButton(R.string.yes, (v) -> {
            dialog.dismiss();
            delete();
        });
        dialog.show();
    }

    private void delete() {
        for (MediaRef item : items) {
            File file = new File(item.getPath());
            // A folder's direct children are deleted one by one, and each child actually removed
            // is queued as a cloud delete under the folder's own cloud name; the folder itself is
            // then deleted with no cloud operation of its own.
            if (item.getMediaType() == 2) {
                File[] files = file.listFiles();
                // listFiles returns null for a folder it can't read, which the loop treats as
                // empty.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].delete()) {
                        queueCloud(CloudBackupManager.deleteOperation, cloudFolder(file), "", files[i].getName(), "", files[i]);
                    }
                }
                file.delete();
            } else if (file.delete()) {
                queueCloud(CloudBackupManager.deleteOperation, cloudFolder(file.getParentFile()), "", file.getName(), "", file);
            }
        }
        // Runs even when some deletes failed, so the gallery reloads either way.
        finish();
    }

    private void chooseFolder(final boolean move) {
        final ArrayList<FolderItem> targets = new ArrayList<>();
        // The current folder is left out by path so items aren't moved onto themselves; with no
        // current folder, every folder is offered.
        for (FolderItem target : MediaLoaderUtils.getFolderList()) {
            if (folder == null || !target.getPath().equals(folder.getPath())) {
                targets.add(target);
            }
        }
        // No other folder exists: the user is told and no empty picker is shown.
        if (targets.isEmpty()) {
            Toast.makeText(activity, R.string.no_other_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[targets.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = targets.get(i).getName();
        }
        // The picked index maps straight into targets, because names was built in the same order.
        new AlertDialog.Builder(activity)
                .setTitle(move ? R.string.move_to : R.string.copy_to)
                .setItems(names, (d, which) -> transfer(move, targets.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void transfer(boolean move, FolderItem target) {
        for (MediaRef item : items) {
            File source = new File(item.getPath());
            // The destination path goes through VaultFileUtil.checkFileName before use, passing
            // whether the item is media type 1.
            File dest = new File(VaultFileUtil.checkFileName(target.getPath() + source.getName(), item.getMediaType() == 1));
            try {
                if (!move) {
                    VaultFileUtil.copyFile(source, dest);
                } else if (!source.renameTo(dest)) {
                    VaultFileUtil.copyFile(source, dest);
                    source.delete();
                }
                // Queued with the destination file after either path; an IOException skips this
                // step for that item only, is logged, and the loop goes on with the rest.
                queueCloud(move ? CloudBackupManager.moveOperation : CloudBackupManager.copyOperation,
                        cloudFolder(source.getParentFile()), cloudFolder(dest.getParentFile()),
                        source.getName(), dest.getName(), dest);
            } catch (IOException e) {
                CrashLogger.recordException(e);
            }
        }
        finish();
    }

    /**
     * Asks for the new name in InputDialogActivity (type 2); a file keeps its extension.
     */
    private void askName(final MediaRef item) {
        // The old name is offered without its extension, e.g. "a.jpg" shows as "a", and ".jpg" is
        // appended again to the reply.
        final String extension = extensionOf(item);
        String name = item.getName();
        Intent intent = new Intent(activity, InputDialogActivity.class);
        intent.putExtra("input_dialog_type", 2);
        intent.putExtra("input_dialog_title", activity.getString(R.string.rename));
        intent.putExtra("input_dialog_old_name", name.substring(0, name.length() - extension.length()));
        // One-slot array so the callback can reach its own launcher, which only exists after
        // register returns.
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        // Registering on the registry directly works outside onCreate but needs a manual
        // unregister; the activity must be a ComponentActivity or the cast throws.
        ActivityResultLauncher<Intent> rename = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "FileActionHandler.rename", new ActivityResultContracts.StartActivityForResult(), (result) -> {
                    // Unregistered first on any result, so the same key can be registered again
                    // for the next rename.
                    launcher[0].unregister();
                    // A cancelled dialog or missing data leaves the item as it is.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        rename(item, result.getData().getStringExtra("input_dialog_new_name") + extension);
                    }
                });
        launcher[0] = rename;
        rename.launch(intent);
    }

    /**
     * "" for folders, ".jpg" for "a.jpg", ".mp4.idx" for the hidden video "a.mp4.idx".
     */
    private static String extensionOf(MediaRef item) {
        String name = item.getName();
        // Folders have no extension to keep.
        if (item.getMediaType() == 2) {
            return "";
        }
        // For a type-1 name ending in ".idx", the dot is searched in the name without that suffix,
        // so "a.mp4.idx" finds its dot at index 1.
        String base = item.getMediaType() == 1 && name.endsWith(".idx") ? name.substring(0, name.length() - 4) : name;
        int dot = base.lastIndexOf('.');
        // The suffix is cut from the full name, so it keeps ".idx": "a.mp4.idx" gives ".mp4.idx".
        // With no dot, or only a leading one as in ".hidden", the result is "", or ".idx" for a
        // type-1 "a.idx".
        return dot > 0 ? name.substring(dot) : name.substring(base.length());
    }

    private void rename(MediaRef item, String newName) {
        File source = new File(item.getPath());
        File dest = new File(source.getParentFile(), newName);
        // An existing target is refused up front; either failure shows a toast, queues nothing and
        // skips finish.
        if (dest.exists() || !source.renameTo(dest)) {
            Toast.makeText(activity, R.string.rename_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // A folder rename sends the old and new folder names with empty file names; a file rename
        // sends its parent folder with the old and new file names.
        if (item.getMediaType() == 2) {
            queueCloud(CloudBackupManager.renameFolderOperation, cloudFolder(source), cloudFolder(dest), "", "", dest);
        } else {
            queueCloud(CloudBackupManager.renameOperation, cloudFolder(source.getParentFile()), "",
                    source.getName(), dest.getName(), dest);
        }
        finish();
    }

    /**
     * The folder as the cloud backup names it: with a trailing "/", from API 29 relative to the
     * vault.
     */
    private static String cloudFolder(File dir) {
        // A trailing slash is appended, e.g. directory /x/y becomes "/x/y/".
        String path = dir.getAbsolutePath() + "/";
        try {
            // From API 29 the backup gets the path with the vault prefix stripped; below that, or
            // when stripping throws, the absolute path with its slash is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = CloudBackupManager.getInstance().stripVaultPath(path);
            }
        } catch (IOException e) {
            CrashLogger.recordException(e);
        }
        return path;
    }

    private static void queueCloud(String operation, String sourceFolder, String targetFolder,
                                   String sourceName, String targetName, File file) {
        // Any exception is logged and swallowed, so one failed queue doesn't stop the loop in
        // delete or transfer.
        try {
            CloudBackupManager.getInstance().queueOperation(sourceFolder, targetFolder, sourceName, targetName,
                    operation, file.getAbsolutePath(), false);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    /**
     * Starts the cloud sync and shows the new state: the viewer reads its pages again, the
     * gallery drops its selection and reloads.
     */
    private void finish() {
        try {
            // A failing sync request is logged and the UI refresh still happens.
            CloudBackupManager.getInstance().requestSync();
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
        // The viewer shows its progress bar, which also posts its reload of the pages.
        if (activity instanceof ImageViewActivity) {
            ((ImageViewActivity) activity).setProgressVisible(true);
        }
        // When there is no MainActivity instance, the gallery refresh is skipped.
        MainActivity main = MainActivity.instance;
        if (main != null) {
            main.refreshFragments();
            main.getPhotoDesk().inflateToolbar(0);
            main.refreshView();
        }
    }
}
