/*
 * Picks the MediaStore bucket columns, projection and external content URI for a query by media
 * type. Each helper tests only for 0, so 0 gives the image variant and any other value, 1 or not,
 * gives the video variant.
 */
package media;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * MediaStore columns of a bucket row; media type 0 is images, 1 is videos.
 */
public class MediaQueryColumns {
    /**
     * The order is bucket id, bucket display name, then file path; the video projection keeps the
     * same order, so cursor columns 0 to 2 mean the same for both types.
     */
    public static final String[] imageProjection = {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA};
    public static final String[] videoProjection = {
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA};

    public static String idColumn(int mediaType) {
        return mediaType == 0 ? MediaStore.Images.ImageColumns.BUCKET_ID : MediaStore.Video.VideoColumns.BUCKET_ID;
    }

    public static String bucketNameColumn(int mediaType) {
        return mediaType == 0 ? MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
                : MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
    }

    public static Uri contentUri(int mediaType) {
        return mediaType == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    public static String[] projection(int mediaType) {
        return mediaType == 0 ? imageProjection : videoProjection;
    }
}
