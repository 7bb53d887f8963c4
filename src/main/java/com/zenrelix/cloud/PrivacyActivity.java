/*
 * Shows the privacy text and returns the user's choice to the caller. Confirm finishes with
 * RESULT_OK; cancel, back or any other exit gives RESULT_CANCELED. While visible it takes part in
 * auto-lock: each pause is marked, and on resume the lock is requested when AutoLockTimer says an
 * unlock is needed.
 */
package com.zenrelix.cloud;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import app.util2.DebugFlags;

public class PrivacyActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_new);

        RelativeLayout backgroundLayout = findViewById(R.id.al);
        backgroundLayout.setBackgroundColor(AppPreferences.getInstance(this).getBackgroundColor());

        int statusBarColor = AppPreferences.getInstance(this).getBackgroundColor();
        getWindow().setStatusBarColor(statusBarColor);

        // Set up front, so any exit other than confirm counts as cancelled.
        setResult(RESULT_CANCELED);

        TextView textView = findViewById(R.id.privacy_text);
        if(textView != null)
        {
            // The resource string is parsed as HTML, so its markup shows as formatting.
            textView.setText(Html.fromHtml(getString(R.string.privacy_text)));
        }

        TextView textViewLink = findViewById(R.id.privacy_link);
        if(textViewLink != null)
        {
            // LinkMovementMethod makes links in this view respond to taps.
            textViewLink.setMovementMethod(LinkMovementMethod.getInstance());
            textViewLink.setClickable(true);
        }

        Button button = findViewById(R.id.cancel_btn);
        if(button != null)
        {
            button.setOnClickListener(this::onCancelClicked);
        }

        button = findViewById(R.id.confirm_btn);
        if(button != null)
        {
            button.setOnClickListener(this::onConfirmClicked);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When MainActivity is flagged to close after another app's unlock, this screen closes as
        // well, without the lock check.
        if(MainActivity.instance != null && MainActivity.instance.shouldCloseAfterUnlock)
        {
            if (DebugFlags.traceEnabled) Log.d("PrivacyActivity","Another App Unlocked, closing.");
            finish();
            return;
        }
        ActivityStartingHandler handler = ActivityStartingHandler.getInstance();
        // Reports a fixed package and activity name to the lock handler as just started; nothing
        // happens when no handler instance exists.
        if (AutoLockTimer.needsUnlock() && handler != null) {
            handler.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
        }
    }

    private void onCancelClicked(View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onConfirmClicked(View v){
        setResult(RESULT_OK);
        finish();
    }
}
