/*
 * Turns a dp value into a float pixel count scaled by the given resources' display density.
 */
package app.util2;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionUtils
{
    public static float dpToPx(Resources resources, int dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
