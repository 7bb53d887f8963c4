/*
 * Second reset page: shows the unlock-code card for the email route or the success card for the
 * Q&A route, and confirms the PasswordResult passed in by the parent wizard. verifyCode reads
 * codeField, so onCreateView must have run first.
 */
package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

public class ResetStep2Fragment extends Fragment implements Marker {

    boolean hasError = false;
    boolean ready = true;

    EditText codeField;
    CardView codeUnlockHolder;
    CardView successHolder;

    public PasswordResult verifyCode(PasswordResult state) {
        String enteredCode = codeField.getText().toString();
        // Route "1": the first call, marked by titleText "init", only shows the code card and
        // clears the marker. Later calls pass only when the entry is exactly 8 characters and
        // equals hintText, e.g. hintText "a1b2c3d4" with entry "a1b2c3d4".
        if (state.warningText.contentEquals("1")) {
            successHolder.setVisibility(View.GONE);
            codeUnlockHolder.setVisibility(View.VISIBLE);

            if (state.titleText.contentEquals("init")) {
                state.titleText = "";
            }
            else if (enteredCode.length() == 8 && enteredCode.contentEquals(state.hintText)) {
                state.valid = true;
            } else {
                codeField.setError(getResources().getString(R.string.unlock_code_error));
                state.valid = false;
            }
        } else if (state.warningText.contentEquals("2")) {
            codeUnlockHolder.setVisibility(View.GONE);
            successHolder.setVisibility(View.VISIBLE);
            state.valid = true;
        }
        return state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.password_reset_wizard_step2_new, container, false);

        codeField = (EditText) view.findViewById(R.id.edit_security_emal);
        codeUnlockHolder = (CardView) view.findViewById(R.id.code_unlock_holder);
        successHolder = (CardView) view.findViewById(R.id.success_holder);

        return view;
    }

    @Override
    public void onResume() {
        // Clears an error left by an earlier failed code check each time the page resumes.
        codeField.setError(null);
        super.onResume();
    }

}
