/*
 * Plain holder for one app list row: resolve info, icon, label, and selection, header and system
 * flags.
 */
package com.zenrelix.applock;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class AppInfo
{
  boolean isSelected;
  boolean isHeader;
  ResolveInfo resolveInfo;
  Drawable icon;
  String label;
  boolean isSystemApp;
}
