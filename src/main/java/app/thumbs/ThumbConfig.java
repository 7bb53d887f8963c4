/*
 * Static holder for thumbnail dimensions and decode settings. Fields start with built-in defaults
 * and are replaced from integer and boolean resources when load is called, so any reads before
 * load see the defaults.
 */
package app.thumbs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrelix.vault.R;

public final class ThumbConfig {

    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

    private static int thumbSize = 182;
    private static boolean useCropSizes = true;
    private static int thumbCropSizeW = 182;
    private static int thumbCropSizeH = 157;
    private static boolean supportExifThumb = true;
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        // This class sets the options only here and changes them nowhere else.
        decodeOptions.inPreferredConfig = DEFAULT_CONFIG;
    }

    /**
     * Returns the single shared options object, so any change a caller makes to it affects every
     * later user.
     */
    public static BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;
    }

    public static int getThumbCropHeight() {
        return thumbCropSizeH;
    }

    public static int getThumbCropWidth() {
        return thumbCropSizeW;
    }

    public static int getThumbSize() {
        return thumbSize;
    }

    public static void load(Context context) {
        Resources r = context.getResources();
        thumbSize = r.getInteger(R.integer.thumb_size);
        thumbCropSizeW = r.getInteger(R.integer.thumb_crop_size_w);
        thumbCropSizeH = r.getInteger(R.integer.thumb_crop_size_h);
        supportExifThumb = r.getBoolean(R.bool.support_exif_thumb);
    }

    public static boolean isExifThumbSupported() {
        return supportExifThumb;
    }
}
