package com.zenrelix.photodesk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Full-screen image that zooms with a pinch (up to 4x), pans while zoomed and resets on a
 * double tap. Videos and animations (the video flag) are not zoomed.
 */
public class ViewTouchImage extends AppCompatImageView {
    private boolean videoFlag = false;
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float lastX;
    private float lastY;

    public ViewTouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(1f);
                return true;
            }
        });
    }

    public void setVideoFlag(boolean videoFlag) {
        this.videoFlag = videoFlag;
        if (videoFlag) {
            setZoom(1f);
        }
    }

    private void setZoom(float zoom) {
        scale = Math.max(1f, Math.min(4f, zoom));
        setScaleX(scale);
        setScaleY(scale);
        if (scale == 1f) {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!videoFlag) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Panning uses screen coordinates, which do not move with the zoomed view.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && event.getPointerCount() == 1) {
                float maxX = getWidth() * (scale - 1) / 2;
                float maxY = getHeight() * (scale - 1) / 2;
                setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + event.getRawX() - lastX)));
                setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + event.getRawY() - lastY)));
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            // While zoomed the pager must not take the drag as a page swipe.
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        return super.onTouchEvent(event);
    }
}
