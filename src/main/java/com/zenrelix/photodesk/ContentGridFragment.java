/*
 * Shows the media items of one folder, passed as the "folder" argument, in a GridView whose
 * ContentAdapter is built over the MediaLibrary singleton's item list. onCreateView wires the
 * grid's click, long-click, touch and scroll listeners and adds a global-layout listener; each
 * layout pass that changes the column count makes that listener recompute the column width and
 * thumbnail size. onDestroyView removes the layout listener. A tap either toggles an item's
 * selection while in selection mode or opens the item, and a long press starts selection mode.
 * After creation a slide-in layout animation is posted, and while any layout animation other than
 * the fade runs, the animating flag makes taps ignored.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.photodesk.view.FastScrollView;
import com.zenrelix.photodeskimport.view.GridContentItemView;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import app.util2.FileUriHelper;
import app.thumbs.ThumbConfig;
import media.MediaLibrary;

import java.io.File;

public class ContentGridFragment extends BaseContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    FastScrollView fastScrollView;
    private GridView gridView;
    /**
     * Set true by layoutAnimationListener when a layout animation other than fadeAnimation starts
     * and cleared when any ends; onItemClick returns early while it is true.
     */
    private boolean animating;
    /**
     * Pixel size read once in onCreate; together with thumbSpacing it gives the per-column width
     * that columnLayoutListener divides into the grid width.
     */
    private int thumbWidth;
    private int thumbSpacing;
    TextView emptyView;
    Button backButton;
    /**
     * When true, the next onItemClick is swallowed and the flag is reset to false.
     */
    boolean skipNextClick = false;

    /**
     * Alpha 1 to 1, and onCreate sets its duration to 0, so playing it changes nothing visible.
     * playLayoutAnimation returns early whenever the grid's current controller wraps this
     * animation, and layoutAnimationListener never sets animating for it.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(1, 1);


    @Override
    public void setupAdapter() {
        setTouchContainer(gridView);
        // The adapter reads MediaLibrary's current items rather than anything taken from folder in
        // this method. onCreateView calls it only after prepareFolder and only when a folder
        // argument exists.
        adapter = new BaseContentFragment.ContentAdapter(getActivity(), R.layout.content_grid_item, MediaLibrary.getInstance().getItems());
        gridView.setAdapter(adapter);
    }

    @Override
    public int getLayoutType() {
        return 0;
    }

    @Override
    public void setEnabledState(boolean enabled) {
        if (gridView != null) {
            gridView.setEnabled(enabled);
        }
        super.setEnabledState(enabled);
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        // The empty message and the back button are always shown or hidden together.
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both dimensions are resolved to pixels here, before onCreateView, so
        // columnLayoutListener can use them on the first layout pass.
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.thumb_width);
        thumbSpacing = getResources().getDimensionPixelSize(R.dimen.content_thumb_spacing);
        fadeAnimation.setDuration(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the content grid layout.
        rootView = (ViewGroup) inflater.inflate(R.layout.content_grid_view, null);
        fastScrollView = rootView.findViewById(R.id.FSIndexer);
        gridView = rootView.findViewById(R.id.gVImages);

        // This listener fires on every global layout of the grid until removeLayoutListener runs
        // in onDestroyView.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(columnLayoutListener);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnTouchListener(this);
        gridView.setOnScrollListener(scrollListener);
        emptyView = (TextView) rootView.findViewById(R.id.tVEmpty);
        emptyView.setVisibility(View.GONE);
        backButton = (Button) rootView.findViewById(R.id.back_button);
        backButton.setVisibility(View.GONE);

        // folder to show
        Bundle args = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // Bundle, though the "folder" entry in it may be absent.
        folder = args.getParcelable("folder");

        // This early return skips prepareFolder, setupAdapter, the slide-in and the super call, so
        // adapter stays null for a fragment opened without a folder.
        if (folder == null) {
            // no data
            return rootView;
        }

        prepareFolder();
        setupAdapter();

        // The empty message and the back button appear only when the library holds no items and
        // MainActivity.hasFolderPanel is set; only in that case does the back button get its click
        // listener.
        if ((MediaLibrary.getInstance().getItemCount() == 0) && (MainActivity.hasFolderPanel)) {
            emptyView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(backClickListener);
        }
        // Posting defers the slide-in until after onCreateView has returned, so the animation
        // applies to the grid once it is attached.
        new Handler().post(new SlideInRunnable());
        getGestureDetector().setOnDoubleTapListener(doubleTapListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private class SlideInRunnable implements Runnable {
        public void run() {
            // Moves from one parent width to the left (-1.0 relative to parent) to its resting x
            // position with no vertical motion; at 500 ms and the controller's 0.2 delay, each
            // step in the grid starts about 100 ms after the previous one.
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            slideIn.setDuration(500);
            playLayoutAnimation(slideIn);
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, while gridView and its observer are still reachable.
        removeLayoutListener();
        super.onDestroyView();
    }


    /**
     * Toggles between the content container and the folder panel through MainActivity.instance. It
     * does nothing if either fragment is missing or busy, or if either container view is not
     * found.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            BaseListFragment contentFragment = MainActivity.instance.getContentFragment();
            if ((contentFragment == null) || contentFragment.isBusy()) {
                return;
            }

            BaseFolderFragment folderFragment = MainActivity.instance.getFolderFragment();
            if ((folderFragment == null) || folderFragment.isBusy()) {
                return;
            }

            Activity activity = MainActivity.instance;
            ViewGroup contentView = (ViewGroup) activity.findViewById(R.id.contentView);
            View folderView = activity.findViewById(R.id.folderView);
            if ((folderView == null) || (contentView == null)) {
                return;
            }


            // A hidden content container is reset and shown, with the folder fragment put back to
            // its default view mode. A visible one is cleared and hidden, the folder view is shown
            // in view mode 2, and hasFolderPanel is set so later empty folders show the back
            // button again.
            if (contentView.getVisibility() != View.VISIBLE) {
                // opening content view
                folderFragment.setViewMode(folderFragment.getDefaultViewMode());
                contentView.removeAllViews();
                contentView.setVisibility(View.VISIBLE);
            } else if (contentView.getVisibility() == View.VISIBLE) {
                // opening folders view
                contentView.setVisibility(View.GONE);
                contentView.removeAllViews();

                folderView.setVisibility(View.VISIBLE);

                folderFragment.setViewMode(2);

                MainActivity.hasFolderPanel = true;

            }
        }
    };

    /**
     * Forwards every scroll event to the fast-scroll indexer when present and keeps the inherited
     * isFlinging flag: set on fling, cleared on idle, left as is during a touch scroll.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (fastScrollView != null) {
                fastScrollView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (fastScrollView != null) {
                fastScrollView.onScrollStateChanged(view, scrollState);
            }
            switch (scrollState) {
                case SCROLL_STATE_FLING:
                    isFlinging = true;
                    break;
                case SCROLL_STATE_IDLE:
                    isFlinging = false;
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 2 play the zero-duration fadeAnimation as the grid's layout
        // animation before the result reaches the base class.
        if (requestCode == 0 || requestCode == 2) {
            playLayoutAnimation(fadeAnimation);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The guards run in order: a layout animation in progress, a negative position, a busy
        // fragment, a pending skipNextClick, a null item, and finally the inherited
        // consumeItemClick hook; any one of them ends the tap.
        if (animating) {
            return;
        }
        if (position < 0) {
            return;
        }

        if (isBusy()) {
            return;
        }

        if (skipNextClick) {
            skipNextClick = false;
            return;
        }

        MediaItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (consumeItemClick(item)) {
            return;
        }

        if (selectionMode) {
            // Select or unselect
            if (item.isSelected()) {
                // Mark as unselected
                item.setSelected(false);

                // Scans the adapter until it finds any still-selected item; if it finds none,
                // clearSelection ends the selection state and unselects and refreshes every item.
                int count = adapter.getCount();
                boolean noneSelected = true;
                for (int pos = 0; pos < count; pos++) {
                    MediaItem selectItem = adapter.getItem(pos);
                    if ((selectItem == null)) {
                        continue;
                    }
                    if (selectItem.isSelected()) {
                        noneSelected = false;
                        break;
                    }
                }
                if (noneSelected) {
                    clearSelection();
                }
            } else {
                // Mark as selected
                item.setSelected(true);
            }

            // Adjust Cab
            updateCab();

            // Set data
            refreshData();

        } else {

            // Media type 0 opens the in-app viewer at this grid position, type 1 is handed to an
            // external video player, and any other type does nothing.
            if (item.getMediaType() == 0) {
                openViewer(folder.getId(), position);
            } else if (item.getMediaType() == 1) {
                // video
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = null;

                if (Build.VERSION.SDK_INT >= 23) {
                    File file = new File(item.getPath());
                    data = FileUriHelper.getSafeUri(VaultApp.getInstance(),
                            "com.zenrelix.vault.fileprovider", file);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    data = Uri.parse("file://" + item.getPath());
                }

                // A null URI means no player is started at all.
                if (data != null) {
                    intent.setDataAndType(data, "video/*");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // If no activity claims the intent directly, it is retried through a
                        // chooser with an empty title, started in a new task.
                        Intent i = Intent.createChooser(intent, "");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Returning false while locked or busy leaves the long press unconsumed.
        if (isLocked()) {
            return false;
        }

        if (isBusy()) {
            return false;
        }

        // Outside selection mode a long press on an unselected item starts selection mode, selects
        // the item and turns off choice mode. updateCab runs even when the item was null or
        // already selected, and inside selection mode only refreshData runs.
        if (!selectionMode) {
            if (position < adapter.getCount()) {
                MediaItem item = adapter.getItem(position);
                if ((item != null) && !item.isSelected()) {
                    startSelectionMode();
                    item.setSelected(true);
                    disableChoiceMode();
                }
            }
            updateCab();
        }
        refreshData();

        // Returning true consumes the long press, so the grid does not also report it as a click.
        return true;
    }

    private float touchX = 0;
    private float touchY = 0;
    /**
     * Cleared on ACTION_DOWN and set again by resetChildScales, so scales are reset at most once
     * per gesture on movement.
     */
    private boolean touchReleased = true;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                touchY = event.getY();
                touchReleased = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!touchReleased) {
                    // Movement of more than 10 px on either axis from the down point resets the
                    // cell scales; for example, a down at (100, 100) and a move to (100, 111)
                    // gives 11 > 10 and resets them.
                    if ((Math.abs(touchX - event.getX()) > 10) ||
                            (Math.abs(touchY - event.getY()) > 10)) {
                        resetChildScales();
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                // Release and cancel always reset the scales, even if a move already did.
                resetChildScales();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                resetChildScales();
                break;
            }
        }

        // The base class still gets every event, and its return value decides whether the touch is
        // consumed.
        return super.onTouch(v, event);
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        // Walks every adapter position and unselects each non-null item before one refresh;
        // adapter must already exist.
        int count = adapter.getCount();
        for (int pos = 0; pos < count; pos++) {
            MediaItem selectItem = adapter.getItem(pos);
            if (selectItem != null) {
                // Mark as unselected
                selectItem.setSelected(false);
            }
        }
        refreshData();
    }

    public void playLayoutAnimation(Animation animation) {
        if (animation == null) {
            return;
        }

        // Once the grid holds a controller built on fadeAnimation, this returns early for every
        // later animation, the slide-in included.
        if ((gridView.getLayoutAnimation() != null) &&
                gridView.getLayoutAnimation().getAnimation().equals(fadeAnimation)) {
            return;
        }

        gridView.setLayoutAnimationListener(layoutAnimationListener);
        // Both delays are fractions of the animation's duration, so each column and row starts 0.2
        // of a duration after the previous one.
        GridLayoutAnimationController controller =
                new GridLayoutAnimationController(
                        animation, .2f, .2f);
        gridView.setLayoutAnimation(controller);
        gridView.startLayoutAnimation();

    }

    Animation.AnimationListener layoutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The fade never sets animating, so it never blocks taps; onAnimationEnd clears the
            // flag for any animation.
            if (!animation.equals(fadeAnimation)) {
                animating = true;
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public void removeLayoutListener() {
        ViewTreeObserver obs = gridView.getViewTreeObserver();
        // A ViewTreeObserver that is no longer alive throws IllegalStateException on removal, so
        // removal happens only on a live observer.
        if ((obs != null) && obs.isAlive()) {
            obs.removeGlobalOnLayoutListener(columnLayoutListener);
        }
    }

    @SuppressWarnings("deprecation")
    private ViewTreeObserver.OnGlobalLayoutListener columnLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Portrait on a screen without the sw600dp flag always gets 2 columns.
                    // Otherwise integer division of the grid width by thumbWidth plus thumbSpacing
                    // gives the count; for example, a width of 1080 with 200 and 16 gives 1080 /
                    // 216 = 5, and Math.floor has no effect on the int result.
                    int numOfCols = 0;

                    try {
                        // Two columns in portrait mode on phones
                        Context context = VaultApp.getInstance();
                        Resources resources = context.getResources();
                        boolean screenSizeLarge = resources.getBoolean(R.bool.sw600dp);
                        Configuration config = resources.getConfiguration();
                        if ((config.orientation == Configuration.ORIENTATION_PORTRAIT)
                                && !screenSizeLarge) {
                            numOfCols = 2;
                        } else {
                            // as many columns as fit into the grid width
                            numOfCols = (int) Math.floor(getGridView().getWidth() /
                                    (getThumbWidth() + getThumbSpacing()));
                        }
                    } catch (Exception e) {
                        // If reading resources fails, the exception is logged and the count falls
                        // back to the same width-based formula.
                        CrashLogger.recordException(e);
                        numOfCols = (int) Math.floor(getGridView().getWidth() /
                                (getThumbWidth() + getThumbSpacing()));

                    }

                    // Check if number of columns has been changed
                    if (numOfCols == getNumColumns()) {
                        // No change
                        return;
                    }

                    // A count of 0 comes from a grid narrower than one thumbnail plus spacing,
                    // such as a width of 0 before measuring; it becomes 2 so the division below
                    // never divides by zero.
                    if (numOfCols == 0) {
                        numOfCols = 2;
                    }

                    // Thumbnail height follows the ThumbConfig crop size. With a column width of 206 (1080 / 5 -
                    // 10) and an aspect of 4 by 3, the first size argument is 206 * 3 / 4 = 154.
                    float cropWidth = ThumbConfig.getThumbCropWidth();
                    float cropHeight = ThumbConfig.getThumbCropHeight();

                    // Each column gives up one spacing from its equal share of the width.
                    int colWidth = getGridView().getWidth() / numOfCols - getThumbSpacing();

                    // The height starts equal to the width; the crop aspect in the setThumbSize
                    // call then scales it.
                    int colHeight = colWidth;

                    getGridView().setNumColumns(numOfCols);
                    getGridView().setColumnWidth(colWidth);

                    // Storing the count is what the unchanged check above compares against on the
                    // next layout pass.
                    setNumColumns(numOfCols);
                    // A fragment opened with no folder has no adapter.
                    if (adapter != null) {
                        ((BaseContentFragment.ContentAdapter)
                                adapter).setThumbSize((int) ((colHeight * cropHeight / (cropWidth))), colWidth);
                    }
                }
            };

    private void resetChildScales()
    {
        touchReleased = true;
        for (int i = 0; i < gridView.getChildCount(); i++) {
            RelativeLayout cell = (RelativeLayout)gridView.getChildAt(i);
            GridContentItemView itemView = (GridContentItemView)cell.findViewById(R.id.iVImage);
            if (itemView.isScaled())
            {
                itemView.setViewScale(1f);
            }
        }
    }

    /**
     * Installed on the inherited gesture detector in onCreateView; each callback returns false, so
     * no tap or double tap is consumed here.
     */
    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private int getThumbWidth() {
        return thumbWidth;
    }

    private int getThumbSpacing() {
        return thumbSpacing;
    }

    private GridView getGridView() {
        return gridView;
    }
}
