/*
 * Shows a summary card of the PIN and the recovery email, question and answer. onCreateView reads
 * type and firststart from the arguments, chooses a layout and titles, wires the help button and
 * binds the four summary views. showSummary then fills those views from a PasswordResult, first
 * copying the stored recovery settings into it for most types. It matches
 * FinalSummaryFragment.showSummary without the storage and backup lines, and it treats type 7 like
 * the ordinary types.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

public class PasswordSummaryFragment
        extends Fragment implements Marker {
    TextView pinSummary;
    TextView emailSummary;
    TextView questionSummary;
    TextView answerSummary;

    /**
     * Holds the object passed to showSummary.
     */
    PasswordResult data;

    /**
     * Type and firstStart stay 0 and false when no arguments were set.
     */
    int type;
    boolean firstStart =false;

    public static PasswordSummaryFragment newInstance(final int pos, boolean firstStart) {
        PasswordSummaryFragment result = new PasswordSummaryFragment();
        Bundle args = new Bundle();
        args.putInt("type", pos);
        args.putBoolean("firststart", firstStart);
        result.setArguments(args);

        return result;
    }

    /**
     * Changes the given object and always returns null, so callers read the results from the
     * object they passed in. The views from onCreateView must already be bound. Each label is its
     * localized prefix, a space and the value, with the none string for empty values, and an empty
     * PIN collapses the PIN line to zero height.
     */
    public PasswordResult showSummary(PasswordResult data) {
        this.data = data;

        String pinsummary = VaultApp.getInstance().getResources().getString(R.string.pin_summary) + " ";
        String emailSummary = VaultApp.getInstance().getResources().getString(R.string.email_summary) + " ";
        String questionSummary = VaultApp.getInstance().getResources().getString(R.string.question_summary) + " ";
        String answerSummary = VaultApp.getInstance().getResources().getString(R.string.answer_summary) + " ";

        // Types 5 and 6 keep the recovery values already in data. All others, type 7 included,
        // take them from AppPreferences.
        if (type != 6 &&
                type != 5) {
            this.data.hintText = AppPreferences.getInstance().getSecurityEmail();
            this.data.warningText = AppPreferences.getInstance().getSecurityQuestion();
            this.data.titleText = AppPreferences.getInstance().getSecurityAnswer();
        }

        if (this.data.password != null && this.data.password.length() > 0) {
            pinsummary += this.data.password;
            pinSummary.setText(pinsummary);
        } else {
            pinSummary.setHeight(0);
        }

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

        return null;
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

        // The default layout is inflated first. Types 3 and 4 then inflate the alternate layout in
        // its place, so all later lookups use whichever view was assigned last.
        View rootView = inflater.inflate(R.layout.password_wizard_step4_new, container, false);
        // This check stands apart from the chain below. For type 3 with firstStart set, the
        // firstStart branch then overwrites this title with wizard_done and the subtitle with
        // wizard_done_sub.
        if (this.type == 3) {
            rootView = inflater.inflate(R.layout.password_wizard_step4_new_alt, container, false);
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            cardTitle.setText(R.string.password_lock_setup);
            TextView cardSubTitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardSubTitle.setText(R.string.password_lock_setup_subtitle);
        }
        // Every branch of this chain attaches a help listener. Only type 6 opens the password
        // recovery help, and all others open the unlock mode help.
        if (this.type == 4) {
            rootView = inflater.inflate(R.layout.password_wizard_step4_new_alt, container, false);
            // Only type 4 hides the alternate layout's title icon, and type 3 keeps it.
            View icon = rootView.findViewById(R.id.title_icon);
            icon.setVisibility(View.GONE);
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            cardTitle.setText(R.string.fake_crash_unlock);
            TextView cardSubTitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardSubTitle.setText(R.string.wizard_success);


            ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PasswordSummaryFragment.this.getActivity(), HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_unlock_mode1);
                    getActivity().startActivity(intent);
                }
            });
        } else if (type == 6) {
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            TextView cardSubTitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardTitle.setText(R.string.password_recovery_title);
            cardSubTitle.setText(R.string.password_recovery_subtitle);


            ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PasswordSummaryFragment.this.getActivity(), HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_pass_recovery1);
                    getActivity().startActivity(intent);
                }
            });
        } else if (firstStart) {
            TextView cardTitle = (TextView) rootView.findViewById(R.id.card_title);
            cardTitle.setText(R.string.wizard_done);

            TextView cardSubTitle = (TextView) rootView.findViewById(R.id.card_subtitle);
            cardSubTitle.setText(R.string.wizard_done_sub);

            ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PasswordSummaryFragment.this.getActivity(), HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_unlock_mode1);
                    getActivity().startActivity(intent);
                }
            });
        } else {
            ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PasswordSummaryFragment.this.getActivity(), HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_unlock_mode1);
                    getActivity().startActivity(intent);
                }
            });
        }

        // These are bound last, from the final layout, and showSummary depends on them.
        pinSummary = rootView.findViewById(R.id.pin_summary);
        emailSummary = rootView.findViewById(R.id.email_summary);
        questionSummary = rootView.findViewById(R.id.question_summary);
        answerSummary = rootView.findViewById(R.id.answer_summary);


        return rootView;
    }

}
