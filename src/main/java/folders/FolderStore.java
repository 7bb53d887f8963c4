package folders;

import com.zenrelix.photodeskimport.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The media of the folder open in the import picker's content pane.
 */
public class FolderStore {
    private static final FolderStore instance = new FolderStore();
    private List<MediaItem> items = new ArrayList<>();

    public static FolderStore getInstance() {
        return instance;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    /**
     * Replaces the list, so an adapter built over the previous one keeps its own items.
     */
    public void setItems(List<MediaItem> items) {
        this.items = items;
    }
}
