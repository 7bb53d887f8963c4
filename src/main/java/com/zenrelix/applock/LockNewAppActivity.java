/*
 * Asks whether a newly installed app should be locked, using the label and package name passed in
 * the launching intent. On confirmation it adds the package to the saved locked list; both buttons
 * close the screen.
 */
package com.zenrelix.applock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.util2.ScreenUtils;
import com.zenrelix.vault.R;

public class LockNewAppActivity extends Activity {

    String packageName;
    String appLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, with "name" for the label and "package" for the
        // package name.
        Bundle extras = getIntent().getExtras();
        appLabel = extras.getString("name");
        packageName = extras.getString("package");

        setContentView(R.layout.lock_new_app_new);
        // Uses a translucent status bar where the resources support it; otherwise the layout may
        // extend past the window limits.
        if (ScreenUtils.hasTranslucentStatus(getResources())) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Button okBtn = findViewById(R.id.button_ok);
        okBtn.setOnClickListener(buttonListener);
        Button noBtn = findViewById(R.id.button_cancel);
        noBtn.setOnClickListener(buttonListener);
        TextView textView = findViewById(R.id.lock_question);
        String question = getString(R.string.lock_new_app_question, appLabel);
        textView.setText(question);
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.button_ok) {
                // Add to protected apps list.
                LockedAppList.getInstance().loadPackages();
                LockedAppList.getInstance().addPackage(packageName);
                LockedAppList.getInstance().savePackages();
            }
            finish();
        }
    };

}
