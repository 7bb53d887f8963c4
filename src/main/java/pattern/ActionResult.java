package pattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.PinEntryCallback;
import com.zenrelix.vault.R;

import java.util.Arrays;
import java.util.List;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

/**
 * Pattern wizard page: the user draws a pattern, then draws it again after startConfirmation. The
 * host activity hears onPinChanged for the first pattern, onPinVerified when the second matches
 * and onReset when it does not.
 */
public class ActionResult extends Fragment implements LockPatternView.OnPatternListener {
    /**
     * Static because the confirming page is another instance: the ViewPager makes page 1 before
     * the pattern is drawn on page 0.
     */
    private static char[] firstPattern;

    private boolean confirming = false;
    private LockPatternView patternView;
    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pattern_wizard_draw, container, false);
        statusText = view.findViewById(R.id.pattern_status);
        patternView = view.findViewById(R.id.lock_pattern_view);
        patternView.setOnPatternListener(this);
        statusText.setText(confirming ? R.string.pattern_confirm : R.string.pattern_draw);
        return view;
    }

    public void startConfirmation() {
        confirming = true;
        if (patternView != null) {
            patternView.clearPattern();
            statusText.setText(R.string.pattern_confirm);
        }
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> cells) {
        PinEntryCallback callback = (PinEntryCallback) getActivity();
        if (cells.size() < LockPatternActivity.MIN_CELLS) {
            patternView.clearPattern();
            statusText.setText(R.string.pattern_too_short);
            return;
        }
        char[] pattern = LockPatternView.toChars(cells);
        if (!confirming) {
            firstPattern = pattern;
            statusText.setText(R.string.pattern_recorded);
            callback.onPinChanged(pattern);
        } else if (Arrays.equals(pattern, firstPattern)) {
            statusText.setText(R.string.pattern_confirmed);
            callback.onPinVerified(pattern);
        } else {
            patternView.clearPattern();
            statusText.setText(R.string.pattern_mismatch);
            callback.onReset();
        }
    }
}
