/*
 * Builds the break-in list from the .jpeg files in a folder, reading each picture's details from
 * the app preference stored under its file name. loadBreakIns gathers the entries and sorts them
 * newest first, then addDateHeaders walks them in that order and inserts a header row whenever the
 * calendar day changes. The result is the flat list of headers and entries that the list adapter
 * shows.
 */
package com.zenrelix.applock;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

class BreakInLoader {
    static ArrayList<BreakInItem> loadBreakIns(String rootName) {
        ArrayList<BreakInItem> localList = new ArrayList<>();
        ArrayList<BreakInItem> resultList = new ArrayList<>();
        File file = new File(rootName);
        File[] children = file.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".jpeg")) {
                        return true;
                    }

                    return false;
                }
            });

        // listFiles gives null when the path is not a readable directory, and that null is passed
        // on to the caller rather than an empty list.
        if (children == null) {
            return null;
        }

        for (int i = 0; i < children.length; i++)
        {
            BreakInItem newItem = new BreakInItem();
            newItem.fileName = children[i].getName();
            newItem.filePath = children[i].getAbsolutePath();
            String preference = AppPreferences.getInstance().getPreferenceValue(newItem.fileName);
            // The value holds details, app name, time in milliseconds and unlock type separated by
            // commas, e.g. "wrong pin,Mail,5000,2". A value with any other field count, including
            // details that contain a comma, is skipped, so its picture is not listed.
            String[] items = preference.split(",");
            if (items.length == 4) {
                newItem.details = items[0];
                newItem.appName = items[1];
                newItem.time = items[2];
                newItem.unlockType = Integer.parseInt(items[3]);
                localList.add(newItem);
            }
        }

        // Largest time first, so the newest attempt leads; header insertion relies on this order.
        Collections.sort(localList, new Comparator<BreakInItem>() {
            public int compare(BreakInItem c1, BreakInItem c2) {
                long firstTime = Long.parseLong(c1.time);
                long secondTime = Long.parseLong(c2.time);
                if (firstTime > secondTime) {
                    return -1;
                } else if (firstTime < secondTime) {
                    return +1;
                } else {
                    return 0;
                }
            }
        });

        return addDateHeaders(resultList, localList);
    }

    /**
     * Appends to resultList, which loadBreakIns passes in empty. If any step throws, for example
     * on a time that is not a number, the error is logged and the rows added so far are returned.
     */
    private static ArrayList<BreakInItem> addDateHeaders(ArrayList<BreakInItem> resultList, ArrayList<BreakInItem> localList) {
        try {
            int size = localList.size();
            long lastDate = 0;
            Context ctx = VaultApp.getInstance();
            for (int i = 0; i < size; i++)
            {
                BreakInItem item = localList.get(i);
                long curDate = Long.parseLong(item.time);
                // lastDate of 0 forces a header before the first entry; after that a header
                // appears only when an entry's day differs from the day of the entry that opened
                // the last header. Entries at 23:00 and 08:00 on one day plus one the day before
                // give two headers.
                if (lastDate == 0 || !isSameDay(lastDate, curDate)) {
                    lastDate = curDate;
                    BreakInItem headeritem = new BreakInItem();
                    headeritem.isHeader = true;
                    String displayValue = "";
                    if (DateUtils.isToday(curDate)) {
                        displayValue = ctx.getResources().getString(R.string.today) + ", ";
                    } else if (isYesterday(curDate)) {
                        displayValue = ctx.getResources().getString(R.string.yesterday) + ", ";
                    }
                    // The title is the weekday and date without year, prefixed by the today or
                    // yesterday string and a comma when one of those applies.
                    displayValue = displayValue +  DateUtils.formatDateTime(ctx, curDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                    headeritem.headerTitle = displayValue;
                    resultList.add(headeritem);
                }
                resultList.add(item);
            }
        } catch (Exception e) {
            Log.e("Vault", "checkforheader", e);
        }
        return resultList;
    }

    /**
     * Same day means equal year and day of year in the device's default time zone.
     */
    private static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        java.sql.Date date1 = new java.sql.Date(time1);
        java.sql.Date date2 = new java.sql.Date(time2);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isYesterday(long time1) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        java.sql.Date dateNow = new java.sql.Date(System.currentTimeMillis()); // current time
        java.sql.Date date1 = new java.sql.Date(time1);
        cal1.setTime(dateNow);
        cal2.setTime(date1);
        // Step back one day so that the check also works across a year boundary
        cal1.add(Calendar.DAY_OF_YEAR, -1);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

}
