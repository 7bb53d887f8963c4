/*
 * Checks that HeaderFirstComparator puts selected AppInfo entries first and then orders each group
 * by label; app builds each entry from a label and a selected flag.
 */
package com.zenrelix.applock;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HeaderFirstComparatorTest {

    private static AppInfo app(String label, boolean selected) {
        AppInfo info = new AppInfo();
        info.label = label;
        info.isSelected = selected;
        return info;
    }

    @Test
    public void lockedAppsComeFirstThenByLabelIgnoringCase() {
        List<AppInfo> apps = new ArrayList<>(Arrays.asList(
                app("zeta", false), app("Beta", true), app("alpha", false), app("Alpha2", true)));
        Collections.sort(apps, new HeaderFirstComparator());
        List<String> order = new ArrayList<>();
        for (AppInfo a : apps) order.add(a.label);
        // The two selected entries, Alpha2 and Beta, lead, and the unselected alpha and zeta
        // follow, each group in alphabetical order.
        assertEquals(Arrays.asList("Alpha2", "Beta", "alpha", "zeta"), order);
    }
}
