/*
 * Shows the folder list as a single-choice ListView, with the fragment itself as click, long-click
 * and touch listener. onCreateView inflates rootView, sets up the list and adapter, then lets
 * BaseListFragment return rootView. A tap on an ordinary folder outside edit and selection modes
 * raises two pending flags before the inherited click handling runs, and each new touch-down
 * clears them first.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

public class FolderSimpleListFragment extends BaseFolderFragment{

    ListView listView;

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public void disableChoiceMode()
    {
        super.disableChoiceMode();

        // Drops the checked row so no single-choice highlight shows during multi-selection;
        // restoreSelection turns it back on and re-checks the saved row.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void scrollToPosition(int scrollTo)
    {
        // Positions past the end are ignored, e.g. 10 in a 10-row list.
        if (scrollTo >= listView.getCount()) {
            return;
        }
        listView.setSelection(scrollTo);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.folder_simple_view, null);

        listView = (ListView) rootView.findViewById(R.id.lVSimple);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A transparent cache color hint keeps the list from filling a solid color behind rows
        // while scrolling.
        listView.setCacheColorHint(0);
        listView.setOnItemLongClickListener(this);
        listView.setItemChecked(selectedPosition, true);

        setTouchContainer(listView);

        // Called once the ListView exists, so setupAdapter can attach the adapter to it.
        setupAdapter();

        finishViewSetup();

        // BaseListFragment returns the rootView inflated above.
        return super.onCreateView( inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        BaseListFragment contentFragment = getContentFragment();
        boolean thumbMenuOpen;
        // Selection mode in the content pane counts as its menu being open; with no content pane
        // it counts as closed.
        if (contentFragment != null) {
            thumbMenuOpen = contentFragment.isSelectionMode();
        }
        else {
            thumbMenuOpen = false;
        }
        // Only ordinary folders opened outside edit and selection modes set both flags.
        if (!folders.get(position).isSpecial() && !editMode && !thumbMenuOpen) {
            itemClickPending = true;
            folderOpenPending = true;
        }

        super.onItemClick(parent, view, position, id);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Each new touch starts with cleared flags, so flags from an earlier click don't carry
        // over.
        if(event.getAction()== MotionEvent.ACTION_DOWN) {
            clearTouchFlags();
        }
        return super.onTouch(v, event);
    }



    public void clearTouchFlags()
    {
        itemClickPending = false;
        folderOpenPending = false;
    }

    @Override
    public void restoreSelection()
    {

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selectedPosition, true);
        super.restoreSelection();
    }



    @Override
    public void setupAdapter() {
        Activity activity = getActivity();
        // Skipped when detached or the activity is finishing, as there is then no context for the
        // adapter.
        if (!isAdded() || (activity == null) || activity.isFinishing()) {
            return;
        }

        // A null folder list is recorded as an exception and the current adapter is kept.
        if (getMediaFolders() == null) {
            CrashLogger.recordException(new NullPointerException("getMediaFolders() is null"));
            return;
        }

        FolderAdapter adapter;
        try {
            adapter = new FolderAdapter(activity, R.layout.folder_simple_item, getMediaFolders());
            // Stored even before the ListView exists, so disableChoiceMode can redraw it;
            // onCreateView calls this again once listView is set.
            this.adapter = adapter;
        } catch (Exception ex) {
            Log.e("FolderFragment", "setAdapter err", ex);
            CrashLogger.recordException(ex);

            return;
        }

        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

}
