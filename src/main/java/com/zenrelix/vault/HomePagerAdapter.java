package com.zenrelix.vault;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrelix.applock.AppsFragment;

import java.util.ArrayList;

/**
 * Three fixed tabs. Titles must stay in the same order as the pages returned by getItem.
 */
class HomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private final int pageCount = 3;
    private final ArrayList<String> titles = new ArrayList<>(3);

    /**
     * Titles come from the application context, so VaultApp must exist when the adapter is built.
     */
    public HomePagerAdapter(FragmentManager fm) {
        super(fm);

        Context context = VaultApp.getInstance();

        titles.add(context.getString(R.string.images_tab));
        titles.add(context.getString(R.string.apps_tab));
        titles.add(context.getString(R.string.backup_tab));
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return GalleryFragment.newInstance();
        }
        else if (position == 1) {
            return AppsFragment.newInstance();
        }
        // Any position other than 0 or 1 yields the backup page.
        return BackupFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (pageCount >= position) {
            return titles.get(position % pageCount);
        }
        Log.w("HomeFragmentAdapter", "getPageTitle - Invalid position: " + position);
        return "UNKNOWN";
    }
}
