/*
 * Job that decodes a media file into an ARGB_8888 bitmap near a target size, rotating image items
 * that carry a rotation. It reads the bounds first, picks a sample size from them, then decodes.
 * It returns null if decoding fails or if the job context reports cancellation at any checkpoint.
 */
package app.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrelix.photodeskimport.data.ImageItem;
import com.zenrelix.photodeskimport.data.MediaItem;

public class FileBitmapJob implements JobExecutor.Job<Bitmap> {
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    String path;
    int width;
    int height;
    MediaItem item;

    public FileBitmapJob(MediaItem item, int width, int height) {
        this.item = item;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap run(JobExecutor.JobContext jc) {

        if (jc.isCancelled()) {
            return null;
        }

        // When an item is set, its path takes the place of the path field.
        String sourcePath = path;

        if (item != null) {
            sourcePath = item.getPath();
        }

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);

        if (jc.isCancelled()) {
            return null;
        }

        // Ratios round up, so a 4000x3000 file for a 200x200 target gives a height ratio of 15 and
        // a width ratio of 20.
        int heightRatio = (int) Math.ceil((double) options.outHeight / (double) height);
        int widthRatio = (int) Math.ceil((double) options.outWidth / (double) width);

        // Subsamples when both sides exceed the target, or when either side exceeds it more than
        // fivefold; the larger ratio wins. For example, 1200x150 into 200x200 gives ratios 1 and
        // 6, so the sample size is 6.
        if (heightRatio > 1 && widthRatio > 1 || heightRatio > 5 || widthRatio > 5) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            }
            else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;

        if (jc.isCancelled()) {
            return null;
        }

        bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            return null;
        }

        // Type 0 is an image item, which may need rotating
        if (item != null && item.getMediaType() == 0) {
            ImageItem imageItem = (ImageItem) item;
            if (imageItem.hasRotation()) {
                if (jc.isCancelled()) {
                    return null;
                }
                bitmap = BitmapUtils.rotate(bitmap, imageItem.getRotation(), true);
            }
        }
        return bitmap;

    }

}
