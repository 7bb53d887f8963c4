/*
 * Classifies an ImageView's scale type as either fitting the whole image inside or cropping it.
 */
package app.util;

import android.widget.ImageView;

public enum ImageFitMode {
    // Fit-inside
    FIT_INSIDE,

    // Crop
    CROP;

    /**
     * Fit-family types and CENTER_INSIDE give FIT_INSIDE; all others, such as CENTER_CROP or
     * MATRIX, give CROP.
     */
    public static ImageFitMode fromImageView(ImageView view) {
        switch (view.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            default:
                return CROP;
        }
    }
}
