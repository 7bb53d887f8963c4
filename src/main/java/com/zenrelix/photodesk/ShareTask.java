/*
 * Builds an Android share intent for a list of media items on a background thread, then passes it
 * to a ShareCallback on the main thread in onPostExecute. doInBackground trims the share cache and
 * asks VaultFileUtil for a cache file for each item. It turns each file into a FileProvider
 * content URI, then picks the action and MIME type from how many URIs were made and which media
 * types they held. The intent carries the read-URI grant flag so the receiving app can open those
 * URIs.
 */
package com.zenrelix.photodesk;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.VaultApp;
import media.MediaRef;

import java.io.File;
import java.util.ArrayList;

public class ShareTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<MediaRef> mediaItems;
    private Intent shareIntent;
    private ShareCallback listener;

    ShareTask(ShareCallback callback, ArrayList<MediaRef> mediaItems) {
        listener = callback;
        this.mediaItems = mediaItems;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<Uri> uris = new ArrayList<>();
        shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        boolean isImageType = false;
        boolean isVideoType = false;

        String type = "image/*";

        VaultFileUtil.trimCache();

        if (mediaItems != null) {
            // Share at most 1000 files
            for (int i = 0; mediaItems.size() > i && uris.size() < 1000; i++) {
                MediaItem mediaItem = (MediaItem) mediaItems.get(i);
                int mediaType = mediaItem.getMediaType();
                VaultApp app = VaultApp.getInstance();
                File shareFile = VaultFileUtil.createCacheFile(mediaItem);
                if (app != null && shareFile != null) {
                    try {
                        Uri uri = FileProvider.getUriForFile(app,
                                "com.zenrelix.vault.fileprovider",
                                shareFile);

                        uris.add(uri);
                        // The type follows the last item shared. With more than one URI it is
                        // worked out again below from the two flags.
                        type = mediaType == 0 ? "image/*" : "video/*";
                        if (!isImageType) {
                            isImageType = mediaType == 0;
                        }

                        if (!isVideoType) {
                            isVideoType = mediaType != 0;
                        }
                    }
                    catch(Exception e) {
                        // A failed URI lookup is logged and that item is skipped, and the type
                        // flags stay unchanged for it.
                        CrashLogger.recordException(e);
                    }
                }

            }

        }

        int size = uris.size();
        if(size > 0) {
            if (size > 1) {
                if (isImageType && !isVideoType) {
                    type = "image/*";
                } else if (isVideoType && !isImageType) {
                    type = "video/*";
                } else {
                    type = "*/*";
                }

                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            } else {
                // A single URI is sent with ACTION_SEND as one stream extra rather than as a list.
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }

            shareIntent.setType(type);
        }
        // With no URIs the intent has only the grant flag, with no action or type, and it is still
        // passed to the listener.
        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
        super.onPostExecute(o);

        if (listener != null) {
            listener.onIntentReady(shareIntent);
        }
    }

    public interface ShareCallback {
        void onIntentReady(Intent intent);
    }
}
