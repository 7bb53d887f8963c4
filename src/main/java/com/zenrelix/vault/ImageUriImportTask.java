/*
 * Resolves a batch of shared URIs of one caller-given media type into MediaItem objects off the
 * main thread and hands the list to a listener. doInBackground fills items through
 * FileUriUtils.resolvePath, and onPostExecute, on the main thread, passes that same list on.
 * Gallery URIs and null entries are skipped, and unresolved ones are only reported.
 */
package com.zenrelix.vault;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.util2.DebugFlags;

import com.zenrelix.photodeskimport.data.MediaItem;

import java.io.File;
import java.util.ArrayList;

public class ImageUriImportTask extends AsyncTask<Void, Void, Void> {
    /**
     * The same type is used for every URI in the batch, including the extension of any cache copy.
     */
    private int mediaType;
    private ImageImportListener listener;
    private ArrayList<Uri> uris;
    private ArrayList<MediaItem> items;

    ImageUriImportTask(ImageImportListener listener, ArrayList<Uri> uris, int mediaType) {
        this.items = new ArrayList<>();
        this.listener = listener;
        this.uris = uris;
        this.mediaType = mediaType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (uris != null && !uris.isEmpty()) {
            for (int index = 0; index < uris.size(); index++) {
                Uri uri = uris.get(index);
                if (uri != null) {
                    if (!FileUriUtils.isGalleryUri(uri)) {
                        String realPath = FileUriUtils.resolvePath(uri, mediaType);
                        if (realPath == null) {
                            // An unresolved URI adds nothing to the list; it is only logged and
                            // reported.
                            handleUnresolvedUri(uri);
                        } else {
                            MediaItem inputItem = MediaItem.fromFile(new File(realPath), mediaType);
                            if (inputItem != null) {
                                // The source URI is kept on the item; a null from fromFile is
                                // still added, so listeners may see null entries.
                                inputItem.originalUri = uri;
                            }
                            items.add(inputItem);
                        }
                    }
                }
            }
        }
        return null;
    }

    private void handleUnresolvedUri(Uri uri) {
        // Builds a breadcrumb with the SDK level and URI so the generic exception recorded below
        // can be traced to its input.
        String debugMsg = new StringBuilder("handleSendMultipleImages, SDK = ")
                .append(Build.VERSION.SDK_INT)
                .append(", URI: ")
                .append(uri != null ? uri.toString() : "null")
                .toString();
        CrashLogger.log(debugMsg);
        Exception ex = new RuntimeException("Import Exception");
        if (DebugFlags.traceEnabled) {
            Log.d(getClass().getSimpleName(), debugMsg);
        }
        CrashLogger.recordException(ex);
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (listener != null) {
            // Runs after doInBackground has finished, so the list is complete and no longer
            // written by the background thread.
            listener.onPathListResolved(items);
        }
    }

    public interface ImageImportListener {
        void onPathListResolved(ArrayList<MediaItem> items);
    }
}
