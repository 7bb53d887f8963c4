/*
 * Holds one row of the break-in list: a day header or a recorded attempt.
 */
package com.zenrelix.applock;

public class BreakInItem {
    boolean isHeader;
    String time;
    String headerTitle;
    String details;
    String appName;
    String filePath;
    String fileName;
    int unlockType;
}
