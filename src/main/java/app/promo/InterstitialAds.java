/*
 * Gives fixed answers to every interstitial query: isEnabled and isSuppressed always return false,
 * and showInterstitial does nothing with its ad.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class InterstitialAds
{
    public static boolean enabled = false;

    public static boolean isEnabled(Context context)
    {
        return false;
    }

    public static boolean isSuppressed(Context context)
    {
        return false;
    }

    public static void showInterstitial(InterstitialAd ad, Activity activity)
    {

    }
}
