/*
 * Image to import, carrying the MediaStore rotation and writing it after the base fields when
 * parcelled.
 */
package com.zenrelix.photodeskimport.data;

import android.os.Parcel;

import java.io.File;

public class ImageItem extends MediaItem {
    /**
     * Clockwise degrees from the MediaStore orientation column.
     */
    private int rotation;

    public ImageItem(long id, String path, int rotation) {
        super(id, path, 0);
        this.rotation = rotation;
    }

    public ImageItem(File file) {
        // Files have no MediaStore id or orientation, so both are 0.
        this(0, file.getAbsolutePath(), 0);
    }

    ImageItem(Parcel in) {
        super(in, 0);
        rotation = in.readInt();
    }

    public boolean hasRotation() {
        return rotation != 0;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, matching the read order in the Parcel constructor.
        dest.writeInt(rotation);
    }
}
