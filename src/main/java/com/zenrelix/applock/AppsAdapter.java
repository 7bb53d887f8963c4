/*
 * Builds the app-lock list and keeps its checkboxes in step with the shared LockedAppList
 * singleton. The list has two sections: packages whose names contain an entry of a fixed list, and
 * all other apps, each section led by a header row. setResolveList copies the launcher query and
 * calls rebuildItems, which calls classifyApps. resetFilter, applySearch and selectAll change
 * filterMode, rebuild the items and notify the list. A checkbox click adds or removes that row's
 * package in LockedAppList directly, and getView reads the lock state back on every bind. When
 * usage access is missing, dialogs open system settings with request code 10000 and record
 * lastPackage and usageAccessRequested.
 */
package com.zenrelix.applock;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.util2.DebugFlags;
import app.util2.DimensionUtils;
import app.util2.BillingUtils;
import dialogs.DialogBuilder;
import vault.wifi.WifiRowHolder;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class AppsAdapter extends BaseAdapter {
    /**
     * Matched by substring in isProtectedPackage. Any package whose name contains an entry also
     * goes to the system section: "com.android.settings.intelligence" contains
     * "com.android.settings".
     */
    private static final String[] protectedPackages = {
            "com.android.htccontacts",
            "com.android.mms",
            "com.android.contacts",
            "com.android.packageinstaller",
            "android.app.controlpanel",
            "android.app.dialer",
            "com.android.vending",
            "com.android.settings",
            "com.samsung.android.app.contacts",
            "com.samsung.android.messaging",
            "com.samsung.android.dialer"
    };

    /**
     * A private copy of the launcher query, null until setResolveList runs. resetFilter,
     * applySearch and selectAll return early while it is null.
     */
    private List<ResolveInfo> resolveList;
    private LayoutInflater inflater;
    /**
     * The package the user was enabling when a row's dialog sent them to settings. The select-all
     * dialog sets it to null.
     */
    private String lastPackage = null;
    private boolean usageAccessRequested = false;
    private Resources resources;

    /**
     * The 8dp icon padding in pixels. rebuildItems computes it, and it is reapplied to the icon on
     * every bind and every click.
     */
    private int padding;

    /**
     * Both lists are replaced on each rebuildItems and filled only by classifyApps.
     */
    private ArrayList<AppInfo> systemApps;
    private ArrayList<AppInfo> standardApps;
    /**
     * Header rows are AppInfo objects with isHeader set.
     */
    private ArrayList<AppInfo> displayItems;
    // 0 = normal, 1 = lock all, 2 = unlock all, 3 = search
    private int filterMode = 0;
    /**
     * Read only in mode 3. It is wrapped in Pattern.quote, so characters such as "." or "+" match
     * literally.
     */
    private String searchText;
    /**
     * The last bound position. A header slides in only when binding moves down past it, and only
     * once it is above 1.
     */
    private int lastAnimatedPosition = -1;
    /**
     * One listener is shared by every row checkbox. The row comes from the checkbox tag that
     * getView sets, and the holder's text field carries the package name.
     */
    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        // Tries three screens in turn: usage access, then security settings, then general
        // settings. It stops at the first that starts; each failure is recorded and the next
        // screen is tried. The dialog is dismissed on every path. usageAccessRequested is cleared
        // to mark a single-package request.
        private void openAccessSettingsWithFallback(String packageName, DialogBuilder dialog, View view) {
            lastPackage = packageName;
            usageAccessRequested = false;
            try {
                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                MainActivity.instance.startActivityForResult(intent, 10000);
                dialog.dismiss();
                return;
            } catch (Exception e) {
                CrashLogger.recordException(e);
            }
            try {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                MainActivity.instance.startActivityForResult(intent, 10000);
                dialog.dismiss();
                return;
            } catch (Exception e) {
                CrashLogger.recordException(e);
            }
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                MainActivity.instance.startActivityForResult(intent, 10000);
                dialog.dismiss();
            } catch (Exception e) {
                CrashLogger.recordException(e);
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            // The tag is set on each bind in getView, so a recycled checkbox reports the package
            // of the row it shows now.
            WifiRowHolder holder = (WifiRowHolder) v.getTag();
            final String packageName = holder.text;
            CheckBox cb = (CheckBox) v;
            // Any manual toggle drops a bulk or search mode. A later selectAll then decides from
            // the live LockedAppList count.
            filterMode = 0;
            if (packageName != null) {
                final Resources resources = VaultApp.getInstance().getResources();
                // By the time onClick runs, isChecked already holds the new state.
                if (cb.isChecked()) {
                    if (BillingUtils.hasUsageAccess() == false) {
                        DialogBuilder dialog = new DialogBuilder(MainActivity.instance, R.layout.spen_dialog_delete_folder);
                        dialog.setTitle(R.string.permission_title);
                        dialog.setNegativeButton(R.string.no, null);
                        dialog.setMessage(resources.getString(R.string.usage_access_desc));
                        dialog.setPositiveButton(R.string.yes, view -> {
                            openAccessSettingsWithFallback(packageName, dialog, view);
                        });
                        dialog.show();
                        // Nothing was added to LockedAppList while access is missing, so the box
                        // is unchecked again to match.
                        cb.setChecked(false);
                    } else {
                        markSelected(packageName, holder, resources);
                    }
                } else {
                    markDeselected(packageName, holder, resources);
                }
                // setBackgroundResource can replace the view's padding with the drawable's own, so
                // the icon padding is set again after the background changes.
                holder.icon.setPadding(padding, padding, padding, padding);

            }
        }
    };


    /**
     * Uses the same colour and background as the locked branch in getView. Keep the two in step,
     * or a row will change look after it scrolls away and back.
     */
    private void markSelected(String packageName, WifiRowHolder holder, Resources resources) {
        LockedAppList.getInstance().addPackage(packageName);
        holder.title.setTextColor(resources.getColor(R.color.secondary2));
        holder.icon.setBackgroundResource(R.drawable.app_icon_background_selected);

        if (DebugFlags.traceEnabled) {
            Log.d("AppsAdapter", "Adding app to list: " + packageName);
        }
    }


    private void markDeselected(String packageName, WifiRowHolder holder, Resources resources) {
        LockedAppList.getInstance().removePackage(packageName);

        holder.title.setTextColor(resources.getColor(R.color.secondary2_transparent3));
        holder.icon.setBackgroundResource(R.drawable.app_icon_background);

        if (DebugFlags.traceEnabled) {
            Log.d("AppsAdapter", "Removing app from list: " + packageName);
        }
    }

    /**
     * Walks resolveList and skips null package names and this app's own package. For each app it
     * loads the label and icon through PackageManager. Mode 1 locks every app and mode 2 unlocks
     * every app, writing to LockedAppList as a side effect of the rebuild; other modes read the
     * stored lock state. In mode 3, only apps whose label contains searchText, ignoring case, are
     * kept.
     */
    private void classifyApps() {
        int len = resolveList.size();
        LockedAppList lockedApps = LockedAppList.getInstance();
        PackageManager pm = VaultApp.getInstance().getPackageManager();
        HeaderFirstComparator comparator = new HeaderFirstComparator();
        int selectedCount = 0;

        for (int i = 0; i < len; i++) {
            ResolveInfo info = resolveList.get(i);
            String packageName = info.activityInfo.packageName;

            // Keeps this app out of the list, so it can never be locked from here.
            if (packageName != null && packageName.equals(VaultApp.getInstance().getPackageName()) == false) {
                AppInfo app = new AppInfo();
                app.resolveInfo = info;
                // The real package is read from activityInfo wherever it is needed.
                app.label = info.loadLabel(pm).toString();
                app.icon = info.loadIcon(pm);

                String defPkg = info.activityInfo.packageName;
                // With mode 1 and five apps, all five are added to LockedAppList and selectedCount
                // ends at 5.
                if (filterMode == 1) {
                    app.isSelected = true;
                    selectedCount++;
                    lockedApps.addPackage(defPkg);

                } else if (filterMode == 2) {
                    app.isSelected = false;
                    lockedApps.removePackage(defPkg);

                } else if (lockedApps.isLocked(defPkg)) {
                    app.isSelected = true;
                    selectedCount++;
                }

                boolean include = true;

                // The search text "cam" keeps "Camera" and "Webcam" and drops "Calendar".
                // selectedCount was already counted above, so apps filtered out still count as
                // selected.
                if (filterMode == 3) {
                    Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
                    java.util.regex.Matcher matcher = pattern.matcher(app.label);

                    if (matcher.find() == false) {
                        include = false;
                    }
                }

                if (include) {
                    if (isProtectedPackage(defPkg)) {
                        app.isSystemApp = true;
                        systemApps.add(app);
                    } else {
                        app.isSystemApp = false;
                        standardApps.add(app);
                    }
                }
            }

            // A comparator failure is recorded and leaves the lists in their current order instead
            // of ending the rebuild.
            try {
                Collections.sort(systemApps, comparator);
                Collections.sort(standardApps, comparator);
            } catch (Exception e) {
                CrashLogger.recordException(e);
            }
        }

        // Stored packages are cleared when no listed app counted as selected, or in unlock-all
        // mode. This drops stored entries for packages absent from resolveList when no present app
        // is locked.
        if (selectedCount == 0 || filterMode == 2) {
            if (lockedApps.count() > 0) {
                lockedApps.clearPackages();
            }
        }
    }

    /**
     * Starts from fresh lists, so the system header is always at index 0. The standard header is
     * at systemApps.size() + 1, even when a section is empty. It also sets inflater, resources and
     * padding, which getView needs; setResolveList runs it before the adapter is shown.
     */
    private void rebuildItems() {
        systemApps = new ArrayList<AppInfo>();
        standardApps = new ArrayList<AppInfo>();
        displayItems = new ArrayList<AppInfo>();
        classifyApps();
        AppInfo systemHeader = new AppInfo();
        systemHeader.isHeader = true;
        systemHeader.label = VaultApp.getInstance().getResources().getString(R.string.system_apps_label);
        displayItems.add(systemHeader);
        displayItems.addAll(systemApps);
        AppInfo standardHeader = new AppInfo();
        standardHeader.isHeader = true;
        standardHeader.label = VaultApp.getInstance().getResources().getString(R.string.standard_apps_label);
        displayItems.add(standardHeader);
        displayItems.addAll(standardApps);

        inflater = (LayoutInflater) VaultApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = VaultApp.getInstance().getResources();
        padding = (int) DimensionUtils.dpToPx(resources, 8);
    }

    /**
     * Uses substring, not equality, and expects a non-null name. classifyApps has already excluded
     * null names.
     */
    private boolean isProtectedPackage(String packageName) {
        for (int i = 0; i < protectedPackages.length; i++) {
            if (packageName.contains(protectedPackages[i])) {
                return true;
            }
        }
        return false;
    }

    public AppsAdapter() {
    }

    @Override
    public int getCount() {
        // displayItems stays null until setResolveList gets a non-null list, and is reported as 0
        // rows.
        if (displayItems != null && displayItems.size() > 0) {
            return displayItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return displayItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the adapter has no stable ids.
        return 0;
    }

    @Override
    public View getView(final int i, View row, ViewGroup viewGroup) {
        LockedAppList lockedApps = LockedAppList.getInstance();
        AppInfo info = (AppInfo) getItem(i);

        if (info.isHeader) {
            row = inflater.inflate(R.layout.app_lock_header_new, viewGroup, false);
            TextView txtTitle = row.findViewById(R.id.header_title);
            txtTitle.setText(info.label);
            // Slides the header up from 200dp below its place over 500ms.
            Animation anim = new TranslateAnimation(0, 0, DimensionUtils.dpToPx(resources, 200), 0);
            anim.setDuration(500);
            // After position 5 is bound, a header at 6 animates. Scrolling back up (i at or below
            // the last position) does not, and neither does anything while the last position is
            // still 0 or 1.
            if (i > lastAnimatedPosition && lastAnimatedPosition > 1) {
                row.clearAnimation();
                row.startAnimation(anim);
            }
            lastAnimatedPosition = i;
        } else {
            WifiRowHolder holder = null;
            if (row == null) {
                holder = new WifiRowHolder();
                row = inflater.inflate(R.layout.app_lock_row_new, viewGroup, false);
                holder.icon = row.findViewById(R.id.app_icon);
                holder.title = row.findViewById(R.id.app_name);
                holder.checkBox = row.findViewById(R.id.app_checkbox);
                row.setTag(holder);
                // Each new row's holder gets a 400dp slide-up animation, twice the header's
                // distance.
                TranslateAnimation anim = new TranslateAnimation(0, 0, DimensionUtils.dpToPx(resources, 400), 0);
                anim.setDuration(500);
                holder.slide = anim;
                holder.checkBox.setOnClickListener(checkClickListener);

            } else {
                // A recycled header view has no WifiRowHolder tag, so a new row is inflated
                // instead.
                if (row.getTag() instanceof WifiRowHolder) {
                    holder = (WifiRowHolder) row.getTag();
                } else {
                    holder = new WifiRowHolder();
                    row = inflater.inflate(R.layout.app_lock_row_new, viewGroup, false);
                    holder.icon = row.findViewById(R.id.app_icon);
                    holder.title = row.findViewById(R.id.app_name);
                    holder.checkBox = row.findViewById(R.id.app_checkbox);
                    row.setTag(holder);
                    TranslateAnimation anim = new TranslateAnimation(0, 0, DimensionUtils.dpToPx(resources, 400), 0);
                    anim.setDuration(500);
                    holder.slide = anim;
                    holder.checkBox.setOnClickListener(checkClickListener);
                }
            }
            holder.title.setText(info.label);
            // The lock key is always the activityInfo package name, the same one classifyApps and
            // the click listener use.
            String defPkg = info.resolveInfo.activityInfo.packageName;
            holder.icon.setImageDrawable(info.icon);

            Resources resources = VaultApp.getInstance().getResources();
            if (lockedApps.isLocked(defPkg)) {
                holder.checkBox.setChecked(true);
                holder.title.setTextColor(resources.getColor(R.color.secondary2));
                holder.icon.setBackgroundResource(R.drawable.app_icon_background_selected);
                if (DebugFlags.traceEnabled) {
                    Log.d("AppsAdapter", "App is in list: " + defPkg);
                }
            } else {
                holder.checkBox.setChecked(false);
                holder.title.setTextColor(resources.getColor(R.color.secondary2_transparent3));
                holder.icon.setBackgroundResource(R.drawable.app_icon_background);
            }
            holder.icon.setPadding(padding, padding, padding, padding);

            // Both the package and the checkbox tag are rebound on each call, so a recycled
            // checkbox does not act on its previous row's package.
            holder.text = defPkg;
            holder.checkBox.setTag(holder);
            // App rows also move lastAnimatedPosition, so the next header below animates when
            // scrolling down.
            lastAnimatedPosition = i;
        }

        return row;
    }


    public List<ResolveInfo> getResolveList() {
        return resolveList;
    }

    public String getLastPackage() {
        return lastPackage;
    }

    /**
     * True when the usage-access prompt came from selectAll, false when it came from a single row.
     */
    public boolean isUsageAccessRequested() {
        return usageAccessRequested;
    }

    /**
     * Returns to mode 0, dropping any search or bulk action, and rebuilds from the stored locks.
     */
    void resetFilter() {
        if (resolveList == null) {
            return;
        }

        filterMode = 0;
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Puts the adapter in search mode, and the rebuild keeps only matching labels. A pending
     * lock-all or unlock-all mode is replaced, so it is not applied again.
     */
    void applySearch(String searchString) {
        if (resolveList == null) {
            return;
        }

        searchText = searchString;
        filterMode = 3;
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Toggles between unlock-all and lock-all. In mode 0 with three locked apps it switches to
     * mode 2 and unlocks all; pressed again, the mode 2 branch locks all, once usage access is
     * granted. Mode 3 matches neither branch, so it does nothing while a search is active.
     */
    void selectAll() {
        if (resolveList == null) {
            return;
        }

        LockedAppList lockedAppList = LockedAppList.getInstance();
        int selectedCount = lockedAppList.count();

        // && binds tighter than ||, so this reads (mode 0 and some locked) or mode 1.
        if (filterMode == 0 && selectedCount > 0 || filterMode == 1) {
            filterMode = 2;
            rebuildItems();
            notifyDataSetChanged();

        } else if (filterMode == 0 && selectedCount == 0 || filterMode == 2) {
            if (BillingUtils.hasUsageAccess() == false) {
                DialogBuilder dialog = new DialogBuilder(MainActivity.instance, R.layout.spen_dialog_delete_folder);
                dialog.setTitle(R.string.permission_title);
                dialog.setNegativeButton(R.string.no, null);
                final Resources resources = VaultApp.getInstance().getResources();
                dialog.setMessage(resources.getString(R.string.usage_access_desc));
                dialog.setPositiveButton(R.string.yes, view -> {
                    // Marks a bulk request with no single package to finish.
                    usageAccessRequested = true;
                    lastPackage = null;

                    try {
                        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                        MainActivity.instance.startActivityForResult(intent, 10000);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                        intent = Intent.createChooser(intent, "");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.instance.startActivity(intent);
                    }
                    dialog.dismiss();
                });
                dialog.show();
            } else {
                filterMode = 1;
                rebuildItems();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. With
     * null, rebuildItems is skipped and displayItems keeps its previous contents: null on a first
     * call, so the list shows 0 rows.
     */
    public void setResolveList(List<ResolveInfo> resolveList) {
        this.resolveList = new ArrayList<>();

        if (resolveList != null) {
            this.resolveList.addAll(resolveList);
            rebuildItems();
        } else {
            Log.e("AppsAdapter", "App list is null");
        }
    }
}
