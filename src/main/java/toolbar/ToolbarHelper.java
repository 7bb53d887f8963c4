package toolbar;

import android.view.View;

/**
 * Quick-return toolbar: slides the bar up out of sight and back down, by its measured height.
 */
public class ToolbarHelper {
    private View toolbar;
    private int height;

    public void updateHeight(View toolbar, int height) {
        this.toolbar = toolbar;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        if (toolbar == null) {
            return;
        }
        toolbar.animate().translationY(visible ? 0 : -height).setDuration(200).start();
    }
}
