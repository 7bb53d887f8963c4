/*
 * Holds the item and target size for one decode and builds the bitmap when the loader runs it.
 */
package io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrelix.photodesk.data.MediaItem;

/**
 * Decodes a hidden image at about the given size, with its EXIF rotation.
 */
public class LoadRequest {
    private final MediaItem item;
    private final int width;
    private final int height;

    public LoadRequest(MediaItem item, int width, int height) {
        this.item = item;
        this.width = width;
        this.height = height;
    }

    Bitmap run() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps full colour and alpha at 4 bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Only the smaller side is passed on, so a 400 by 300 request decodes toward 300.
        return MediaLoaderUtils.loadBitmap(item.getPath(), options, Math.min(width, height));
    }
}
