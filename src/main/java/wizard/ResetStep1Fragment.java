/*
 * Offers the recovery routes that AppPreferences holds data for. Email appears when a security
 * address is stored, question-and-answer when both a question and an answer are stored, and a
 * sorry panel when neither is. When both routes exist, the user picks one with the cards or radio
 * buttons, and the choice is recorded in selectedOption. validateStep turns the choice into a
 * PasswordResult: the email route draws an 8-character code and posts it on a background task,
 * while the Q&A route compares the typed answer with the stored one. A failed send later moves the
 * parent's pager back to this page.
 */
package wizard;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.util2.DebugFlags;
import app.util2.JsonDownloader;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

import java.security.SecureRandom;

public class ResetStep1Fragment extends Fragment implements Marker {
    LinearLayout emailHolder;
    LinearLayout qaHolder;
    LinearLayout sorryHolder;
    EditText emailField;
    EditText questionField;
    EditText answerField;
    RadioButton emailRadio;
    RadioButton qaRadio;

    int lockMode;
    /**
     * 0 means no explicit choice, 1 email, 2 question and answer. validateStep treats 0 as
     * whichever route exists, email first.
     */
    int selectedOption = 0;
    boolean hasEmail = false;
    boolean hasQa = false;
    boolean pinLocked = false;

    /**
     * Shared by both cards and both radio buttons. Clicks change the choice only when both routes
     * are shown; with one route there is nothing to switch.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (hasEmail && hasQa) {
                switch (v.getId()) {
                    case R.id.email_holder:
                    case R.id.rbs1:
                        selectEmailOption();
                        Log.d("PasswordResetStep1", "Email Holder Clicked!");
                        break;

                    case R.id.qa_holder:
                    case R.id.rbs2:
                        selectQaOption();
                        Log.d("PasswordResetStep1", "QA Holder Clicked!");
                        break;
                }
            }
        }
    };

    /**
     * SecureRandom draws each character from 36 symbols (10 digits and 26 lowercase letters).
     * Eight characters give 36^8, about 2.8 trillion, codes; a count of 0 gives an empty string.
     */
    private static String randomCode(int letters)
    {
        SecureRandom generator = new SecureRandom();
        StringBuilder randomCode = new StringBuilder();
        String randomChars = "0123456789qwertyuiopasdfghjklzxcvbnm";
        for (int i = 0; i < letters; i++){
            randomCode.append(randomChars.charAt(generator.nextInt(randomChars.length())));
        }

        return randomCode.toString();
    }

    /**
     * Highlights the email card, unchecks the Q&A radio and records choice 1. selectQaOption
     * mirrors this for choice 2.
     */
    private void selectEmailOption() {
        emailHolder.setBackgroundResource(R.drawable.linear_layout_selected_button_selector);
        qaHolder.setBackgroundResource(R.drawable.card_background);
        qaRadio.setChecked(false);
        emailRadio.setChecked(true);
        selectedOption = 1;
    }

    private void selectQaOption() {
        qaHolder.setBackgroundResource(R.drawable.linear_layout_selected_button_selector);
        emailHolder.setBackgroundResource(R.drawable.card_background);
        emailRadio.setChecked(false);
        qaRadio.setChecked(true);
        selectedOption = 2;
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
        View view = inflater.inflate(R.layout.password_reset_wizard_step1_new, container, false);

        emailHolder = (LinearLayout) view.findViewById(R.id.email_holder);
        emailHolder.setOnClickListener(optionClickListener);

        qaHolder = (LinearLayout) view.findViewById(R.id.qa_holder);
        qaHolder.setOnClickListener(optionClickListener);

        sorryHolder = (LinearLayout) view.findViewById(R.id.sorry_holder);

        emailRadio = (RadioButton) view.findViewById(R.id.rbs1);
        emailRadio.setOnClickListener(optionClickListener);
        qaRadio = (RadioButton) view.findViewById(R.id.rbs2);
        qaRadio.setOnClickListener(optionClickListener);

        emailField = (EditText) view.findViewById(R.id.edit_security_emal);
        // Not focusable, so the field keeps the stored address and validateStep sends the code
        // there.
        emailField.setFocusable(false);

        String email = AppPreferences.getInstance().getSecurityEmail();
        if (email.length() > 0) {
            hasEmail = true;
            emailField.setText(email);
        } else {
            emailHolder.setVisibility(View.GONE);
        }

        questionField = (EditText) view.findViewById(R.id.edit_security_question);
        String question = AppPreferences.getInstance().getSecurityQuestion();
        // The stored question is prefilled, but the answer field is left empty; the user must type
        // the answer to pass the Q&A check.
        questionField.setText(question);
        answerField = (EditText) view.findViewById(R.id.edit_security_answer);
        String answer = AppPreferences.getInstance().getSecurityAnswer();
        if (question.length() == 0 || answer.length() == 0) {
            qaHolder.setVisibility(View.GONE);
        } else {
            hasQa = true;
        }

        if (hasEmail || hasQa) {
            sorryHolder.setVisibility(View.GONE);
        }

        // With both routes, email is preselected. With one route, its radio button is hidden and
        // selectedOption stays 0, which validateStep resolves to that route.
        if (hasEmail && hasQa) {
            selectEmailOption();
        } else if (hasEmail && !hasQa) {
            emailRadio.setVisibility(View.GONE);
        } else if (!hasEmail && hasQa) {
            qaRadio.setVisibility(View.GONE);
        }

        TextView subTitle = (TextView) view.findViewById(R.id.card_subtitle);
        subTitle.setText(R.string.forgot_password_sub);

        // lockMode 4 replaces the card title with the fake-crash unlock text. Otherwise pinLocked
        // replaces both title and subtitle with the PIN texts, overriding the subtitle set just
        // above.
        if (lockMode == 4) {
            TextView crashTitle = (TextView) view.findViewById(R.id.card_title);
            crashTitle.setText(R.string.fake_crash_unlock);
        }  else if (pinLocked) {
            TextView crashTitle = (TextView) view.findViewById(R.id.card_title);
            crashTitle.setText(R.string.pin_unlock_first);
            TextView crashSubtitle = (TextView) view.findViewById(R.id.card_subtitle);
            crashSubtitle.setText(R.string.pin_unlock_first_sub);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Example: with only Q&A stored, selectedOption is 0 and hasEmail is false, so the second
     * branch runs. With neither stored, both branches are skipped and the result has valid false
     * and warningText null, so the parent wizard does not advance.
     */
    public PasswordResult validateStep(PasswordResult state) {
        PasswordResult result = new PasswordResult();
        result.valid = false;

        if (selectedOption == 1 || (selectedOption == 0 && hasEmail)) {
            String email = emailField.getText().toString();
            // valid is set before the mail leaves, so the wizard advances at once; the outcome of
            // the send arrives later in onPostExecute.
            result.valid = true;
            result.password = email;

            String code = randomCode(8);
            // hintText carries the code and warningText the route marker that
            // ResetStep2Fragment.verifyCode checks.
            result.hintText = code;
            result.warningText = "1"; // means email reset
            new EmailSendTask().execute(email, code);

        } else if (selectedOption == 2 || (selectedOption == 0 && hasQa)) {
            result.valid = false;
            result.warningText = "2"; // means security question reset
            String question = questionField.getText().toString();
            String answer = answerField.getText().toString();

            // Both fields must be non-empty and match the stored strings exactly, case included.
            // Any failure puts the error on the question field and keeps valid false.
            if (question.length() > 0 && answer.length() > 0) {
                String currentQuestion = AppPreferences.getInstance().getSecurityQuestion();
                String currentAnswer = AppPreferences.getInstance().getSecurityAnswer();
                if (question.contentEquals(currentQuestion) && answer.contentEquals(currentAnswer)) {
                    result.valid = true;
                } else {
                    questionField.setError(getResources().getString(R.string.enter_valid_qa));
                }
            } else {
                questionField.setError(getResources().getString(R.string.enter_valid_qa));
            }
        }

        return result;
    }

    /**
     * Runs postResetEmail off the main thread and hands "success" or null to onPostExecute, which
     * runs on the main thread.
     */
    private class EmailSendTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String email = params[0];
            String code = params[1];

            return postResetEmail(email, code) ? "success" : null;
        }

        @Override
        protected void onPostExecute(String status) {
            // The mail did not go out: back to this step, with the error on the address.
            if (status == null && isAdded()) {
                // The result can arrive after the fragment has left its parent. The isAdded check
                // above keeps getResources and getParentFragment from running on a detached
                // fragment.
                emailField.setError(getResources().getString(R.string.error));
                ((ViewPager) getParentFragment().getView().findViewById(R.id.pager)).setCurrentItem(0);
            }
        }
    }

    /**
     * Called from doInBackground, so the blocking download stays off the main thread. Uri.encode
     * escapes the address; the code needs no escaping because it holds only digits and lowercase
     * letters.
     */
    private boolean postResetEmail(String email, String code) {
        JsonDownloader downloader = new JsonDownloader();
        // The server base comes from the vault.server system property when it is set.
        String url = System.getProperty("vault.server", "https://mail.example") + "/sendemail?emailto=" + Uri.encode(email) + "&code=" + code;
        JsonDownloader.DownloadResult result = downloader.download(url);
        // An exception thrown while logging is printed and does not change the returned status;
        // for instance, status 200 returns true and 500 returns false.
        try {
            // the query carries the unlock code, so only the endpoint is logged
            if (DebugFlags.traceEnabled) Log.d("PasswordResetStep1", "URL: " + url.substring(0, url.indexOf('?')));
            if (DebugFlags.traceEnabled) Log.d("PasswordResetStep1", "Received Response from server: " + result.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // JsonDownloader reports every network or server failure as 500.
        return result.statusCode != 500;
    }
}
