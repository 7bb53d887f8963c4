package com.zenrelix.photodesk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cache.BitmapMemoryCache;
import io.MediaLoaderUtils;
import io.NamedThreadFactory;
import media.MediaRef;

/**
 * Base of the folder and content panes of the gallery. Subclasses inflate rootView and build the
 * adapter in onCreateView before calling super, which returns rootView.
 */
public abstract class BaseListFragment<T> extends Fragment {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, as MediaLoaderUtils' fallback decode shares ThumbConfig's decode options.
     */
    private static final ExecutorService thumbLoader = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("VaultThumbs", Process.THREAD_PRIORITY_BACKGROUND));
    ViewGroup rootView;
    ArrayAdapter<T> adapter;
    boolean showFiles = false;
    private boolean enabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setEnabledState(true);
    }

    public abstract void setupAdapter();

    public abstract boolean isSelectionMode();

    public abstract void clearSelection();

    public abstract ArrayList<MediaRef> getSelectedItems();

    /**
     * The folder the pane shows or has current.
     */
    public abstract FolderItem getFolder();

    public abstract void startSlideshow();

    /**
     * Shows the selection toolbar that matches the current selection.
     */
    abstract void updateCab();

    /**
     * Busy while disabled, e.g. between opening the viewer and coming back.
     */
    public boolean isBusy() {
        return !enabled;
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Redraws the rows, so a single-choice highlight is dropped while items are multi-selected.
     */
    public void disableChoiceMode() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Whether the folder pane opens its current folder in the content pane once it is shown.
     */
    public void setShowFiles(boolean showFiles) {
        this.showFiles = showFiles;
    }

    /**
     * Shows the item's thumbnail from the memory cache, or makes it in the background. The view's
     * tag holds the key of the item it shows, so a recycled view ignores late results.
     */
    static void bindThumbnail(final ImageView view, final MediaItem item) {
        final long key = item.getCacheKey();
        view.setTag(key);
        Bitmap bitmap = BitmapMemoryCache.getInstance().getBitmap(key);
        view.setImageBitmap(bitmap);
        if (bitmap != null) {
            return;
        }
        thumbLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumbnail = MediaLoaderUtils.loadThumbnail(item);
                BitmapMemoryCache.getInstance().put(key, thumbnail);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Long.valueOf(key).equals(view.getTag())) {
                            view.setImageBitmap(thumbnail);
                        }
                    }
                });
            }
        });
    }
}
