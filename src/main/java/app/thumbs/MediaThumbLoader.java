/*
 * Background loader that fills the thumbnail cache for a fixed list of media items, one item at a
 * time. It skips items that are already cached and stops on cancellation.
 */
package app.thumbs;

import android.graphics.Bitmap;

import com.zenrelix.photodeskimport.data.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cache.BitmapCache;

public class MediaThumbLoader extends BackgroundLoader {
    private final List<MediaItem> items = Collections.synchronizedList(new ArrayList<MediaItem>());


    public MediaThumbLoader(ArrayList<MediaItem> items) {
        this.items.addAll(items);
    }

    void cacheItem(MediaItem item) {
        if (cancelled) {
            return;
        }

        Bitmap bitmap;
        bitmap = BitmapCache.getInstance().getThumbnail(item.getId());
        if (bitmap != null) {
            return;
        }

        // A null bitmap leaves the cache unchanged for this item.
        bitmap = loadBitmap(item);
        if (bitmap == null) {
            return;
        }
        BitmapCache.getInstance().putThumbnail(item.getId(), bitmap);
    }

    @Override
    public void run() {
        if (items == null) {
            return;
        }
        // The list's lock is held for the whole pass, including any pause wait, so other threads
        // using the list block until run returns.
        synchronized (items) {

            for (int i = 0; i < items.size(); i++) {
                if (cancelled) {
                    return;
                }
                if (paused) {
                    waitIfPaused();
                }
                MediaItem item = items.get(i);
                cacheItem(item);
            }
        }


    }

}
