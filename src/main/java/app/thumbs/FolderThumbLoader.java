/*
 * Background loader that fills the folder-thumbnail cache. For each folder it loads that folder's
 * media list through the content resolver and caches bitmaps for up to its first four items.
 * Cancellation is checked before each folder and each item and ends the run, and a pause is
 * honoured at the same points.
 */
package app.thumbs;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cache.BitmapCache;

public class FolderThumbLoader extends BackgroundLoader {
    private final List<FolderItem> folders = Collections.synchronizedList(new ArrayList<FolderItem>());
    private ContentResolver resolver;

    public FolderThumbLoader(ContentResolver resolver, ArrayList<FolderItem> items) {
        this.folders.addAll(items);
        this.resolver = resolver;
    }

    /**
     * Skips an item that is already cached under its id, and caches nothing when loading yields
     * null.
     */
    void cacheItem(MediaItem item) {
        if (cancelled) {
            return;
        }

        if (item ==  null) {
            return;
        }

        Bitmap bitmap;
        bitmap = BitmapCache.getInstance().getFolderThumbnail(item.getId());
        if (bitmap != null) {
            return;
        }

        bitmap = loadBitmap(item);
        if (bitmap == null) {
            return;
        }
        BitmapCache.getInstance().putFolderThumbnail(item.getId(), bitmap);
    }

    @Override
    public void run() {
        for (int i = 0; i < folders.size(); i++) {
            FolderItem folder = folders.get(i);

            if (cancelled) {
                break;
            }

            if (paused) {
                waitIfPaused();
            }

            ArrayList<MediaItem> media;

            // The list is loaded for every folder, even when all of its first thumbnails are
            // already cached.
            media = BitmapUtils.loadMediaItems(folder.getId(), resolver);

            // Only the first few items of each folder are cached
            int n = 4;
            for (int j = 0; j < n; j++) {
                if (cancelled) {
                    return;
                }
                if (paused) {
                    waitIfPaused();
                }
                // Folders with fewer than four items stop early here.
                if (j >= media.size()) {
                    break;
                }
                MediaItem item = media.get(j);
                cacheItem(item);
            }
        }
    }
}
