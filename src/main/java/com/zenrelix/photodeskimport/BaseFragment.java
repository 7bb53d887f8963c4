package com.zenrelix.photodeskimport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.R;

/**
 * Base of the import picker's panes: a view built by the subclass in rootView, an adapter over its
 * items, and a multi-select mode.
 */
public abstract class BaseFragment<T> extends Fragment {
    ViewGroup rootView;
    ArrayAdapter<T> adapter;
    /**
     * 1 wraps rootView in a frame that can take a cover view over it.
     */
    int layoutMode = 0;
    /**
     * False while the pane is covered; clicks are then ignored.
     */
    boolean active = true;
    boolean selectMode = false;
    private boolean detailVisible = false;

    /**
     * 0 simple, 1 list, 2 grid for folder panes; 0 for the content grid.
     */
    public abstract int getMode();

    public abstract int countSelected();

    public abstract void clearSelection();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutMode != 1) {
            return rootView;
        }
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(rootView);
        return frame;
    }

    public ArrayAdapter<T> getAdapter() {
        return adapter;
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void refreshView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isDetailVisible() {
        return detailVisible;
    }

    public void setDetailVisible(boolean visible) {
        detailVisible = visible;
    }

    /**
     * Starts multi-select; the detail pane no longer follows the current item.
     */
    public void resetDetail() {
        selectMode = true;
    }

    public void restoreSelection() {
        selectMode = false;
        refreshView();
    }

    /**
     * Multi-select ends with its last selected item.
     */
    public void updateSelectionState() {
        if (selectMode && countSelected() == 0) {
            restoreSelection();
        }
    }

    public void setViewsEnabled(boolean enabled) {
        active = enabled;
    }

    /**
     * Visible means uncovered: the pane takes clicks again.
     */
    public void setCoverVisible(boolean visible) {
        setViewsEnabled(visible);
    }

    /**
     * A dimming view over the pane that swallows touches.
     */
    public View createCoverView(ViewGroup parent) {
        View cover = new View(parent.getContext());
        cover.setId(R.id.cover_view_id);
        cover.setBackgroundResource(R.color.import_cover);
        cover.setClickable(true);
        return cover;
    }
}
