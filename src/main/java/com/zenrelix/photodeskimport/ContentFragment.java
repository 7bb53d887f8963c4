/*
 * Shows one device folder's media in the import picker and keeps its multi-select state. Items
 * come from BitmapUtils.loadMediaItems for the folder's id, either into the shared FolderStore
 * list or straight into the adapter. Selection is stored on each MediaItem, so counting and
 * clearing walk the whole adapter. The host's import button shows while selecting, and its text
 * carries the selected count. ContentAdapter fills grid cells with thumbnails, using a cached
 * bitmap when there is one and otherwise loading it on the shared executor and posting it back to
 * the cell.
 */
package com.zenrelix.photodeskimport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.photodeskimport.view.GridContentItemView;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

import java.util.ArrayList;
import java.util.List;

import app.thumbs.BitmapUtils;
import app.thumbs.LoadCallback;
import app.thumbs.ResultFuture;
import cache.BitmapCache;
import config.ConfigManager;
import folders.FolderStore;

/**
 * One folder's media in the content pane. A long press starts selection; the selected items are
 * what PhotoDeskImportActivity returns.
 */
public abstract class ContentFragment extends BaseGestureFragment<MediaItem> implements View.OnClickListener {
    /**
     * The folder whose media is shown; changeFolder swaps it for another from the folder list.
     */
    FolderItem folder;
    /**
     * Read by isBusy, so item taps made during a fling only report busy.
     */
    boolean flinging = false;
    private int columnCount = 0;

    /**
     * The import grid is the only content view, so every mode gives an ImportGridFragment.
     */
    public static ContentFragment newInstance(int mode, int position, FolderItem folder) {
        // The folder goes into the arguments as a Parcelable under "folder".
        ContentFragment fragment = new ImportGridFragment();
        Bundle args = new Bundle();
        args.putParcelable("folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    public abstract void exitSelectionMode();

    public abstract void selectPosition(int position);

    /**
     * Loads the folder's media into a fresh FolderStore list for the adapter.
     */
    public void initFolder() {
        // Replaces the shared FolderStore list, which the host's import button reads to collect
        // the selected items.
        FolderStore.getInstance().setItems(
                BitmapUtils.loadMediaItems(folder.getId(), getActivity().getContentResolver()));
    }

    public void reloadItems() {
        // Clearing first keeps the adapter from holding the old rows alongside the new ones.
        adapter.clear();
        adapter.addAll(BitmapUtils.loadMediaItems(folder.getId(), getActivity().getContentResolver()));
    }

    public void refreshContent() {
        // Reloads before leaving multi-select and refreshing the button, so the count shown is
        // taken over the new items.
        reloadItems();
        restoreSelection();
        updateActionMode();
    }

    /**
     * Points the pane at another folder of the folder list.
     */
    public void changeFolder(int folderId) {
        ArrayList<FolderItem> folders = FolderListFragment.getFolders();
        for (int i = 0; folders != null && i < folders.size(); i++) {
            // If ids repeat, the last match wins; with no match or no list, the current folder
            // stays.
            if (folders.get(i).getId() == folderId) {
                folder = folders.get(i);
            }
        }
    }

    public boolean isMultiSelectActive() {
        return selectMode;
    }

    public void startSelectionMode() {
        selectMode = true;
    }

    /**
     * Busy while the grid flings.
     */
    public boolean isBusy() {
        return flinging;
    }

    /**
     * A tap during a fling only stops it.
     */
    public boolean handleItemClick(MediaItem item) {
        // True means the click is consumed: during a fling, a tap only stops the grid.
        return isBusy();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    @Override
    public int countSelected() {
        // Linear over every item, because selection lives on each MediaItem rather than in a
        // separate set.
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (adapter.getItem(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void clearSelection() {
        for (int i = 0; i < getItemCount(); i++) {
            adapter.getItem(i).setSelected(false);
        }
        refreshView();
    }

    /**
     * The host's import button shows while selecting.
     */
    public void updateActionMode() {
        // The same button view also carries the count label, which updateSelectionCount sets next.
        getActivity().findViewById(R.id.btnImport).setVisibility(selectMode ? View.VISIBLE : View.GONE);
        updateSelectionCount();
    }

    public void updateSelectionCount() {
        ((TextView) getActivity().findViewById(R.id.btnImport)).setText(getString(R.string.import_selected, countSelected()));
    }

    /**
     * Shows the image in the device's viewer; the result comes back as request 0.
     */
    public void openViewer(long folderId, int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The original Uri goes to the viewer, with read permission granted for it.
        intent.setDataAndType(adapter.getItem(position).originalUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException ex) {
            // With no viewer installed, the error is logged and nothing opens.
            CrashLogger.recordException(ex);
        }
    }

    /**
     * Grid cells of the given layout, a RelativeLayout holding the iVImage thumbnail. Thumbnails
     * come from BitmapCache or are loaded on the shared executor.
     */
    public static class ContentAdapter extends ArrayAdapter<MediaItem> {
        private final LayoutInflater inflater;
        private final int layout;
        private int thumbHeight;
        private int thumbWidth;

        public ContentAdapter(Context context, int layout, List<MediaItem> items) {
            super(context, layout, items);
            this.layout = layout;
            inflater = LayoutInflater.from(context);
        }

        public void setThumbnailSize(int height, int width) {
            thumbHeight = height;
            thumbWidth = width;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
            final MediaItem item = getItem(position);
            final GridContentItemView imageView = (GridContentItemView) view.findViewById(R.id.iVImage);
            // Until setThumbnailSize gives a width above 0, cells keep the layout's own size.
            if (thumbWidth > 0) {
                imageView.getLayoutParams().width = thumbWidth;
                imageView.getLayoutParams().height = thumbHeight;
            }
            imageView.setSelect(item.isSelected());
            // The tag records which item the cell holds, so a late thumbnail can tell whether the
            // cell was recycled.
            imageView.setTag(item);
            // The cache is keyed by item id; on a miss the cell is cleared and stays empty until
            // the load finishes.
            Bitmap bitmap = BitmapCache.getInstance().get(item.getId());
            imageView.setImageBitmap(bitmap);
            if (bitmap == null) {
                // The job runs off the main thread, and its callback posts the bitmap back because
                // views must be touched on the main thread.
                ConfigManager.getInstance().getExecutor().submit(item.requestImage(position), new LoadCallback<Bitmap>() {
                    @Override
                    public void onComplete(final ResultFuture<Bitmap> result) {
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cell may show another item by now.
                                if (imageView.getTag() == item) {
                                    imageView.setImageBitmap(result.get());
                                }
                            }
                        });
                    }
                });
            }
            return view;
        }
    }
}
