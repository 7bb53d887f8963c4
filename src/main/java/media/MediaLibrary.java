package media;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

import io.MediaLoaderUtils;

/**
 * The media items of the folder open in the content pane. The list is filled in place, so
 * adapters built over it see every reload.
 */
public class MediaLibrary {
    private static final MediaLibrary instance = new MediaLibrary();
    private final List<MediaItem> items = new ArrayList<>();

    public static MediaLibrary getInstance() {
        return instance;
    }

    public void load(FolderItem folder) {
        items.clear();
        if (folder != null) {
            items.addAll(MediaLoaderUtils.loadMediaItems(folder.getName()));
        }
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }
}
