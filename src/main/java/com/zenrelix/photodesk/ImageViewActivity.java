/*
 * Builds its item list from the intent's "media_items" or else from MediaLibrary, and shows one
 * ImageViewFragment per item in a ViewPager. Slideshow state is shared through
 * BaseContentFragment's static currentMode and backKeyPressed, which nextSlide checks on each
 * 3-second tick and stopSlideshow resets. FileActionHandler calls setProgressVisible(true) after
 * changing files, which posts refresh to rebuild the list and the pages. onDestroy stops the
 * slideshow so no tick runs after the activity is gone.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.R;

import java.io.File;
import java.util.ArrayList;

import media.MediaLibrary;

/**
 * Full-screen viewer: pages through the open folder's media (or a given list) with the
 * single-item toolbar. As a slideshow it moves on every 3 seconds until the end, a tap or back.
 */
public class ImageViewActivity extends FragmentActivity implements View.OnClickListener {
    public FolderItem currentFolder;
    private final ArrayList<MediaItem> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewPager viewPager;
    private FrameLayout toolbarLayout;
    private ProgressBar progressBar;
    private boolean slideshow;
    private PhotoDeskToolbar toolbar;

    /**
     * Opens the viewer in slideshow mode over the given images; an empty list opens nothing.
     */
    public static void startSlideshow(Activity activity, FolderItem folder, ArrayList<MediaItem> images) {
        if (activity == null || images.isEmpty()) {
            return;
        }
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra("folder", folder);
        intent.putParcelableArrayListExtra("media_items", images);
        intent.putExtra("slideshow", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_activity);
        Intent intent = getIntent();
        currentFolder = intent.getParcelableExtra("folder");
        ArrayList<MediaItem> given = intent.getParcelableArrayListExtra("media_items");
        // A list from the intent is used as given; otherwise the items MediaLibrary currently
        // holds.
        items.addAll(given != null ? given : MediaLibrary.getInstance().getItems());
        slideshow = intent.getBooleanExtra("slideshow", false);

        toolbarLayout = findViewById(R.id.toolbar_holder);
        progressBar = findViewById(R.id.progressBar);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return ImageViewFragment.newInstance(items.get(position));
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes every page rebuild after notifyDataSetChanged, so refresh
                // never leaves a page showing a removed item.
                return POSITION_NONE;
            }
        });
        // Starts without animation at the intent's "position", or at 0.
        viewPager.setCurrentItem(intent.getIntExtra("position", 0), false);

        toolbar = new PhotoDeskToolbar(this, 1);
        toolbar.inflateToolbar(5);

        if (slideshow) {
            // Mode 1 with backKeyPressed cleared lets nextSlide run; the toolbar stays hidden
            // until a tap.
            BaseContentFragment.currentMode = 1;
            BaseContentFragment.backKeyPressed = false;
            toolbarLayout.setVisibility(View.GONE);
            handler.postDelayed(nextSlide, 3000);
        }
    }

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            // Stops quietly when back was pressed or the mode changed elsewhere; no further tick
            // is posted.
            if (BaseContentFragment.backKeyPressed || BaseContentFragment.currentMode != 1) {
                return;
            }
            int next = viewPager.getCurrentItem() + 1;
            // Past the last item the viewer closes, e.g. with 4 items a tick at position 3 finds
            // next = 4 and finishes.
            if (next >= items.size()) {
                finish();
                return;
            }
            viewPager.setCurrentItem(next, true);
            // Reposts itself, so ticks continue every 3000 ms until a stop condition or
            // removeCallbacks.
            handler.postDelayed(this, 3000);
        }
    };

    private void stopSlideshow() {
        // Pending ticks are always removed; the shared mode is reset only when this was a
        // slideshow, so a plain viewer leaves it alone.
        handler.removeCallbacks(nextSlide);
        if (slideshow) {
            slideshow = false;
            BaseContentFragment.currentMode = 0;
        }
    }

    /**
     * A tap on the image ends a slideshow, else shows or hides the toolbar.
     */
    @Override
    public void onClick(View v) {
        // The first tap in a slideshow only stops it and shows the toolbar; later taps toggle the
        // toolbar.
        if (slideshow) {
            stopSlideshow();
            toolbarLayout.setVisibility(View.VISIBLE);
            return;
        }
        toolbarLayout.setVisibility(toolbarLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public MediaItem getCurrentItem() {
        int position = viewPager.getCurrentItem();
        // Null when the pager position lies outside the list.
        return position < items.size() ? items.get(position) : null;
    }

    public FrameLayout getToolbarLayout() {
        return toolbarLayout;
    }

    /**
     * Shown while the pages are read again after an operation on the current item.
     */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Posted so the reload runs on a later main-loop turn, after the caller's own work
            // returns.
            handler.post(this::refresh);
        }
    }

    /**
     * Reads the folder again (a slideshow keeps its list, minus files that have gone) and closes
     * when nothing is left.
     */
    private void refresh() {
        int position = viewPager.getCurrentItem();
        // With a given list or no folder, files that no longer exist are dropped, back to front so
        // indexes stay valid.
        if (getIntent().hasExtra("media_items") || currentFolder == null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!new File(items.get(i).getPath()).exists()) {
                    items.remove(i);
                }
            }
        } else {
            // Otherwise the folder is loaded again and the list replaced with MediaLibrary's
            // items.
            MediaLibrary.getInstance().load(currentFolder);
            items.clear();
            items.addAll(MediaLibrary.getInstance().getItems());
        }
        progressBar.setVisibility(View.GONE);
        // Nothing left to show closes the viewer.
        if (items.isEmpty()) {
            finish();
            return;
        }
        viewPager.getAdapter().notifyDataSetChanged();
        // The old position is clamped, e.g. at position 4 of 5 with the last file deleted, min(4,
        // 3) shows item 3.
        viewPager.setCurrentItem(Math.min(position, items.size() - 1), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStartingHandler startingHandler = ActivityStartingHandler.getInstance();
        // When AutoLockTimer reports that an unlock is needed and a start handler exists, the
        // handler is told about this start.
        if (AutoLockTimer.needsUnlock() && (startingHandler != null)) {
            startingHandler.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause with AutoLockTimer, which onResume then asks whether an unlock is
        // needed.
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks first so nextSlide never runs against a destroyed pager, and resets
        // the shared mode.
        stopSlideshow();
        toolbar.onDestroy();
        super.onDestroy();
    }
}
