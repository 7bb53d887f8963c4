/*
 * Shows a single break-in record. Its app name, time, optional wrong PIN and photo path come from
 * intent extras. Like the list screen, it marks AutoLockTimer paused when it leaves the
 * foreground. On resume it closes if another app has just been unlocked, or reports a vault main
 * activity start when the timer says the vault needs unlocking.
 */
package com.zenrelix.applock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;

import app.util2.DebugFlags;

import java.io.File;

public class BreakinDetailActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the "time", "details", "imagepath" and "appname" extras to be present in the
        // intent.
        Bundle args = getIntent().getExtras();
        final String time = args.getString("time");
        final String details = args.getString("details");
        final String imagePath = args.getString("imagepath");
        final String appname = args.getString("appname");
        setContentView(R.layout.breakin_detail_new);
        TextView appNameText = this.findViewById(R.id.break_in_app);
        appNameText.setText(appname);

        TextView timeText = this.findViewById(R.id.break_in_time);
        timeText.setText(time);

        TextView dataText = this.findViewById(R.id.break_in_data_detail);
        // The wrong-PIN line is shown only for a non-empty entry that is not the literal text
        // "null".
        if(details!=null && !details.contentEquals("null") && details.length() > 0) {
            String text =  this.getString(R.string.entered_wrong_pin, details);
            dataText.setText(text);
        }

        ImageView imageView = this.findViewById(R.id.break_in_detail_pic);
        File imageFile = new File(imagePath);
        // The photo is decoded at full size, and only when the file exists. Otherwise the image
        // view keeps its layout default.
        if(imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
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
        if (MainActivity.instance != null
                && MainActivity.instance.shouldCloseAfterUnlock) {
            if (DebugFlags.traceEnabled) {
                Log.d("BreakinDetailActivity", "Another App Unlocked, closing.");
            }
            finish();
        } else {
            ActivityStartingHandler activityHandler = ActivityStartingHandler.getInstance();
            // Unlike the list screen, this does not reset the grace time when no unlock is needed.
            if (AutoLockTimer.needsUnlock() && activityHandler != null) {
                activityHandler.onActivityStarted("com.zenrelix.zikalaza",
                        "MainActivityzikalaza");
            }
        }
    }
}
