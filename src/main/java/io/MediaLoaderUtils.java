/*
 * Lists the subfolders of the default storage path as FolderItem values and the image-like files
 * inside one of them as sorted MediaItem values, and decodes thumbnails for those items. Each
 * folder gets its id from the shared static counter nextFolderId and its count from a
 * filename-suffix scan. Media order comes from the sort order in MediaPrefs. Thumbnails for media
 * type 0 try Glide first, then fall back to loadBitmap (EXIF orientation, sampled decode,
 * rotation) followed by fitBitmap; type 1 uses a platform video frame cropped to a square.
 * Separate ContentResolver helpers look up MediaStore folders and counts by bucket id or name,
 * trying images before videos.
 */
package io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.zenrelix.photodesk.ExifOrientation;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.VaultApp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import media.MediaPrefs;
import media.MediaQueryColumns;
import storage.StoragePaths;
import request.ThumbRequestOptions;
import app.thumbs.ThumbConfig;
import app.util2.DebugFlags;

public class MediaLoaderUtils {

    /**
     * Pre-incremented before each use, so the first id handed out is 1; it is never reset, so
     * every rebuild of the folder map gives the same directories new ids.
     */
    private static int nextFolderId = 0;

    /**
     * Returns bm itself when angle is 0. On success the source is recycled, so callers must use
     * only the returned bitmap. On OutOfMemoryError the unrotated source is returned.
     */
    static Bitmap rotateBitmap(Bitmap bm, int angle) {
        if (angle == 0)
            return bm;

        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            bm.recycle();
        } catch (OutOfMemoryError error) {
            CrashLogger.recordException(error);
            rotatedBitmap = bm;
        }
        return rotatedBitmap;
    }

    /**
     * Sorts the given list in place and returns that same list; if sorting throws, the exception
     * is recorded and the list comes back in whatever order it reached.
     */
    public static ArrayList<FolderItem> sortFolders(ArrayList<FolderItem> folderList) {
        try {
            Collections.sort(folderList, byFolderName);
        } catch (Exception e) {
            e.printStackTrace();
            CrashLogger.recordException(e);
        }
        return folderList;
    }

    // Items without a name sort first
    private static final Comparator<FolderItem> byFolderName =
            new Comparator<FolderItem>() {
                @Override
                public int compare(final FolderItem o1, final FolderItem o2) {

                    // The XOR is true when exactly one name is null; that item sorts before the
                    // named one.
                    if (o1.getName() == null ^ o2.getName() == null) {
                        return ((o1.getName() == null) ? -1 : 1);
                    }

                    if ((o1.getName() == null) && (o2.getName() == null)) {
                        return 0;
                    }
                    // Both names are non-null here and are compared with the default locale's
                    // collator rather than by raw char values.
                    return Collator.getInstance().compare(o1.getName(), o2.getName());
                }
            };

    /**
     * Sort order 0 is name ascending, 1 name descending, 2 date ascending, 3 date descending; any
     * other value falls back to name ascending.
     */
    private static ArrayList<MediaItem> sortMedia(ArrayList<MediaItem> mediaList) {
        try {
            int sortOrder = MediaPrefs.INSTANCE.getSortOrder();
            if (sortOrder == 0) {
                Collections.sort(mediaList, byMediaName);
            } else if (sortOrder == 1) {
                Collections.sort(mediaList, byMediaNameDesc);
            } else if (sortOrder == 2) {
                Collections.sort(mediaList, byMediaDate);
            } else if (sortOrder == 3) {
                Collections.sort(mediaList, byMediaDateDesc);
            } else {
                Collections.sort(mediaList, byMediaName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashLogger.recordException(e);
        }
        return mediaList;
    }

    private static final Comparator<MediaItem> byMediaName =
            new Comparator<MediaItem>() {
                @Override
                public int compare(final MediaItem o1, final MediaItem o2) {

                    if (o1.getName() == null ^ o2.getName() == null) {
                        return ((o1.getName() == null) ? -1 : 1);
                    }

                    if ((o1.getName() == null) && (o2.getName() == null)) {
                        return 0;
                    }
                    return Collator.getInstance().compare(o1.getName(), o2.getName());
                }
            };

    private static final Comparator<MediaItem> byMediaNameDesc =
            new Comparator<MediaItem>() {
                @Override
                public int compare(final MediaItem o1, final MediaItem o2) {

                    if (o1.getName() == null ^ o2.getName() == null) {
                        // The null-first result is negated, so in descending order items without a
                        // name go last.
                        return -((o1.getName() == null) ? -1 : 1);
                    }

                    if ((o1.getName() == null) && (o2.getName() == null)) {
                        return 0;
                    }
                    return -Collator.getInstance().compare(o1.getName(), o2.getName());
                }
            };

    private static final Comparator<MediaItem> byMediaDate =
            new Comparator<MediaItem>() {
                @Override
                public int compare(final MediaItem o1, final MediaItem o2) {

                    if (o1.getDate() == null ^ o2.getDate() == null) {
                        return ((o1.getDate() == null) ? -1 : 1);
                    }

                    if ((o1.getDate() == null) && (o2.getDate() == null)) {
                        return 0;
                    }
                    // Dates are compared as text by the collator, so the order follows the string
                    // form of the date, not a parsed time value.
                    return Collator.getInstance().compare(o1.getDate(), o2.getDate());
                }
            };

    private static final Comparator<MediaItem> byMediaDateDesc =
            new Comparator<MediaItem>() {
                @Override
                public int compare(final MediaItem o1, final MediaItem o2) {

                    if (o1.getDate() == null ^ o2.getDate() == null) {
                        // Negated like the name comparator, so undated items end up last in
                        // descending order.
                        return -((o1.getDate() == null) ? -1 : 1);
                    }

                    if ((o1.getDate() == null) && (o2.getDate() == null)) {
                        return 0;
                    }
                    return -Collator.getInstance().compare(o1.getDate(), o2.getDate());
                }
            };


    /**
     * Rounds the shrink factor up. 1/scale is ceiled (at least 1), then raised to the next power
     * of two up to 8, or to the next multiple of 8 above that. Example: scale 0.3 gives 3.33,
     * ceiled to 4, kept as 4; scale 0.09 gives 11.1, ceiled to 12, then (12+7)/8*8 = 16.
     */
    private static int ceilSampleSize(float scale) {
        int sampleSize = Math.max(1, (int) Math.ceil(1.0f / scale));

        if (sampleSize <= 8) {
            sampleSize = nextPowerOfTwo(sampleSize);
        } else {
            sampleSize = (sampleSize + 7) / 8 * 8;
        }
        return sampleSize;
    }
    /**
     * Rounds the shrink factor down, so the decoded image stays at least the requested size. Scale
     * of 1 or more (image already small enough) gives 1. Example: scale 0.15 gives 6.67, floored
     * to 6, then highestOneBit to 4; scale 0.05 gives 20, then (20/8)*8 = 16.
     */
    private static int floorSampleSize(float scale) {
        int sampleSize = (int) Math.floor(1.0f / scale);
        if (sampleSize <= 1) {
            return 1;
        }

        return sampleSize <= 8
                ? floorPowerOfTwo(sampleSize)
                : (sampleSize / 8) * 8;
    }

    /**
     * ThumbnailUtils may return null when no frame can be extracted; centerSquareBitmap passes
     * that null through.
     */
    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Decodes in two passes: a bounds-only pass on a separately opened stream to read the
     * dimensions, then a real decode of pathInputStream with the computed inSampleSize. Any
     * exception, or an OutOfMemoryError in the decode, yields null. When options is null a fresh
     * Options object is created; otherwise the caller's object is modified.
     */
    private static Bitmap decodeSampledBitmap(BitmapFactory.Options options,
                                                     int minSideLength,
                                                     PathInputStream pathInputStream,
                                                     String path) {
        Bitmap imageBitmap = null;
        try {
            if (options == null) {
                options = new BitmapFactory.Options();
            }
            // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;

            // The bounds pass reads its own stream opened from path, so pathInputStream is
            // still unread for the real decode below.
            PathInputStream boundsStream = new PathInputStream(path);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            int w = options.outWidth;
            int h = options.outHeight;

            // Ratio of the requested minimum side to the image's shorter side. Example:
            // minSideLength 200 on a 4000x3000 image gives 200/3000 = 0.0667, so 1/scale is 15,
            // which floorSampleSize turns into 8, decoding at 500x375.
            float scale = (float) minSideLength / (float) Math.min(w, h);
            options.inSampleSize = floorSampleSize(scale);

            // Caps the decoded pixel count. If the floor-based sample still leaves more than
            // 640000 pixels, s is the side ratio that would reach the cap exactly, and
            // ceilSampleSize rounds that shrink up. Example: 500x375 is 187500 pixels, under the
            // cap, so the sample stays 8.
            final int BITMAP_COUNT_SOFT_LIMIT = 640000;
            int rw = w / options.inSampleSize;
            int rh = h / options.inSampleSize;
            if (rw * rh > BITMAP_COUNT_SOFT_LIMIT) {
                float s = (float) Math.sqrt((float) BITMAP_COUNT_SOFT_LIMIT / (float) (w * h));
                options.inSampleSize = ceilSampleSize(s);
            }

            // Maximum heap in MiB; under 65 the sample size grows by 2 and up to 100 by 1, to
            // shrink the decode further on small heaps.
            long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            if (maxMemory < 65) {
                options.inSampleSize += 2;
            } else if (maxMemory <= 100) {
                options.inSampleSize++;
            }

            // Switches to the real decode so BitmapFactory now allocates the pixels.
            options.inJustDecodeBounds = false;

            try {
                imageBitmap = BitmapFactory.decodeStream(
                        pathInputStream,
                        null, options);
            } catch (OutOfMemoryError err) {
                CrashLogger.recordException(err);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashLogger.recordException(e);
            return null;
        }

        if (imageBitmap == null) {
            return null;
        }

        return imageBitmap;
    }

    /**
     * Opens the file three times: once for EXIF, once for the bounds pass inside
     * decodeSampledBitmap, and once for the real decode. Returns null when the image cannot be
     * opened or decoded. The returned bitmap is already upright per its EXIF orientation.
     */
    static Bitmap loadBitmap(String path,
                                            BitmapFactory.Options options,
                                            int size) {

        PathInputStream targetStream = null;
        InputStream exifStream = null;
        int orientation = 0;
        Bitmap bitmap = null;
        try {
            // A missing or broken EXIF block leaves the orientation at 0
            try {
                exifStream = new PathInputStream(path);
                ExifInterface exifInterface = new ExifInterface(exifStream);
                // Converts the EXIF orientation tag to degrees; only 90, 180 and 270 lead to a
                // rotation below.
                orientation = ExifOrientation.toDegrees(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
            } catch (Exception e) {
                CrashLogger.recordException(e);
            } catch (StackOverflowError err) {
                CrashLogger.recordException(err);
            } finally {
                try {
                    if (exifStream != null) {
                        // Closed in finally so the EXIF stream is released whether or not parsing
                        // succeeded.
                        exifStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A new stream is needed because the EXIF stream has been read and closed.
            targetStream = new PathInputStream(path);

            bitmap = decodeSampledBitmap(options, size, targetStream, path);

            if (bitmap == null) {
                return null;
            }

            if (orientation == 90 || orientation == 180 || orientation == 270) {
                // rotateBitmap recycles the unrotated bitmap on success, so the variable is
                // overwritten with its result.
                bitmap = rotateBitmap(bitmap, orientation);
            }

            return bitmap;
        } catch (Exception e) {
            // an image that cannot be opened or decoded yields no bitmap
        } finally {
            // Closes the decode stream on the success path as well as after an exception or a null
            // decode.
            if (targetStream != null) {
                try {
                    targetStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Blocks the calling thread on submit().get() until Glide delivers a bitmap of width by
     * height. Any failure is logged and returns null, which loadThumbnail treats as the signal to
     * fall back to its own decoder.
     */
    private static Bitmap decodeGlideThumbnail(String path, int width, int height) {
        Bitmap bitmap = null;
        try {
            ThumbRequestOptions options = new ThumbRequestOptions()
                    .withDefaults()
                    .override(width, height);

            bitmap = Glide.with(VaultApp.getInstance())
                    .asBitmap()
                    .apply(options)
                    .load(new File(path))
                    .submit()
                    .get();
        } catch (Exception e) {
            Log.e("pdMediaLoader", "decodeThumbnailGlide err", e);
        }
        return bitmap;
    }

    /**
     * Rebuilds the map on every call with nothing cached, so each call scans the disk and
     * allocates fresh folder ids.
     */
    private static Map<Long, FolderItem> folderMap() {
        return buildFolderMap();
    }

    /**
     * Returns the first subdirectory in listFiles order, which File.listFiles does not define,
     * with a new id and its image count. When there is no subdirectory it creates an "Import"
     * directory and returns an item for it without setting an id or count. Returns null when the
     * default path is null.
     */
    public static FolderItem getDefaultFolder() {
        String defFolder = StoragePaths.getDefaultPath();
        if (defFolder == null) {
            CrashLogger.recordException(new NullPointerException("PhotoDeskUtils.getDefualtFodler() is null"));
            return null;
        }
        File rootDir = new File(defFolder);
        FilenameFilter onlyDir = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The path is rebuilt from getDefaultPath() instead of the dir argument; the two
                // point at the same directory here.
                File sel = new File(StoragePaths.getDefaultPath() + "/" + filename);
                return sel.isDirectory();
            }
        };

        File[] listDir = rootDir.listFiles(onlyDir);
        FolderItem folderItem = null;
        if (listDir != null && listDir.length != 0) {
            String folderName = listDir[0].getName();
            String bucketId = folderName;
            folderItem = new FolderItem(bucketId);
            // Draws from the same counter as buildFolderMap, so this call also advances the ids
            // later folders receive.
            folderItem.setId(++nextFolderId);
            int mediaCount = countImagesInFolder(bucketId);
            folderItem.setMediaCount(mediaCount);
        } else {
            String bucketId = "Import";
            String folderPath = StoragePaths.getDefaultPath() + bucketId;
            File defFolderFile = new File(folderPath);
            defFolderFile.mkdirs();

            folderItem = new FolderItem(bucketId);
        }
        return folderItem;
    }

    /**
     * Builds the folder from the first row only; an empty or null cursor gives null. The cursor is
     * always closed once it is non-null.
     */
    public static FolderItem folderById(long id, ContentResolver contentResolver) {
        // query for specific album
        Cursor folderCursor = queryFolderCursor(id, contentResolver);
        FolderItem folder = null;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                folder = new FolderItem(folderCursor);
            }
            folderCursor.close();
        }
        return folder;
    }

    /**
     * Same shape as folderById but matches on the bucket name column, with the video fallback
     * handled in queryFolderCursorByName.
     */
    public static FolderItem folderByPath(String bucketDir, ContentResolver contentResolver) {
        // query for specific album
        Cursor folderCursor = queryFolderCursorByName(bucketDir, contentResolver);
        FolderItem folder = null;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                folder = new FolderItem(folderCursor);
            }
            folderCursor.close();
        }
        return folder;
    }

    /**
     * The id is bound as a selection argument, not concatenated into the clause; the empty sort
     * string leaves row order to the provider.
     */
    private static Cursor queryMediaCursor(int mediaType, long id, ContentResolver contentResolver) {
        // query for specific album
        String selection = MediaQueryColumns.idColumn(mediaType) + "=?";
        Cursor folderCursor = contentResolver.query(
                MediaQueryColumns.contentUri(mediaType),
                MediaQueryColumns.projection(mediaType),
                selection,
                new String[]{String.valueOf(id)},
                "");
        return folderCursor;
    }

    /**
     * A SecurityException from the provider is logged and recorded, and the method returns null
     * instead of throwing.
     */
    private static Cursor queryMediaCursorByName(int mediaType, String bucketDir, ContentResolver contentResolver) {
        // query for specific album
        String selection = MediaQueryColumns.bucketNameColumn(mediaType) + "=?";
        Cursor folderCursor = null;
        try {
            folderCursor = contentResolver.query(
                    MediaQueryColumns.contentUri(mediaType),
                    MediaQueryColumns.projection(mediaType),
                    selection,
                    new String[]{String.valueOf(bucketDir)},
                    "");
        } catch (SecurityException e) {
            CrashLogger.log(e.getMessage());
            CrashLogger.recordException(e);
        }
        return folderCursor;
    }

    // Media type 0 is images, 1 is videos
    private static Cursor queryFolderCursor(long id, ContentResolver contentResolver) {
        // A null image cursor is recorded and returned as null, and no video query is attempted.
        Cursor cursor = queryMediaCursor(0, id, contentResolver);
        if (cursor == null) {
            CrashLogger.recordException(new NullPointerException("Cursor is null"));
            return null;
        }

        // Videos are queried only when no image row matched and the preference includes videos;
        // the empty image cursor is closed first so it is not leaked.
        if (cursor.getCount() == 0 && MediaPrefs.INSTANCE.isIncludeVideos()) {
            cursor.close();
            cursor = queryMediaCursor(1, id, contentResolver);
        }

        return cursor;
    }

    private static Cursor queryFolderCursorByName(String bucketDir, ContentResolver contentResolver) {
        Cursor cursor = queryMediaCursorByName(0, bucketDir, contentResolver);
        // Unlike queryFolderCursor, a null image cursor is passed straight back without being
        // recorded.
        if (cursor != null && cursor.getCount() == 0 && MediaPrefs.INSTANCE.isIncludeVideos()) {
            cursor.close();
            cursor = queryMediaCursorByName(1, bucketDir, contentResolver);
        }

        return cursor;
    }

    /**
     * Selects every image row whose bucket id equals id; countMedia reads only its row count.
     */
    private static Cursor queryImageCursor(long id, ContentResolver contentResolver) {
        // query for specific album
        String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
        Cursor imagesCursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaQueryColumns.imageProjection,
                selection,
                new String[]{String.valueOf(id)},
                "");
        return imagesCursor;
    }

    /**
     * Because folderMap() rebuilds the map, each call returns freshly numbered items, sorted by
     * name.
     */
    public static ArrayList<FolderItem> getFolderList() {
        ArrayList<FolderItem> list = new ArrayList<FolderItem>(folderMap().values());
        return sortFolders(list);
    }

    /**
     * Video counterpart of queryImageCursor, used only when the preference includes videos.
     */
    private static Cursor queryVideoCursor(long id, ContentResolver contentResolver) {
        String selection = MediaStore.Video.VideoColumns.BUCKET_ID + "=?";
        Cursor videosCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaQueryColumns.videoProjection,
                selection,
                new String[]{String.valueOf(id)},
                "");
        return videosCursor;
    }

    /**
     * Keys each folder by a freshly drawn id, one entry per subdirectory of the default path.
     * Returns an empty map when the default path is null or the directory cannot be listed.
     */
    private static Map<Long, FolderItem> buildFolderMap() {
        Map<Long, FolderItem> folders = new HashMap<Long, FolderItem>();

        String defFolder = StoragePaths.getDefaultPath();
        if (defFolder == null) {
            CrashLogger.recordException(new NullPointerException("PhotoDeskUtils.getDefualtFodler() is null"));
            return folders;
        }
        File rootDir = new File(defFolder);
        FilenameFilter onlyDir = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Logs each entry name under consideration only when tracing is enabled.
                if (DebugFlags.traceEnabled) {
                    Log.d("pdMediaLoader", "Checking Folder:" + filename);
                }
                File sel = new File(StoragePaths.getDefaultPath() + "/" + filename);
                return sel.isDirectory();
            }
        };

        File[] listDir = rootDir.listFiles(onlyDir);

        if (listDir == null) {
            return folders;
        }

        for (int i = 0; i < listDir.length; i++) {
            String bucketId = listDir[i].getName();
            // The directory name serves as both bucket id and display name; no separate label is
            // looked up.
            String folderDisplayName = bucketId;
            FolderItem folderItem = new FolderItem(folderDisplayName);
            final long folderId = ++nextFolderId;
            folderItem.setId(folderId);
            // The count comes from a filename-suffix scan of the directory, not from MediaStore.
            int mediaCount = countImagesInFolder(bucketId);
            folderItem.setMediaCount(mediaCount);

            folders.put(folderId, folderItem);
        }

        return folders;
    }

    /**
     * Adds the image row count and, when videos are included, the video row count for the bucket.
     * If the image query returns null the result is 0 and videos are not queried.
     */
    public static int countMedia(long id, ContentResolver contentResolver) {
        int mediaCount = 0;
        Cursor mediaCursor = queryImageCursor(id, contentResolver);
        if (mediaCursor != null) {
            mediaCount += mediaCursor.getCount();
            mediaCursor.close();
            // Cleared so the same variable can hold the video cursor without reusing the closed
            // one.
            mediaCursor = null;

            if (MediaPrefs.INSTANCE.isIncludeVideos()) {
                mediaCursor = queryVideoCursor(id, contentResolver);
                if (mediaCursor != null) {
                    mediaCount += mediaCursor.getCount();
                    mediaCursor.close();
                }
            }
        }

        return mediaCount;
    }

    private static int countImagesInFolder(String bucketName) {
        FilenameFilter onlyImage = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matching is case-insensitive and by suffix without a dot, so any name ending in
                // these letters counts, e.g. both "a.JPG" and "apng".
                name = name.toLowerCase();
                return name.endsWith("png")
                        || name.endsWith("jpg") || name.endsWith("jpeg")
                        || name.endsWith("idx") || name.endsWith("gif");
            }
        };
        // A missing or unreadable directory makes listFiles return null, which is counted as 0.
        File rootDir = new File(StoragePaths.getDefaultPath() + "/" + bucketName);
        File[] listFile = rootDir.listFiles(onlyImage);
        if (listFile != null) {
            return listFile.length;
        } else {
            return 0;
        }
    }

    /**
     * Lists files in the named subfolder that pass the same suffix filter as countImagesInFolder,
     * wraps each as a MediaItem, and returns them sorted per MediaPrefs. A missing directory gives
     * an empty list.
     */
    public static ArrayList<MediaItem> loadMediaItems(String bucketName) {
        ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();

        String MEDIA_PATH = StoragePaths.getDefaultPath() + "/" + bucketName;
        File rootDir = new File(MEDIA_PATH);
        rootDir.isDirectory();
        FilenameFilter onlyImage = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                return name.endsWith("png")
                        || name.endsWith("jpg") || name.endsWith("jpeg")
                        || name.endsWith("idx") || name.endsWith("gif");
            }
        };
        File[] listFile = rootDir.listFiles(onlyImage);
        if (listFile == null) {
            return mediaList;
        }

        for (int i = 0; i < listFile.length; i++) {
            // Every name here passed the filter, so it reaches one of the two branches: "idx"
            // files become media type 1, the image suffixes type 0.
            String filePath = listFile[i].getName().toLowerCase();
            if (filePath.endsWith("png")
                    || filePath.endsWith("jpg") || filePath.endsWith("jpeg") || filePath.endsWith("gif")) {
                mediaList.add(MediaItem.fromFile(listFile[i], 0));
            } else if (filePath.endsWith("idx")) {
                mediaList.add(MediaItem.fromFile(listFile[i], 1));
            }
        }
        return sortMedia(mediaList);
    }

    /**
     * Type 0 tries a Glide crop first; if that yields null, it decodes at the thumb size and fits
     * the result to the crop size. Type 1 takes a video frame and center-crops it to a square. Any
     * other media type returns null.
     */
    public static Bitmap loadThumbnail(MediaItem mediaItem) {
        Bitmap thumbnail = null;
        if (mediaItem.getMediaType() == 0) {
            thumbnail = decodeGlideThumbnail(mediaItem.getPath(), ThumbConfig.getThumbCropWidth(),
                    ThumbConfig.getThumbCropHeight());

            if (thumbnail == null) {
                BitmapFactory.Options options = ThumbConfig.getDecodeOptions();

                thumbnail = loadBitmap(mediaItem.getPath(), options, ThumbConfig.getThumbSize());
                if (thumbnail == null) {
                    return null;
                }

                thumbnail = fitBitmap(thumbnail, ThumbConfig.getThumbCropWidth(), ThumbConfig.getThumbCropHeight());
            }
        } else if (mediaItem.getMediaType() == 1) {
            Bitmap videoThumbnail = createVideoThumbnail(mediaItem.getPath());
            thumbnail = centerSquareBitmap(videoThumbnail, ThumbConfig.getThumbSize());
        }

        return thumbnail;

    }

    /**
     * Smears the highest set bit of n-1 into every lower bit, then adds 1. Example: 5 becomes 4
     * (100), smeared to 7 (111), returning 8; an exact power such as 8 becomes 7, then 8 again.
     * Inputs above 2^30 are rejected because the next power would overflow int.
     */
    private static int nextPowerOfTwo(int n) {
        if (n <= 0 || n > (1 << 30)) {
            throw new IllegalArgumentException();
        }
        n -= 1;
        n |= n >> 16;
        n |= n >> 8;
        n |= n >> 4;
        n |= n >> 2;
        n |= n >> 1;
        return n + 1;
    }

    /**
     * Keeps only the highest set bit, e.g. 6 (110) gives 4.
     */
    private static int floorPowerOfTwo(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException();
        }
        return Integer.highestOneBit(n);
    }

    /**
     * Scales the bitmap to fill the target and centers it, cropping whatever overflows. Landscape
     * or square sources scale by height and portrait sources by width. Example: 400x300 into
     * 200x200 gives scale 200/300, a 267x200 drawing offset by -33.5 in x. The source is recycled
     * except when it already matches the size and is returned as is.
     */
    private static Bitmap fitBitmap(Bitmap bitmap, float desiredWidth,
                                           float desiredHeight) {
        if (bitmap == null) {
            return null;
        }

        float scale = desiredHeight / bitmap.getHeight();
        if (bitmap.getWidth() < bitmap.getHeight()) {
            scale = desiredWidth / bitmap.getWidth();
        }

        // Exact-size input is returned unchanged and not recycled, so callers always get a usable
        // bitmap.
        if (bitmap.getWidth() == desiredWidth && bitmap.getHeight() == desiredHeight) {
            return bitmap;
        }

        Bitmap target = Bitmap.createBitmap((int) desiredWidth, (int) desiredHeight,
                ThumbConfig.DEFAULT_CONFIG);
        int deltaX = Math.round(bitmap.getWidth() * scale);
        int deltaY = Math.round(bitmap.getHeight() * scale);
        float offsetX = desiredWidth / 2.0f - deltaX / 2.0f;
        float offsetY = desiredHeight / 2.0f - deltaY / 2.0f;

        Canvas canvas = new Canvas(target);
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        // Bitmap filtering smooths the scaled pixels and dithering reduces banding when drawing
        // into the target config.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();

        return target;

    }

    /**
     * Scales the shorter side to size and centers the result, cropping the longer side. Example:
     * 320x240 with size 96 gives scale 0.4, a 128x96 drawing offset by -16 in x. Null input
     * returns null; an exact-size bitmap is returned without recycling.
     */
    private static Bitmap centerSquareBitmap(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }

        float desiredWidth = size;
        float desiredHeight = size;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == size && height == size) {
            return bitmap;
        }

        int minDim = Math.min(width, height);

        float scale = size / (float)minDim;

        Bitmap target = Bitmap.createBitmap(size, size, ThumbConfig.DEFAULT_CONFIG);
        int deltaX = Math.round(bitmap.getWidth() * scale);
        int deltaY = Math.round(bitmap.getHeight() * scale);
        float offsetX = desiredWidth / 2.0f - deltaX / 2.0f;
        float offsetY = desiredHeight / 2.0f - deltaY / 2.0f;

        Canvas canvas = new Canvas(target);
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The source is no longer needed after drawing, so it is recycled; only the new square
        // bitmap is returned.
        bitmap.recycle();

        return target;
    }
}
