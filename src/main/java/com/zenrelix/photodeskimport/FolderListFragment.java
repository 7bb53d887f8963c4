/*
 * Shows the device's media folders in an abstract list fragment. Subclasses chosen by mode number
 * supply the layout and showItem. The folder list is a static field shared by every instance, by
 * the adapter and by the scan thread, and it stays null until loadFoldersIfNeeded fills it; most
 * methods return early while it is null. The adapter binds each row and cancels loads left over on
 * a recycled view. It then fetches up to four cover items and their bitmaps on a JobExecutor and
 * posts the results back through a per-row Handler. Selection, detail display (by replacing the
 * contentView container with a ContentFragment), the background reload with its sync step, the
 * scan thread and the media observer are all driven by clicks and by lifecycle callbacks.
 */
package com.zenrelix.photodeskimport;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cache.BitmapCache;
import config.ConfigManager;
import config.ViewTracker;
import model.FolderEntry;
import app.thumbs.BitmapUtils;
import app.thumbs.FolderThumbLoader;
import app.thumbs.JobExecutor;
import app.thumbs.LoadCallback;
import app.thumbs.LoaderController;
import app.thumbs.MediaBitmapJob;
import app.thumbs.ResultFuture;
import ui.ViewModeStore;
import widget.CheckableImageView;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.photodeskimport.view.GridContentItemView;
import com.zenrelix.vault.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FolderListFragment extends BaseGestureFragment<FolderItem> implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnClickListener {
    /**
     * Shared across all instances and handed to FolderThumbLoader by startScanThread. syncFolders
     * edits it in place, but addFolderByPath reassigns it to the list that sortFolders returns.
     */
    protected static ArrayList<FolderItem> folders;

    /**
     * At most one reload task is referenced here. onStop cancels it, and onPostExecute clears it
     * once it finishes.
     */
    private static FolderLoadTask loadTask;
    /**
     * Only one scan thread is kept, because startScanThread stops the previous one before starting
     * another.
     */
    private static FolderThumbLoader scanThread;
    /**
     * Created lazily in onResume and set to null in onStop, so every resume after a stop builds a
     * fresh observer.
     */
    private static MediaChangeObserver scanObserver;

    ViewGroup container;
    /**
     * Index of the current folder. It is restored from saved state or from the arguments under
     * "position", and the adapter reads it to choose the activated row and, in mode 0, the checked
     * covers.
     */
    int position = 0;
    private int savedMode;
    private ArrayList<Long> selectedIds = new ArrayList<Long>();
    /**
     * Read by bindState in mode 0 to decide whether a cover starts its check animation.
     */
    protected boolean animateSelect = false;
    protected boolean animateCheck = false;

    /**
     * Uses the same mode numbers as getMode and supportsMode: 0 simple, 1 list, 2 grid. Any other
     * value gets the simple fragment.
     */
    public static FolderListFragment newForMode(int mode) {
        if (mode == 0) {
            return new SimpleFolderFragment();
        } else if (mode == 1) {
            return new ListFolderFragment();
        } else if (mode == 2) {
            return new FolderGridFragment();
        }
        return new SimpleFolderFragment();
    }

    public static ArrayList<FolderItem> getFolders() {
        return folders;
    }

    /**
     * ArrayAdapter over the folder items. Each row view caches a FolderViewHolder as its tag, and
     * the executor from ConfigManager runs every cover job.
     */
    class FolderAdapter extends ArrayAdapter<FolderItem> {

        private final LayoutInflater inflater;
        private JobExecutor loader;
        private int itemLayout;

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            final FolderItem folder = getItem(position);

            View view;
            ImageView overlay = null;
            // A new row view builds its holder once and stores it as the tag. A recycled view
            // reuses its holder, together with the futures still held by that holder.
            if (convertView == null) {
                view = this.inflater.inflate(itemLayout, parent, false);
                FolderViewHolder tag = new FolderViewHolder((ImageView) view.findViewById(R.id.ivFolderImage),
                        (ImageView) view.findViewById(R.id.iVImageSub1),
                        (ImageView) view.findViewById(R.id.iVImageSub2),
                        (ImageView) view.findViewById(R.id.iVImageSub3),
                        (TextView) view.findViewById(R.id.tvName),
                        (TextView) view.findViewById(R.id.tvCount),
                        (ImageView) view.findViewById(R.id.iVProtect),
                        (ImageView) view.findViewById(R.id.iVCheck));
                view.setTag(tag);

            } else {
                view = convertView;
            }

            // The overlay is looked up on every bind because it is not kept in the holder.
            overlay = (ImageView) view.findViewById(R.id.overlayFolderImage);
            FolderViewHolder viewHolder = (FolderViewHolder) view.getTag();
            // Only the row whose index matches the fragment's position is activated.
            if (FolderListFragment.this.position == position) {
                view.setActivated(true);
            } else {
                view.setActivated(false);
            }

            if (folder != null) {
                // bindState shows min(count, 4) cover slots and sets their selected or checked
                // state before any images arrive.
                viewHolder.bindState(position, folder.getCount(), folder.isSelected(), folder.shouldAnimate());
                viewHolder.nameText.setText(folder.getName());
                viewHolder.countText.setText(String.format("(%d)", folder.getCount()));
                viewHolder.protectIcon.setVisibility(folder.isProtected() ? View.VISIBLE : View.GONE);
                // In select mode a selected folder shows its check icon. Outside select mode the
                // selection is shown by bold name and count text instead.
                if (selectMode && folder.isSelected()) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkIcon.setVisibility(View.GONE);
                    viewHolder.nameText.setTypeface(folder.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    viewHolder.countText.setTypeface(folder.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                }
            }

            // A recycled view may still hold a media load started for the folder it showed before.
            // Cancelling it makes that job's callback invalidate the old folder instead of posting
            // covers.
            if (viewHolder.mediaLoad != null && !viewHolder.mediaLoad.isDone()) {
                viewHolder.mediaLoad.cancel();
            }

            if (folder != null) {

                // Cover loads are cancelled only up to this folder's cover count, because a slot
                // beyond it is hidden or reassigned in bindCovers.
                for (int i = 0; i < folder.getCoverCount(); i++) {
                    ResultFuture<Bitmap> loadTask = viewHolder.bitmapLoads.get(i);
                    if (loadTask != null && !loadTask.isDone()) {
                        loadTask.cancel();
                    }
                }

                bindCovers(viewHolder, folder, position);

                // A folder with no media shows the overlay instead of its covers.
                if (folder.getCount() > 0) {
                    overlay.setVisibility(View.GONE);
                    bindCovers(viewHolder, folder, position);
                } else {
                    overlay.setVisibility(View.VISIBLE);
                }
            }

            // Stores the row index under a keyed tag, separate from the holder tag set with
            // setTag(Object).
            view.setTag(R.id.ivFolderImage, position);
            return view;
        }

        /**
         * An unloaded folder starts loadFolderMedia and blanks all four slots until the callbacks
         * post bitmaps. A loaded folder takes each slot from the cache when a bitmap is there, and
         * otherwise schedules loadCoverImage and leaves the slot blank. This indexes getCovers()
         * by slot 0 to 3, so the covers array must have at least four entries; FolderMediaLoader
         * fills exactly those four.
         */
        private void bindCovers(FolderViewHolder holder, FolderItem folder, int position) {
            if (!folder.isLoaded()) {
                loadFolderMedia(holder, folder);
                for (int i = 0; i < holder.coverViews.length; i++) {
                    if (holder.coverViews[i] != null) {
                        holder.coverViews[i].setImageBitmap(null);
                    }
                }
            } else {
                MediaItem[] covers = folder.getCovers();
                for (int i = 0; i < holder.coverViews.length; i++) {
                    if (holder.coverViews[i] != null) {
                        MediaItem cover = covers[i];

                        // A null cover means the folder has fewer items than slots, so the slot is
                        // hidden.
                        if (cover == null) {
                            holder.coverViews[i].setVisibility(View.GONE);
                            continue;
                        }

                        Bitmap bitmap = BitmapCache.getInstance().get(cover.getId());
                        if (bitmap != null) {
                            holder.coverViews[i].setImageBitmap(bitmap);
                        } else {
                            loadCoverImage(holder, i, folder, cover);
                            holder.coverViews[i].setImageBitmap(null);
                        }
                    }
                }
            }
        }

        /**
         * Here position is the cover slot (0 to 3), not the list row. Any pending future in that
         * slot is cancelled first, so only the newest job for a slot can post its bitmap.
         */
        private void loadCoverImage(FolderViewHolder holder, int position, FolderItem folder, MediaItem mediaItem) {
            if (mediaItem == null) {
                return;
            }

            ResultFuture<Bitmap> loadFuture = holder.bitmapLoads.get(position);
            if (loadFuture != null && !loadFuture.isDone()) {
                loadFuture.cancel();
            }
            MediaBitmapJob thumbJob = new MediaBitmapJob(0, mediaItem);
            loadFuture = loader.submit(thumbJob, new LoadCallback<Bitmap>() {
                @Override
                public void onComplete(ResultFuture<Bitmap> result) {
                    // resume is called even for cancelled results. This balances the pause taken
                    // right after each submit.
                    LoaderController.INSTANCE.resume();
                    Bitmap bitmap = result.get();
                    if (result.isCancelled()) {
                        return;
                    }
                    // Message what 0 carries the slot in arg1 and the bitmap in obj.
                    // FolderViewHolder.handler decodes it on the thread it was created on.
                    holder.handler.sendMessage(holder.handler.obtainMessage(0, position, 0, bitmap));
                }
            });
            LoaderController.INSTANCE.pause();

            // The future is kept per slot so the next bind or reload of this holder can cancel it.
            holder.bitmapLoads.set(position, loadFuture);
        }

        /**
         * The job fills the folder's own cover array in place, so the callback reads
         * folder.getCovers() rather than the result. A cancelled job invalidates the folder, which
         * sends the next bind back through this loading path.
         */
        private void loadFolderMedia(final FolderViewHolder holder, final FolderItem folder) {
            if (holder.mediaLoad != null && !holder.mediaLoad.isDone()) {
                holder.mediaLoad.cancel();
            }

            FolderMediaLoader loaderTask = new FolderMediaLoader(folder);

            holder.mediaLoad = loader.submit(loaderTask, new LoadCallback<MediaItem[]>() {
                @Override
                public void onComplete(ResultFuture<MediaItem[]> result) {
                    Bitmap bitmap;
                    if (result.isCancelled()) {
                        folder.invalidate();
                        return;
                    }
                    MediaItem[] covers = folder.getCovers();
                    for (int i = 0; i < folder.getCoverCount(); i++) {
                        if (covers[i] != null) {
                            bitmap = null;
                            // A failed cache lookup leaves bitmap null, so that cover falls back
                            // to a fresh load.
                            try {
                                bitmap = BitmapCache.getInstance().get(covers[i].getId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (bitmap != null) {
                                holder.handler.sendMessage(holder.handler.obtainMessage(0, i, 0, bitmap));
                            } else {
                                loadCoverImage(holder, i, folder, covers[i]);
                            }
                        }
                    }
                }
            });
        }

        FolderAdapter(Context context, int resourceId, List<FolderItem> items) {
            super(context, resourceId, items);
            // The resource id given to ArrayAdapter is also the layout inflated for each row in
            // getView.
            itemLayout = resourceId;
            this.inflater = LayoutInflater.from(context);
            loader = ConfigManager.getInstance().getExecutor();
        }

        /**
         * Background job that queries the folder's media and writes the first four items into the
         * folder's cover array, with null for any missing slot. Filling stops early if the job is
         * cancelled. For example, a folder with two items gets [a, b, null, null]. The first
         * item's image job then runs synchronously in the same job context. getActivity() must be
         * non-null while the job runs.
         */
        class FolderMediaLoader implements JobExecutor.Job<MediaItem[]> {
            FolderItem folder;

            FolderMediaLoader(FolderItem folder) {
                super();
                this.folder = folder;
            }

            @Override
            public MediaItem[] run(JobExecutor.JobContext jobContext) {
                ArrayList<MediaItem> mediaItems = BitmapUtils.loadMediaItems(folder.getId(), getActivity().getContentResolver());
                MediaItem covers[] = folder.getCovers();
                for (int i = 0; i < 4 && !jobContext.isCancelled(); i++) {
                    if (i >= mediaItems.size()) {
                        covers[i] = null;
                    } else {
                        covers[i] = mediaItems.get(i);
                    }
                }
                MediaItem firstItem = mediaItems.isEmpty() ? null : mediaItems.get(0);
                if (firstItem != null) {
                    JobExecutor.Job thumbJob = firstItem.requestImage(0);
                    thumbJob.run(jobContext);
                }
                return covers;
            }
        }
    }

    /**
     * The position goes into the arguments so onCreateView can read it when there is no saved
     * state.
     */
    public static FolderListFragment newInstance(int mode, int position) {

        FolderListFragment fragment = newForMode(mode);
        Bundle b = new Bundle();
        b.putInt("position", position);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Does nothing until the folder list exists. It replaces any running scanner, and the daemon
     * flag keeps the thread from holding the JVM open. The thread is registered with
     * LoaderController, and stopScanThread unregisters it before cancelling it.
     */
    public static void startScanThread(ContentResolver resolver) {
        if (FolderListFragment.folders == null) {
            return;
        }

        stopScanThread();

        scanThread = new FolderThumbLoader(resolver, folders);
        scanThread.setDaemon(true);
        scanThread.start();

        LoaderController.INSTANCE.register(scanThread);
    }

    public static void stopScanThread() {
        if (scanThread != null) {
            LoaderController.INSTANCE.unregister(scanThread);
            scanThread.cancel();
            scanThread = null;
        }
    }


    /**
     * Merges a freshly loaded list into the shared list in place, index by index. Each entry whose
     * id, count or path differs is replaced; matching entries keep their existing objects and the
     * state stored on them. For example, current [A, B, C] and loaded [A, B'] gives [A, B'], with
     * C removed. The three branches cover a shrinking, a growing and an equal-sized list. The
     * shared list must be non-null, and reloadFoldersAsync checks this before starting the task.
     */
    private void syncFolders(ArrayList<FolderItem> loadedFolders) {

        if (loadedFolders == null) {
            return;
        }

        final int currentCount = folders.size();
        final int loadedCount = loadedFolders.size();
        if (currentCount > loadedCount) {
            for (int i = 0; i < folders.size(); i++) {
                if (loadedFolders.size() > i) {
                    if (folders.get(i).getId() != loadedFolders.get(i).getId()
                            || folders.get(i).getCount() != loadedFolders.get(i).getCount()
                            || !folders.get(i).getPath().equals(loadedFolders.get(i).getPath())) {
                        folders.set(i, loadedFolders.get(i));
                    }
                } else {
                    // After a removal, i-- revisits the shifted index. The loop bound reads the
                    // live size, so removal stops once the list has shrunk to the loaded size.
                    folders.remove(i);
                    i--;
                }
            }
        } else if (folders.size() < loadedFolders.size()) {
            for (int i = 0; i < loadedFolders.size(); i++) {
                if (folders.size() > i) {
                    if (folders.get(i).getId() != loadedFolders.get(i).getId()
                            || folders.get(i).getCount() != loadedFolders.get(i).getCount()
                            || !folders.get(i).getPath().equals(loadedFolders.get(i).getPath())) {
                        folders.set(i, loadedFolders.get(i));
                    }
                } else {
                    // At this point i equals the current size, so the insert is an append.
                    folders.add(i, loadedFolders.get(i));
                }
            }
        } else {
            for (int i = 0; i < loadedFolders.size(); i++) {
                if (folders.get(i).getId() != loadedFolders.get(i).getId()
                        || folders.get(i).getCount() != loadedFolders.get(i).getCount()
                        || !folders.get(i).getPath().equals(loadedFolders.get(i).getPath())) {
                    folders.set(i, loadedFolders.get(i));
                }
            }
        }

        refreshView();
    }

    /**
     * Calls setCoverVisible(false) on the content fragment before the base reset; restoreSelection
     * later calls it again with true.
     */
    @Override
    public void resetDetail() {

        ContentFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            contentFragment.setCoverVisible(false);
        }

        super.resetDetail();

    }

    /**
     * Builds a content fragment for the global view mode and swaps it into contentView with a
     * fade. commitAllowingStateLoss lets the swap go through even after the activity's state has
     * been saved. The folder is then marked selected, the detail visibility is copied over, and
     * the onFolderSelected hook is called. Callers must pass an index the adapter holds;
     * selectAndShow clamps it first.
     */
    protected void showDetail(int position) {

        int mode = ViewModeStore.INSTANCE.getMode();
        FolderItem folder = adapter.getItem(position);

        BaseFragment contentFragment = ContentFragment.newInstance(mode, position, folder);
        getFragmentManager().beginTransaction().replace(R.id.contentView, contentFragment).
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
        if (folder != null) {
            folder.setSelected(true);
        }

        contentFragment.setDetailVisible(isDetailVisible());

        if (folder != null) {
            onFolderSelected(folder.getName());
        }

    }


    public void replaceFolderView(int viewId) {

        // A request for mode 0 is turned into mode 1, so this path never builds the simple
        // fragment.
        if (viewId == 0) {
            viewId = 1;
        }

        FolderListFragment folderFragment = getFolderFragment();
        int position = 0;
        boolean isDetailVisible = false;

        // Carries the old fragment's position and detail visibility over to its replacement, and
        // hides the old view before the transaction runs.
        if (folderFragment != null) {
            savedMode = folderFragment.getMode();
            position = folderFragment.getPosition();

            if (folderFragment.getView() != null) {
                folderFragment.getView().setVisibility(View.GONE);
            }
            isDetailVisible = folderFragment.isDetailVisible();
        }

        BaseFragment newFolderView = newInstance(viewId, position);
        newFolderView.setDetailVisible(isDetailVisible);

        getFragmentManager().beginTransaction().replace(R.id.folderView, newFolderView).commit();
    }

    /**
     * Linear search by id that returns -1 only when no folders are loaded. When the id is absent
     * it returns the list size; for example, with three folders and an unknown id it returns 3.
     */
    public int indexOfFolder(long id) {
        int size;
        if (folders == null) {
            return -1;
        }
        int i = 0;
        size = folders.size();
        while (i < size) {
            if (folders.get(i).getId() == id) {
                break;
            }
            i++;
        }
        return i;
    }

    public abstract int getMode();

    /**
     * The first call queries the folders and starts the scan thread. Later calls, from any
     * instance, return the shared list without querying again.
     */
    public ArrayList<FolderItem> loadFoldersIfNeeded() {
        if (folders == null) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            folders = BitmapUtils.loadFolders(contentResolver);
            startScanThread(contentResolver);
        }
        return folders;
    }

    public int getPosition() {
        return position;
    }

    /**
     * A layout with no contentView counts as hidden.
     */
    public boolean isContentHidden() {
        View contentView = getActivity().findViewById(R.id.contentView);
        if (contentView == null) {
            return true;
        } else {
            return contentView.getVisibility() != View.VISIBLE;
        }
    }


    /**
     * Each supported mode is switched on by a boolean resource, and unknown modes are unsupported.
     */
    public boolean supportsMode(int mode) {
        if (mode == 0) {
            return getResources().getBoolean(R.bool.support_simple_folder);
        } else if (mode == 2) {
            return getResources().getBoolean(R.bool.support_grid_folder);
        } else if (mode == 1) {
            return getResources().getBoolean(R.bool.support_list_folder);
        } else {
            return false;
        }
    }

    protected void showCurrentItem() {
        showItem(position);
    }

    public abstract void showItem(int position);

    /**
     * Rejects only indexes at or past the adapter count. It needs an existing content fragment,
     * because the new one reuses that fragment's mode. Unlike showDetail, it commits with commit()
     * and no transition.
     */
    public boolean openFolderDetail(int position) {
        if (position >= adapter.getCount()) {
            return false;
        }

        ContentFragment contentFragment = ContentFragment.newInstance(getContentFragment().getMode(), position, folders.get(position));
        getFragmentManager().beginTransaction().replace(R.id.contentView, contentFragment).
                setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        folders.get(position).setSelected(true);

        onFolderSelected(folders.get(position).getName());

        return true;
    }

    /**
     * Clearing the cache and invalidating every folder makes the next getView reload all covers
     * through the unloaded branch of bindCovers. The scan thread is restarted over the same list.
     */
    public void refreshFolders() {
        BitmapCache.getInstance().clear();
        startScanThread(getActivity().getContentResolver());
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            FolderItem folder = getAdapter().getItem(i);
            if (folder != null) {
                folder.invalidate();
            }
        }
        refreshView();
    }

    /**
     * Clamps an out-of-range index to the last folder and does nothing if that folder is already
     * selected. Otherwise the previously selected folders lose their selection and are marked
     * current, and every other folder has its current flag cleared. For example, with [A selected,
     * B, C], selectFolder(5) picks C: A becomes unselected and current, and C becomes selected.
     */
    public void selectFolder(final int position) {
        if (folders == null) {
            return;
        }
        int folderCount = folders.size();
        if (folderCount == 0) {
            return;
        }

        int pos = position;
        if (position >= folderCount) {
            pos = folders.size() - 1;
        }

        FolderItem newSelected = folders.get(pos);

        if (newSelected.isSelected()) {
            return;
        }

        for (FolderItem folder : folders) {
            folder.setCurrent(false);
            if (folder.isSelected()) {
                folder.setSelected(false);
                folder.setCurrent(true);
            }
        }

        newSelected.setSelected(true);
    }

    public void onFolderSelected(String folderName) {

    }


    /**
     * The count comes from getItemCount, but clamping uses the shared list size: an index of 7
     * with five folders becomes 4.
     */
    void selectAndShow(int position) {
        int count = getItemCount();
        if (count == 0) {
            return;
        }

        if (position >= count) {
            position = folders.size() - 1;
        }

        this.position = position;

        showDetail(position);
    }

    /**
     * Needs an attached activity and an already loaded list. The new task replaces the static
     * reference, and its result is merged by syncFolders on the main thread.
     */
    public void reloadFoldersAsync() {
        if (getActivity() == null) {
            return;
        }
        if (folders == null) {
            return;
        }
        loadTask = new FolderLoadTask();
        loadTask.execute();
    }

    public void refreshFolder(final FolderItem folder) {

        if (folder == null || folders == null) {
            return;
        }
        // A folder with id 0 is treated as new and looked up by its path instead.
        if (folder.getId() == 0) {
            addFolderByPath(folder.getPath());
            return;
        }
        FolderItem refreshedFolder;
        ContentResolver contentResolver = getActivity().getContentResolver();
        refreshedFolder = BitmapUtils.getFolder(folder.getId(), contentResolver);

        int i = 0;
        for (int n = folders.size(); i < n; ++i) {
            if (folders.get(i).getId() == folder.getId()) {
                // A folder that no longer exists is removed, and position moves to its old index.
                // selectFolder and selectAndShow then clamp that index if it was the last one. A
                // folder that still exists is replaced by the fresh record with a recounted media
                // total.
                if (refreshedFolder == null) {
                    folders.remove(i);
                    position = i;
                } else {
                    refreshedFolder.setCount(BitmapUtils.countMedia(refreshedFolder.getId(), contentResolver));
                    folders.set(i, refreshedFolder);
                }
                break;
            }
        }

        selectFolder(position);
        selectAndShow(position);

        refreshView();
    }

    public void addFolderByPath(String path) {
        if (path == null || folders == null) {
            return;
        }
        ContentResolver contentResolver = getActivity().getContentResolver();
        FolderItem newFolder = BitmapUtils.getFolderByPath(path, contentResolver);

        if (newFolder == null) {
            return;
        }

        // The count is filled in separately, as refreshFolder does, before the folder is inserted.
        newFolder.setCount(BitmapUtils.countMedia(newFolder.getId(), contentResolver));

        folders.add(newFolder);
        // Sorting may move the new folder, so its index is looked up again by id before showItem.
        folders = BitmapUtils.sortFolders(FolderListFragment.folders);
        refreshView();

        int pos = indexOfFolder(newFolder.getId());

        showItem(pos);
    }


    @Override
    public void clearSelection() {
        if (folders == null) {
            return;
        }
        for (FolderItem folder : folders) {
            folder.setSelected(false);
        }
        refreshView();
    }


    /**
     * An exception or an early cancel leaves loadedFolders null, so syncFolders makes no change.
     * A cancelled AsyncTask does not call onPostExecute.
     */
    private class FolderLoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Written on the background thread and read in onPostExecute on the main thread, which
         * AsyncTask orders after doInBackground.
         */
        ArrayList<FolderItem> loadedFolders;

        FolderLoadTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (isCancelled()) {
                loadedFolders = null;
                return null;
            }

            try {
                loadedFolders = BitmapUtils.loadFolders(getActivity().getContentResolver());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The static reference is cleared first so that a later onStop does not cancel a task
            // that has already finished.
            loadTask = null;
            syncFolders(loadedFolders);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 restores the selection; every result is still passed on to the base
        // class.
        if (requestCode == 0) {
            restoreSelection();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles actions reported by MediaChangeObserver and chooses the work by the action's menu
     * id.
     */
    MediaChangeObserver.ActionListener actionListener = new MediaChangeObserver.ActionListener() {

        private void refreshContentFragment() {
            ContentFragment cf = getContentFragment();
            if (cf != null) {
                cf.refreshContent();
            }
        }

        // Removes directories that were left empty by the action.
        private void deleteEmptyFolders(ArrayList<FolderEntry> list) {
            for (FolderEntry fe : list) {
                // Entries with id 0 are skipped.
                if (fe.getId() == 0) {
                    continue;
                }
                File directory = new File(fe.getPath());
                // If the entry's own path is gone, its folder is checked instead: the folder path
                // for kind 2, otherwise the media item's folder path. listFiles returns null for a
                // path that is not a directory, so only an existing, empty directory is deleted.
                if (!directory.exists()) {
                    if (fe.getKind() == 2) {
                        directory = new File(((FolderItem) fe).getPath());
                    } else {
                        directory = new File(((MediaItem) fe).getFolderPath());
                    }
                }
                File[] contents = directory.listFiles();
                if (contents != null && contents.length == 0) {
                    directory.delete();
                }
            }
        }

        @Override
        public void onAction(long what, FolderItem folder, ArrayList<FolderEntry> items, ArrayList<FolderEntry> folderList, boolean isHidden) {

            if (what == R.id.mf_delete) {
                deleteEmptyFolders(folderList);
                // The content pane is refreshed only when one of the affected entries is the
                // folder at the current position.
                FolderItem currentFolder = adapter.getItem(position);

                for (FolderEntry entry : folderList) {
                    if (currentFolder != null && entry.getId() == currentFolder.getId()) {
                        refreshContentFragment();
                    }

                    if (entry.getKind() == 2) {
                        refreshFolder((FolderItem) entry);
                    }
                }

                // The empty-state text is shown once the delete has removed every folder.
                if (FolderListFragment.getFolders().size() == 0) {
                    getActivity().findViewById(R.id.tvEmptyItem).setVisibility(View.VISIBLE);
                }
            } else if (what == R.id.mf_exclude) {
                deleteEmptyFolders(items);
                reloadFoldersAsync();
                ContentFragment cf = getContentFragment();
                if (cf != null) {
                    cf.reloadItems();
                    cf.refreshView();
                    cf.restoreSelection();
                }

                // After the exclusion, the folder is shown again at its index by id. If the id is
                // no longer present, indexOfFolder returns the list size and selectAndShow clamps
                // it to the last folder.
                selectAndShow(indexOfFolder(folder.getId()));
            } else if (what == R.id.mf_share) {
                // Every entry in folderList is cast to FolderItem here, so this action expects
                // folder entries only.
                for (FolderEntry fe : folderList) {
                    refreshFolder((FolderItem) fe);
                }
                openFolderDetail(getPosition());
            } else if (what == R.id.mf_edit) {
                deleteEmptyFolders(folderList);
                reloadFoldersAsync();
                ContentFragment cf = getContentFragment();
                if (cf != null) {
                    cf.reloadItems();
                    cf.refreshView();
                    cf.restoreSelection();
                }
                openFolderDetail(getPosition());
            }

            // Every action, and also an unrecognised id, ends by refreshing the list and restoring
            // the selection.
            refreshView();
            restoreSelection();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutMode is set before super.onCreateView runs.
        layoutMode = 1;
        this.container = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // A fresh creation clears any selection left in the shared list and takes its position
        // from the arguments. A recreated fragment keeps the saved position.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", 0);
        } else {
            clearSelection();
            position = getArguments().getInt("position", 0);
        }
        selectAndShow(position);
        ViewTracker.setFolderViewMode(getMode());
        return this.container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clicks are ignored while the fragment is inactive, while no folders are loaded, and
        // while gestures are enabled.
        if (!active || folders == null || isGestureEnabled()) {
            return;
        }
        // Select mode toggles the clicked folder. Otherwise the folder is selected and either
        // replaces the list with the content pane, when that pane is hidden, or is shown beside
        // it.
        if (selectMode) {
            FolderItem folder = folders.get(position);
            folder.setSelected(!folder.isSelected());
            updateSelectionState();
            refreshView();
        } else {
            selectFolder(position);
            if (isContentHidden()) {
                showContentFor(position);
            } else {
                selectAndShow(position);
                refreshView();
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectMode) {
            return true;
        }

        // Outside select mode with no detail showing, the selection is cleared before the toggle,
        // so the pressed folder always ends up as the only one selected. The event is consumed in
        // every case.
        if (!isDetailVisible()) {
            clearSelection();
            FolderItem folder = folders.get(position);
            folder.setSelected(!folder.isSelected());
            resetDetail();
            updateSelectionState();
            refreshView();
        }

        return true;
    }

    @Override
    public void onResume() {
        // The observer is bound to this instance's actionListener, and onStop drops it.
        if (scanObserver == null) {
            scanObserver = new MediaChangeObserver(actionListener);
        }
        if (scanThread != null) {
            scanThread.onResume();
        }

        if (scanObserver != null) {
            scanObserver.onResume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", position);
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancelling the pending reload keeps onPostExecute from running. The scan thread is only
     * paused through onStop and stays referenced, while the observer is released.
     */
    @Override
    public void onStop() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (scanThread != null) {
            scanThread.onStop();
        }

        if (scanObserver != null) {
            scanObserver.onStop();
            scanObserver = null;
        }
        super.onStop();
    }

    private void showContentFor(int position) {
        View contentView = getActivity().findViewById(R.id.contentView);
        View folderView = getActivity().findViewById(R.id.folderView);

        // Does nothing unless at least one of the two panes exists. It shows the detail first,
        // then hides the folder pane and reveals the content pane.
        if (contentView == null && folderView == null) {
            return;
        }

        selectAndShow(position);

        if (folderView != null) {
            folderView.setVisibility(View.GONE);
        }

        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
    }

    @Override
    public int countSelected() {
        int selected = 0;
        if (folders == null) {
            // -1 means no folders are loaded, which keeps that case apart from zero selected.
            return -1;
        }
        for (FolderItem folder : folders) {
            if (folder.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    @Override
    public void restoreSelection() {
        super.restoreSelection();

        // Calls setCoverVisible(true) on the content fragment, the opposite of resetDetail, then
        // reselects the folder at the current position.
        ContentFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            contentFragment.setCoverVisible(true);
        }
        selectFolder(position);
    }

    @Override
    public void setCoverVisible(boolean visible) {
        if (container == null) {
            return;
        }

        // The cover overlay is created once at full size and found again by its id on later calls.
        // Passing true hides the overlay and false shows it.
        View coverView = container.findViewById(R.id.cover_view_id);
        if (coverView == null) {
            coverView = createCoverView(container);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            container.addView(coverView, params);
        }

        coverView.setVisibility(visible ? View.GONE : View.VISIBLE);

        super.setCoverVisible(visible);
    }

    /**
     * Holds one row's views and its pending loads. The four cover slots can be null when the row
     * layout lacks them, so every slot access checks for null.
     */
    class FolderViewHolder {
        final ImageView[] coverViews = new ImageView[4];
        final TextView nameText;
        final TextView countText;
        final ImageView protectIcon;
        final ImageView checkIcon;
        ResultFuture<MediaItem[]> mediaLoad;
        /**
         * The constructor fills this with four nulls so that set(slot) in loadCoverImage never
         * goes out of range.
         */
        ArrayList<ResultFuture<Bitmap>> bitmapLoads = new ArrayList<ResultFuture<Bitmap>>(4);

        /**
         * The no-argument Handler binds to the looper of the thread that builds the holder, which
         * is getView's thread, so bitmaps are set on that thread. Message what 0 carries the cover
         * slot in arg1.
         */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    int index = msg.arg1;
                    if (coverViews[index] != null) {
                        ImageView imageView = new WeakReference<>(coverViews[index]).get();
                        imageView.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            }
        };

        /**
         * Offsets the covers to fan them diagonally. The step is 6 only in grid mode with the
         * content pane showing, and 8 otherwise. With step 8 the offsets are slot 0 (-5, 0), slot
         * 1 (3, -8), slot 2 (11, -16) and slot 3 (19, -24).
         */
        public FolderViewHolder(ImageView imageView1, ImageView imageView2, ImageView imageView3, ImageView imageView4,
                                TextView nameText, TextView countText, ImageView ivProtect, ImageView ivCheck) {
            int translationX = -5;
            int translationY = 0;
            int stepY = 6;
            int stepX = stepY;

            coverViews[0] = imageView1;
            coverViews[1] = imageView2;
            coverViews[2] = imageView3;
            coverViews[3] = imageView4;

            this.nameText = nameText;
            this.countText = countText;
            this.protectIcon = ivProtect;
            this.checkIcon = ivCheck;

            if (getMode() != 2 || isContentHidden()) {
                stepX = 8;
                stepY = 8;
            }

            // Fan the cover thumbnails out diagonally, except in list mode.
            for (int i = 0; i < coverViews.length; i++) {
                bitmapLoads.add(null);
                if (getMode() != 1 && coverViews[i] != null) {
                    coverViews[i].setTranslationX(translationX);
                    coverViews[i].setTranslationY(translationY);
                }
                translationX += stepX;
                translationY -= stepY;
            }
        }

        /**
         * Shows min(count, 4) slots; for example, a count of 2 shows slots 0 and 1 and hides 2 and
         * 3. Mode 0 casts each slot to CheckableImageView and checks it when the row is the
         * fragment's current position. Outside select mode it can animate the check and then uses
         * that current-position state as the selected state instead of the folder's selection.
         * Grid mode with the content pane hidden passes the selection to GridContentItemView.
         */
        public void bindState(int position, int count, boolean selected, boolean animate) {
            int coverCount = Math.min(count, 4);
            for (int i = 0; i < 4; i++) {
                if (coverViews[i] != null) {
                    if (i >= coverCount) {
                        coverViews[i].setVisibility(View.GONE);
                    } else {
                        coverViews[i].setVisibility(View.VISIBLE);
                    }

                    boolean coverSelected = selected;
                    if (getMode() == 0) {
                        CheckableImageView cv = (CheckableImageView) coverViews[i];
                        boolean shouldCheck = false;
                        if (selectMode) {
                            shouldCheck = position == FolderListFragment.this.position;
                            cv.setChecked(shouldCheck);
                        } else {
                            shouldCheck = position == FolderListFragment.this.position;
                            cv.clearAnimation();
                            if ((shouldCheck && animateSelect) || (animate && animateCheck)) {
                                cv.startCheckAnimation(shouldCheck);
                            }
                            cv.setChecked(shouldCheck);
                            coverSelected = shouldCheck;
                        }
                    } else if (getMode() == 2 && isContentHidden()) {
                        GridContentItemView gv = (GridContentItemView) coverViews[i];
                        gv.setSelect(coverSelected);
                    }
                    coverViews[i].setSelected(coverSelected);
                }
            }
        }
    }
}
