/*
 * Shows a four-digit PIN keypad for re-entering a PIN and checks that entry against an earlier
 * result. newInstance packs a lock type and a first-start flag into the arguments, and
 * onCreateView reads them to choose the card title, subtitle and help page before wiring ten digit
 * buttons and a backspace to passwordField. The field has no key listener, so only the keypad
 * listeners change its text, and they keep it to at most four characters. Once the view exists, a
 * caller invokes confirmPassword, which compares the field with the password in the given
 * PasswordResult and sets an error on the field when the entry is short or differs.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

public class PasswordConfirmFragment extends Fragment implements Marker {
    /**
     * Lock type read from the arguments in onCreateView; 4 selects the fake crash strings, and any
     * other value selects one of the two PIN string sets.
     */
    int type;
    /**
     * Holds the digits typed so far. It is assigned in onCreateView, so both keypad listeners and
     * confirmPassword need the view to have been created first.
     */
    EditText passwordField;
    /**
     * Read from the arguments; when type is not 4 it chooses between the first-start strings with
     * the welcome help page and the lock setup strings.
     */
    boolean firstStart = false;

    Button zeroButton;
    Button oneButton;
    Button twoButton;
    Button threeButton;
    Button fourButton;
    Button fiveButton;
    Button sixButton;
    Button sevenButton;
    Button eightButton;
    Button nineButton;
    /**
     * Tapping this layout removes the last digit from passwordField.
     */
    FrameLayout backspaceLayout;

    /**
     * onCreateView calls getArguments() and reads both keys, so the fragment needs this Bundle set
     * before its view is created.
     */
    public static PasswordConfirmFragment newInstance(int type, boolean firstStart) {
        PasswordConfirmFragment f = new PasswordConfirmFragment();

        // Supply lock type and first start flag as arguments.
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("firststart", firstStart);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opts this fragment into options menu callbacks from its host activity.
        setHasOptionsMenu(true);
    }

    /**
     * One listener is shared by all ten digit buttons; it tells them apart by view id and appends
     * the matching digit. It is built when the fragment is constructed but reads passwordField
     * only on a click, by which time onCreateView has assigned the field.
     */
    View.OnClickListener digitClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            String currentValue = passwordField.getText().toString();
            // Caps the entry at four digits: with "1234" in the field any further tap returns at
            // once, while "123" plus the 7 key gives "1237".
            if(currentValue.length() >= 4){
                return;
            }

            switch(v.getId()){
                case R.id.num0:
                    currentValue = currentValue + "0";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num1:
                    currentValue = currentValue + "1";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num2:
                    currentValue = currentValue + "2";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num3:
                    currentValue = currentValue + "3";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num4:
                    currentValue = currentValue + "4";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num5:
                    currentValue = currentValue + "5";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num6:
                    currentValue = currentValue + "6";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num7:
                    currentValue = currentValue + "7";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num8:
                    currentValue = currentValue + "8";
                    passwordField.setText(currentValue);
                    break;
                case R.id.num9:
                    currentValue = currentValue + "9";
                    passwordField.setText(currentValue);
                    break;
                // Ids other than the ten digit buttons leave the text unchanged.
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the same layout as PasswordSetupFragment; the two steps differ here only in the
        // strings and help pages chosen below.
        final View v = inflater.inflate(R.layout.password_wizard_step1_new, container, false);

        type = getArguments().getInt("type");
        firstStart = getArguments().getBoolean("firststart");
        TextView cardTitle;
        TextView cardSubTitle;

        // Type 4 gets the fake crash title with a re-enter subtitle, and its help button opens
        // HelpActivity with help_unlock_mode1 as the help_id extra.
        if(type == 4){
            cardTitle = (TextView) v.findViewById(R.id.card_title);
            cardTitle.setText(R.string.fake_crash_unlock);
            cardSubTitle = (TextView) v.findViewById(R.id.card_subtitle);
            cardSubTitle.setText(R.string.please_re_enter_password);

            ImageButton helpButton = (ImageButton) v.findViewById(R.id.card_help);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_unlock_mode1);
                    getActivity().startActivity(intent);
                }
            });
        } else {
            // For other types, the first start shows the first-start PIN strings and the welcome
            // help page, while later runs show the lock setup strings with help_unlock_mode1.
            if(firstStart){
                cardTitle = (TextView) v.findViewById(R.id.card_title);
                cardTitle.setText(R.string.pin_unlock_first);
                cardSubTitle = (TextView) v.findViewById(R.id.card_subtitle);
                cardSubTitle.setText(R.string.pin_unlock_first_sub);

                ImageButton helpButton = (ImageButton) v.findViewById(R.id.card_help);

                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), HelpActivity.class);
                        intent.putExtra("help_id", R.layout.help_welcome);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                cardTitle = (TextView) v.findViewById(R.id.card_title);
                cardTitle.setText(R.string.password_lock_setup);
                cardSubTitle = (TextView) v.findViewById(R.id.card_subtitle);
                cardSubTitle.setText(R.string.password_lock_setup_subtitle);

                ImageButton helpButton = (ImageButton) v.findViewById(R.id.card_help);

                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), HelpActivity.class);
                        intent.putExtra("help_id", R.layout.help_unlock_mode1);
                        getActivity().startActivity(intent);
                    }
                });
            }

        }

        // The backspace listener is attached before passwordField is assigned a few lines below;
        // this works because the listener reads the field only when tapped.
        backspaceLayout = (FrameLayout) v.findViewById(R.id.button_backspace);
        backspaceLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String currentValue = passwordField.getText().toString();
                int length = currentValue.length();
                // An empty field is left alone, so substring never gets a negative end: "123"
                // becomes "12", and "" stays "".
                if(length > 0){
                    currentValue = currentValue.substring(0, length - 1);
                    passwordField.setText(currentValue);
                }
            }
        });

        passwordField = (EditText) v.findViewById(R.id.enter_password);
        passwordField.requestFocus();
        // Digits are entered only through the on-screen keypad
        passwordField.setKeyListener(null);

        // Every digit button shares digitClickListener, which maps the button's id back to its
        // digit.
        zeroButton = (Button) v.findViewById(R.id.num0);
        zeroButton.setOnClickListener(digitClickListener);

        oneButton = (Button) v.findViewById(R.id.num1);
        oneButton.setOnClickListener(digitClickListener);

        twoButton = (Button) v.findViewById(R.id.num2);
        twoButton.setOnClickListener(digitClickListener);

        threeButton = (Button) v.findViewById(R.id.num3);
        threeButton.setOnClickListener(digitClickListener);

        fourButton = (Button) v.findViewById(R.id.num4);
        fourButton.setOnClickListener(digitClickListener);

        fiveButton = (Button) v.findViewById(R.id.num5);
        fiveButton.setOnClickListener(digitClickListener);

        sixButton = (Button) v.findViewById(R.id.num6);
        sixButton.setOnClickListener(digitClickListener);

        sevenButton = (Button) v.findViewById(R.id.num7);
        sevenButton.setOnClickListener(digitClickListener);

        eightButton = (Button) v.findViewById(R.id.num8);
        eightButton.setOnClickListener(digitClickListener);

        nineButton = (Button) v.findViewById(R.id.num9);
        nineButton.setOnClickListener(digitClickListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Compares the current entry with confirmWith.password, which must be set and non-null for the
     * comparison, and returns a result the caller inspects through its valid flag.
     */
    public PasswordResult confirmPassword(PasswordResult confirmWith){
        PasswordResult response = new PasswordResult();
        response.valid = false;

        String currentValue = passwordField.getText().toString();

        // Only a full four-digit entry is compared; a shorter one gets the generic PIN warning
        // instead of the mismatch warning.
        if(currentValue.length() == 4) {
            // On a match the passed-in object itself is marked valid and returned, so the caller
            // gets back its own password and text fields with valid now true, and any earlier
            // error on the field is cleared.
            if (currentValue.contentEquals(confirmWith.password)) {
                confirmWith.valid = true;
                passwordField.setError(null);
                return confirmWith;
            } else {
                // A four-digit mismatch, such as "1234" against "1243", shows the confirmation
                // warning, read through the application instance, and falls through to the invalid
                // response.
                String warning = VaultApp.getInstance().getString(R.string.pin_confirmation_warning);
                passwordField.setError(warning);
            }
        } else {
            String warning = VaultApp.getInstance().getString(R.string.pin_warning);
            passwordField.setError(warning);
        }

        // Failure path: a fresh result with valid false and no password, so a failed confirmation
        // never carries the entry back to the caller.
        return response;

    }
}
