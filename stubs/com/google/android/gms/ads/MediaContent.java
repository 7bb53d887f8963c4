// Stand-in for AdMob's media content of a native ad (play-services-ads left out).
package com.google.android.gms.ads;

public interface MediaContent {
}
