/*
 * Imports a batch of shared URIs whose types may differ, classifying each as image or video before
 * resolving it to a file path and wrapping it as a MediaItem. The work runs in doInBackground and
 * the finished list goes to the listener in onPostExecute on the main thread. Each URI's own MIME
 * type picks the media type passed to FileUriUtils.resolvePath, so a cache copy of a content URI
 * gets a matching extension.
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

public class MixedUriImportTask extends AsyncTask<Void, Void, Void> {
    private MixedImportListener listener;
    private ArrayList<Uri> uris;
    private ArrayList<MediaItem> items = new ArrayList<>();

    MixedUriImportTask(MixedImportListener listener, ArrayList<Uri> uris) {
        this.listener = listener;
        this.uris = uris;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The app instance serves as context for the MIME lookup; if it is missing nothing is
        // imported and the listener still receives an empty list.
        VaultApp app = VaultApp.getInstance();
        if (app != null) {
            if (uris != null && !uris.isEmpty()) {
                for (int index = 0; index < uris.size(); index++) {
                    Uri uri = uris.get(index);
                    if (uri != null) {
                        if (!FileUriUtils.isGalleryUri(uri)) {
                            int mediaType = FileUriUtils.getMediaType(app, uri);
                            // URIs that are neither image nor video, or whose type cannot be
                            // found, are dropped without any error report.
                            if (mediaType != -1) {
                                String realPath = FileUriUtils.resolvePath(uri, mediaType);
                                if (realPath == null) {
                                    handleUnresolvedUri(uri);
                                } else {
                                    MediaItem inputItem = MediaItem.fromFile(new File(realPath), mediaType);
                                    if (inputItem != null) {
                                        // A null from fromFile is still added, so the list may
                                        // hold null entries.
                                        inputItem.originalUri = uri;
                                    }
                                    items.add(inputItem);
                                }
                            }
                        }
                    }
                }
            }

        } else{
            CrashLogger.recordException(new NullPointerException("Context is null"));
        }
        return null;
    }

    private void handleUnresolvedUri(Uri resolvedUri) {
        // The SDK level and URI go into a breadcrumb log so the generic exception recorded below
        // can be traced to its input.
        String debugMsg = new StringBuilder("handleSendMultipleMixed, SDK = ")
                .append(Build.VERSION.SDK_INT)
                .append(", URI: ")
                .append(resolvedUri != null ? resolvedUri.toString() : "null")
                .toString();
        CrashLogger.log(debugMsg);
        Exception ex = new RuntimeException("Import Exception");
        if (DebugFlags.traceEnabled) {
            Log.d(getClass().getSimpleName(), debugMsg);
        }
        CrashLogger.recordException(ex);
    }

    //
    // This is final step. We have all MediaItem objects created
    // and hand them to the listener.
    //
    // Running on main thread, do not do heavy work in here.
    //
    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (listener != null) {
            listener.onPathListMixedResolved(items);
        }
    }

    public interface MixedImportListener {
        void onPathListMixedResolved(ArrayList<MediaItem> items);
    }
}
