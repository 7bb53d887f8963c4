package com.zenrelix.photodeskimport.data;

import android.os.Parcel;

import java.util.Arrays;

import model.FolderEntry;

/**
 * A MediaStore bucket: its id, display name and directory.
 */
public class FolderItem extends FolderEntry {
    private int count;
    private final MediaItem[] covers = new MediaItem[4];
    private boolean current;

    public FolderItem(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    @Override
    public int getKind() {
        return 2;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Marks the folder that was selected before the current one.
     */
    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * The previously selected folder animates its check away.
     */
    public boolean shouldAnimate() {
        return current;
    }

    /**
     * Device folders are never protected.
     */
    public boolean isProtected() {
        return false;
    }

    public boolean isDisabled() {
        return count == 0;
    }

    /**
     * Covers are loaded once the first slot is filled; invalidate empties every slot.
     */
    public boolean isLoaded() {
        return covers[0] != null;
    }

    public void invalidate() {
        Arrays.fill(covers, null);
    }

    public int getCoverCount() {
        return Math.min(count, covers.length);
    }

    public MediaItem[] getCovers() {
        return covers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(count);
    }

    public static final Creator<FolderItem> CREATOR = new Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel in) {
            FolderItem folder = new FolderItem(in.readLong(), in.readString(), in.readString());
            folder.setCount(in.readInt());
            return folder;
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };
}
