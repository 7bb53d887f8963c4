package com.zenrelix.photodeskimport.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import java.io.File;

import app.thumbs.BitmapUtils;
import app.thumbs.JobExecutor;
import cache.BitmapCache;
import model.FolderEntry;

/**
 * A device image (type 0, always an ImageItem) or video (type 1) to import.
 */
public class MediaItem extends FolderEntry {
    /**
     * The Uri the item came from: the shared Uri, or the MediaStore row of a picked item.
     */
    public Uri originalUri;
    public Object tag;
    private int mediaType;

    public MediaItem(long id, String path, int mediaType) {
        this.id = id;
        this.path = path;
        this.name = new File(path).getName();
        this.mediaType = mediaType;
    }

    MediaItem(Parcel in, int mediaType) {
        this(in.readLong(), in.readString(), mediaType);
        originalUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Files have no MediaStore id, so their id is 0.
     */
    public static MediaItem fromFile(File file, int type) {
        if (type == 0) {
            return new ImageItem(file);
        }
        return new MediaItem(0, file.getAbsolutePath(), type);
    }

    @Override
    public int getKind() {
        return 1;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * The item's directory, ending with "/".
     */
    public String getFolderPath() {
        return new File(path).getParent() + "/";
    }

    /**
     * A job that returns the item's thumbnail, from the cache or loaded and then cached.
     */
    public JobExecutor.Job<Bitmap> requestImage(int position) {
        return new JobExecutor.Job<Bitmap>() {
            @Override
            public Bitmap run(JobExecutor.JobContext jc) {
                Bitmap bitmap = BitmapCache.getInstance().getThumbnail(id);
                if (bitmap == null && !jc.isCancelled()) {
                    bitmap = BitmapUtils.loadThumbnail(MediaItem.this);
                    if (bitmap != null) {
                        BitmapCache.getInstance().putThumbnail(id, bitmap);
                    }
                }
                return bitmap;
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeParcelable(originalUri, flags);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            int type = in.readInt();
            return type == 0 ? new ImageItem(in) : new MediaItem(in, type);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
