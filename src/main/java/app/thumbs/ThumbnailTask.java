/*
 * AsyncTask that reads an item's thumbnail bytes off the main thread and decodes them in RGB_565,
 * scaled toward a requested size. It rotates image items that carry a rotation and sets the result
 * on an ImageView. The view is held weakly so a pending task does not keep it alive; if the view
 * is gone or the task was cancelled, the bitmap is not shown.
 */
package app.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zenrelix.photodeskimport.data.ImageItem;
import com.zenrelix.photodeskimport.data.MediaItem;

import java.lang.ref.WeakReference;

public class ThumbnailTask extends AsyncTask<Long, Void, Bitmap> {
    WeakReference<ImageView> imageView;
    MediaItem item;
    int reqWidth;
    int reqHeight;

    public ThumbnailTask(MediaItem item, ImageView view, int reqWidth, int reqHeight) {
        this.item = item;
        imageView = new WeakReference(view);
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    private Bitmap decodeScaled(byte[] data) {

        // Cancellation is checked before each costly step: the bounds decode, the full decode and
        // the rotation.
        if (data == null || isCancelled()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // For example, 640x480 data for a 160x160 request gives a height ratio of 3 and a width
        // ratio of 4, so the sample size is 4.
        int heightRatio = (int) Math.ceil((double) options.outHeight / (double) reqHeight);
        int widthRatio = (int) Math.ceil((double) options.outWidth / (double) reqWidth);

        // Unlike the file job, this subsamples only when both sides exceed the request, so a
        // 1200x150 strip for 200x200 decodes at full size.
        if (heightRatio > 1 && widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            }
            else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;

        if (isCancelled()) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }

        // Type 0 is an image item, which may need rotating
        if (item.getMediaType() == 0) {
            ImageItem imageItem = (ImageItem) item;
            if (imageItem.hasRotation()) {
                if (isCancelled()) {
                    return null;
                }
                bitmap = BitmapUtils.rotate(bitmap, imageItem.getRotation(), true);
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {
        if (isCancelled()) {
            return null;
        }
        byte[] data = BitmapUtils.loadThumbnailBytes(item);
        return decodeScaled(data);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A bitmap that finishes after cancellation is recycled at once, because it will never be
        // shown.
        boolean cancelled = isCancelled();
        if (cancelled) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if (bitmap != null) {
            ImageView view = imageView.get();
            if (view != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
