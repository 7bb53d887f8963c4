/*
 * Process-wide single LRU cache of bitmaps, sized in kilobytes and built through
 * BitmapCache.newCache.
 */
package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of vault thumbnails, keyed by MediaRef.getCacheKey().
 */
public class BitmapMemoryCache {
    private static final BitmapMemoryCache instance = new BitmapMemoryCache();
    /**
     * One eighth of the maximum heap, in KB. A 256 MB heap gives 32768 KB, twice the size of each
     * BitmapCache slot.
     */
    private final LruCache<Long, Bitmap> cache =
            BitmapCache.newCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

    public static BitmapMemoryCache getInstance() {
        return instance;
    }

    public Bitmap getBitmap(long key) {
        return cache.get(key);
    }

    /**
     * LruCache rejects null values, hence the check.
     */
    public void put(long key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
