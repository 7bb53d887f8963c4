/*
 * Keeps the locked package names in memory and stores them in the default shared preferences under
 * PREF_APP_LIST as one semicolon-joined string. The list loads lazily at the first count or
 * isLocked call. Changes from addPackage or removePackage stay in memory until savePackages writes
 * them and refreshes the service. This app's own package is kept out both on add and on load.
 */
package com.zenrelix.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.servicerunner.ServiceRunner;
import app.util2.DebugFlags;
import com.zenrelix.vault.VaultApp;

import java.util.ArrayList;

public class LockedAppList {

    private static LockedAppList instance = null;
    private ArrayList<String> lockedPackages = new ArrayList<>();
    private boolean loaded = false;
    /**
     * Reassigned by every getInstance call, so the most recent context is the one used.
     */
    private static Context context;

    public static LockedAppList getInstance() {
        context = VaultApp.getInstance();
        if (instance == null) {
            instance = new LockedAppList();
        }

        return instance;
    }

    public static LockedAppList getInstanceWithContext(Context ctx) {
        context = ctx;
        if (instance == null) {
            instance = new LockedAppList();
        }

        return instance;
    }


    public void addPackage(String packagename) {
        // Null and this app's own package are ignored; duplicates are skipped through isLocked,
        // which may trigger the first load.
        if (packagename == null || packagename.equals(context.getPackageName())) {
            return;
        }
        if (!isLocked(packagename)) {
            lockedPackages.add(packagename);
        }
    }

    /**
     * Empties both memory and storage; the loaded flag keeps its current value.
     */
    void clearPackages() {
        if (lockedPackages != null) {
            lockedPackages.clear();
        }
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        ed.putString("PREF_APP_LIST", "");
        ed.apply();
    }

    public int count() {
        if (!loaded) {
            loadPackages();
        }
        return lockedPackages.size();
    }

    boolean isLocked(String packagename) {
        if (!loaded) {
            loadPackages();
        }
        return (lockedPackages.indexOf(packagename) >= 0);
    }

    public void loadPackages() {
        String applications = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_APP_LIST", "");
        // Java's split drops trailing empty strings, so "a;b;" gives ["a","b"]; an empty stored
        // value gives one empty string, which is skipped below and leaves an empty list.
        String packages[] = applications.split(";");
        if (DebugFlags.traceEnabled) {
            Log.d("AppList", "Application list: " + applications);
        }
        if (packages == null || packages.length == 0) {
            return;
        }

        // Replaces the list in memory rather than merging into it, so adds that were not saved are
        // lost on reload.
        lockedPackages.clear();
        for (int i = 0; i < packages.length; i++)     {
            if (packages[i] == null || packages[i].length() <= 0 || packages[i].equals(context.getPackageName())) {
              continue;
            }
            lockedPackages.add(packages[i]);
        }
        loaded = true;
    }

    void removePackage(String packagename) {
        lockedPackages.remove(packagename);
    }


    void savePackages() {
        String applications = "";

        // Each name gets a trailing separator: ["a","b"] becomes "a;b;".
        for (int i = 0; i < lockedPackages.size(); i++) {
            applications = applications + lockedPackages.get(i);
            applications = applications + ";";
        }
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        ed.putString("PREF_APP_LIST", applications);
        ed.apply();
        // apply queues the write to storage asynchronously; the service refresh follows right
        // after.
        ServiceRunner.refreshService();
    }
}
