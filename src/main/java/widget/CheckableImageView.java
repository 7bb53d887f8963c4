/*
 * Keeps a checked flag that adds state_checked to the drawable state, plus a scale animation that
 * callers run separately.
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image with a checked state, shown through state_checked of its background.
 */
public class CheckableImageView extends AppCompatImageView {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for the checked state.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    public void setChecked(boolean checked) {
        // Refreshes only on a real change, which avoids needless drawable updates.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    /**
     * Grows into the checked state, or shrinks out of it, over 200 ms.
     */
    public void startCheckAnimation(boolean checked) {
        // Checking scales from 0.8 up to 1, and unchecking from 1.1 down to 1, both around the
        // view's centre. The animation does not change the checked flag.
        float from = checked ? 0.8f : 1.1f;
        ScaleAnimation animation = new ScaleAnimation(from, 1f, from, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        startAnimation(animation);
    }
}
