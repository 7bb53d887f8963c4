package app.util2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;

import com.zenrelix.vault.R;

public class ScreenUtils {

    public static boolean isTablet(Resources resources) {
        return resources.getBoolean(R.bool.sw600dp);
    }

    /**
     * Tablets draw the dialog screens under a translucent status bar; phones lay them out
     * without limits.
     */
    public static boolean hasTranslucentStatus(Resources resources) {
        return isTablet(resources);
    }

    /** The display size in pixels. */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
