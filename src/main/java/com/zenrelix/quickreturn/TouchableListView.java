/*
 * ListView that reports the start and end of each touch gesture to an optional listener and then
 * lets the list handle the event as usual.
 */
package com.zenrelix.quickreturn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchableListView extends ListView {

    public interface TouchCallbacks {
        void onUp();
        void onDown();
    }

    /**
     * Null means no reports are sent; setCallbacks can replace or clear it at any time.
     */
    private TouchCallbacks callbacks;

    public TouchableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            // The masked action ignores pointer-index bits, and a cancelled gesture is reported
            // through onUp just like a lift.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    callbacks.onDown();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    callbacks.onUp();
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setCallbacks(TouchCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
