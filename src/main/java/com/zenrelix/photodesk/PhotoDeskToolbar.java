/*
 * Drives the photo desk's toolbar. inflateToolbar swaps one of several button layouts into a
 * container and wires the buttons to a shared click listener, which dispatches on view id to
 * camera capture, import, folder-panel toggling, sharing and file actions. Each action works
 * either on the selection in MainActivity's fragments (viewMode 0) or on the current image of an
 * ImageViewActivity (viewMode 1), and the main screen is always reached through the static
 * MainActivity.instance. Background tasks report back through onTaskFinished and onIntentReady.
 * The constructor registers a local broadcast receiver that onDestroy must unregister, and the
 * cloud icon is drawn from the sync status stored in AppPreferences.
 */
package com.zenrelix.photodesk;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.cloud.CloudSyncService;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.photodeskimport.PhotoDeskImportActivity;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.PaymentActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import billing.BillingManager;
import media.MediaRef;
import permissions.PermissionCallback;
import permissions.PermissionHelper;
import app.promo.InterstitialAds;
import app.promo.RateDialog;
import receiver.CloudStatusReceiver;
import wizard.WeakMessageHandler;
import storage.AppCacheDirs;
import app.util2.DebugFlags;
import app.util2.ProgressDialogFragment;
import wizard.TimeChangeListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoDeskToolbar implements VaultOperationTask.ResultCallback, TimeChangeListener, ShareTask.ShareCallback {
    /**
     * Request code passed to startActivityForResult for the camera intent. It is public, static
     * and not final, so any class can read it when matching the camera result.
     */
    public static int CAMERA_REQUEST_CODE = 15;
    /**
     * Target file of the most recent camera capture. It is static and public, so the location
     * outlives this toolbar instance and is overwritten by each captureImage call.
     */
    public static File photoFile;
    /**
     * Uri handed to the camera as EXTRA_OUTPUT: a FileProvider content Uri on API 23 and above, a
     * file Uri below.
     */
    private static Uri photoUri;
    /**
     * Last unhide task started from the click listener; its result arrives in onTaskFinished.
     */
    private VaultOperationTask mediaTask;
    private CloudStatusReceiver cloudReceiver = null;
    /**
     * Passed to CloudStatusReceiver in the constructor, so broadcasts about cloud and payment
     * status are delivered through this handler.
     */
    private Handler messageHandler = new WeakMessageHandler(this);
    /**
     * Only the viewMode 0 branches store their handler here; the viewMode 1 branches use a local
     * handler instead.
     */
    private FileActionHandler fileActionHandler;
    /**
     * Chooses the branch in every per-item action: 0 reads MainActivity's content fragment, 1
     * casts the activity to ImageViewActivity. The constructor always overwrites the initial -1.
     */
    private int viewMode = -1;
    /**
     * Reset to false by every inflateToolbar call and set true only when layout 0, the toolbar
     * that holds the cloud button, is inflated.
     */
    private boolean cloudEnabled = false;
    private Activity activity;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton cloudButton;
    private ImageButton switchViewButton;
    /**
     * Opens PaymentActivity. It is attached to the cloud button only while the user is not
     * premium, both by inflateToolbar and by onTimeChanged.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, PaymentActivity.class);
            activity.startActivity(intent);
        }
    };
    /**
     * Continues the camera flow after a runtime permission request: a grant launches the capture,
     * and a denial does nothing.
     */
    private final PermissionCallback cameraPermissionCallback = new PermissionCallback() {
        @Override
        public void onDenied() {
        }

        @Override
        public void onGranted() {
            captureImage();
        }
    };

    /**
     * Reports the result of the storage request; a grant starts the import.
     */
    private final PermissionCallback storagePermissionCallback = new PermissionCallback() {
        @Override
        public void onDenied() {
        }

        @Override
        public void onGranted() {
            startImport();
        }
    };
    /**
     * Single listener for every toolbar button except the cloud button. It dispatches on the
     * clicked view's id, and the layouts inflated by inflateToolbar decide which of these ids can
     * occur.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            // Any exception from a branch is printed and sent to CrashLogger here, so a failing
            // action does not propagate out of onClick.
            try {
                switch (id) {
                    case R.id.button_camera:
                        // Runtime permissions exist only from API 23, so older devices launch the
                        // camera without a request.
                        if (Build.VERSION.SDK_INT >= 23) {
                            requestCameraPermission();
                        } else {
                            captureImage();
                        }
                        break;
                    case R.id.button_import:
                        requestStorageAndImport();
                        break;
                    case R.id.button_new_folder:
                        BaseFolderFragment baseFolderFragment = MainActivity.instance.getFolderFragment();
                        if (baseFolderFragment != null) {
                            baseFolderFragment.openNewFolder();
                        }
                        break;
                    case R.id.button_switch_view:
                        // Toggles between the folder panel and the content-only view. The stored
                        // view type (2 with the list icon, 1 with the grid icon) is the same value
                        // updateSwitchViewIcon reads back.
                        if (!MainActivity.hasFolderPanel) {
                            MainActivity.hasFolderPanel = true;
                            AppPreferences.getInstance().setViewType(2);
                            switchViewButton.setImageResource(R.drawable.action_list);

                            showFolderView();
                        } else if (MainActivity.hasFolderPanel) {
                            // The flag, preference and icon change only when collapseFolder
                            // returns true. When it returns false, because something is busy or
                            // because it restored the folder panel instead, all three keep their
                            // folder-panel values.
                            boolean collapsed = collapseFolder();
                            if (collapsed) {
                                switchViewButton.setImageResource(R.drawable.action_grid);
                                MainActivity.hasFolderPanel = false;
                                AppPreferences.getInstance().setViewType(1);
                            }
                        }
                        break;
                    case R.id.button_image_share:
                        shareSelection();
                        break;
                    case R.id.button_image_delete:
                        // Delete, move, copy and rename share one pattern. viewMode 0 passes the
                        // content fragment's selected refs and its folder to a FileActionHandler,
                        // and viewMode 1 passes the viewer's single current item and
                        // currentFolder. The R.id menu constant selects the action.
                        if (viewMode == 0) {
                            BaseContentFragment frg = MainActivity.instance.getContentFragment();
                            if (frg != null) {
                                ArrayList<MediaRef> selected = frg.getSelectedItems();

                                // A new handler is built on each click, so the selection read on
                                // the previous line is fixed for this action.
                                fileActionHandler = new FileActionHandler(MainActivity.instance, frg.getFolder());
                                fileActionHandler.setItems(selected);
                                fileActionHandler.performAction(R.id.delete);
                            }
                        } else if (viewMode == 1) {
                            // Assumes viewMode 1 was only set by an ImageViewActivity; any other
                            // activity fails the cast and lands in the outer catch.
                            ImageViewActivity viewer = (ImageViewActivity) activity;
                            FileActionHandler handler = new FileActionHandler(viewer, viewer.currentFolder);
                            handler.setItem(viewer.getCurrentItem());
                            handler.performAction(R.id.delete);
                        }
                        break;
                    case R.id.button_image_unhide:
                        if (viewMode == 0) {
                            // Unhide copies the selection to the public pictures directory with
                            // VaultOperationTask operation 1. This inner catch only prints the
                            // stack trace, so these failures never reach CrashLogger.
                            try {
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    BaseContentFragment frg = activity.getContentFragment();
                                    if (frg != null) {
                                        ArrayList<MediaItem> items = new ArrayList<>();
                                        ArrayList<MediaRef> selected = frg.getSelectedItems();
                                        // The destination is wrapped in a FolderItem built from
                                        // the directory's absolute path, the form
                                        // VaultOperationTask takes as its target.
                                        File targetFolder = VaultFileUtil.getPublicPicturesDir();
                                        String targetName = targetFolder.getAbsolutePath();
                                        FolderItem targetItem = new FolderItem(targetName);
                                        for (MediaRef mediaRef : selected) {
                                            // Each ref is turned into a MediaItem from its path
                                            // and media type. An empty selection yields an empty
                                            // list, which is still passed to the task.
                                            MediaItem mediaItem = MediaItem.fromFile(new File(mediaRef.getPath()), mediaRef.getMediaType());
                                            items.add(mediaItem);
                                        }
                                        // This toolbar is the task's ResultCallback, so completion
                                        // comes back through onTaskFinished.
                                        mediaTask = new VaultOperationTask(targetItem, items, PhotoDeskToolbar.this, 1);
                                        mediaTask.execute((Void) null, (Void) null);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (viewMode == 1) {
                            // Same unhide operation for the single image currently shown in the
                            // viewer.
                            try {
                                ImageViewActivity activity = (ImageViewActivity) PhotoDeskToolbar.this.activity;
                                ArrayList<MediaItem> items = new ArrayList<>();

                                File targetFolder = VaultFileUtil.getPublicPicturesDir();
                                String targetName = targetFolder.getAbsolutePath();
                                FolderItem targetItem = new FolderItem(targetName);
                                MediaRef mediaRef = activity.getCurrentItem();
                                MediaItem mediaItem = MediaItem.fromFile(new File(mediaRef.getPath()), mediaRef.getMediaType());
                                items.add(mediaItem);
                                mediaTask = new VaultOperationTask(targetItem, items, PhotoDeskToolbar.this, 1);
                                mediaTask.execute((Void) null, (Void) null);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.button_image_move:
                        if (viewMode == 0) {
                            BaseContentFragment frg = MainActivity.instance.getContentFragment();
                            if (frg != null) {
                                ArrayList<MediaRef> selected = frg.getSelectedItems();

                                fileActionHandler = new FileActionHandler(MainActivity.instance, frg.getFolder());
                                fileActionHandler.setItems(selected);
                                fileActionHandler.performAction(R.id.move);
                            }
                        } else if (viewMode == 1) {
                            ImageViewActivity viewer = (ImageViewActivity) activity;
                            FileActionHandler handler = new FileActionHandler(viewer, viewer.currentFolder);
                            handler.setItem(viewer.getCurrentItem());
                            handler.performAction(R.id.move);
                        }
                        break;
                    case R.id.button_image_copy:
                        if (viewMode == 0) {
                            BaseContentFragment frg = MainActivity.instance.getContentFragment();
                            if (frg != null) {
                                ArrayList<MediaRef> selected = frg.getSelectedItems();

                                fileActionHandler = new FileActionHandler(MainActivity.instance, frg.getFolder());
                                fileActionHandler.setItems(selected);
                                fileActionHandler.performAction(R.id.copy);
                            }
                        } else if (viewMode == 1) {
                            ImageViewActivity viewer = (ImageViewActivity) activity;
                            FileActionHandler handler = new FileActionHandler(viewer, viewer.currentFolder);
                            handler.setItem(viewer.getCurrentItem());
                            handler.performAction(R.id.copy);
                        }
                        break;
                    case R.id.button_image_rename:
                        if (viewMode == 0) {
                            BaseContentFragment frg = MainActivity.instance.getContentFragment();
                            if (frg != null) {
                                ArrayList<MediaRef> selected = frg.getSelectedItems();

                                fileActionHandler = new FileActionHandler(MainActivity.instance, frg.getFolder());
                                fileActionHandler.setItems(selected);
                                fileActionHandler.performAction(R.id.rename);
                            }
                        } else if (viewMode == 1) {
                            ImageViewActivity viewer = (ImageViewActivity) activity;
                            FileActionHandler handler = new FileActionHandler(viewer, viewer.currentFolder);
                            handler.setItem(viewer.getCurrentItem());
                            handler.performAction(R.id.rename);
                        }
                        break;
                    case R.id.button_image_slideshow:
                        BaseContentFragment contentFragment = MainActivity.instance.getContentFragment();
                        if (contentFragment != null) {
                            contentFragment.startSlideshow();
                            // After a slideshow starts, the main toolbar is reset to the default
                            // layout 0, discarding the selection toolbar.
                            MainActivity.instance.getPhotoDesk().inflateToolbar(0);
                        }
                        break;
                    case R.id.button_folder_rename:
                        BaseFolderFragment folderFragment = MainActivity.instance.getFolderFragment();
                        if (folderFragment != null) {
                            ArrayList<MediaRef> selected = folderFragment.getSelectedItems();

                            fileActionHandler = new FileActionHandler(MainActivity.instance, folderFragment.getFolder());
                            fileActionHandler.setItems(selected);
                            fileActionHandler.performAction(R.id.folder_rename);
                            // The handler is given the folder selection first, and only then does
                            // the fragment switch into its rename state.
                            folderFragment.startRename();
                        }
                        break;
                    case R.id.button_folder_delete:
                        folderFragment = MainActivity.instance.getFolderFragment();
                        if (folderFragment != null) {
                            ArrayList<MediaRef> selected = folderFragment.getSelectedItems();

                            fileActionHandler = new FileActionHandler(MainActivity.instance, folderFragment.getFolder());
                            fileActionHandler.setItems(selected);
                            fileActionHandler.performAction(R.id.delete);
                        }
                        break;
                    case R.id.button_folder_slideshow:
                        folderFragment = MainActivity.instance.getFolderFragment();
                        if (folderFragment != null) {
                            folderFragment.startSlideshow();
                            MainActivity.instance.getPhotoDesk().inflateToolbar(0);
                        }
                        break;
                    case R.id.button_help1:
                        // Each help button opens HelpActivity with the layout to show passed under
                        // the help_id extra.
                        showHelp(R.layout.help_gallery_default1);
                        break;
                    case R.id.button_help2:
                        showHelp(R.layout.help_gallery_longpress1);
                        break;
                }
            } catch (Exception e) {
                // Prints and records the failure, but the click is otherwise ignored.
                e.printStackTrace();
                CrashLogger.recordException(e);
            }
        }
    };


    /**
     * Registers on the application-wide LocalBroadcastManager for cloud sync and payment status
     * broadcasts, until onDestroy. The receiver reports to messageHandler, which holds this toolbar.
     */
    public PhotoDeskToolbar(Activity activity, int viewMode) {
        // The activity is kept for the object's lifetime. Later code casts it to MainActivity or
        // ImageViewActivity depending on viewMode and the layout code.
        this.activity = activity;
        this.viewMode = viewMode;
        cloudReceiver = new CloudStatusReceiver(messageHandler);

        // Registers on the application context, so the registration outlives the activity unless
        // onDestroy is called.
        localBroadcastManager = LocalBroadcastManager.getInstance(VaultApp.getInstance());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CloudSyncService.intentAction);
        intentFilter.addAction("PaymentStatusChangeVault");
        localBroadcastManager.registerReceiver(cloudReceiver, intentFilter);
    }

    /**
     * Called from the owning activity's onDestroy: unregisters the receiver the constructor
     * registered.
     */
    public void onDestroy() {
        localBroadcastManager.unregisterReceiver(cloudReceiver);
    }

    /**
     * Creates a file for the photo, stores it and its Uri in the static fields, and launches the
     * camera with EXTRA_OUTPUT pointing at it. Returns false without launching if the file cannot
     * be created, and true once the intent has been started.
     */
    private boolean captureImage() {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String cameraFileName = "";
        try {
            // API 23 and above put the file in the app's external pictures directory and expose it
            // through the FileProvider authority. The camera app then receives a content Uri
            // rather than a raw file path.
            if (Build.VERSION.SDK_INT >= 23) {
                photoFile = createImageFile(VaultApp.getInstance());
                cameraFileName = photoFile.getAbsolutePath();
                Log.i("Vault", "cache file:" + cameraFileName);
                photoUri = FileProvider.getUriForFile(VaultApp.getInstance(),
                        "com.zenrelix.vault.fileprovider",
                        photoFile);
            } else {
                // Before API 23 a temp file in the app cache directory is handed over as a plain
                // file Uri. The directory is created first if missing, because createTempFile
                // requires it to exist.
                File cacheDir = AppCacheDirs.getCacheDir(activity);
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                Log.i("Vault", "cache folder:" + cacheDir.getAbsolutePath());
                // createTempFile inserts random characters between the prefix and suffix, so
                // repeated captures do not collide even though the prefix is fixed.
                photoFile = File.createTempFile("IMG001", ".jpg", cacheDir);
                photoUri = Uri.fromFile(photoFile);
            }
        } catch (Exception ex) {
            Log.e("Vault", "Can't create file to take picture:" + cameraFileName);
            // On this branch cameraFileName still holds the empty string whenever the failure came
            // before the path was read.
            return false;
        }
        // The camera app writes the full image to photoUri instead of returning a thumbnail in the
        // result intent.
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(photoIntent, CAMERA_REQUEST_CODE);
        return true;
    }

    private void showHelp(int layoutId) {
        Intent intent = new Intent(MainActivity.instance, HelpActivity.class);
        intent.putExtra("help_id", layoutId);
        MainActivity.instance.startActivity(intent);
    }

    /**
     * Maps the stored cloud status to the cloud button's image. Animated statuses start an
     * AnimationDrawable, static ones only invalidate the button, and any status not listed leaves
     * the current image unchanged.
     */
    private void updateCloudIcon() {
        int currentStatus = AppPreferences.getInstance().getCloudCurrentStatus();
        // PROGRESS shows the ok icon. onTimeChanged stores this status when a premium user is
        // detected.
        if (currentStatus == CloudSyncService.STATUS_PROGRESS) {
            if (cloudEnabled || cloudButton != null) {
                cloudButton.setImageResource(R.drawable.ic_cloud_ok);
                cloudButton.invalidate();
            }
        } else if (currentStatus == CloudSyncService.STATUS_STARTED) {
            if (cloudEnabled || cloudButton != null) {
                cloudButton.setImageResource(R.drawable.sync_anim);
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) cloudButton.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        } else if (currentStatus == CloudSyncService.STATUS_PAUSED) {
            if (cloudEnabled || cloudButton != null) {
                cloudButton.setImageResource(R.drawable.cloud_anim);
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) cloudButton.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        } else if (currentStatus == CloudSyncService.STATUS_COMPLETED) {
            if (cloudEnabled || cloudButton != null) {
                cloudButton.setImageResource(R.drawable.cloud_anim);
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) cloudButton.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        } else if (currentStatus == CloudSyncService.STATUS_WAITING) {
            if (cloudEnabled || cloudButton != null) {
                cloudButton.setImageResource(R.drawable.ic_cloud_error);
                cloudButton.invalidate();
            }
        } else if (currentStatus == CloudSyncService.STATUS_NO_SPACE) {
            if (cloudEnabled || cloudButton != null) {
                cloudButton.setImageResource(R.drawable.ic_cloud_full);
                cloudButton.invalidate();
            }
        }
    }

    /**
     * Asks for CAMERA only if it is missing. With the permission already held, the capture starts
     * immediately. Otherwise cameraPermissionCallback continues the flow once the user answers.
     */
    private void requestCameraPermission() {
        PermissionHelper permissionHelper = PermissionHelper.INSTANCE;
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            // Camera permission has not been granted.
            permissionHelper.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.CAMERA}, cameraPermissionCallback);
            // Called after every runtime permission request in this class, before the system
            // dialog returns.
            AutoLockTimer.useLongGrace();
        } else {
            captureImage();
        }
    }

    /**
     * WRITE_EXTERNAL_STORAGE gates the import. If it is missing, a request is made and
     * storagePermissionCallback starts the import on grant. If it is held, the import starts right
     * away.
     */
    private void requestStoragePermission() {
        PermissionHelper permissionHelper = PermissionHelper.INSTANCE;
        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Storage permission has not been granted.
            permissionHelper.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionCallback);
            AutoLockTimer.useLongGrace();
            if(DebugFlags.traceEnabled) {
                Log.d("pdToolbarHandler", "WRITE_EXTERNAL_STORAGE not granted");
            }
        } else {
            if(DebugFlags.traceEnabled) {
                Log.d("pdToolbarHandler", "WRITE_EXTERNAL_STORAGE granted");
            }
            // A missing READ_EXTERNAL_STORAGE is only recorded as an exception and does not block
            // the import that follows.
            if (!permissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if(DebugFlags.traceEnabled) {
                    Log.d("pdToolbarHandler", "READ_EXTERNAL_STORAGE not granted");
                }
                CrashLogger.recordException(new RuntimeException("READ_EXTERNAL_STORAGE not granted"));
            } else {
                if (DebugFlags.traceEnabled) {
                    Log.d("pdToolbarHandler", "READ_EXTERNAL_STORAGE granted");
                }
            }
            startImport();
        }
    }

    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        long pad = System.nanoTime() % 100000L;
        // The nanoTime remainder, 0 to 99999, is concatenated into the date pattern, where digits
        // are copied literally. A remainder of 4273 gives the eight-digit date followed by 4273,
        // so the prefix becomes JPEG_ plus that text plus an underscore.
        String timeStamp = new SimpleDateFormat("yyyyMMdd" + pad, context.getResources().getConfiguration().locale).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir
                = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile appends random characters and .jpg to the prefix and creates the empty
        // file on disk, which the camera then fills.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Returns true only when the content view was hidden and has been shown again. It returns
     * false if either fragment is busy, the folder fragment is missing, either view is missing, or
     * the content view was visible.
     */
    private boolean collapseFolder() {
        BaseListFragment frg = MainActivity.instance.getContentFragment();
        // No layout is changed while either fragment reports busy, so a running operation keeps
        // its views.
        if (frg != null && frg.isBusy()) {
            return false;
        }

        BaseFolderFragment folderFragment = MainActivity.instance.getFolderFragment();
        if (folderFragment == null || folderFragment.isBusy()) {
            return false;
        }

        MainActivity activity = MainActivity.instance;
        ViewGroup contentView = (ViewGroup) activity.findViewById(R.id.contentView);
        View folderView = activity.findViewById(R.id.folderView);

        if (folderView == null || contentView == null) {
            return false;
        }

        // Content hidden: the folder fragment goes back to its default mode, and the content view
        // is emptied and shown again.
        if (contentView.getVisibility() != View.VISIBLE) {
            folderFragment.setViewMode(folderFragment.getDefaultViewMode());
            contentView.removeAllViews();
            contentView.setVisibility(View.VISIBLE);
        } else if (contentView.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.GONE);
            contentView.removeAllViews();
            folderView.setVisibility(View.VISIBLE);
            folderFragment.setViewMode(2);
            MainActivity.hasFolderPanel = true;
            return false;
        }
        // Reached only from the first branch, which is the one collapse the caller commits.
        return true;
    }

    /**
     * Opens the folder panel, doing nothing while either fragment is busy. A hidden panel is shown
     * in its default mode and the content is refreshed. If the panel is already visible, a visible
     * content view is hidden and emptied and the folder fragment moves to mode 2.
     */
    private void showFolderView() {
        MainActivity activity = MainActivity.instance;
        BaseContentFragment frg = activity.getContentFragment();
        if (frg != null && frg.isBusy()) {
            return;
        }

        BaseFolderFragment folderFragment = MainActivity.instance.getFolderFragment();
        if (folderFragment == null || folderFragment.isBusy()) {
            return;
        }

        View folderView = activity.findViewById(R.id.folderView);
        if(folderView == null) {
            return;
        }

        // A null content fragment passes the busy check above, so the refresh here is reached only
        // through this visibility branch.
        if(folderView.getVisibility() != View.VISIBLE) {
            folderFragment.setViewMode(folderFragment.getDefaultViewMode());
            folderView.setVisibility(View.VISIBLE);
            frg.refreshContent();
        } else {
            // The content view is looked up only in this branch, where the folder panel is already
            // visible.
            ViewGroup contentView = (ViewGroup) activity.findViewById(R.id.contentView);
            if(contentView != null) {
                // An already-gone content view means the panel is fully open, so the mode is left
                // as it is.
                if(contentView.getVisibility() == View.GONE) {
                    return;
                }
                contentView.setVisibility(View.GONE);
                contentView.removeAllViews();
            }
            folderFragment = MainActivity.instance.getFolderFragment();
            if(folderFragment != null) {
                folderFragment.setViewMode(2);
            }
        }
    }

    /**
     * Opens the import screen on the toolbar's own activity with request code 1212, so that
     * activity receives the import result.
     */
    private void startImport() {
        Intent intent = new Intent(activity, PhotoDeskImportActivity.class);
        activity.startActivityForResult(intent, 1212);
    }

    /**
     * Get a new folder name from the user
     */
    public void showNewFolderDialog() {
        // Input dialog of type 0, with the folder-name title and the new-folder string prefilled
        // as the old name.
        Intent intent = new Intent(MainActivity.instance, InputDialogActivity.class);
        intent.putExtra("input_dialog_type", 0);
        intent.putExtra("input_dialog_title", MainActivity.instance.getString(R.string.folder_name));
        intent.putExtra("input_dialog_old_name", MainActivity.instance.getString(R.string.new_folder));

        // Started from MainActivity.instance with request code 880, so MainActivity receives the
        // entered name in its activity result.
        MainActivity.instance.startActivityForResult(intent, 880);
    }

    /**
     * Matches the switch-view branch, where type 2 is stored together with the list icon. Any
     * other stored value shows the grid icon.
     */
    private void updateSwitchViewIcon() {
        int type = AppPreferences.getInstance().getViewType();
        if (type == 2) {
            switchViewButton.setImageResource(R.drawable.action_list);
        } else {
            switchViewButton.setImageResource(R.drawable.action_grid);
        }
    }

    /**
     * Shows a please-wait dialog tagged share_progress_dialog, then starts a ShareTask for the
     * selection or the current image. onIntentReady dismisses the dialog by the same tag once the
     * share intent is built.
     */
    public void shareSelection() {
        // Falls back to MainActivity.instance when no activity was given. If both are null, only
        // an exception is recorded.
        Activity activity = this.activity;
        if (activity == null) {
            activity = MainActivity.instance;
        }
        if (activity != null) {
            // show throws IllegalStateException when the fragment manager has already saved its
            // state. The share then proceeds without a progress dialog.
            try {
                ProgressDialogFragment progress =
                        ProgressDialogFragment.newInstance(0, R.string.please_wait, false, true);
                progress.show(((FragmentActivity) activity).getSupportFragmentManager(), "share_progress_dialog");
            } catch (IllegalStateException e) {
            }

            // viewMode 0 shares the content fragment's selection and requires a MainActivity. Any
            // other activity type dismisses the dialog just shown and records the mismatch.
            if (viewMode == 0) {
                if (activity instanceof MainActivity) {
                    BaseContentFragment frg = ((MainActivity) activity).getContentFragment();
                    if (frg != null) {
                        // This early return comes after the dialog is shown, so a busy fragment
                        // leaves the dialog on screen.
                        if(frg.isBusy()) {
                            return;
                        }
                        ArrayList<MediaRef> selected = frg.getSelectedItems();
                        // The selection is copied to a local list before being cleared, so the
                        // task receives what was selected at click time.
                        frg.clearSelection();
                        ShareTask shareTask = new ShareTask(this, selected);
                        shareTask.execute((Void) null, (Void) null);
                    }
                } else {
                    // The dialog is found by its tag rather than a kept reference, because show
                    // may have failed above.
                    Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("share_progress_dialog");
                    if (fragment instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
                    }
                    CrashLogger.recordException(new RuntimeException("Activity is not an instance of MainActivity"));
                }
            } else if (viewMode == 1) {
                // viewMode 1 shares only the viewer's current item. A null item starts no task.
                if (activity instanceof ImageViewActivity) {
                    ArrayList<MediaRef> selected = new ArrayList<>();
                    MediaItem item = ((ImageViewActivity) activity).getCurrentItem();
                    if (item != null) {
                        selected.add(item);
                        ShareTask shareTask = new ShareTask(this, selected);
                        shareTask.execute((Void) null, (Void) null);
                    }

                } else {
                    Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("share_progress_dialog");
                    if (fragment instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
                    }
                    CrashLogger.recordException(new RuntimeException("Activity is not an instance of ImageViewActivity"));
                }
            }
        } else {
            CrashLogger.recordException(new NullPointerException("Activity is null"));
        }
    }

    /**
     * Layout codes: 0 is the default toolbar with camera, import, new folder, switch view and
     * cloud; 1 and 5 are the single-image toolbar; 2 the multi-image toolbar; 3 the single-folder
     * toolbar; 4 the multi-folder toolbar. Any other code clears the container and inflates
     * nothing.
     */
    public void inflateToolbar(int layout) {
        FrameLayout ppToolbarLayout = null;
        // Every code except 5 uses MainActivity's content container, so this cast fails if the
        // toolbar belongs to an ImageViewActivity. Code 5 reads the viewer's own toolbar layout
        // further down.
        if (layout != 5) {
            ppToolbarLayout = ((MainActivity) activity).getContentContainer();
            if (ppToolbarLayout == null) {
                return;
            }
            ppToolbarLayout.removeAllViews();
        }

        // Cleared on every call, so cloudEnabled is true only while the default toolbar is
        // showing.
        cloudEnabled = false;

        // The layout is inflated with attachToRoot false and added explicitly, so the container's
        // layout params apply without the view being attached twice.
        if (layout == 0) {
            MainActivity.isPhotoGridRoot = false;
            cloudEnabled = true;
            View page = activity.getLayoutInflater().inflate(R.layout.toolbar_default_new, ppToolbarLayout, false);
            ppToolbarLayout.addView(page);
            cloudButton = ppToolbarLayout.findViewById(R.id.button_cloud);
            // The bitmap is cleared so the image comes only from updateCloudIcon below.
            cloudButton.setImageBitmap(null);

            ImageButton b = ppToolbarLayout.findViewById(R.id.button_camera);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_new_folder);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_help1);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_import);
            b.setOnClickListener(toolbarClickListener);

            switchViewButton = ppToolbarLayout.findViewById(R.id.button_switch_view);
            switchViewButton.setOnClickListener(toolbarClickListener);

            // Non-premium users get a PAUSED status and a cloud button that opens payment. For
            // premium users no listener is set here, and the status stays whatever was stored.
            if(!AppPreferences.getInstance().isPremium()) {
                AppPreferences.getInstance().setCloudCurrentStatus(CloudSyncService.STATUS_PAUSED);
                cloudButton.setOnClickListener(paymentClickListener);
            }
            // Both icons are drawn only after the stored status may have been changed just above.
            updateCloudIcon();
            updateSwitchViewIcon();
        } else if (layout == 1) {
            MainActivity.isPhotoGridRoot = true;
            View page = activity.getLayoutInflater().inflate(R.layout.toolbar_single_image_new, ppToolbarLayout, false);
            ppToolbarLayout.addView(page);

            ImageButton b = ppToolbarLayout.findViewById(R.id.button_help2);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_delete);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_share);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_move);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_copy);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_rename);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_unhide);
            b.setOnClickListener(toolbarClickListener);
        } else if (layout == 5) {
            // Only this branch uses ImageViewActivity's toolbar container. It is the only branch
            // that null-checks the help button, so the other buttons must exist in the layout.
            ppToolbarLayout = ((ImageViewActivity) activity).getToolbarLayout();
            ppToolbarLayout.removeAllViews();

            MainActivity.isPhotoGridRoot = false;
            View page = activity.getLayoutInflater().inflate(R.layout.toolbar_single_image_new, ppToolbarLayout, false);
            ppToolbarLayout.addView(page);

            View b = ppToolbarLayout.findViewById(R.id.button_help2);
            if(b != null) {
                b.setOnClickListener(toolbarClickListener);
            }

            b = ppToolbarLayout.findViewById(R.id.button_image_delete);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_share);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_move);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_copy);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_rename);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_unhide);
            b.setOnClickListener(toolbarClickListener);

        } else if (layout == 2) {
            // Codes 1 through 4 mark the grid root, while codes 0 and 5 clear the flag.
            MainActivity.isPhotoGridRoot = true;
            View page = activity.getLayoutInflater().inflate(R.layout.toolbar_multi_image_new, ppToolbarLayout, false);
            ppToolbarLayout.addView(page);

            ImageButton b = ppToolbarLayout.findViewById(R.id.button_image_delete);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_help2);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_share);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_move);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_copy);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_slideshow);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_image_unhide);
            b.setOnClickListener(toolbarClickListener);
        } else if (layout == 3) {
            // The single-folder toolbar offers delete, rename and slideshow, and the multi-folder
            // toolbar below offers only delete.
            MainActivity.isPhotoGridRoot = true;

            View page = activity.getLayoutInflater().inflate(R.layout.toolbar_single_folder_new, ppToolbarLayout, false);
            ppToolbarLayout.addView(page);

            ImageButton b = ppToolbarLayout.findViewById(R.id.button_help2);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_folder_delete);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_folder_rename);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_folder_slideshow);
            b.setOnClickListener(toolbarClickListener);
        } else if (layout == 4) {
            MainActivity.isPhotoGridRoot = true;
            View page = activity.getLayoutInflater().inflate(R.layout.toolbar_multi_folder, ppToolbarLayout, false);
            ppToolbarLayout.addView(page);

            ImageButton b = ppToolbarLayout.findViewById(R.id.button_help2);
            b.setOnClickListener(toolbarClickListener);

            b = ppToolbarLayout.findViewById(R.id.button_folder_delete);
            b.setOnClickListener(toolbarClickListener);
        }
    }

    /**
     * Starts the storage flow. On API 23 and above, a failure while checking or requesting
     * permission, even a StackOverflowError, is recorded and the import is started anyway. Older
     * devices import directly.
     */
    public void requestStorageAndImport() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                requestStoragePermission();
            } catch (StackOverflowError e) {
                CrashLogger.recordException(e);
                startImport();
            }catch (Exception e) {
                CrashLogger.recordException(e);
                startImport();
            }
        } else {
            startImport();
        }
    }

    /**
     * Public entry to the camera flow, using the same API 23 split as the camera button.
     */
    public void startCamera() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestCameraPermission();
        } else {
            captureImage();
        }
    }

    /**
     * ShareTask callback with the built share intent. It always dismisses the progress dialog
     * first, even when the intent is null, so the dialog does not outlive the task.
     */
    @Override
    public void onIntentReady(Intent intent) {
        Activity activity = this.activity;
        if (activity == null) {
            activity = MainActivity.instance;
        }
        if (activity != null) {
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("share_progress_dialog");
            if (fragment instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
            }
            // A null intent means the task produced nothing to share, so only the dialog is
            // closed.
            if (intent != null) {
                try {
                    // Launched with request code 1211 so the activity can tell a share result
                    // apart from the other requests started here.
                    activity.startActivityForResult(intent, 1211);
                } catch (ActivityNotFoundException ex) {
                    // If no activity handles the intent directly, it is retried once wrapped in a
                    // chooser with NEW_TASK added. A second failure is only recorded.
                    try {
                        Intent chooserIntent = Intent.createChooser(intent, activity.getString(R.string.do_share));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivityForResult(chooserIntent, 1211);
                    } catch (Exception e) {
                        CrashLogger.recordException(e);
                    }
                } catch (Exception e) {
                    CrashLogger.recordException(e);
                }
            }
        } else {
            CrashLogger.recordException(new NullPointerException("Activity is null"));
        }
    }

    /**
     * VaultOperationTask callback. It first brings the UI back to its default state: selection
     * cleared, toolbar layout 0, view refreshed. Then it chooses a follow-up dialog from the
     * aborted flag and the operation code.
     */
    @Override
    public void onTaskFinished(VaultOperationTask task, int operation, boolean aborted) {
        // In the viewer, the progress indicator is set visible again once the task ends.
        if (viewMode == 1) {
            ImageViewActivity viewer = (ImageViewActivity) this.activity;
            if (viewer != null) {
                viewer.setProgressVisible(true);
            }
        }
        BaseContentFragment contentFragment = MainActivity.instance.getContentFragment();
        if (contentFragment != null) {
            contentFragment.clearSelection();
        }
        MainActivity.instance.getPhotoDesk().inflateToolbar(0);
        MainActivity.instance.refreshView();
        // An aborted task shows the no-space dialog, and no other prompt follows.
        if(aborted) {
            VaultOperationTask.showNoSpaceDialog(this.activity);
            return;
        }
        // Operation 2 on API 30 and above asks about deleting the original files. Operation 2 on
        // older APIs and operation 3 reach the rate prompt. Other operations, such as the unhide
        // operation 1, end here.
        if (operation == 2 || operation == 3) {
            if (Build.VERSION.SDK_INT >= 30 && operation == 2) {
                VaultOperationTask.showDeleteOriginalFilesDialog(this.activity);
            } else {
                // The && binds tighter than ||, so the prompt shows for premium users or when ads
                // are neither suppressed nor enabled. For a non-premium user with ads enabled and
                // unsuppressed, both sides are false and nothing is shown.
                if (AppPreferences.getInstance().isPremium() ||
                        !InterstitialAds.isSuppressed(MainActivity.instance) &&
                !InterstitialAds.enabled) {
                    RateDialog.checkForcedPrompt(MainActivity.instance);
                }

            }
        }
    }

    /**
     * Listener entry that reacts to two mode values: STATUS_IDLE redraws the cloud icon from the
     * stored status, and MODE_WIZARD re-evaluates premium and rewires the cloud button to match.
     */
    @Override
    public void onTimeChanged(int mode, int from, int to) {
        if(mode == CloudSyncService.STATUS_IDLE) {
            updateCloudIcon();
        } else if(mode == BillingManager.MODE_WIZARD) {
                // Premium: the stored status becomes PROGRESS and the payment listener is removed,
                // so the button shows the ok icon and no longer opens payment.
                if (AppPreferences.getInstance().isPremium()) {
                    AppPreferences.getInstance().setCloudCurrentStatus(CloudSyncService.STATUS_PROGRESS);
                    if (cloudButton != null) {
                        cloudButton.setOnClickListener(null);
                    }
                    updateCloudIcon();
                } else {
                    // Not premium: PAUSED is stored and the payment listener is attached again.
                    // The icon is redrawn only when the button exists.
                    AppPreferences.getInstance().setCloudCurrentStatus(CloudSyncService.STATUS_PAUSED);
                    if (cloudButton != null) {
                        cloudButton.setOnClickListener(paymentClickListener);
                        updateCloudIcon();
                    }
                }
        }
    }
}
