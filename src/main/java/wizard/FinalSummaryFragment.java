/*
 * Displays the last wizard card, a read-only summary of the chosen PIN, recovery email, security
 * question and answer, storage location and backup state. onCreateView reads type and firststart
 * from the arguments and picks the card title. On a first start it also reveals the privacy, admin
 * and fingerprint sections, and it binds the summary views last. showSummary needs those views
 * bound. It writes every line from a PasswordResult, may first overwrite the recovery fields from
 * stored preferences, and returns the same object.
 */
package wizard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.applock.FingerprintHelper;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

public class FinalSummaryFragment
        extends Fragment implements Marker {
    TextView pinSummary;
    TextView emailSummary;
    TextView questionSummary;
    TextView answerSummary;
    TextView sdCardSummary;
    TextView backupSummary;

    /**
     * Holds the object last passed to showSummary and is null until then.
     */
    PasswordResult data;
    /**
     * Wizard variant taken from the "type" argument. It and firstStart stay 0 and false when the
     * fragment has no arguments.
     */
    int type;
    boolean firstStart =false;

    public static FinalSummaryFragment newInstance(final int pos, boolean firstStart) {
        FinalSummaryFragment result = new FinalSummaryFragment();
        Bundle args = new Bundle();
        args.putInt("type", pos);
        args.putBoolean("firststart", firstStart);
        result.setArguments(args);

        return result;
    }

    /**
     * Each label is its localized prefix plus one space, with the value appended. The storage and
     * backup lines use format strings filled with subtitleText and summaryText, as set by
     * BackupStorageFragment.fillData. It calls getString, so the fragment must be attached, and
     * the TextViews from onCreateView must already exist.
     */
    public PasswordResult showSummary(PasswordResult data) {
        this.data = data;

        String pinsummary = VaultApp.getInstance().getResources().getString(R.string.pin_summary) + " ";
        String emailSummary = VaultApp.getInstance().getResources().getString(R.string.email_summary) + " ";
        String questionSummary = VaultApp.getInstance().getResources().getString(R.string.question_summary) + " ";
        String answerSummary = VaultApp.getInstance().getResources().getString(R.string.answer_summary) + " ";

        String sdLocation = getString(R.string.sdcard_summary, this.data.subtitleText);
        sdCardSummary.setVisibility(View.VISIBLE);
        sdCardSummary.setText(sdLocation);

        String backupState = getString(R.string.backup_summary, this.data.summaryText);
        backupSummary.setVisibility(View.VISIBLE);
        backupSummary.setText(backupState);

        // For types 5, 6 and 7 the email, question and answer already in data are shown. For any
        // other type they are replaced by the values in AppPreferences. For example, with type 1 a
        // hintText entered in this run is overwritten by the stored email.
        if (type != 6 &&
                type != 5 &&
                type != 7) {
            this.data.hintText = AppPreferences.getInstance().getSecurityEmail();
            this.data.warningText = AppPreferences.getInstance().getSecurityQuestion();
            this.data.titleText = AppPreferences.getInstance().getSecurityAnswer();
        }

        // An empty or null password hides the PIN line by giving it zero height instead of showing
        // a bare label.
        if (this.data.password != null && this.data.password.length() > 0) {
            pinsummary += this.data.password;
            pinSummary.setText(pinsummary);
        } else {
            pinSummary.setHeight(0);
        }

        // Each recovery line falls back to the none string, so a skipped field reads as the prefix
        // followed by that word.
        if (this.data.hintText != null && this.data.hintText.length() > 0) {
            emailSummary += this.data.hintText;
        } else {
            emailSummary += VaultApp.getInstance().getResources().getString(R.string.none);
        }
        this.emailSummary.setText(emailSummary);
        if (this.data.warningText != null && this.data.warningText.length() > 0) {
            questionSummary += this.data.warningText;
        } else {
            questionSummary += VaultApp.getInstance().getResources().getString(R.string.none);
        }
        this.questionSummary.setText(questionSummary);
        if (this.data.titleText != null && this.data.titleText.length() > 0) {
            answerSummary += this.data.titleText;
        } else {
            answerSummary += VaultApp.getInstance().getResources().getString(R.string.none);
        }
        this.answerSummary.setText(answerSummary);

        return this.data;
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
        View rootView = inflater.inflate(R.layout.password_wizard_step5_first, container, false);
        Bundle args = getArguments();
        if (args != null) {
            this.type = args.getInt("type");
            this.firstStart = args.getBoolean("firststart");
        }


        // The type checks come before firstStart. A first start with type 4 or 6 therefore gets
        // only the special title and none of the privacy, admin or fingerprint sections.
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
            cardTitle.setText(R.string.wizard_done);
            TextView cardSubtitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardSubtitle.setText(R.string.wizard_done_sub);

            LinearLayout privacyHolder = rootView.findViewById(R.id.privacy_holder);
            privacyHolder.setVisibility(View.VISIBLE);
            FrameLayout bottomGap = rootView.findViewById(R.id.privacy_bottom_gap);
            bottomGap.setVisibility(View.VISIBLE);
            TextView privacyDesc = rootView.findViewById(R.id.privacy_desc);
            privacyDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CookiePolicy.openPrivacyPolicy(getActivity());
                }
            });

            View adminHolder = rootView.findViewById(R.id.admin_title_holder);
            adminHolder.setVisibility(View.VISIBLE);

            View adminBottomGap = rootView.findViewById(R.id.admin_bottom_gap);
            adminBottomGap.setVisibility(View.VISIBLE);

            // The fingerprint row needs Android 6.0 (M) or later and detected hardware. Its
            // summary shows the stored lock-with-fingerprint choice as yes or no, and the null
            // check allows layouts without this row.
            LinearLayout fingerprintHolder = rootView.findViewById(R.id.fingerprint_holder);
            if (fingerprintHolder != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintHelper helper = FingerprintHelper.getInstance();
                    if (helper.isHardwareDetected()) {
                        fingerprintHolder.setVisibility(View.VISIBLE);
                        TextView fingerprintSummary = rootView.findViewById(R.id.fingerprint_summary);
                        if (fingerprintSummary != null) {
                            String value = getString(R.string.fingerprint_unlock) + ": ";
                            if (AppPreferences.getInstance().isLockWithFingerprint()) {
                                value += getString(R.string.yes);
                            } else {
                                value += getString(R.string.no);
                            }
                            fingerprintSummary.setText(value);
                        }
                    } else {
                        fingerprintHolder.setVisibility(View.GONE);
                    }

                } else {
                    fingerprintHolder.setVisibility(View.GONE);
                }

            }

        }


        ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);
        // This depends on firstStart alone, not on type. First starts hide the help button, so
        // type 4 with firstStart true still shows no help.
        if (firstStart) {
            helpButton.setVisibility(View.GONE);
        } else {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FinalSummaryFragment.this.getActivity(), HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_unlock_mode1);
                    getActivity().startActivity(intent);
                }
            });

            helpButton.setVisibility(View.VISIBLE);
        }

        // These are bound after all branches. showSummary writes to them, so it has to be called
        // after onCreateView.
        pinSummary = rootView.findViewById(R.id.pin_summary);
        emailSummary = rootView.findViewById(R.id.email_summary);
        questionSummary = rootView.findViewById(R.id.question_summary);
        answerSummary = rootView.findViewById(R.id.answer_summary);

        sdCardSummary = rootView.findViewById(R.id.sd_card);
        backupSummary = rootView.findViewById(R.id.backup_summary);

        return rootView;
    }

}
