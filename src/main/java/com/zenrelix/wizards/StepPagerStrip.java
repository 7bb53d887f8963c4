package com.zenrelix.wizards;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.zenrelix.vault.R;

/**
 * A custom {@link View} that displays a row of rectangles, representing the
 * steps of a wizard and the current position of the user.
 */
public class StepPagerStrip extends View {
    /**
     * Overwritten by android:gravity when the layout sets it.
     */
    private int gravity = Gravity.TOP | Gravity.LEFT;

    // Attributes
    private static final int[] GRAVITY_ATTRS = {android.R.attr.gravity};

    // Colors
    private Paint completedPaint;
    private Paint currentPaint; // used to highlight the current step
    private Paint lastPaint;  // used to highlight the last step
    private Paint upcomingPaint;

    public interface OnPageSelectedListener {
    }

    private int currentPage;
    private int pageCount;

    // Pixel dimensions
    private float tabWidth;
    private float tabHeight;
    private float tabSpacing;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read the "android:gravity". Default is top-left.
        TypedArray a = context.obtainStyledAttributes(attrs, GRAVITY_ATTRS);
        gravity = a.getInteger(0, gravity);
        a.recycle();

        // Get sizes from resources
        final Resources res = getResources();
        tabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
        tabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
        tabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);

        // Set up our paints
        completedPaint = new Paint();
        completedPaint.setColor(res.getColor(R.color.faded_font));

        currentPaint = new Paint();
        currentPaint.setColor(res.getColor(R.color.highlighted_font));

        lastPaint = new Paint();
        lastPaint.setColor(res.getColor(R.color.highlighted_font));

        upcomingPaint = new Paint();
        upcomingPaint.setColor(res.getColor(R.color.faded_font));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn with no pages, which also keeps the fill-width division below from
        // dividing by zero. Total width counts one spacing fewer than tabs: 4 tabs of 10px with
        // 2px spacing give 4*12-2 = 46px.
        if (pageCount == 0) return;

        // Total width of all the tabs including spacing
        float totalWidth = pageCount * (tabWidth + tabSpacing) - tabSpacing;

        float left;

        // Draw differently depending on the gravity
        boolean expand = false;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Centring uses the full view width and ignores padding; right gravity honours
                // only the right padding.
                left = (this.getWidth() - totalWidth) / 2f;
                break;
            case Gravity.RIGHT:
                left = this.getWidth() - getPaddingRight() - totalWidth;
                break;
            case Gravity.FILL_HORIZONTAL:
                // Fill keeps the left-padding start and only widens the tabs later.
                expand = true;
                // fall-through intentional
            default:
                left = getPaddingLeft();
                break;
        }

        // Vertical gravity is easy
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // The cast applies before the halving, so integer division drops the odd pixel:
                // height 25, tab 10 gives 15/2 = 7.
                tabRect.top = (int) (getHeight() - tabHeight) / 2;
                break;
            case Gravity.BOTTOM:
                tabRect.top = this.getHeight() - getPaddingBottom() - tabHeight;
                break;
            default:
                tabRect.top = getPaddingTop();
                break;
        }
        tabRect.bottom = tabRect.top + tabHeight;

        // Expand the tabRect to fill the available space
        float tabWidthTmp = tabWidth;
        if (expand) {
            float workingSpace = (this.getWidth() - getPaddingRight()) - getPaddingLeft();
            // Spacing is taken out first, then split evenly: 100px working space, 4 pages, 4px
            // spacing give (100-12)/4 = 22px tabs.
            tabWidthTmp = (workingSpace - (pageCount - 1) * tabSpacing) / pageCount;
        }
        for (int i = 0; i < pageCount; i++) {
            // Advance "current rectangle" to the right
            tabRect.left = left + i * (tabWidthTmp + tabSpacing);
            tabRect.right = tabRect.left + tabWidthTmp;

            // Which paint do we use for "current rectangle"?
            // Draw first to last (so that last is always on top)
            Paint activePaint = completedPaint;
            // Tabs before currentPage use completedPaint and tabs after it use upcomingPaint. A
            // currentPage past the end marks all tabs completed; a negative one marks all
            // upcoming.
            if (i > currentPage) {
                activePaint = upcomingPaint;
            } else if (i == currentPage) {
                activePaint = (i == pageCount - 1) ? lastPaint : currentPaint;
            }
            // Fill the rect
            canvas.drawRect(tabRect, activePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate total size (width) we need
        float totalTabWidth = pageCount * (tabWidth + tabSpacing) - tabSpacing;
        // With zero pages the tab term is -tabSpacing, so the desired width falls below the
        // padding sum.
        int desiredWidth = (int) totalTabWidth + getPaddingLeft() + getPaddingRight();

        // Use resolveSize to let the spec clip if it needs to
        int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);

        // Same for height, except it's good to just set the height as small as possible
        int minHeight = ((int) tabHeight + getPaddingTop() + getPaddingBottom());
        int measuredHeight = resolveSize(minHeight, heightMeasureSpec);

        // Set the measurement of the view
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateLayout();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Update the selected page
     *
     * @param page Item index of the selected page
     */
    public void setCurrentPage(int page) {
        // Only redraws; the measured width is not recomputed here, nor in setPageCount.
        currentPage = page;
        invalidate();
        updateLayout();
    }

    /**
     * Page selections are not reported; the listener is ignored.
     *
     * @param listener ignored
     */
    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
    }

    /**
     * Set the page count in the adapter
     *
     * @param count Number of pages
     */
    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    /**
     * One rectangle is reused by every onDraw call instead of being allocated per frame.
     */
    private RectF tabRect = new RectF();

    private void updateLayout() {

    }


}
