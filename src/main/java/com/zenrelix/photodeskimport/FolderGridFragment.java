/*
 * Shows the folders as a single-choice grid, built on FolderListFragment's list behaviour.
 * onCreateView wires the GridView and fills it with a FolderAdapter over loadFoldersIfNeeded(). It
 * then scrolls to the current item, records folder view mode 2 in ViewTracker and hands off to the
 * parent's onCreateView.
 */
package com.zenrelix.photodeskimport;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenrelix.vault.R;
import config.ViewTracker;

public class FolderGridFragment extends FolderListFragment {

    GridView gridView;

    /**
     * Returns 2, the same value passed to ViewTracker.setFolderViewMode when the view is built.
     */
    @Override
    public int getMode() {
        return 2;
    }

    /**
     * Numbers at or past the adapter count are ignored; otherwise setSelection scrolls the grid to
     * that folder.
     */
    @Override
    public void showItem(int number) {
        if (number >= gridView.getCount()) {
            return;
        }

        gridView.setSelection(number);
    }

    /**
     * Runs the shared selection logic first, then checks the cell; with CHOICE_MODE_SINGLE any
     * previously checked cell is unchecked.
     */
    @SuppressLint("NewApi")
    @Override
    void selectAndShow(int position) {
        super.selectAndShow(position);
        gridView.setItemChecked(position, true);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // gridView must be found and wired before setupAdapter and showCurrentItem, since both use
        // it; the parent's onCreateView runs last, with rootView already set.
        rootView = (ViewGroup) inflater.inflate(R.layout.folder_large_grid_view, null);
        gridView = (GridView) rootView.findViewById(R.id.gVGrid);
        gridView.setOnItemClickListener(this);
        gridView.setOnTouchListener(this);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // A cache color hint of 0 means transparent.
        gridView.setCacheColorHint(0);
        setTouchView(gridView);
        setupAdapter();

        showCurrentItem();

        ViewTracker.setFolderViewMode(2);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressLint("NewApi")
    public void setupAdapter() {

        adapter = new FolderListFragment.FolderAdapter(
                getActivity(), R.layout.folder_large_grid_item_import, loadFoldersIfNeeded());
        gridView.setAdapter(adapter);
    }

}
