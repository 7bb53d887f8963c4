package media;

/**
 * A file or folder of the vault as the toolbar, dialogs and tasks see it.
 */
public interface MediaRef {
    String getPath();

    String getName();

    /**
     * 0 image, 1 video, 2 folder.
     */
    int getMediaType();

    /**
     * Key of the item's thumbnail in the bitmap caches.
     */
    long getCacheKey();
}
