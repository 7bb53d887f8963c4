package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Convenience helpers for resolving colors from active theme attributes.
 */
public class ThemeColors
{
    /**
     * Resolves a color value from a theme attribute.
     *
     * @param context      Context bound to the themed UI.
     * @param attrResId    Theme attribute resource ID that points to a color or drawable color state list.
     * @param fallbackColor Color returned when the attribute cannot be resolved.
     * @return Resolved color value or fallback when resolution fails.
     */
    public static int resolveAttribute(@NonNull Context context, int attrResId, int fallbackColor)
    {
        // A null TypedValue is the only case that yields the fallback. Otherwise the data field is
        // returned as-is as the color.
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        return value != null ? value.data : fallbackColor;
    }

    public static int resolveColorByName(@NonNull Context context, int attrResId, String resourceName) {
        return MaterialAttributes.resolveOrThrow(context, attrResId, resourceName);
    }

    /**
     * Resolves a view's themed color value by available theme attribute.
     *
     * @param view     View whose context should be used for theme resolution.
     * @param attrResId Theme attribute resource ID that points to a color or drawable color state list.
     * @return Resolved color.
     */
    public static int getViewColor(@NonNull View view, int attrResId)
    {
        return MaterialAttributes.resolveOrThrow(view, attrResId);
    }

    /**
     * Resolves a view attribute value from the theme associated with that view.
     *
     * @param view          View used to access the active theme.
     * @param attrResId     Theme attribute resource ID that should be resolved.
     * @param fallbackValue Value returned when the attribute cannot be resolved.
     * @return Resolved attribute value or fallback value.
     */
    public static int getViewAttribute(@NonNull View view, int attrResId, int fallbackValue)
    {
        return resolveAttribute(view.getContext(), attrResId, fallbackValue);
    }

    /**
     * Composites an overlay color (typically with alpha) over an opaque base color.
     *
     * @param opaqueBase  Base color that should be treated as opaque.
     * @param translucentOverlay Overlay color that typically includes alpha.
     * @return Blended color that simulates translucent overlay rendering.
     */
    public static int compositeColors(int opaqueBase, int translucentOverlay)
    {
        // ColorUtils takes the overlay first and the base second, so the arguments are swapped
        // relative to this method's parameter order.
        return ColorUtils.compositeColors(translucentOverlay, opaqueBase);
    }

    /**
     * Scales the overlay's own alpha by alpha and then composites it over an opaque base. For
     * example, overlay alpha 200 with alpha 0.5f gives 100. An alpha outside 0..1 gives a
     * component outside 0..255, which setAlphaComponent rejects.
     */
    public static int blendWithAlpha(int baseColor, int overlayColor, float alpha)
    {
        int overlayAlpha = Color.alpha(overlayColor);
        int overlayBlendAlpha = Math.round(overlayAlpha * alpha);
        overlayColor = ColorUtils.setAlphaComponent(overlayColor, overlayBlendAlpha);
        return compositeColors(baseColor, overlayColor);
    }


    /**
     * Both colors are resolved from the view's theme. The second color is laid over the first at
     * its own alpha, scaled by alpha.
     */
    public static int blendViewColors(View view, int color1Id, int color2Id, float alpha)
    {
        int color1 = getViewColor(view, color1Id);
        int color2 = getViewColor(view, color2Id);
        return ThemeColors.blendWithAlpha(color1,color2, alpha);
    }
}
