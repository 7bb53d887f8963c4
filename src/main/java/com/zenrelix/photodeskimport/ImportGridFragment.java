/*
 * Shows a folder's media as a thumbnail grid and handles opening items, long-press multi-selection
 * and touch feedback. onCreateView reads the folder from the arguments, fills a ContentAdapter
 * from FolderStore, and posts a slide-in layout animation. A global layout listener recomputes the
 * column count and thumbnail size whenever the grid's width changes. The animating flag, set while
 * a non-fade layout animation runs, blocks item clicks. A touch handler resets scaled thumbnails
 * when a press ends or drifts. changeFolder reloads the adapter from the content resolver for a
 * different folder id.
 */
package com.zenrelix.photodeskimport;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.photodesk.view.FastScrollView;
import com.zenrelix.photodeskimport.view.GridContentItemView;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import app.thumbs.BitmapUtils;
import app.thumbs.ThumbConfig;
import folders.FolderStore;

import java.util.ArrayList;

public class ImportGridFragment extends ContentFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Created in onCreateView; the layout and animation code assumes it is non-null.
     */
    private GridView gridView;
    FastScrollView fastScrollView;
    /**
     * Pixel size of one thumbnail from resources; together with thumbSpacing it sets how many
     * columns fit.
     */
    private int thumbWidth;
    private int thumbSpacing;
    /**
     * True from the start to the end of a non-fade layout animation; onItemClick ignores taps
     * while it is set.
     */
    private boolean animating;
    private View selectedView;
    /**
     * One-shot flag: while true, the next item click is swallowed and the flag is cleared.
     */
    boolean skipNextClick = false;
    /**
     * Alpha from 1 to 1 with duration 0, an instant no-op animation; startLayoutAnimation compares
     * against it to tell it apart from real animations.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(1, 1);
    private float downX = 0;
    private float downY = 0;
    /**
     * False between a press and the first reset, so a drifting finger resets the scales only once
     * per gesture.
     */
    private boolean touchIdle = true;
    /**
     * Slides each cell in from one parent-width to the left over 500 ms, staggered by the grid
     * controller.
     */
    public class LayoutAnimationRunnable implements Runnable {
        @Override
        public void run() {
            Animation animation;
            animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f );

            animation.setDuration(500);
            startLayoutAnimation(animation);
        }
    }

    /**
     * Assumes every grid child is a RelativeLayout holding a GridContentItemView with id iVImage;
     * only views that report isScaled are put back to 1.0, and touchIdle goes true so later moves
     * skip the reset.
     */
    private void resetImageScales() {
        touchIdle = true;
        for (int i=0;i<gridView.getChildCount();i++) {
            RelativeLayout cell = (RelativeLayout)gridView.getChildAt(i);
            GridContentItemView imageView =
                    (GridContentItemView)cell.findViewById(R.id.iVImage);
            if (imageView.isScaled()) {
                imageView.setViewScale(1.0f);
            }
        }
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void exitSelectionMode() {
        restoreSelection();
        updateActionMode();
    }

    /**
     * Positions at or past the item count are ignored; otherwise setSelection scrolls the grid
     * there.
     */
    @Override
    public void selectPosition(int position) {
        if (position >= getItemCount()) {
            return;
        }
        gridView.setSelection(position);
    }

    @Override
    public void changeFolder(int newFolderId) {
        // The same folder reloads nothing.
        if (newFolderId == folder.getId()) {
            return;
        }
        // Replaces the adapter contents with the new folder's media, in the order BitmapUtils
        // returns, refreshes, and only then lets the parent switch folders.
        adapter.clear();
        ArrayList<MediaItem> mediaItems =
                BitmapUtils.loadMediaItems(newFolderId, getActivity().getContentResolver());
        for (int i=0;i<mediaItems.size();i++) {
            adapter.add(mediaItems.get(i));
        }
        refreshView();
        super.changeFolder(newFolderId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource dimensions are read once here, before onCreateView, so the layout listener
        // always has them.
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.thumb_width);
        thumbSpacing = getResources().getDimensionPixelSize(R.dimen.content_thumb_spacing);
        fadeAnimation.setDuration(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.content_grid_view_import, null);
        fastScrollView = (FastScrollView) rootView.findViewById(R.id.FSIndexer);
        gridView = (GridView) rootView.findViewById(R.id.gVImages);
        // The layout listener is attached before the folder check, so it also runs for a fragment
        // without a folder; that path skips setupAdapter and the parent's onCreateView.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnTouchListener(this);
        gridView.setOnScrollListener(scrollListener);
        folder = getArguments().getParcelable("folder");
        if (folder == null) {
            return rootView;
        }
        initFolder();
        setupAdapter();
        // Posted rather than run directly, so the slide starts after the current main-thread work,
        // once the view has been returned and attached.
        Handler handler = new Handler();
        handler.post(new LayoutAnimationRunnable());
        getGestureDetector().setOnDoubleTapListener(doubleTapListener);
        updateActionMode();
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Forwards scroll events to the fast-scroll indexer when present and tracks whether a fling is
     * in progress in the inherited flinging flag.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (null != fastScrollView) {
                fastScrollView.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (null != fastScrollView) {
                fastScrollView.onScrollStateChanged(view, scrollState);
            }

            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    flinging = false;
                    break;
                case SCROLL_STATE_FLING:
                    flinging = true;
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Removes the layout listener before the view goes away, so it does not fire for a grid
        // that is no longer shown.
        removeLayoutListener();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Checks in order: a running animation or negative position, an enabled gesture, the
        // one-shot skip flag, a null item, then the parent's handleItemClick; any of these ends
        // the click.
        if (animating || (position < 0)) {
            return;
        }

        if (isGestureEnabled()) {
            return;
        }

        if (skipNextClick) {
            skipNextClick = false;
            return;
        }

        MediaItem item = adapter.getItem(position);
        if (null == item) {
            return;
        }

        if (handleItemClick(item)) {
            return;
        }

        if (selectMode) {
            // Deselecting scans the adapter from the start and stops at the first selected item;
            // if none remain, selection mode ends. Selecting never changes the mode.
            if (item.isSelected()) {
                item.setSelected(false);
                int count = adapter.getCount();
                boolean noneSelected = true;
                for(int i=0;i<count;i++) {
                    if (adapter.getItem(i).isSelected()) {
                        noneSelected = false;
                        break;
                    }
                }
                if (noneSelected) {
                    exitSelectionMode();
                }
            } else {
                item.setSelected(true);
            }
            updateSelectionCount();
            refreshView();
        } else {
            // Type 0 opens the built-in viewer at this position, type 1 hands the media Uri to an
            // external player, other types do nothing.
            if (item.getMediaType() == 0) {
                openViewer(folder.getId(), position);
            } else if (item.getMediaType() == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Hands the item's original Uri to an external viewer with the fixed MIME type
                // video/avi.
                intent.setDataAndType(item.originalUri, "video/avi");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 2 start the instant fade, which leaves cells fully opaque and, per
        // the listener, does not set animating.
        if ((0 == requestCode) ||
                (2 == requestCode)) {
            startLayoutAnimation(fadeAnimation);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null animation does nothing. If the grid already has a layout animation, a new one starts
     * only when the current one is not the instant fade. So once the fade is installed, later
     * calls leave the grid as it is. With no layout animation yet, the given one always starts.
     * Either way cells are staggered by a 0.2 gap factor on both columns and rows.
     */
    public void startLayoutAnimation(Animation animation) {
        if (null != animation) {
            Animation currentAnimation = null;
            if (null != gridView.getLayoutAnimation()) {
                currentAnimation = gridView.getLayoutAnimation().getAnimation();
                if (!currentAnimation.equals(fadeAnimation)) {
                    gridView.setLayoutAnimationListener(layoutAnimationListener);
                    float gapFactor = 0.2f;
                    GridLayoutAnimationController controller = new GridLayoutAnimationController(animation,gapFactor, gapFactor);
                    gridView.setLayoutAnimation(controller);
                    gridView.startLayoutAnimation();
                }
            } else { // no layout animation set yet, start this one
                gridView.setLayoutAnimationListener(layoutAnimationListener);
                float gapFactor = 0.2f;
                GridLayoutAnimationController controller = new GridLayoutAnimationController(animation,gapFactor, gapFactor);
                gridView.setLayoutAnimation(controller);
                gridView.startLayoutAnimation();
            }
        }
    }

    /**
     * Drives the animating flag that onItemClick checks, so taps are ignored while cells are still
     * moving.
     */
    Animation.AnimationListener layoutAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (animation.equals(fadeAnimation)) {
                // the instant fade does not block clicks
            } else {
                animating = true;
            }
        }
    };

    /**
     * The adapter's items come from the shared FolderStore, not from the folder argument; the grid
     * becomes the touch view before the adapter is set.
     */
    public void setupAdapter() {
        setTouchView(gridView);
        adapter = new ContentFragment.ContentAdapter(getActivity(),
                R.layout.content_grid_item_import,
                FolderStore.getInstance().getItems());
        gridView.setAdapter(adapter);
    }

    public void removeLayoutListener() {
        // Removing a listener from a dead ViewTreeObserver throws, hence the isAlive check.
        ViewTreeObserver viewTreeObserver = gridView.getViewTreeObserver();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
        }
    }

    /**
     * On every layout pass this picks the column count: 2 for a phone in portrait, otherwise the
     * grid width divided by one thumb plus its spacing, using integer division. If reading
     * resources fails, the exception is logged and the width-based count is used. An unchanged
     * count returns early. For example, a width of 1080 with thumb 300 and spacing 10 gives
     * 1080/310 = 3 columns, each 1080/3 - 10 = 350 px wide.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int numColumns;
                    try {
                        Resources resources = VaultApp.getInstance().getResources();
                        boolean isTablet = resources.getBoolean(R.bool.sw600dp);
                        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isTablet) {
                            numColumns = 2;
                        } else {
                            numColumns = (int) Math.floor(gridView.getWidth() / (thumbWidth + thumbSpacing));
                        }
                    } catch (Exception ex) {
                        CrashLogger.recordException(ex);
                        numColumns = (int) Math.floor(gridView.getWidth() / (thumbWidth + thumbSpacing));
                    }
                    if (numColumns == getColumnCount()) {
                        return;
                    }
                    // A grid narrower than one thumb plus spacing yields 0 columns, which falls
                    // back to 2.
                    if (numColumns == 0) {
                        numColumns = 2;
                    }
                    float thumbNailWidth = ThumbConfig.getThumbCropWidth();
                    float thumbNailHeight = ThumbConfig.getThumbCropHeight();
                    float columnWidth = ((float) (gridView.getWidth() / numColumns) - thumbSpacing);
                    gridView.setNumColumns(numColumns);
                    gridView.setColumnWidth((int) columnWidth);
                    setColumnCount(numColumns);

                    // keep the thumbnail aspect ratio for the new column width
                    float thumbHeight = thumbNailHeight * columnWidth / thumbNailWidth;
                    // A fragment without a folder has no adapter.
                    if (adapter != null) {
                        ((ContentFragment.ContentAdapter) adapter).setThumbnailSize((int) thumbHeight, (int) columnWidth);
                    }
                }
            };


    /**
     * Can be called before onCreateView, when gridView is still null.
     */
    @Override
    public void setViewsEnabled(boolean set) {
        if (null != gridView) {
            gridView.setEnabled(set);
        }
        super.setViewsEnabled(set);
    }

    /**
     * Every callback returns false, so double taps and confirmed single taps are never consumed
     * here and reach the grid as normal touches.
     */
    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;

        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Returning true consumes the long press; outside selection mode, a long press on an
        // unselected item enters selection mode with that item selected and remembers its view.
        // When busy or while a gesture is enabled, false lets the event pass on.
        if (!isBusy() && !isGestureEnabled()) {
            if (!selectMode) {
                MediaItem item = adapter.getItem(position);
                if (null != item && !item.isSelected()) {
                    startSelectionMode();
                    item.setSelected(true);
                    updateActionMode();
                    this.selectedView = v;
                }
                updateSelectionCount();
            }
            refreshView();

            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Up and cancel always reset scaled thumbnails. A move resets them once the finger is more
        // than 10 px from the press point on either axis, and only while touchIdle is false.
        switch (event.getAction()) {

            case MotionEvent.ACTION_CANCEL:
                resetImageScales();

                break;

            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touchIdle = false;
                break;

            case MotionEvent.ACTION_UP:
                resetImageScales();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!touchIdle) {
                    if (Math.abs(downX - event.getX()) > 10 || Math.abs(downY - event.getY()) > 10) {
                        resetImageScales();
                    }
                }
                break;

            default:
                break;
        }

        // In multi-select, the remembered long-press view is cleared on up, move or cancel; every
        // event then goes to the parent's onTouch.
        if (isMultiSelectActive()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    selectedView = null;// clear view
                    break;
            }
        }
        return super.onTouch(v, event);
    }

}
