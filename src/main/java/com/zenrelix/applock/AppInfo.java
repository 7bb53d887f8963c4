package com.zenrelix.applock;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class AppInfo
{
  boolean isSelected;
  boolean isLocked;
  ResolveInfo resolveInfo;
  Drawable icon;
  String packageName;
  boolean isSystemApp;
}
