/*
 * Adds touch routing and lookups of sibling fragments to BaseListFragment. A subclass names a
 * touch container with setTouchContainer before this class's onCreateView runs. onCreateView then
 * makes the fragment that container's touch listener, and onTouch passes each event to a
 * GestureDetector that is built on first use. getContentFragment and getFolderFragment find the
 * fragments held in the contentView and folderView containers through the fragment manager.
 */
package com.zenrelix.photodesk;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zenrelix.vault.R;

public abstract class GestureBaseFragment<T> extends BaseListFragment<T>
        implements View.OnTouchListener {
    private GestureDetector gestureDetector = null;
    private boolean inSelectionMode = false;
    private ViewGroup touchContainer;

    boolean hasSelection = false;

    private void initGestureDetector() {
        // The detector is built at most once per fragment, and later calls keep the first one.
        if (gestureDetector != null) {
            return;
        }
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });


    }

    public BaseContentFragment getContentFragment() {
        BaseContentFragment contentFragment = null;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // The casts expect whatever sits in these containers to extend the named base type; a
            // fragment of any other type throws ClassCastException.
            contentFragment = (BaseContentFragment) fragmentManager
                    .findFragmentById(R.id.contentView);
        }

        // The result is null when there is no fragment manager or when contentView holds no
        // fragment.
        return contentFragment;
    }

    public BaseFolderFragment getFolderFragment() {
        BaseFolderFragment folderFragment = null;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            folderFragment = (BaseFolderFragment) fragmentManager.findFragmentById(R.id.folderView);
        }

        return folderFragment;
    }

    public GestureDetector getGestureDetector() {

        // Create the detector lazily
        if (gestureDetector == null) {
            initGestureDetector();
        }
        return gestureDetector;
    }

    public boolean isInSelectionMode() {
        return inSelectionMode;
    }

    public void setTouchContainer(ViewGroup view) {
        // Container for touch events
        touchContainer = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is null if the subclass did not call setTouchContainer first, and then no listener
        // is attached here.
        if (touchContainer != null) {
            touchContainer.setOnTouchListener(this);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector reports the event as handled; a false result lets the
        // view's own onTouchEvent process it.
        return getGestureDetector().onTouchEvent(event);
    }
}
