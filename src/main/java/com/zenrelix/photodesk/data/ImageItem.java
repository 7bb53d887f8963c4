/*
 * Vault image of type 0; names ending in ".gif", in any case, count as animated.
 */
package com.zenrelix.photodesk.data;

import java.io.File;

public class ImageItem extends MediaItem {
    ImageItem(File file) {
        super(file, 0);
    }

    public boolean isAnimated() {
        return getName().toLowerCase().endsWith(".gif");
    }
}
