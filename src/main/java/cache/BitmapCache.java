package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of device media thumbnails, keyed by the item id: one slot for grid thumbnails,
 * one for folder covers.
 */
public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();
    private final LruCache<Long, Bitmap> thumbnails;
    private final LruCache<Long, Bitmap> folderThumbnails;

    private BitmapCache() {
        int kiloBytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        thumbnails = newCache(kiloBytes);
        folderThumbnails = newCache(kiloBytes);
    }

    /** An LRU cache of bitmaps holding at most this many kilobytes. */
    static LruCache<Long, Bitmap> newCache(int kiloBytes) {
        return new LruCache<Long, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static BitmapCache getInstance() {
        return instance;
    }

    /**
     * The grid thumbnail, else the folder cover, of the item.
     */
    public Bitmap get(long id) {
        Bitmap bitmap = thumbnails.get(id);
        if (bitmap == null) {
            bitmap = folderThumbnails.get(id);
        }
        return bitmap;
    }

    /**
     * By an item's thumbnail key, which is its id.
     */
    public Bitmap getBitmap(long key) {
        return get(key);
    }

    public Bitmap getThumbnail(long id) {
        return thumbnails.get(id);
    }

    public void putThumbnail(long id, Bitmap bitmap) {
        thumbnails.put(id, bitmap);
    }

    public Bitmap getFolderThumbnail(long id) {
        return folderThumbnails.get(id);
    }

    public void putFolderThumbnail(long id, Bitmap bitmap) {
        folderThumbnails.put(id, bitmap);
    }

    public void clear() {
        thumbnails.evictAll();
        folderThumbnails.evictAll();
    }
}
