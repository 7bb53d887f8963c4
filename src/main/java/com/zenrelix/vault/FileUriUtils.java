/*
 * Turns a shared content or file URI into a readable local file path for import, and classifies a
 * URI as image or video. getRealPathFromUri is tried first: it reads the MediaStore DATA column,
 * then falls back to the URI's own file path or to a copy of the content in the external cache
 * directory. resolveAlternatePath is the second attempt, decoding document-provider IDs before
 * querying. Both discard any path inside the app's private data directory through isInAppDataDir.
 * resolvePath chains the two and logs each failure, while copyContentToFile and copyStream share
 * one static buffer used under the class lock.
 */
package com.zenrelix.vault;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import storage.AppCacheDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

class FileUriUtils {
    /**
     * One 1 MiB buffer is reused for every copy; it is only touched from copyStream, which is only
     * called by the synchronized copyContentToFile, so two copies never write into it at once.
     */
    private static final byte[] copyBuffer = new byte[1024 * 1024];

    /**
     * Matches both gallery provider authorities by plain string prefix; the import tasks skip such
     * URIs without resolving or reporting them.
     */
    static boolean isGalleryUri(Uri uri) {
        return uri.toString().startsWith("content://com.android.gallery3d") ||
                uri.toString().startsWith("content://com.google.android.gallery3d");
    }

    /**
     * Uses the application instance rather than a caller's context, so it can be called from
     * background tasks; it returns null when the app instance is missing or both strategies fail,
     * recording a crash report at each failed step.
     */
    static String resolvePath(Uri uri, int mediaType) {
        String filePath = null;
        Context context = VaultApp.getInstance();
        if (context != null) {
            filePath = getRealPathFromUri(context, uri, mediaType);
            if (filePath == null) {
                CrashLogger.recordException(new RuntimeException("getRealPathFromURI returned null"));
                filePath = resolveAlternatePath(context.getApplicationContext(), uri);
            }
            if (filePath == null) {
                CrashLogger.recordException(new RuntimeException("alternateFilePathResolve returned null"));
            }
        } else {
            CrashLogger.recordException(new NullPointerException("Context is null"));
        }
        return filePath;
    }

    /**
     * Return input file type, 0 for Image, 1 for Video, -1 if unsure or error
     * @param uri input file URI
     * @return file type id
     */
    static int getMediaType(Context context, Uri uri) {
        // Stays -1 when the MIME type is unknown or is neither image nor video, e.g. image/png
        // gives 0, video/mp4 gives 1 and audio/mpeg gives -1.
        int mediaType = -1;
        String mimeType = getMimeType(context, uri);
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("image/")) {
                mediaType = 0;
            } else if (mimeType.startsWith("video/")) {
                mediaType = 1;
            }
        }
        return mediaType;
    }

    static String getRealPathFromUri(Context context, Uri contentUri, int mediaType) {
        if (contentUri == null) {
            CrashLogger.recordException(new RuntimeException("contentUri is null"));
            return null;
        }
        String result = null;
        Cursor cursor = null;
        try {
            // Only the DATA column is requested; a provider that does not expose it yields index
            // -1 and leaves result null, which triggers the fallback below.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index != -1) {
                    result = cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            Log.e("ShareReceiverUtils", "getRealPathFromURI err", e);
            CrashLogger.recordException(e);
        } finally {
            // The fallback runs in finally, so it also applies when the query threw; the cursor is
            // closed first, before any copy starts.
            if (cursor != null) {
                cursor.close();
            }
            // A DATA path pointing into the app's own data directory is discarded, so this method
            // never returns a private file of this app from the query.
            if (isInAppDataDir(context, result)) {
                result = null;
            }
            // Fall back to the URI itself: its decoded file path, or copy the content into the cache
            if (result == null) {
                String urlPath = contentUri.toString();
                if (urlPath != null && urlPath.startsWith("file://")) {
                    result = contentUri.getPath();
                    if (isInAppDataDir(context, result)) {
                        result = null;
                    }
                } else if (urlPath != null && urlPath.startsWith("content://")) {
                    // Content URIs without a usable path have their bytes copied into the external
                    // cache, and the copy's absolute path is returned, or null if copying failed.
                    result = copyContentToFile(context, contentUri, mediaType);
                }
            }
        }

        return result;
    }

    static String resolveAlternatePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        // These stay null unless the media-documents branch sets them, in which case they narrow
        // the later query to one row by _id.
        String selection = null;
        String[] selectionArgs = null;
        try {
            if (uri.getAuthority() != null && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
                // On SDK 29 and below the external-storage document ID is split at its colon and
                // the part after it is joined to the external storage root, e.g. an ID ending in
                // :DCIM/a.jpg becomes that root plus /DCIM/a.jpg; an ID without a colon throws and
                // the outer catch returns null.
                if (Build.VERSION.SDK_INT <= 29 && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    String storagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    return isInAppDataDir(context, storagePath) ? null : storagePath;
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    try {
                        // Download document IDs must be numeric to be appended to the public
                        // downloads URI; a non-numeric ID ends resolution with null.
                        uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    } catch (NumberFormatException e) {
                        CrashLogger.recordException(e);
                        return null;
                    }
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    try {
                        final String docId = DocumentsContract.getDocumentId(uri);
                        final String[] split = docId.split(":");
                        final String type = split[0];
                        // An ID such as image:42 switches the query to the external images table
                        // with _id=42; for other types the document URI itself is queried with
                        // that same selection.
                        if ("image".equals(type)) {
                            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }
                        selection = "_id=?";
                        selectionArgs = new String[]{ split[1] };
                    } catch (Exception e) {
                        CrashLogger.recordException(e);
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            CrashLogger.recordException(e);
            return null;
        }

        // Reached with either the original URI or the one rewritten above; a scheme other than
        // content or file gives null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    // Throws if DATA is missing; the catch records it and the method falls through
                    // to return null.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        String dataPath = cursor.getString(column_index);
                        return isInAppDataDir(context, dataPath) ? null : dataPath;
                    }
                }
            } catch (Exception e) {
                CrashLogger.recordException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            String filePath = uri.getPath();
            return isInAppDataDir(context, filePath) ? null : filePath;
        }

        return null;
    }

    private static boolean isInAppDataDir(Context context, String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Both paths are canonicalised so symbolic links and .. segments cannot hide the
            // location, and the separator check keeps a sibling such as /data/data/app2 from
            // matching /data/data/app.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            CrashLogger.recordException(e);
            // When canonicalising fails the path is treated as inside, so every caller rejects it.
            return true;
        }
    }

    private static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        // Content URIs ask the provider for the type; other schemes guess from the extension,
        // first taken from the URL and then from the last path segment.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (TextUtils.isEmpty(fileExtension)) {
                fileExtension = getFileExtension(new File(uri.getPath()).getName());
            }
            if (!TextUtils.isEmpty(fileExtension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }
        }

        return mimeType;
    }

    private static String getFileExtension(String name) {
        char ch;
        String shortName = name;
        // Scans backwards for the last dot and returns what follows it, e.g. clip.MP4 gives MP4,
        // which getMimeType lowercases; a name with no dot after its first character gives an
        // empty string.
        for (int i = shortName.toCharArray().length - 1; i > 0; i--) {
            ch = shortName.charAt(i);
            if (ch == '.') {
                return shortName.substring(i + 1, name.length());
            }
        }
        return "";
    }

    private static synchronized String copyContentToFile(Context context, Uri uri, int mediaType) {
        int required = 1;
        Random rdm = new Random();
        // nextInt(1000000) plus 1 gives a number from 1 to 1000000, so names look like
        // ContentFile5821.
        String fileNameBase = "ContentFile" + (rdm.nextInt(1000000 - required + 1) + required);
        String fileName;
        // Only type 0 gets .jpg; video and the unknown type -1 both get .mp4.
        if (mediaType == 0) {
            fileName = fileNameBase + ".jpg";
        } else {
            fileName = fileNameBase + ".mp4";
        }

        File cacheDir;
        try {
            cacheDir = AppCacheDirs.getExternalCacheDir(context);
        } catch (Exception e) {
            CrashLogger.recordException(e);
            return null;
        }

        if (cacheDir != null) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File appFile = new File(cacheDir, fileName);

            // Both streams are closed by try-with-resources; a null stream from the resolver is
            // reported and the method returns null.
            try (InputStream inputStream = context.getApplicationContext().getContentResolver().openInputStream(uri);
                 FileOutputStream stream = new FileOutputStream(appFile)) {
                if (inputStream != null) {
                    copyStream(inputStream, stream);
                    return appFile.getAbsolutePath();
                } else {
                    CrashLogger.recordException(new NullPointerException("InputStream is null"));
                }
            } catch (Exception e) {
                Log.e("ShareReceiverUtils", "getContentImagePath err", e);
                CrashLogger.recordException(e);
            }
        } else {
            CrashLogger.recordException(new NullPointerException("getExternalCacheDir() is null"));
        }

        return null;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        int read;
        // Reads until end of stream and writes only the count actually read, so bytes left in the
        // shared buffer from an earlier chunk are never written.
        while ((read = in.read(copyBuffer)) != -1) {
            out.write(copyBuffer, 0, read);
        }
    }
}
