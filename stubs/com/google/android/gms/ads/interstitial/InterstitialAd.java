// Stand-in for AdMob's interstitial ad (play-services-ads left out): nothing loads one.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAd {
}
