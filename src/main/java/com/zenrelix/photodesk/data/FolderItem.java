/*
 * Describes a folder as a media reference that can be parcelled, holding an id, path, display
 * name, media count and selection flag. Built from a string, the path is normalised to end with
 * "/"; built from a MediaStore cursor row, it is the parent directory of the row's file. isSpecial
 * checks the file system on each call, and previews are loaded by the folder's name.
 */
package com.zenrelix.photodesk.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import io.MediaLoaderUtils;
import media.MediaRef;
import storage.StoragePaths;

/**
 * A folder: a vault folder given by name, a directory given by absolute path, or a MediaStore
 * bucket. The path always ends with "/".
 */
public class FolderItem implements MediaRef, Parcelable {
    private long id;
    private String path;
    private String name;
    private int mediaCount;
    private boolean selected = false;

    public FolderItem(String folder) {
        // A leading slash means an absolute path, so "/sdcard/Pics" becomes "/sdcard/Pics/"; any
        // other string is appended to the default storage path.
        if (folder.startsWith("/")) {
            path = folder;
        } else {
            path = StoragePaths.getDefaultPath() + folder;
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        // File.getName ignores the trailing slash, so "/sdcard/Pics/" gives "Pics".
        name = new File(path).getName();
    }

    /**
     * From a MediaQueryColumns projection row: bucket id, bucket name, file path.
     */
    public FolderItem(Cursor cursor) {
        id = cursor.getLong(0);
        name = cursor.getString(1);
        // Column 2 holds a file's path, so that file's parent directory plus "/" becomes the
        // folder path.
        path = new File(cursor.getString(2)).getParent() + "/";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMediaType() {
        // Folders are type 2, set apart from media items, which use 0 for images and 1 for videos.
        return 2;
    }

    @Override
    public long getCacheKey() {
        // Folders built from a string keep id 0, and so cache key 0, until setId is called.
        return id;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * An entry with no directory behind it, which cannot be opened.
     */
    public boolean isSpecial() {
        return !new File(path).isDirectory();
    }

    /**
     * The first four items of the folder; missing ones are null.
     */
    public MediaItem[] getPreviewItems() {
        MediaItem[] previews = new MediaItem[4];
        ArrayList<MediaItem> items = MediaLoaderUtils.loadMediaItems(name);
        // Fills at most four slots; with two items, slots 2 and 3 stay null.
        for (int i = 0; i < previews.length && i < items.size(); i++) {
            previews[i] = items.get(i);
        }
        return previews;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private Parcel constructor.
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(mediaCount);
    }

    private FolderItem(Parcel source) {
        id = source.readLong();
        path = source.readString();
        name = source.readString();
        mediaCount = source.readInt();
    }

    public static final Parcelable.Creator<FolderItem> CREATOR = new Parcelable.Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel source) {
            return new FolderItem(source);
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };
}
