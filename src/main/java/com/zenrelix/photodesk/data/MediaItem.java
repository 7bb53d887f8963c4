package com.zenrelix.photodesk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;

import media.MediaRef;

/**
 * A file in a vault folder. Images are type 0, videos (stored as ".idx") type 1.
 */
public class MediaItem implements MediaRef, Parcelable {
    /**
     * Carried over from the import item the file was made from.
     */
    public Object tag;
    private final String path;
    private final String name;
    private final int mediaType;
    private final long modified;
    private boolean selected = false;

    MediaItem(File file, int mediaType) {
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.mediaType = mediaType;
        this.modified = file.lastModified();
    }

    public static MediaItem fromFile(File file, int mediaType) {
        if (mediaType == 0) {
            return new ImageItem(file);
        } else if (mediaType == 1) {
            return new VideoItem(file);
        }
        return new MediaItem(file, mediaType);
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
        return mediaType;
    }

    /**
     * The modification time as fixed-width digits, so text order is time order.
     */
    public String getDate() {
        return String.format(Locale.US, "%015d", modified);
    }

    /**
     * A 64-bit hash of the path, so a file keeps its key across listings.
     */
    @Override
    public long getCacheKey() {
        long key = 1125899906842597L;
        for (int i = 0; i < path.length(); i++) {
            key = 31 * key + path.charAt(i);
        }
        return key;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(mediaType);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            MediaItem item = fromFile(new File(source.readString()), source.readInt());
            item.setSelected(source.readInt() == 1);
            return item;
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
