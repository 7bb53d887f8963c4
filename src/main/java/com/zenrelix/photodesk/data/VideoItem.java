package com.zenrelix.photodesk.data;

import java.io.File;

/**
 * A hidden video; its file name ends with ".idx".
 */
public class VideoItem extends MediaItem {
    VideoItem(File file) {
        super(file, 1);
    }
}
