/*
 * Shows a confirmation dialog that returns RESULT_OK only from its OK button and RESULT_CANCELED
 * in every other case. onCreate picks a layout from the tablet flag, the screen height or the
 * orientation. Only the portrait-style layout gets a banner image and an ad. onPause and onResume
 * keep AutoLockTimer informed. On resume the dialog either closes at MainActivity's request or
 * passes control to ActivityStartingHandler when an unlock is due, and a set ad view is paused,
 * resumed and destroyed alongside the activity.
 */
package com.zenrelix.vault;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.zenrelix.applock.ActivityStartingHandler;

import app.promo.NativeAdManager;
import app.util2.DebugFlags;
import app.util2.ScreenUtils;

public class ExitDialogActivity extends Activity {
    private AdView adView = null;
	ImageView bannerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is set first, so leaving by the back button or any finish other than the OK
        // button reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

       // Where the sw600dp resource is true, the screen height from ScreenUtils chooses the
       // layout; otherwise the orientation does. Example: a height of 800 takes
       // exit_dialog_fixed_new with an ad, while a height of 360 takes the landscape layout with
       // none.
       if (getResources().getBoolean(R.bool.sw600dp))
        {
            Point size = ScreenUtils.getScreenSize(this);
            int sw = size.y;
            if ( sw > 400 ) {
                setContentView(R.layout.exit_dialog_fixed_new);
                bannerImage = (ImageView) findViewById(R.id.banner_img);
                loadAd(this, false);
            } else {
                setContentView(R.layout.exit_dialog_fixed_land);
            }
        } else {
            boolean isPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
           if (isPort) { // ORIENTATION_PORTRAIT
               setContentView(R.layout.exit_dialog_fixed_new);
               bannerImage = (ImageView) findViewById(R.id.banner_img);
               loadAd(this, false);
            } else { // ORIENTATION_LANDSCAPE
                setContentView(R.layout.exit_dialog_fixed_land);
            }
        }

        // Translucent status is used where ScreenUtils reports support for it; otherwise the
        // window is allowed to draw past the screen limits.
        if (ScreenUtils.hasTranslucentStatus(getResources())) {
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            getWindow().setFlags(bits, bits);
        } else {
            int bits = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            getWindow().setFlags(bits, bits);
        }

        // Both layouts must define cancel_button and ok_button, since the findViewById results are
        // used without a null check.
        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelListener);
        View okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(okListener);
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Native ad resources are released only on the confirming path, before finish.
            setResult(RESULT_OK);
            NativeAdManager.getInstance().release();
            finish();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The pause is reported to AutoLockTimer whether or not an ad view exists.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A pending close request from MainActivity wins: the dialog finishes and skips both the
        // unlock hand-off and the ad resume.
        if (MainActivity.instance != null && MainActivity.instance.shouldCloseAfterUnlock) {
            if (DebugFlags.traceEnabled) {
                Log.d("", "BreakinActivity Another App Unlocked, closing.");
            }
            finish();
            return;
        }

        ActivityStartingHandler handler = ActivityStartingHandler.getInstance();
        // The unlock hand-off runs only while AutoLockTimer says an unlock is needed and the handler
        // singleton exists.
        if (AutoLockTimer.needsUnlock() && handler != null) {
            handler.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
        }

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Premium users get no ad. For other users a ready native ad is inflated into ad_holder; when
     * stub is true or no ad is ready, the fallback banner path runs instead.
     */
    private void loadAd(Activity activity, boolean stub) {

        if (AppPreferences.getInstance().isPremium()) {
            return;
        }

        if (!stub && NativeAdManager.getInstance().isReady()) {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_holder);
            NativeAdManager.getInstance().attachAd(this, getLayoutInflater(), adLayout);
        } else {
            showFallbackBanner(stub);
        }
    }

    private void showFallbackBanner(boolean stub) {
    }

}
