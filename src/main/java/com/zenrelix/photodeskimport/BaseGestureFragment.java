/*
 * Base for the photo-import panes: it attaches itself as touch listener to a view chosen by a
 * subclass and passes each touch event to a lazily built GestureDetector. A subclass must call
 * setTouchView before this class's onCreateView runs, because the listener is attached only there.
 * It also looks up the sibling content and folder panes by container id so a pane can ask the
 * other about its state.
 */
package com.zenrelix.photodeskimport;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zenrelix.vault.R;

public abstract class BaseGestureFragment<T> extends BaseFragment<T> implements View.OnTouchListener {
    private ViewGroup touchView;
    private GestureDetector gestureDetector = null;
    private boolean gestureEnabled = false;
    boolean touchActive = false;

    /**
     * Builds the detector once; later calls return early, so all touches share one instance.
     */
    private void initGestureDetector() {
        if (gestureDetector != null) {
            return;
        }
        // Each callback in this listener returns false or does nothing, so none of them claims an
        // event by itself.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {

                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {}

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });
    }

    /**
     * Looks up the fragment held in the content container and casts it; null while this fragment
     * has no fragment manager.
     */
    public ContentFragment getContentFragment() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            return (ContentFragment) manager.findFragmentById(R.id.contentView);
        }
        return null;
    }

    public FolderListFragment getFolderFragment() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            return (FolderListFragment) manager.findFragmentById(R.id.folderView);
        }
        return null;
    }

    /**
     * Builds the detector on first use, so onTouch works even if nothing set it up earlier.
     */
    public GestureDetector getGestureDetector() {
        if (gestureDetector == null) {
            initGestureDetector();
        }

        return gestureDetector;
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    public void setTouchView(ViewGroup parent) {
        touchView = parent;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // When no touch view was set, no listener is attached and onTouch is never called through
        // this path.
        if (touchView != null) {
            touchView.setOnTouchListener(this);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // A true result means the detector consumed the event; otherwise false lets the view run
        // its normal handling, such as clicks and scrolling.
        if (getGestureDetector().onTouchEvent(event)) {
            return true;
        }

        return false;
    }
}
