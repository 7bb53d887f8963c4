package cache;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * How downloaded images are kept in Glide's disk cache.
 */
public class BreakInRepository {
    public static final DiskCacheStrategy CACHE_STRATEGY = DiskCacheStrategy.AUTOMATIC;
}
