/*
 * Shows media folders as a one-column, single-choice ListView, using the shared state kept by
 * BaseFolderFragment (rootView, adapter, selectedPosition). onCreateView wires up the list,
 * registers it as the touch container and builds the adapter before it hands off to the
 * superclass, whose onCreateView then attaches touch handling to that container. The selection,
 * choice-mode and scroll overrides copy the superclass's selection state onto the list's checked
 * row.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

public class FolderFragment extends BaseFolderFragment {
    /**
     * the view for list
     */
    ListView folderList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.folder_list_view, null);
        folderList = (ListView) rootView.findViewById(R.id.lVList);
        folderList.setOnItemClickListener(this);
        folderList.setOnTouchListener(this);
        folderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        folderList.setCacheColorHint(0);
        folderList.setOnItemLongClickListener(this);
        // This must run before super.onCreateView below, because GestureBaseFragment.onCreateView
        // reads the touch container to attach its listener.
        setTouchContainer(folderList);
        setupAdapter();
        finishViewSetup();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    void selectItem(int index) {
        super.selectItem(index);
        folderList.setItemChecked(index, true);
    }

    @Override
    public void disableChoiceMode() {
        super.disableChoiceMode();
        folderList.setChoiceMode(ListView.CHOICE_MODE_NONE);

    }

    @Override
    public void restoreSelection() {
        // The mode has to be single again before setItemChecked, which shows no check mark while
        // the mode is CHOICE_MODE_NONE.
        folderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        folderList.setItemChecked(selectedPosition, true);
        super.restoreSelection();
    }

    @Override
    public void scrollToPosition(int index) {
        // An index past the last row is ignored. For example, with 5 folders any index of 5 or
        // more does nothing.
        if (index >= folderList.getCount()) {
            return;
        }

        folderList.setSelection(index);
    }

    @Override
    public void setupAdapter() {
        final Activity activity = getActivity();
        if (!isAdded() || activity == null || activity.isFinishing()) {
            return;
        }

        if (getMediaFolders() == null) {
            CrashLogger.recordException(new NullPointerException("getMediaFolders() is null"));
            return;
        }

        FolderAdapter folderAdapter;
        try {
            folderAdapter = new FolderAdapter(activity, R.layout.folder_list_item, getMediaFolders());
            // The adapter field is assigned only after construction succeeds, so a constructor
            // that throws leaves the previous adapter in place.
            adapter = folderAdapter;
        } catch (Exception e) {
            Log.e("FolderFragment", "setAdapter err", e);
            CrashLogger.recordException(e);
            return;
        }

        // folderList is still null if this runs before onCreateView, but the adapter is kept in
        // the field either way.
        if (folderList != null) {
            folderList.setAdapter(folderAdapter);
        }
    }
}
