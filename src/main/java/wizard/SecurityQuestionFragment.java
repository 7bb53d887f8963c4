/*
 * Collects an optional recovery email and a security question with its answer, and on a first
 * start offers a fingerprint unlock option. onCreateView loads the stored values into three
 * fields, attaches a text watcher to each and validates once. validateInputs reports whether step
 * 2 may proceed through the ResultListener. That listener must be set with setStepListener before
 * onCreateView to receive the first result. fillData copies the field contents into a new
 * PasswordResult, and the checkbox listener keeps the fingerprint preference in line with the
 * enrolled fingerprints.
 */
package wizard;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.util2.DensityUtils;
import app.util2.KeyboardUtils;

import com.zenrelix.applock.FingerprintHelper;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.ResultListener;
import com.zenrelix.vault.VaultApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dialogs.DialogBuilder;

public class SecurityQuestionFragment
        extends Fragment implements Marker {
    EditText emailField;
    EditText questionField;
    EditText answerField;
    TextView recoveryTitle;
    /**
     * Bound only when the fingerprint row is shown and otherwise left null, which the click
     * listener checks.
     */
    private CheckBox fingerprintCheckBox;

    int type;
    boolean firstStart =false;
    /**
     * Becomes true once fingerprint hardware is found on a first start. From then on no negative
     * validation result is sent, so the step stays enabled.
     */
    private boolean fingerprintAvailable = false;


    ResultListener stepListener =null;

    public static SecurityQuestionFragment newInstance(final int pos, boolean firstStart) {
        SecurityQuestionFragment result = new SecurityQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("type", pos);
        args.putBoolean("firststart", firstStart);
        result.setArguments(args);

        return result;
    }

    private boolean isValidEmail(final String email) {
        Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Runs validation on every edit of any of the three fields.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validateInputs();
                }
    };

    public void validateInputs() {
        String email = emailField.getText().toString();
        String passwordQuestion = questionField.getText().toString();
        String passwordAnswer = answerField.getText().toString();

        // a question without an answer (or the other way round) is incomplete
        if (passwordQuestion.length() > 0 && passwordAnswer.length() == 0 ||
                passwordQuestion.length() == 0 && passwordAnswer.length() > 0) {
            if (stepListener != null && !fingerprintAvailable) {
                stepListener.onResult(2, "", false);
            }
            return;
        }

       // assume both questions are blank for start
        boolean legitQuestion = false;

        if (passwordQuestion.length() > 0 && passwordAnswer.length() > 0) {
            legitQuestion = true;
        }

        boolean legitEmail = false;

        if (email.length() > 0) {
            //email is filled
            if (!isValidEmail(email)) {
                //broken mail
                if (stepListener != null && !fingerprintAvailable) {
                    stepListener.onResult(2, "", false);
                }
                return;
            } else {
                legitEmail = true;
            }
        }

        if (stepListener != null) {
            if (!legitEmail && !legitQuestion) {
                if (!fingerprintAvailable) {
                    stepListener.onResult(2, "", false);
                }

            } else {
                stepListener.onResult(2, "", true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            this.type = args.getInt("type");
            this.firstStart = args.getBoolean("firststart");
        }

        View rootView = inflater.inflate(R.layout.password_wizard_step3_new, container, false);

        // The type checks come before firstStart, so only a first start with a type other than 4
        // or 6 can show the fingerprint row.
        if (type == 4) {
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            cardTitle.setText(R.string.fake_crash_unlock);

        } else if (type == 6) {
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            TextView cardSubTitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardTitle.setText(R.string.password_recovery_title);
            cardSubTitle.setText(R.string.password_recovery_subtitle);
        } else if (firstStart) {
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            cardTitle.setText(R.string.proceed_with_setup);
            TextView cardSubTitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardSubTitle.setText(R.string.proceed_with_setup_sub);
            Resources res = VaultApp.getInstance().getResources();
            // Sets subtitle padding of 16 dp left and 8 dp bottom, converted to pixels for the
            // current density. Top and right padding are reset to 0.
            int paddingBottom = (int) DensityUtils.dpToPx(res, 8);
            int paddingLeft = (int) DensityUtils.dpToPx(res, 16);
            cardSubTitle.setPadding(paddingLeft, 0, 0, paddingBottom);

            CardView fingerprintHolder = rootView.findViewById(R.id.fingerprint_holder);
            if (fingerprintHolder != null) {
                // Requires Android 6.0 (M) or later and detected hardware. When both hold, the
                // step is reported valid at once and later false results are held back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintHelper helper = FingerprintHelper.getInstance();
                    if (helper.isHardwareDetected()) {
                        fingerprintHolder.setVisibility(View.VISIBLE);
                        fingerprintAvailable = true;
                        if (stepListener != null) {
                            stepListener.onResult(2, "", true);
                        }
                        fingerprintCheckBox = rootView.findViewById(R.id.fingerprint_checkbox);
                        fingerprintCheckBox.setOnClickListener(fingerprintClickListener);
                        // The stored choice is shown only when fingerprints are enrolled.
                        // Otherwise the box is cleared and the preference reset to false, so a
                        // stored true cannot remain without enrolled fingerprints.
                        if (FingerprintHelper.getInstance().isFingerprintAvailable()) {
                            fingerprintCheckBox.setChecked(AppPreferences.getInstance().isLockWithFingerprint());
                        } else {
                            fingerprintCheckBox.setChecked(false);
                            AppPreferences.getInstance().setLockWithFingerprint(false);
                        }
                    } else {
                        fingerprintHolder.setVisibility(View.GONE);
                    }

                } else {
                    fingerprintHolder.setVisibility(View.GONE);
                }

            }
        }

        // Back closes the whole hosting activity.
        ImageButton b = (ImageButton) rootView.findViewById(R.id.back);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecurityQuestionFragment.this.getActivity(), HelpActivity.class);
                intent.putExtra("help_id", R.layout.help_pass_recovery1);
                getActivity().startActivity(intent);
            }
        });

        recoveryTitle = (TextView) rootView.findViewById(R.id.recovery_title);

        // Each field is filled before its watcher is attached, so loading the stored values sends
        // no result. The validateInputs call below reports the initial state.
        emailField = (EditText) rootView.findViewById(R.id.edit_security_emal);
        String email = AppPreferences.getInstance().getSecurityEmail();
        emailField.setText(email);
        emailField.addTextChangedListener(inputWatcher);

        questionField = (EditText) rootView.findViewById(R.id.edit_security_question);
        String question = AppPreferences.getInstance().getSecurityQuestion();
        questionField.setText(question);
        questionField.addTextChangedListener(inputWatcher);

        answerField = (EditText) rootView.findViewById(R.id.edit_security_answer);
        String answer = AppPreferences.getInstance().getSecurityAnswer();
        answerField.setText(answer);
        answerField.addTextChangedListener(inputWatcher);

        validateInputs();

        return rootView;
    }

    @Override
    public void onResume() {
        // Hides the soft keyboard, with the email field as the view it is tied to, before the
        // fragment resumes.
        KeyboardUtils.hideKeyboard(getActivity().getApplicationContext(), emailField);
        super.onResume();
    }


    /**
     * Does not validate, and result.valid is always true. The password is carried over from the
     * given data. Email, question and answer go to hintText, warningText and titleText, the fields
     * the summary fragments display, and the given object itself is left unchanged.
     */
    public PasswordResult fillData(final PasswordResult data) {
        PasswordResult result = new PasswordResult();
        result.valid = true;
        String email = emailField.getText().toString();
        String question = questionField.getText().toString();
        String answer = answerField.getText().toString();

        result.password = data.password;
        result.hintText = email;
        result.warningText = question;
        result.titleText = answer;

        return result;
    }

    /**
     * Must be called before onCreateView for the initial validation and the fingerprint signal to
     * reach the listener.
     */
    public void setStepListener(ResultListener stepListener) {
        this.stepListener = stepListener;
    }

    /**
     * Checking the box turns fingerprint lock on only when fingerprints are enrolled. Without them
     * it shows a dialog with the not-enrolled message and unchecks the box, leaving the preference
     * unchanged. Unchecking always stores false.
     */
    View.OnClickListener fingerprintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getFingerprintCheckBox() != null) {
                if (getFingerprintCheckBox().isChecked()) {
                    if (FingerprintHelper.getInstance().isFingerprintAvailable()) {
                        AppPreferences.getInstance().setLockWithFingerprint(true);
                    } else {
                        Resources r = getActivity().getResources();
                        DialogBuilder dialogBuilder = new DialogBuilder(getActivity(), R.layout.spen_dialog_delete_folder);
                        dialogBuilder.setTitle(R.string.fingerprint);
                        dialogBuilder.setMessage(r.getString(R.string.fingerprint_not_enrolled));
                        dialogBuilder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogBuilder.dismiss();
                            }
                        });
                        dialogBuilder.show();
                        getFingerprintCheckBox().setChecked(false);
                    }

                } else {
                    AppPreferences.getInstance().setLockWithFingerprint(false);
                }
            }
        }
    };

    private CheckBox getFingerprintCheckBox() {
        return fingerprintCheckBox;
    }

}
