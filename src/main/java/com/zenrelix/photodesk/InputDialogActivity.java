/*
 * Shows a dimmed dialog that asks for a folder name, prefilled from the launching intent's extras,
 * and reports the entered name back to the caller as the activity result. Pressing OK trims and
 * checks the name. Every dialog type except 2 also creates the folder under the default storage
 * path. Only the path that reaches the end of the OK handler returns RESULT_OK. Cancel, a missing
 * type, a configuration change or a layout failure all leave the result canceled. Pause and resume
 * report to the auto-lock timer so a locked vault is handed to the app-lock handler on return.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.vault.AutoLockTimer;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

import java.io.File;

import storage.FileUtils;
import storage.StoragePaths;
import textinput.ActionModeCallbacks;

public class InputDialogActivity extends Activity {
    private EditText editText;
    private Button okButton;
    private TextView titleView;
    /**
     * Stays -1 when the intent carries no type extra; OK then just closes the dialog with a
     * canceled result.
     */
    private int dialogType = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The dialog closes instead of being rebuilt, still returning the canceled result set in
		// onCreate.
		finish();
		AutoLockTimer.markPaused();
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so every exit except a successful OK reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        try {
            // If inflation throws, the error is logged and the activity closes before any view
            // lookup, which would otherwise fail on missing views.
            setContentView(R.layout.input_text_dlg1); 
        } catch (Exception ex) {
        	CrashLogger.recordException(ex);
        	finish();
        	return;
        }

        final View cancelButton = findViewById(R.id.btnLeft);
        cancelButton.setOnClickListener(cancelListener);
        okButton = (Button) findViewById(R.id.btnRight);
        okButton.setOnClickListener(okListener);
        titleView = (TextView) findViewById(R.id.tvTitle);
        editText = (EditText) findViewById(R.id.edit);
        

        final Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            dialogType = bundle.getInt("input_dialog_type", -1);
            final String title = bundle.getString("input_dialog_title", "");
            titleView.setText(title);
            String oldName = bundle.getString("input_dialog_old_name", "");
            
            // Long prefills are cut to 128 characters, so a 200-character name keeps its first
            // 128; the cursor is then placed at the end.
            if (oldName.length() > 128) {
            	oldName = oldName.substring(0, 128);
            }
            editText.setText(oldName);
            editText.setSelection(oldName.length());
        }
        
        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        // replace the text selection action mode on API 22 and below
        if (Build.VERSION.SDK_INT <= 22) {
        	editText.setCustomSelectionActionModeCallback(ActionModeCallbacks.createCallback());
        }

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.55F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);     
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
            if (dialogType == -1) {
                finish();
                return;
            }
            
            if (editText == null) {
            	return;
            }
            
            // A blank or whitespace-only entry is ignored and the dialog stays open.
            final String name = editText.getText().toString().trim();
            if (name.length() == 0) {
                return;
            }
            
            // A name rejected by the character check shows a warning and the dialog stays open for
            // editing.
            if (FileUtils.hasInvalidChars(name, true)) {
            	Toast.makeText(InputDialogActivity.this, getResources().getString(R.string.warring_special_str), Toast.LENGTH_LONG).show();
            	return;
            }

            // type 2 only renames, every other type creates the folder
            if (dialogType != 2) {
                try {
                    // The path is the default path with the name appended. mkdirs returns false
                    // when the folder already exists, so a duplicate name also shows the failure
                    // toast.
                    final File newFolder = new File(StoragePaths.getDefaultPath() + name + "/");
                    if (!newFolder.mkdirs()) {
                        Toast.makeText(InputDialogActivity.this, R.string.folder_creation_failture, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Throwable ex) {
                    Log.e("InputDialogActivity", "mClickOk err", ex);
                    CrashLogger.recordException(ex);
                    Toast.makeText(InputDialogActivity.this, R.string.folder_creation_failture, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The trimmed name and the original type go back so the caller can tell a rename from
            // a creation.
            final Intent result = new Intent();
            result.putExtra("input_dialog_new_name", name);
            result.putExtra("input_dialog_type", dialogType);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };
    
    @Override
	protected void onPause() {
		super.onPause();
		AutoLockTimer.markPaused();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		ActivityStartingHandler handler = ActivityStartingHandler.getInstance();
		// Only when the timer reports that an unlock is needed and a handler instance exists is
		// the handler told to start its screen.
		if (AutoLockTimer.needsUnlock() && (handler != null)) {
			handler.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
		}
	}
}
