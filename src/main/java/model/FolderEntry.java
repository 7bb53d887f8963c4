package model;

import android.os.Parcelable;

/**
 * Common base of the import picker's folders and media items.
 */
public abstract class FolderEntry implements Parcelable {
    protected long id;
    protected String name;
    protected String path;
    protected boolean selected;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * 1 for a media item, 2 for a folder.
     */
    public abstract int getKind();

    /**
     * BitmapCache keys thumbnails by id.
     */
    public long getThumbnailKey() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
