/*
 * Caches one picture row's child views plus the values the open listener passes to the detail
 * screen, shared through view tags.
 */
package com.zenrelix.applock;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class BreakInViewHolder {
        public ImageView picView;
        public TextView appText;
        public TextView dateText;
        public ImageView unlockIcon;
        public ImageButton deleteButton;
        String dateTimeText;
        String details;
        String imagePath;
        String appName;
    }
