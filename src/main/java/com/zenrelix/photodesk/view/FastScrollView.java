/*
 * Draws a rounded translucent thumb on the right edge of a frame while its list scrolls, and hides
 * it one second after the list goes idle. onScroll turns the first visible item into a fraction of
 * the scrollable range. dispatchDraw maps that fraction onto the frame height left over after the
 * thumb.
 */
package com.zenrelix.photodesk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Frame around a grid that draws a scroll thumb on its right edge while the grid scrolls. The
 * grid reports to it from its scroll listener.
 */
public class FastScrollView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final float thumbWidth;
    private final float thumbHeight;
    private boolean scrolling = false;
    private float position = 0;

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 6 * density;
        thumbHeight = 48 * density;
        paint.setColor(0x99888888);
    }

    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            invalidate();
        }
    };

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int scrollable = totalItemCount - visibleItemCount;
        // With 100 items and 20 visible, 80 positions are scrollable, so first item 40 gives 0.5;
        // when every item is visible the position stays 0.
        position = scrollable > 0 ? (float) firstVisibleItem / scrollable : 0;
        if (scrolling) {
            invalidate();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Drops any pending hide so that a new scroll keeps its thumb; going idle schedules a
        // fresh hide.
        removeCallbacks(hideThumb);
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            postDelayed(hideThumb, 1000);
        } else {
            scrolling = true;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (scrolling) {
            // Position 0.5 in a 1000-pixel frame with a 144-pixel thumb (density 3) puts the
            // thumb's top at 428.
            float top = position * (getHeight() - thumbHeight);
            thumb.set(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight);
            canvas.drawRoundRect(thumb, thumbWidth / 2, thumbWidth / 2, paint);
        }
    }
}
