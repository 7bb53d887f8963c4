/*
 * Shows a help page whose layout resource comes from the help_id extra, tints its root view and
 * status bar with the stored background color, and closes from its back button. Like the other
 * screens, it reports pauses to AutoLockTimer. On resume it either closes at MainActivity's
 * request or triggers the unlock hand-off.
 */
package com.zenrelix.vault;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenrelix.applock.ActivityStartingHandler;

import app.util2.DebugFlags;

public class HelpActivity extends FragmentActivity {

    private ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            // help_id must be a layout containing a LinearLayout al and a button back. A missing
            // key yields 0, which getResourceName rejects with an exception. With no extras at
            // all, no layout is set.
            int helpId = extras.getInt("help_id", 0);
            Log.i("HelpActivity", "Help layout file:"+getResources().getResourceName(helpId));
            setContentView(helpId);

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.al);
            topLayout.setBackgroundColor(AppPreferences.getInstance(this).getBackgroundColor());
            int statusBarColor = AppPreferences.getInstance(this).getBackgroundColor();
            Window window = getWindow();
            window.setStatusBarColor(statusBarColor);

            backButton = (ImageButton) findViewById(R.id.back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpActivity.this.finish();
                }
            });
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (MainActivity.instance != null && MainActivity.instance.shouldCloseAfterUnlock) {
            if (DebugFlags.traceEnabled) {
                Log.d("HelpActivity", "Another App Unlocked, closing.");
            }
            finish();
            return;
        }

        // Here the hand-off requires MainActivity.instance rather than a non-null handler. Any
        // exception it throws is printed and swallowed, so resume still completes.
        try {
            if (AutoLockTimer.needsUnlock() && MainActivity.instance != null) {
                ActivityStartingHandler.getInstance().onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
