package com.zenrelix.photodesk;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.photodeskimport.view.GridContentItemView;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.MediaLibrary;
import media.MediaRef;

/**
 * Base of the content pane: the media of one folder, tap to view, long press to select.
 */
public abstract class BaseContentFragment extends GestureBaseFragment<MediaItem> implements View.OnClickListener {
    /**
     * 1 while a slideshow runs, else 0.
     */
    public static int currentMode = 0;
    /**
     * Set by MainActivity when back is pressed during a slideshow, which then stops.
     */
    public static boolean backKeyPressed = false;
    FolderItem folder;
    boolean selectionMode = false;
    boolean isFlinging = false;
    private int numColumns = 0;

    /**
     * 0 for the grid.
     */
    public abstract int getLayoutType();

    public abstract void setEmptyVisible(boolean visible);

    /**
     * Loads the folder's media into the library the adapter shows.
     */
    void prepareFolder() {
        MediaLibrary.getInstance().load(folder);
    }

    /**
     * A file that has gone meanwhile is not opened; the folder is read again instead.
     */
    boolean consumeItemClick(MediaItem item) {
        if (!new File(item.getPath()).exists()) {
            refreshContent();
            return true;
        }
        return false;
    }

    /**
     * No selection starts while a slideshow runs.
     */
    boolean isLocked() {
        return currentMode == 1;
    }

    void startSelectionMode() {
        selectionMode = true;
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaves selection mode; the folder pane gets its highlight back.
     */
    @Override
    public void clearSelection() {
        selectionMode = false;
        BaseFolderFragment folderFragment = getFolderFragment();
        if (folderFragment != null && folderFragment.getView() != null) {
            folderFragment.restoreSelection();
        }
    }

    @Override
    public void disableChoiceMode() {
        super.disableChoiceMode();
        BaseFolderFragment folderFragment = getFolderFragment();
        if (folderFragment != null && folderFragment.getView() != null) {
            folderFragment.disableChoiceMode();
        }
    }

    @Override
    void updateCab() {
        int count = getSelectedItems().size();
        MainActivity.instance.getPhotoDesk().inflateToolbar(count == 0 ? 0 : (count == 1 ? 1 : 2));
    }

    void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the folder from disk again and redraws.
     */
    public void refreshContent() {
        if (folder == null) {
            return;
        }
        prepareFolder();
        refreshData();
        setEmptyVisible(MediaLibrary.getInstance().getItemCount() == 0 && MainActivity.hasFolderPanel);
    }

    /**
     * Opens the viewer at the position; the grid stays disabled until it comes back.
     */
    void openViewer(long folderId, int position) {
        setEnabledState(false);
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("folder", folder);
        intent.putExtra("position", position);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The viewer may have deleted, moved or renamed files.
        if (requestCode == 0) {
            refreshContent();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ArrayList<MediaRef> getSelectedItems() {
        ArrayList<MediaRef> selected = new ArrayList<>();
        for (MediaItem item : MediaLibrary.getInstance().getItems()) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public FolderItem getFolder() {
        return folder;
    }

    /**
     * Shows the selected images, or all images of the folder when none is selected.
     */
    @Override
    public void startSlideshow() {
        ArrayList<MediaItem> images = new ArrayList<>();
        for (MediaRef item : selectionMode ? getSelectedItems() : new ArrayList<MediaRef>(MediaLibrary.getInstance().getItems())) {
            if (item.getMediaType() == 0) {
                images.add((MediaItem) item);
            }
        }
        clearSelection();
        ImageViewActivity.startSlideshow(getActivity(), folder, images);
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    /**
     * Grid cells: the thumbnail, marked when selected, and a play mark on videos.
     */
    public class ContentAdapter extends ArrayAdapter<MediaItem> {
        private final LayoutInflater inflater;
        private final int layout;
        private int thumbHeight = 0;
        private int thumbWidth = 0;

        public ContentAdapter(Activity activity, int layout, List<MediaItem> items) {
            super(activity, layout, items);
            this.layout = layout;
            inflater = LayoutInflater.from(activity);
        }

        public void setThumbSize(int height, int width) {
            thumbHeight = height;
            thumbWidth = width;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
            MediaItem item = getItem(position);
            GridContentItemView imageView = view.findViewById(R.id.iVImage);
            if (thumbWidth > 0) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = thumbWidth;
                params.height = thumbHeight;
                imageView.setLayoutParams(params);
            }
            imageView.setSelect(item.isSelected());
            imageView.invalidate();
            bindThumbnail(imageView, item);
            view.findViewById(R.id.iVVideo).setVisibility(item.getMediaType() == 1 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
