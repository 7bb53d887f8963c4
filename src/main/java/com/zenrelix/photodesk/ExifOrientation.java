/*
 * Maps an EXIF orientation string to degrees: "3" gives 180, "6" 90, "8" 270, and any other value,
 * null included, gives 0.
 */
package com.zenrelix.photodesk;

/**
 * EXIF orientation values to rotation degrees.
 */
public class ExifOrientation {
    public static int toDegrees(String exifOrientation) {
        if ("3".equals(exifOrientation)) {
            return 180;
        } else if ("6".equals(exifOrientation)) {
            return 90;
        } else if ("8".equals(exifOrientation)) {
            return 270;
        }
        return 0;
    }
}
