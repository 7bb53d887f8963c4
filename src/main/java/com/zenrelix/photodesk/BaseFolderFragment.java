package com.zenrelix.photodesk;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import java.util.ArrayList;
import java.util.List;

import io.MediaLoaderUtils;
import media.MediaRef;

/**
 * Base of the folder pane in its three display modes: 0 simple list, 1 list, 2 grid. A tap opens
 * the folder in the content pane, a long press starts selecting folders.
 */
public abstract class BaseFolderFragment extends GestureBaseFragment<FolderItem>
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * The vault folders, shared by every mode so a mode switch keeps the current folder.
     */
    static ArrayList<FolderItem> folders;
    /**
     * The last mode other than the grid, used when the content pane is shown again; the simple
     * list until another list has been shown.
     */
    private static int savedViewMode = 0;
    int selectedPosition = 0;
    boolean editMode = false;
    boolean itemClickPending = false;
    boolean folderOpenPending = false;
    private boolean selectionMode = false;

    public static BaseListFragment newListFragment(int mode, long folderId) {
        BaseFolderFragment fragment;
        if (mode == 0) {
            fragment = new FolderSimpleListFragment();
        } else if (mode == 1) {
            fragment = new FolderFragment();
        } else {
            fragment = new FolderGridFragment();
        }
        Bundle args = new Bundle();
        args.putLong("folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The display mode of the subclass.
     */
    public abstract int getColumnCount();

    public abstract void scrollToPosition(int position);

    public List<FolderItem> getMediaFolders() {
        if (folders == null) {
            folders = MediaLoaderUtils.getFolderList();
        }
        return folders;
    }

    /**
     * Marks the folder at index as the current one.
     */
    void selectItem(int index) {
        selectedPosition = index;
    }

    /**
     * Runs once the adapter is set: checks the folder given to newListFragment (else the first)
     * and scrolls to it.
     */
    void finishViewSetup() {
        List<FolderItem> list = getMediaFolders();
        long folderId = getArguments() != null ? getArguments().getLong("folder_id", 0) : 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == folderId) {
                selectedPosition = i;
            }
        }
        if (selectedPosition >= list.size()) {
            return;
        }
        selectItem(selectedPosition);
        scrollToPosition(selectedPosition);
        if (showFiles) {
            openFolder(selectedPosition);
        }
    }

    public long getCurrentFolderId() {
        FolderItem folder = getFolder();
        return folder != null ? folder.getId() : 0;
    }

    @Override
    public FolderItem getFolder() {
        List<FolderItem> list = getMediaFolders();
        return selectedPosition < list.size() ? list.get(selectedPosition) : null;
    }

    @Override
    public ArrayList<MediaRef> getSelectedItems() {
        ArrayList<MediaRef> selected = new ArrayList<>();
        for (FolderItem folder : getMediaFolders()) {
            if (folder.isSelected()) {
                selected.add(folder);
            }
        }
        return selected;
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Ends folder selection and renaming; the current folder is checked again.
     */
    @Override
    public void clearSelection() {
        for (FolderItem folder : getMediaFolders()) {
            folder.setSelected(false);
        }
        selectionMode = false;
        editMode = false;
        if (getView() != null) {
            restoreSelection();
        }
    }

    public void restoreSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void updateCab() {
        int count = getSelectedItems().size();
        MainActivity.instance.getPhotoDesk().inflateToolbar(count == 0 ? 0 : (count == 1 ? 3 : 4));
    }

    /**
     * Reads the vault folders from disk again, keeping the current folder.
     */
    public void refreshFolders() {
        FolderItem current = getFolder();
        ArrayList<FolderItem> loaded = MediaLoaderUtils.getFolderList();
        List<FolderItem> list = getMediaFolders();
        list.clear();
        list.addAll(loaded);
        selectedPosition = 0;
        for (int i = 0; current != null && i < list.size(); i++) {
            if (list.get(i).getPath().equals(current.getPath())) {
                selectedPosition = i;
            }
        }
        selectionMode = false;
        if (getView() != null) {
            restoreSelection();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches folders made meanwhile, e.g. by the new-folder dialog.
        if (adapter != null && !selectionMode && !editMode) {
            refreshFolders();
        }
    }

    /**
     * Switches the pane to another display mode, keeping the current folder.
     */
    public void setViewMode(int mode) {
        int current = getColumnCount();
        if (mode == current || getFragmentManager() == null) {
            return;
        }
        if (current != 2) {
            savedViewMode = current;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.folderView, newListFragment(mode, getCurrentFolderId()))
                .commitAllowingStateLoss();
    }

    public int getDefaultViewMode() {
        return savedViewMode;
    }

    public void openNewFolder() {
        MainActivity.instance.getPhotoDesk().showNewFolderDialog();
    }

    public void startRename() {
        editMode = true;
    }

    /**
     * Shows the images of the selected folder, else of the current one.
     */
    @Override
    public void startSlideshow() {
        ArrayList<MediaRef> selected = getSelectedItems();
        FolderItem folder = selected.isEmpty() ? getFolder() : (FolderItem) selected.get(0);
        if (folder == null) {
            return;
        }
        ArrayList<MediaItem> images = new ArrayList<>();
        for (MediaItem item : MediaLoaderUtils.loadMediaItems(folder.getName())) {
            if (item.getMediaType() == 0) {
                images.add(item);
            }
        }
        clearSelection();
        ImageViewActivity.startSlideshow(getActivity(), folder, images);
    }

    /**
     * Shows the folder's media in the content pane. Where the content pane is hidden (the grid
     * fills the screen) it takes the folder pane's place until back is pressed.
     */
    void openFolder(int position) {
        Activity activity = getActivity();
        if (activity == null || getFragmentManager() == null) {
            return;
        }
        ContentGridFragment content = new ContentGridFragment();
        Bundle args = new Bundle();
        args.putParcelable("folder", getMediaFolders().get(position));
        content.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.contentView, content).commitAllowingStateLoss();

        View contentView = activity.findViewById(R.id.contentView);
        if (contentView != null && contentView.getVisibility() != View.VISIBLE) {
            View folderView = activity.findViewById(R.id.folderView);
            if (folderView != null) {
                folderView.setVisibility(View.GONE);
            }
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FolderItem folder = getMediaFolders().get(position);
        if (selectionMode) {
            folder.setSelected(!folder.isSelected());
            if (getSelectedItems().isEmpty()) {
                clearSelection();
            } else {
                adapter.notifyDataSetChanged();
            }
            updateCab();
            return;
        }
        BaseContentFragment contentFragment = getContentFragment();
        if (editMode || folder.isSpecial() || (contentFragment != null && contentFragment.isSelectionMode())) {
            return;
        }
        selectItem(position);
        openFolder(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        BaseContentFragment contentFragment = getContentFragment();
        if (editMode || (contentFragment != null && contentFragment.isSelectionMode())) {
            return false;
        }
        if (!selectionMode) {
            selectionMode = true;
            disableChoiceMode();
        }
        getMediaFolders().get(position).setSelected(true);
        adapter.notifyDataSetChanged();
        updateCab();
        return true;
    }

    /**
     * Folder rows: cover (the first item's thumbnail), name, item count, a check when selected.
     */
    public class FolderAdapter extends ArrayAdapter<FolderItem> {
        private final LayoutInflater inflater;
        private final int layout;

        public FolderAdapter(Activity activity, int layout, List<FolderItem> folders) {
            super(activity, layout, folders);
            this.layout = layout;
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
            FolderItem folder = getItem(position);
            ((TextView) view.findViewById(R.id.tvName)).setText(folder.getName());
            ((TextView) view.findViewById(R.id.tvCount)).setText("(" + folder.getMediaCount() + ")");
            view.findViewById(R.id.iVCheck).setVisibility(folder.isSelected() ? View.VISIBLE : View.GONE);
            ImageView cover = view.findViewById(R.id.ivFolderImage);
            MediaItem first = folder.getPreviewItems()[0];
            if (first != null) {
                bindThumbnail(cover, first);
            } else {
                cover.setTag(null);
                cover.setImageResource(R.drawable.img_new_folder);
            }
            return view;
        }
    }
}
