/*
 * Mirrors NativeAdManager's public methods with empty bodies: getInstance lazily creates one
 * shared instance, isReady always returns false, and preload, attachAd and release do nothing.
 */
package app.promo;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class StubAdManager
{
    private static StubAdManager instance;
    private boolean ready = false;

    public static StubAdManager getInstance() {
        if (instance == null) {
            instance = new StubAdManager();
        }
        return instance;
    }

    private StubAdManager()
    {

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

    }


    public void release()
    {

    }
}
