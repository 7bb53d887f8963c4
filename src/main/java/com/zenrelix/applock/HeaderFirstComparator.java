package com.zenrelix.applock;

import java.util.Comparator;

/**
 * Selected apps sort before unselected ones. Within each group, apps sort by label, ignoring
 * case.
 */
public class HeaderFirstComparator implements Comparator<AppInfo> {
    @Override
    public int compare(AppInfo c1, AppInfo c2) {
        if (c1.isSelected && !c2.isSelected) {
            return -1;
        } else if (!c1.isSelected && c2.isSelected) {
            return +1;
        } else if (c1.isSelected && c2.isSelected) {
            return c1.label.compareToIgnoreCase(c2.label);
        }
        else if (!c1.isSelected && !c2.isSelected) {
            return c1.label.compareToIgnoreCase(c2.label);
        }

        return 0;
    }
}
