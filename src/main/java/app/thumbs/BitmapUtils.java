/*
 * Reads device images and videos from MediaStore for the import picker, running each lookup once
 * per entry of CONTENT_URIS so images are always handled before videos. The private query helper
 * fixes one column order, and every cursor reader here uses those column positions. Folders are
 * built from bucket rows and merged by bucket id, while media lists from both types are appended
 * and then sorted again by date. Thumbnails come from the platform thumbnail API, chosen by SDK
 * level, or from EXIF data, and rotate turns a bitmap by a given angle.
 */
package app.thumbs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.ImageItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.VaultApp;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import static android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
import static android.provider.MediaStore.Images.ImageColumns.BUCKET_ID;
import static android.provider.MediaStore.Images.ImageColumns.DATA;
import static android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN;
import static android.provider.MediaStore.Images.ImageColumns.ORIENTATION;
import static android.provider.MediaStore.Images.ImageColumns._ID;

/**
 * MediaStore queries for the import picker: buckets as folders, a bucket's media, thumbnails.
 * Media type 0 is images and 1 is video; folders hold both.
 */
public final class BitmapUtils {
    /**
     * The array index is the media type: each loop visits images (0) and then videos (1), and
     * CONTENT_URIS[type] turns a type back into its base URI.
     */
    private static final Uri[] CONTENT_URIS = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};

    /**
     * Columns 0 to 4 are id, bucket id, bucket name, path and date; images add the orientation.
     */
    private static Cursor query(ContentResolver cr, int mediaType, String selection, String[] args) {
        // Only the image projection has column 5, and loadMediaItems reads getInt(5) only for type
        // 0, so a video cursor is never asked for it.
        String[] projection = mediaType == 0
                ? new String[]{_ID, BUCKET_ID, BUCKET_DISPLAY_NAME, DATA, DATE_TAKEN, ORIENTATION}
                : new String[]{_ID, BUCKET_ID, BUCKET_DISPLAY_NAME, DATA, DATE_TAKEN};
        // Within one type, rows come newest first by DATE_TAKEN. Each caller skips a type whose
        // cursor comes back null.
        return cr.query(CONTENT_URIS[mediaType], projection, selection, args, DATE_TAKEN + " DESC");
    }

    /**
     * The folder path is the parent directory of the row's file, so it is taken from whichever row
     * first creates the folder.
     */
    private static FolderItem toFolder(Cursor cursor) {
        return new FolderItem(cursor.getLong(1), cursor.getString(2),
                new File(cursor.getString(3)).getParent());
    }

    /**
     * Every bucket holding images or videos, with its count, sorted by name.
     */
    public static ArrayList<FolderItem> loadFolders(ContentResolver cr) {
        // Keyed by bucket id so that image and video rows of one bucket land in the same
        // FolderItem.
        LinkedHashMap<Long, FolderItem> buckets = new LinkedHashMap<>();
        for (int type = 0; type < CONTENT_URIS.length; type++) {
            Cursor cursor = query(cr, type, null, null);
            if (cursor == null) {
                continue;
            }
            while (cursor.moveToNext()) {
                FolderItem folder = buckets.get(cursor.getLong(1));
                if (folder == null) {
                    // The first row seen for a bucket is its newest image, or its newest video
                    // when it holds no images, and that row sets the folder's name and path.
                    folder = toFolder(cursor);
                    buckets.put(folder.getId(), folder);
                }
                // Each row adds one, so a bucket with 3 images and 2 videos ends with a count of
                // 5.
                folder.setCount(folder.getCount() + 1);
            }
            cursor.close();
        }
        return sortFolders(new ArrayList<>(buckets.values()));
    }

    /**
     * The first bucket matched whose directory is dir (any, when dir is null); its count is left 0.
     */
    private static FolderItem findFolder(ContentResolver cr, String selection, String[] args, String dir) {
        // Images are searched before videos, so a bucket that holds both is built from an image
        // row.
        for (int type = 0; type < CONTENT_URIS.length; type++) {
            Cursor cursor = query(cr, type, selection, args);
            if (cursor == null) {
                continue;
            }
            FolderItem folder = null;
            while (folder == null && cursor.moveToNext()) {
                // The LIKE pattern also matches subfolders. For dir /sdcard/DCIM, the row
                // /sdcard/DCIM/Camera/a.jpg matches the query, but its parent is
                // /sdcard/DCIM/Camera, so it is skipped.
                if (dir == null || dir.equals(new File(cursor.getString(3)).getParent())) {
                    folder = toFolder(cursor);
                }
            }
            // Closed before returning even when a match stopped the scan early.
            cursor.close();
            if (folder != null) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Null when the bucket holds no media any more.
     */
    public static FolderItem getFolder(long id, ContentResolver cr) {
        return findFolder(cr, BUCKET_ID + "=?", new String[]{String.valueOf(id)}, null);
    }

    public static FolderItem getFolderByPath(String path, ContentResolver cr) {
        // java.io.File drops a trailing separator, so /sdcard/DCIM/ becomes /sdcard/DCIM and the
        // pattern built below is /sdcard/DCIM/%.
        String dir = new File(path).getPath();
        return findFolder(cr, DATA + " LIKE ?", new String[]{dir + "/%"}, dir);
    }

    /**
     * Sums the row counts of both types for the bucket without reading the rows; a type whose
     * cursor is null adds 0.
     */
    public static int countMedia(long id, ContentResolver cr) {
        int count = 0;
        for (int type = 0; type < CONTENT_URIS.length; type++) {
            Cursor cursor = query(cr, type, BUCKET_ID + "=?", new String[]{String.valueOf(id)});
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Sorts in place by name and returns the same list.
     */
    public static ArrayList<FolderItem> sortFolders(ArrayList<FolderItem> folders) {
        // A Collator for the default locale orders names by that language's rules rather than by
        // raw character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(folders, new Comparator<FolderItem>() {
            @Override
            public int compare(FolderItem a, FolderItem b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
        return folders;
    }

    /**
     * The images and videos of a bucket, newest first.
     */
    public static ArrayList<MediaItem> loadMediaItems(long bucketId, ContentResolver cr) {
        ArrayList<MediaItem> items = new ArrayList<>();
        // Holds each item's DATE_TAKEN for the sort below, because the MediaItem constructors used
        // here take no date.
        final HashMap<MediaItem, Long> dates = new HashMap<>();
        for (int type = 0; type < CONTENT_URIS.length; type++) {
            Cursor cursor = query(cr, type, BUCKET_ID + "=?", new String[]{String.valueOf(bucketId)});
            if (cursor == null) {
                continue;
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Images get their orientation from column 5; videos are plain MediaItems carrying
                // type 1.
                MediaItem item = type == 0 ? new ImageItem(id, cursor.getString(3), cursor.getInt(5))
                        : new MediaItem(id, cursor.getString(3), type);
                // The item's URI is built from the same base URI it was queried from, with its row
                // id appended.
                item.originalUri = ContentUris.withAppendedId(CONTENT_URIS[type], id);
                dates.put(item, cursor.getLong(4));
                items.add(item);
            }
            cursor.close();
        }
        // Each cursor is already newest first, but the image and video rows are appended one after
        // the other, so the whole list must be sorted again. Comparing b to a gives descending
        // dates, and because Collections.sort is stable, an image and a video with equal dates
        // keep the image first.
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return Long.compare(dates.get(b), dates.get(a));
            }
        });
        return items;
    }

    /**
     * The MediaStore thumbnail of a picked item, about ThumbConfig.getThumbSize() square; null when
     * there is none.
     */
    public static Bitmap loadThumbnail(MediaItem item) {
        // Uses the application's content resolver, so callers pass no context.
        ContentResolver cr = VaultApp.getInstance().getContentResolver();
        // From API 29 the resolver's loadThumbnail is asked for a square of
        // ThumbConfig.getThumbSize() pixels; older levels use the per-type Thumbnails API at
        // MINI_KIND with ThumbConfig's decode options.
        if (Build.VERSION.SDK_INT >= 29) {
            int size = ThumbConfig.getThumbSize();
            try {
                // getMediaType() indexes CONTENT_URIS here, so it must be 0 or 1.
                return cr.loadThumbnail(ContentUris.withAppendedId(CONTENT_URIS[item.getMediaType()], item.getId()),
                        new Size(size, size), null);
            } catch (IOException e) {
                return null;
            }
        }
        // Type 1 reads the video thumbnail table; anything else reads the image table.
        if (item.getMediaType() == 1) {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, item.getId(),
                    MediaStore.Video.Thumbnails.MINI_KIND, ThumbConfig.getDecodeOptions());
        }
        return MediaStore.Images.Thumbnails.getThumbnail(cr, item.getId(),
                MediaStore.Images.Thumbnails.MINI_KIND, ThumbConfig.getDecodeOptions());
    }

    /**
     * The thumbnail embedded in an image's EXIF data, or null.
     */
    public static byte[] loadThumbnailBytes(MediaItem item) {
        // Returns null without opening the file when ThumbConfig reports EXIF thumbnails as
        // unsupported.
        if (!ThumbConfig.isExifThumbSupported()) {
            return null;
        }
        try {
            // Reads the EXIF data of the file at the item's path; getThumbnail gives null when no
            // thumbnail is embedded.
            return new ExifInterface(item.getPath()).getThumbnail();
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap rotate(Bitmap source, int rotation, boolean recycle) {
        // A rotation of 0 or a null source returns the input as it is and never recycles it.
        if (rotation == 0 || source == null) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The filter flag smooths the resampled pixels when the angle is not a multiple of 90.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap can hand back the source itself, and recycling it then would free the
        // returned bitmap. Otherwise the source is freed only when recycle is true, and the caller
        // must not use it afterwards.
        if (recycle && rotated != source) {
            source.recycle();
        }
        return rotated;
    }
}
