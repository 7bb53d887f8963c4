/*
 * Converts dp to pixels using the given resources' display metrics and returns an unrounded float.
 */
package app.util2;

import android.content.res.Resources;
import android.util.TypedValue;

public class DensityUtils
{
    public static float dpToPx(Resources resources, int dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
