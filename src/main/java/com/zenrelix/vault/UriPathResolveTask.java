/*
 * Resolves one URI to a file path in the background and reports the result, which may be null,
 * together with the source URI and media type to a listener on the main thread.
 */
package com.zenrelix.vault;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class UriPathResolveTask extends AsyncTask<Void, Void, String> {
    private int mediaType;
    private Uri uri;
    private PathResolveListener listener;

    UriPathResolveTask(PathResolveListener listener, Uri sourceUri, int type) {
        this.uri = sourceUri;
        this.listener = listener;
        this.mediaType = type;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Context context = VaultApp.getInstance();
        String filePath = null;
        if (context != null) {
            // Tries the MediaStore query with its cache-copy fallback first, then the document-ID
            // decoding, recording a crash report each time a step yields null.
            filePath = FileUriUtils.getRealPathFromUri(context, uri, mediaType);
            if (filePath == null) {
                CrashLogger.recordException(new RuntimeException("getRealPathFromURI returned null"));
                filePath = FileUriUtils.resolveAlternatePath(context.getApplicationContext(), uri);
            }
            if (filePath == null) {
                CrashLogger.recordException(new RuntimeException("alternateFilePathResolve returned null"));
            }
        } else{
            CrashLogger.recordException(new NullPointerException("Context is null"));
        }

        return filePath;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if (listener != null) {
            // Called even when resolution failed, so listeners must handle a null path.
            listener.onPathResolved(path, uri, mediaType);
        }
    }

    public interface PathResolveListener {
        void onPathResolved(String s, Uri sourceUri, int importType);
    }
}
