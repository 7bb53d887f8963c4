/*
 * Resizes floating dialog windows on large screens to a fraction of the display. ScreenSize maps
 * the configuration's screen-size bucket to width and height fractions for each orientation.
 * applyDialogSize picks the fractions by comparing display width and height, then calls setLayout.
 * Non-floating windows and small, normal or undefined screens are left as they are.
 */
package app.util3;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Window;

public class WindowSizer
{
    public enum ScreenSize
    {
        SMALL(1.0f, 1.0f, 1.0f, 1.0f),
        NORMAL(1.0f, 1.0f, 1.0f, 1.0f),
        /**
         * Arguments run portrait height, landscape height, landscape width, portrait width. LARGE
         * is 0.9 wide by 0.6 high in portrait, and 0.6 wide by 0.9 high in landscape; XLARGE is
         * 0.7 by 0.6 in portrait and 0.5 by 0.9 in landscape.
         */
        LARGE(0.6f, 0.9f, 0.6f, 0.9f),
        XLARGE(0.6f, 0.9f, 0.5f, 0.7f),
        UNDEFINED(1.0f, 1.0f, 1.0f, 1.0f);


        public final float portraitHeight;
        public final float landscapeHeight;
        public final float landscapeWidth;
        public final float portraitWidth;

        ScreenSize(float portraitHeight,
                   float landscapeHeight,
                   float landscapeWidth,
                   float portraitWidth)
        {
            this.portraitHeight = portraitHeight;
            this.landscapeHeight = landscapeHeight;
            this.landscapeWidth = landscapeWidth;
            this.portraitWidth = portraitWidth;
        }

        public static ScreenSize fromContext(Context context) {
            // Masking keeps only the size bits of screenLayout; any value outside the four known
            // buckets maps to UNDEFINED.
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            switch (size) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return SMALL;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return NORMAL;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return LARGE;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return XLARGE;
                default:
                    return UNDEFINED;
            }
        }
    }

    public static void applyDialogSize(Window window)
    {
        if (window.isFloating())
        {
            ScreenSize screenSize = ScreenSize.fromContext(window.getContext());
            boolean isPortrait;
            float width;
            float height;
            int layoutWidth;
            int layoutHeight;
            switch (screenSize) {
                case SMALL:
                case NORMAL:
                    return;
                case LARGE:
                case XLARGE:
                    DisplayMetrics displayMetrics = window.getContext().getResources().getDisplayMetrics();
                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;
                    // Orientation comes from pixel dimensions, not the configuration, and a square
                    // display counts as landscape.
                    isPortrait = screenWidth < screenHeight;
                    width = isPortrait ? screenSize.portraitWidth : screenSize.landscapeWidth;
                    height = isPortrait ? screenSize.portraitHeight : screenSize.landscapeHeight;
                    // The casts truncate. Example: a 1600×2560 portrait display on an XLARGE
                    // screen gives 0.7×1600 = 1120 px wide and 0.6×2560 = 1536 px high.
                    layoutWidth = (int) (screenWidth * width);
                    layoutHeight = (int) (screenHeight * height);
                    window.setLayout(layoutWidth, layoutHeight);
                    break;
                // UNDEFINED ends here and keeps the window's existing layout.
                default:
                    break;
            }
        }
    }
}
