/*
 * Shows the folder list as a single-choice ListView and adds a selection animation on plain
 * clicks. A touch-down clears the animation flags, and a click sets them again just before the
 * base click handling, so they are set only when that click starts a plain selection. resetDetail
 * and restoreSelection switch the list between no-choice and single-choice modes around the
 * inherited position.
 */
package com.zenrelix.photodeskimport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenrelix.vault.R;

public class SimpleFolderFragment extends FolderListFragment {

    ListView listView;

    @Override
    public void resetDetail() {
        super.resetDetail();
        // With no-choice mode, taps mark no row as checked until restoreSelection sets single
        // choice again.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void showItem(int pos) {
        // Positions past the last row are ignored, e.g. pos 5 on a 5-row list.
        if (pos >= listView.getCount()) {
            return;
        }

        listView.setSelection(pos);
    }

    public void resetTouchState() {
        animateSelect = false;
        animateCheck = false;
    }

    public void initAdapter() {
        adapter = new FolderAdapter(getActivity(), R.layout.folder_simple_item, loadFoldersIfNeeded());
        listView.setAdapter(adapter);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied here.
        rootView = (ViewGroup) inflater.inflate(R.layout.folder_simple_view, null);

        listView = (ListView) rootView.findViewById(R.id.lVSimple);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A zero cache color hint keeps the list background transparent while it scrolls.
        listView.setCacheColorHint(0);
        listView.setOnItemLongClickListener(this);
        listView.setItemChecked(position, true);
        // Must run before super.onCreateView, which attaches the touch listener only if a touch
        // view is set.
        setTouchView(listView);
        initAdapter();

        showCurrentItem();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        ContentFragment contentFragment = getContentFragment();
        boolean contentSelecting = false;
        if (contentFragment != null) {
            contentSelecting = contentFragment.isMultiSelectActive();
        }
        // Enable the selection animations only for a plain click
        if (!folders.get(position).isDisabled() && !selectMode && !contentSelecting) {
            animateSelect = true;
            animateCheck = true;
        }

        super.onItemClick(parent, view, position, id);

    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

        // Clearing the flags at the start of each gesture stops a flag left over from an earlier
        // click from animating the next one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            resetTouchState();
        }
        return super.onTouch(v, event);
    }

    @Override
    public void restoreSelection() {
        // Single choice has to be restored before the row can be checked again.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(position, true);
        super.restoreSelection();
    }
}
