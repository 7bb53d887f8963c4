package com.zenrelix.cloud;

/**
 * Result of one cloud request: its result code, the response body and, once parseStatsResponse
 * has read that body, the account's space figures. freeSpace and usedSpace are boxed and may be
 * null.
 */
public class CloudFileInfo {
    int resultCode;
    Long freeSpace;
    Long usedSpace;
    String backupDate;
    String body;
}
