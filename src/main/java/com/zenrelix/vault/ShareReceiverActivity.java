/*
 * Accepts images, videos and other media shared from other apps and imports them into the vault's
 * default folder. onCreate sorts SEND and SEND_MULTIPLE intents by MIME type. Gallery content URIs
 * are copied to a temp file on a background thread, while other URIs go to resolver tasks that
 * call back with a path or a list of media items. Every successful route ends in a
 * VaultOperationTask, whose onTaskFinished flags MainActivity for refresh and then shows a
 * no-space or delete-originals dialog or finishes. Unresolvable single shares show an error toast
 * and are reported to CrashLogger together with the sending app.
 */
package com.zenrelix.vault;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenrelix.photodesk.VaultOperationTask;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;

import io.MediaLoaderUtils;
import storage.AppCacheDirs;
import app.util2.DebugFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShareReceiverActivity extends Activity implements VaultOperationTask.ResultCallback,
        UriPathResolveTask.PathResolveListener,
        ImageUriImportTask.ImageImportListener,
        MixedUriImportTask.MixedImportListener {

    /**
     * A 1 MiB (1024*1024 byte) copy buffer per activity, reused by its copyStream calls, which the
     * synchronized downloadImage serializes.
     */
    private final byte[] buffer = new byte[1024*1024];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSingleStream(intent, 0);
            }
            else if (type.startsWith("video/")) {
                handleSingleStream(intent, 1);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleMultipleStreams(intent, 0);
            }
            else if (type.startsWith("video/")) {
                handleMultipleStreams(intent, 1);
            } else {
                 importMultipleStreams(intent);
            }
        }
    }

    private void importMultipleStreams(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris == null) return;
        for (int i = 0; i < imageUris.size(); i++) {
            Uri imageUri = imageUris.get(i);
            // Gallery URIs whose media type FileUriUtils can determine (not -1) are copied one by
            // one. The full list, gallery URIs included, is still handed to MixedUriImportTask,
            // whose result arrives in onPathListMixedResolved.
            if (imageUri != null && FileUriUtils.isGalleryUri(imageUri)) {
                int type = FileUriUtils.getMediaType(this, imageUri);
                if (type != -1) {
                    importPicasaImage(imageUri, type);
                }
            }
        }
        MixedUriImportTask mediaListTask = new MixedUriImportTask(this, imageUris);
        mediaListTask.execute(null, null);
    }

    void handleSingleStream(Intent intent, int type) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // Gallery URIs are downloaded and imported directly. Any other URI is resolved to a
            // file path by UriPathResolveTask, which returns through onPathResolved.
            if (FileUriUtils.isGalleryUri(imageUri)) {
                importPicasaImage(imageUri, type);
            } else {
                UriPathResolveTask pathTask =  new UriPathResolveTask(this, imageUri, type);
                pathTask.execute(null, null);
            }
        }
    }

    void handleMultipleStreams(Intent intent, int type) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris == null) return;
        for (int i = 0; i < imageUris.size(); i++) {
            Uri imageUri = imageUris.get(i);
            if (imageUri != null && FileUriUtils.isGalleryUri(imageUri)) {
                importPicasaImage(imageUri, type);
            }
        }
        // The whole list, including the gallery URIs already queued above, goes to
        // ImageUriImportTask, which reports back through onPathListResolved.
        ImageUriImportTask pathTask =  new ImageUriImportTask(this, imageUris, type);
        pathTask.execute(null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 10111 is handled: RESULT_OK starts the check for deleted originals,
        // and any other result closes the activity.
        if (requestCode == 10111) {
            if (resultCode == Activity.RESULT_OK) {
                VaultOperationTask.checkDeletedFiles(this);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPathResolved(String path, Uri referer, int type) {
        // A null path means the URI could not be resolved, so the user sees an error toast and the
        // failure is logged instead of imported.
        if (path == null) {
             reportImportError (referer);
            return;
        }
        importItem(path, type, referer);
    }

    private void reportImportError(Uri referer) {
        Toast.makeText(this,R.string.error, Toast.LENGTH_SHORT).show();

        String fromApp;
        int buildVersion = Build.VERSION.SDK_INT;
        // Below API 22 the sender is taken from the most recent task; from API 22 on, the host of
        // getReferrer is used. When no sender is found, a description is logged instead. Example:
        // on API 21 with an empty recent-task list the text is "SDK = 21, sender unknown or recent
        // tasks cleared".
        if (buildVersion < Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityManager am = ( ActivityManager ) this.getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RecentTaskInfo> taskInfo = am.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
                if (!taskInfo.isEmpty()) {
                    fromApp = taskInfo.get(0).baseIntent.getComponent().getPackageName();
                } else {
                    fromApp = "SDK = "+buildVersion+", sender unknown or recent tasks cleared";
                }
            } else {
                fromApp = "SDK = "+buildVersion+", ActivityManager is null";
            }
        } else {
            Uri referrer = getReferrer();
            if (referrer != null) {
                String host = referrer.getHost();
                fromApp = host;
            } else {
                fromApp = "SDK = "+buildVersion+", sender unknown";
            }
        }

        String uriStr = "null";
        if (referer != null) {
            uriStr = referer.toString();
        }
        String s = "handleSendImage, URI: " + uriStr +" from sender: "+fromApp;
        CrashLogger.log(s);
        // The logged message carries the URI and sender, while the recorded exception has only a
        // fixed message.
        RuntimeException exception = new RuntimeException("Import Exception");
        if (DebugFlags.traceEnabled) {
            Log.d("ShareReceiverActivity", s);
        }
        CrashLogger.recordException(exception);
    }

    /**
     * Both list callbacks share one import step. The resolved items go into the default folder
     * through a VaultOperationTask that uses this activity as context and result callback. A null
     * list is only recorded.
     */
    @Override
    public void onPathListResolved(ArrayList<MediaItem> mediaItems) {
        if (mediaItems != null) {
            if (DebugFlags.traceEnabled) {
                Log.d("ShareReceiverActivity", "onPathListResolved - ImportItems, media count:"+mediaItems.size());
            }
            FolderItem defaultFolder = MediaLoaderUtils.getDefaultFolder();
            VaultOperationTask opTask = new VaultOperationTask(defaultFolder, mediaItems, this, this, true, false);
            opTask.execute(null, null);
        } else {
            CrashLogger.recordException(new NullPointerException("Media item list is null"));
        }
    }

    @Override
    public void onPathListMixedResolved(ArrayList<MediaItem> mediaItems) {
        if (mediaItems != null) {
            if (DebugFlags.traceEnabled) {
                Log.d("ShareReceiverActivity", "onPathListMixedResolved - ImportItems, media count:"+mediaItems.size());
            }
            FolderItem defaultFolder = MediaLoaderUtils.getDefaultFolder();
            VaultOperationTask opTask = new VaultOperationTask(defaultFolder, mediaItems, this, this, true, false);
            opTask.execute(null, null);
        } else {
            CrashLogger.recordException(new NullPointerException("Media item list is null"));
        }
    }

    @Override
    public void onTaskFinished(VaultOperationTask task, int operation, boolean noSpace) {
        try {
            // The folder list needs reloading when we get back to the main view
            if (DebugFlags.traceEnabled) {
                Log.d("ShareReceiverActivity", "Refreshing Folders!");
            }
            // The try block keeps a failure in setting the refresh flag from stopping the dialogs
            // and finish below.
            MainActivity.needsViewRefresh = true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // A no-space result shows its dialog and leaves the activity open. From API 30 on, the
        // delete-originals dialog is shown instead of finishing; on older SDKs the activity simply
        // finishes.
        if (noSpace)
        {
            VaultOperationTask.showNoSpaceDialog(this);
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            VaultOperationTask.showDeleteOriginalFilesDialog(this);
        } else {
            finish();
        }
    }

    private void importItem(String path, int type, Uri referer) {
        if (DebugFlags.traceEnabled) {
            Log.d("ShareReceiverActivity", "importItem:" + path);
        }
        ArrayList<MediaItem> mediaItems = null;
        // Each call imports a single item. The shared URI, not any rewritten download URI, is
        // stored as originalUri when fromFile returns an item.
        if (path != null) {
            MediaItem item = MediaItem.fromFile(new File(path), type);
            if (item != null) {
                item.originalUri = referer;
            }
            mediaItems = new ArrayList<>();
            mediaItems.add(item);
            FolderItem defaultFolder = MediaLoaderUtils.getDefaultFolder();
            VaultOperationTask opTask = new VaultOperationTask(defaultFolder, mediaItems, this, this, true, false);
            opTask.execute(null, null);
        } else {
            CrashLogger.recordException(new RuntimeException("path is null"));
        }
    }

    /**
     * Copies in chunks of up to the buffer size until read returns -1, writing only the count read
     * each time. Neither stream is closed here.
     */
    public void copyStream(InputStream input, OutputStream output) throws IOException {

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public void importPicasaImage(Uri referer, final int type) {
        if (DebugFlags.traceEnabled) {
            Log.d("ShareReceiverActivity", "getPicassaImage:" + referer.toString());
        }
        // The untouched URI is kept for the imported item. Content URIs from
        // com.android.gallery3d.provider are rewritten to the com.google.android.gallery3d
        // authority before download.
        final Uri originalUri = Uri.parse( referer.toString());
        final Uri uri;
        if (referer.toString().startsWith("content://com.android.gallery3d.provider")) {
            uri = Uri.parse(referer.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        } else {
            uri = referer;
        }
        // The copy runs on a new thread, so importItem and its VaultOperationTask start from that
        // background thread. A failed download is only logged.
        Thread copyPhoto = new Thread(new Runnable() {
            @Override
            public void run(){
                String path = downloadImage(uri, type);
                if (path != null) {
                    if (DebugFlags.traceEnabled) {
                        Log.d("ShareReceiverActivity", "ImportingImage:" + path);
                    }
                    importItem(path, type, originalUri);
                } else {
                    Log.e("ShareReceiverActivity", "Error ImportingImage");
                }
            }
        });
        copyPhoto.start();

    }

    /**
     * Synchronized so that parallel copy threads take turns with the single shared buffer.
     */
    private synchronized String downloadImage(Uri picassauri, int type) {
        // The name gets a random number from 1 to 1000000 and an extension chosen by type. For
        // example, type 0 gives PicasaFile42.jpg and any other type gives PicasaFile42.mp4.
        String newName = "PicasaFile" + (new Random().nextInt(1000000) + 1);
        if (type == 0) {
            newName += ".jpg";
        } else {
            newName += ".mp4";
        }
        File cacheDir = AppCacheDirs.getTempDir(this);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File outputFile = new File(cacheDir, newName);

        try {
            InputStream is;
            // Content from the com.google.android.gallery3d authority is read through the content
            // resolver. Any other URI must be http or https and is fetched with URL.openStream;
            // otherwise null is returned before the output file is created.
            if (picassauri.toString().startsWith("content://com.google.android.gallery3d")) {
                is = getApplicationContext().getContentResolver().openInputStream(picassauri);
            } else {
                String scheme = picassauri.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    Log.e("ShareReceiverActivity", "downloadImage unsupported scheme: " + scheme);
                    return null;
                }
                URL url = new URL(picassauri.toString());
                is = url.openStream();
            }
            // Both streams are closed by try-with-resources. On success the temp file's absolute
            // path is returned. A null stream or any exception leads to null, and the output file
            // may already exist at that point.
            try (is; FileOutputStream fos = new FileOutputStream(outputFile)) {
                if (is != null) {
                    copyStream(is, fos);
                    return outputFile.getAbsolutePath();
                } else {
                    Exception nullis = new NullPointerException("InputStream is null");
                    CrashLogger.recordException(nullis);
                }
            }

        } catch (Exception e) {
            Log.e("ShareReceiverActivity", "downloadImage err: " + e.getMessage(), e);
        }

        return null;
    }
}
