/*
 * Checks a drawn pattern against the one in the starting intent and finishes with a result code.
 * onCreate colours the screen, sets the title, turns on stealth mode when the screen is secure,
 * and shows or hides the forgot button. LockPatternView calls onPatternDetected when a stroke
 * ends. Strokes shorter than MIN_CELLS are cleared without a result; any other stroke finishes the
 * activity.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;
import com.zenrelix.wizards.PasswordResetActivity;

import java.util.Arrays;
import java.util.List;

import app.util3.ScreenSecurityUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

/**
 * Pattern lock screen. Started with ACTION_COMPARE_PATTERN, the stored pattern as char[] in
 * EXTRA_PATTERN, "true" in EXTRA_SHOW_FORGOT to offer the forgot-pattern path, and the locked
 * app's label in EXTRA_TITLE. The right pattern finishes with RESULT_OK, a wrong one with
 * RESULT_WRONG_PATTERN, Back with RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener
{
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";
    public static final String EXTRA_SHOW_FORGOT = LockPatternActivity.class.getName() + ".show_forgot";
    public static final String EXTRA_TITLE = LockPatternActivity.class.getName() + ".title";

    /**
     * Android defines RESULT_OK as -1, RESULT_CANCELED as 0 and RESULT_FIRST_USER as 1, so 4 is
     * separate from all of these.
     */
    public static final int RESULT_WRONG_PATTERN = 4;
    /** Shorter patterns are never stored, so such a stroke is taken as a slip, not an attempt. */
    public static final int MIN_CELLS = 4;

    private char[] expected;
    private LockPatternView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_activity);
        // The same stored colour paints the root view and the status bar.
        int color = AppPreferences.getInstance(this).getBackgroundColor();
        findViewById(R.id.al).setBackgroundColor(color);
        getWindow().setStatusBarColor(color);

        expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            ((TextView) findViewById(R.id.pattern_title)).setText(title);
        }
        patternView = findViewById(R.id.lock_pattern_view);
        // When the screen is secure, the stroke and the chosen dots are not drawn.
        patternView.setInStealthMode(ScreenSecurityUtils.ScreenSecurityImpl.isScreenSecure(this));
        patternView.setOnPatternListener(this);

        Button forgotButton = findViewById(R.id.button_forgot_pattern);
        // The extra is read as a String, so only the string "true" turns the button on; a boolean
        // extra would hide it.
        if ("true".equals(getIntent().getStringExtra(EXTRA_SHOW_FORGOT))) {
            forgotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), PasswordResetActivity.class));
                }
            });
        } else {
            forgotButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // A stroke of 1 to 3 dots is cleared and the screen stays open for another try.
        if (pattern.size() < MIN_CELLS) {
            patternView.clearPattern();
            return;
        }
        // With no stored pattern, every stroke counts as wrong. Both sides are char arrays of '0'
        // to '8', so equal means the same dots in the same order.
        if (expected != null && Arrays.equals(LockPatternView.toChars(pattern), expected)) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_WRONG_PATTERN);
        }
        // Every full-length stroke ends the screen, so each wrong try sends a result to the
        // caller.
        finish();
    }
}
