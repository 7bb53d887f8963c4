/*
 * Extends ViewPager so that touch handling reaches ViewPager only while enabled is true. Since
 * enabled starts false, both touch methods return false, swipes never change the page, and pages
 * change only from code.
 */
package com.zenrelix.wizards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager
{
    // We do not allow swipe for this app
    private boolean enabled = false;

    public NonSwipeableViewPager(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event)
    {
        if (this.enabled)
        {
            return super.onInterceptTouchEvent(event);
        }

        // Returning false leaves the touch with the child views instead of letting the pager take
        // it as a drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        return this.enabled ? super.onTouchEvent(event) : false;
    }

    public void setSwipeable(boolean enabled)
    {
    }
}
