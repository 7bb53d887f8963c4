/*
 * Shows the media folders as a grid in single-choice mode, so the selected folder stays checked.
 * onCreateView wires the item, long-click and touch listeners, builds a FolderAdapter over
 * getMediaFolders and completes the base setup. onViewCreated then hides the activity's progress
 * spinner. Selecting, restoring and scrolling forward the base-class position to the GridView's
 * checked item, and disabling choice mode switches the grid to CHOICE_MODE_NONE.
 */
package com.zenrelix.photodesk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

@SuppressLint("NewApi")
public class FolderGridFragment extends BaseFolderFragment {
    GridView gridView;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the folder grid layout.
        rootView = (ViewGroup) inflater.inflate(R.layout.folder_large_grid_view, null);

        gridView = (GridView) rootView.findViewById(R.id.gVGrid);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnTouchListener(this);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        setTouchContainer(gridView);

        setupAdapter();
        finishViewSetup();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Disable progress spinner
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupAdapter() {
        Activity activity = getActivity();
        // Nothing is built while the fragment is detached or its activity is finishing. A null
        // folder list is reported to CrashLogger and, like a failed adapter construction, leaves
        // the previous adapter in place.
        if (!isAdded() || (activity == null) || activity.isFinishing()) {
            return;
        }
        FolderAdapter folderAdapter = null;
        if (getMediaFolders() == null) {
            // Report the missing folder list
            CrashLogger.recordException(new NullPointerException("getMediaFolders() is null"));
            return;
        }

        try {
            folderAdapter = new FolderAdapter(activity, R.layout.folder_large_grid_item, getMediaFolders());
        } catch (Exception ex) {
            Log.e("FolderFragment", "setAdapter err", ex);
            CrashLogger.recordException(ex);
            return;
        }

        adapter = folderAdapter;

        // Called before the grid exists, this only stores the adapter.
        if (gridView != null) {
            gridView.setAdapter(folderAdapter);
        }
    }

    @Override
    public void restoreSelection() {
        // Single choice is restored first because disableChoiceMode may have set CHOICE_MODE_NONE,
        // under which setItemChecked has no effect.
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setItemChecked(selectedPosition, true);
        super.restoreSelection();
    }

    @Override
    void selectItem(int position) {
        super.selectItem(position);

        gridView.setItemChecked(position, true);
    }

    @Override
    public void scrollToPosition(int position) {
        // Positions past the end are ignored; negative positions are passed through to
        // setSelection.
        if (position >= gridView.getCount()) {
            // no such index
            return;
        }

        gridView.setSelection(position);
    }

    @Override
    public void disableChoiceMode() {
        super.disableChoiceMode();
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
    }

    @Override
    public int getColumnCount() {
        // A fixed value reported to the base class, independent of the columns the grid layout
        // actually uses.
        return 2;
    }
}
