/*
 * Holds one lazily created NativeAdManager and at most one native ad, and renders that ad into a
 * caller's container. attachAd inflates the exit-ad layout, fills it through populateAdView, then
 * swaps it in for the container's children. release destroys the held ad, clears the ready flag
 * and resets the load cooldown in AdCooldown.
 */
package app.promo;

import cache.BreakInRepository;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

import request.ThumbRequestOptions;

import app.util2.DebugFlags;

public class NativeAdManager
{
    private static NativeAdManager instance;
    private boolean ready = false;
    private NativeAd nativeAd = null;

    public static NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    private NativeAdManager()
    {

    }

    /**
     * Binds each asset view in the layout to the NativeAdView, then fills them from the ad. Any
     * exception, such as a missing or mistyped view, is logged and recorded rather than thrown, so
     * the view may be left partly filled.
     */
    private void populateAdView(final Context context,
                                NativeAd nativeAd, NativeAdView adView) {
        try {
            // Set the media view.
            adView.setMediaView((MediaView) adView.findViewById(R.id.media));

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.headline));
            adView.setBodyView(adView.findViewById(R.id.body));


            // The icon id comes from the AppLovin SDK's R class rather than the app's, so
            // google_exit_ad must use that id.
            adView.setIconView(adView.findViewById(com.applovin.sdk.R.id.icon));
            adView.setCallToActionView(adView.findViewById(R.id.call_to_action));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

            // A null body or call to action hides its view with INVISIBLE, which keeps its space
            // in the layout; a null icon uses GONE, which gives the space up.
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((TextView) adView.getCallToActionView())
                        .setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(null);
                 Uri iconUri = nativeAd.getIcon().getUri();
                if (iconUri != null) {
                    Glide.with(context).load(iconUri).apply(new ThumbRequestOptions().diskCacheStrategy(BreakInRepository.CACHE_STRATEGY)).into((ImageView) adView.getIconView());
                }
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Called last, once every asset view has been set and filled.
            adView.setNativeAd(nativeAd);

        } catch (Exception e)
        {
            Log.e("GoogleNativeExitAd", "populateAdView err", e);
            CrashLogger.recordException(e);
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public void preload(final Context context)
    {

    }

    public void attachAd(Context context, LayoutInflater layoutInflater, LinearLayout container)
    {
        // With no ad held, the container keeps its current children untouched.
        if(nativeAd != null) {

            if(DebugFlags.traceEnabled) {
                Log.d("GoogleNativeExitAd", "NativeAd");
            }

            // Inflated with attachToRoot false, so the view joins the container only after it is
            // filled and the old children are removed.
            NativeAdView adView = (NativeAdView) layoutInflater.inflate(R.layout.google_exit_ad, container, false);
            populateAdView(context, nativeAd, adView);
            container.removeAllViews();
            container.addView(adView);
        }
    }


    public void release()
    {
        ready = false;
        if(nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        // Zero is the never-loaded marker in AdCooldown, so after release isLoadCooldownOver
        // returns true at once.
        AdCooldown.setLastLoadTime(0);
    }
}
