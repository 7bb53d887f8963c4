package com.zenrelix.cloud;

/**
 * Plain holder. fileSize and modifiedTime are boxed and may be null.
 */
public class CloudFileInfo {
    int fileType;
    Long fileSize;
    Long modifiedTime;
    String folder;
    String displayName;
}
