package drawable;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.zenrelix.vault.R;

/**
 * White background with rounded corners that keeps its content away from the edge; both sizes in
 * dp.
 */
public class RoundedBackgroundDrawable extends GradientDrawable {
    private final int padding;

    public RoundedBackgroundDrawable(int cornerRadiusDp, int paddingDp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        padding = Math.round(paddingDp * density);
        setCornerRadius(cornerRadiusDp * density);
        setColor(ContextCompat.getColor(context, R.color.white));
    }

    @Override
    public boolean getPadding(Rect rect) {
        rect.set(padding, padding, padding, padding);
        return true;
    }
}
