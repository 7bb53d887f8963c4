// Stand-in for the AppLovin SDK's resource ids (an AAR's R is not on a Maven class path): the icon view of the native ad layout.
package com.applovin.sdk;

public final class R {
    public static final class id {
        public static final int icon = android.R.id.icon;
    }
}
