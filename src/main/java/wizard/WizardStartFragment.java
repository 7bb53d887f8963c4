/*
 * Shows three cards that each send the hosting SetupActivity to a different step, a checkbox that
 * turns fingerprint unlock on or off, and buttons for help and for closing the activity.
 * onCreateView builds the view, colours it from AppPreferences, highlights the card for the stored
 * lock type, and registers a local broadcast receiver that onDestroyView unregisters. Card taps
 * hand control to the activity through showStep, while the fingerprint checkbox writes its state
 * to AppPreferences, refusing to enable it when no fingerprint is available. The fragment passes
 * itself to a WeakMessageHandler as the TimeChangeListener, and the receiver is built around that
 * handler.
 */
package wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.applock.FingerprintHelper;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.wizards.SetupActivity;
import dialogs.DialogBuilder;
import receiver.CloudStatusReceiver;

public class WizardStartFragment extends Fragment implements Marker, TimeChangeListener {

    private CardView patternCard;
    private CardView pinCard;
    private CardView fakeCrashCard;
    private CheckBox fingerprintCheckBox;
    /**
     * Holds this fragment only weakly and forwards each message it handles to onTimeChanged; it is
     * given to the receiver created in onCreateView.
     */
    private Handler handler = new WeakMessageHandler(this);

    LinearLayout rootLayout;

    /**
     * Created and registered in each onCreateView and unregistered in onDestroyView, so
     * registrations pair up with view lifetimes.
     */
    private CloudStatusReceiver paymentReceiver = null;

    /**
     * Maps each card to a wizard step: fake crash to 4, PIN to 3 and pattern to 2, always passing
     * true as the second argument. The cast requires the host activity to be a SetupActivity.
     */
    View.OnClickListener cardClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.fake_crash_card:
                    ((SetupActivity) getActivity()).showStep(4, true);
                    break;
                case R.id.pin_card:
                    ((SetupActivity) getActivity()).showStep(3, true);
                    break;
                case R.id.pattern_card:
                    ((SetupActivity) getActivity()).showStep(2, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Brings the fingerprint preference into line with the checkbox after the tap has already
     * toggled its checked state.
     */
    View.OnClickListener fingerprintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The checkbox is assigned only when fingerprint hardware is detected on API 23 or
            // higher, so it may be null here.
            if (fingerprintCheckBox != null) {
                if (fingerprintCheckBox.isChecked()) {
                    // Ticking the box saves true only when a fingerprint is available; otherwise a
                    // dialog explains why and the box is unticked without saving anything.
                    if (FingerprintHelper.getInstance().isFingerprintAvailable()) {
                        AppPreferences.getInstance().setLockWithFingerprint(true);
                    } else {
                        Resources res = getActivity().getResources();
                        DialogBuilder dialog = new DialogBuilder(getActivity(), R.layout.spen_dialog_delete_folder);
                        dialog.setTitle(R.string.fingerprint);

                        String message = res.getString(R.string.fingerprint_not_enrolled);
                        dialog.setMessage(message);

                        dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // dialog is effectively final, which lets this inner listener
                                // refer to it and close it.
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        // No fingerprint enrolled, so the option cannot be enabled
                        fingerprintCheckBox.setChecked(false);
                    }
                } else {
                    // Unticking always saves false, whatever the hardware state.
                    AppPreferences.getInstance().setLockWithFingerprint(false);
                }
            }
        }
    };

    /**
     * Paints the root and all three cards from stored theme colours, so rootLayout and the cards
     * must be found before it is called.
     */
    private void applyThemeColors(){
        int backgroundColor = AppPreferences.getInstance().getBackgroundColor();
        int unlockModeBgColor = AppPreferences.getInstance().getUnlockModeCardBgColor();

        rootLayout.setBackgroundColor(backgroundColor);

        patternCard.setCardBackgroundColor(unlockModeBgColor);
        pinCard.setCardBackgroundColor(unlockModeBgColor);
        fakeCrashCard.setCardBackgroundColor(unlockModeBgColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.wizard_start_new, container, false);
        rootLayout = v.findViewById(R.id.al);

        int lockType = AppPreferences.getInstance().getLockType();
        // The receiver is built around the weak handler rather than around the fragment itself.
        paymentReceiver = new CloudStatusReceiver(handler);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(VaultApp.getInstance());

        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action, sent through LocalBroadcastManager on the application
        // context, reach the receiver.
        filter.addAction("PaymentStatusChangeVault");
        manager.registerReceiver(paymentReceiver, filter);

        patternCard = v.findViewById(R.id.pattern_card);
        patternCard.setOnClickListener(cardClickListener);
        pinCard = v.findViewById(R.id.pin_card);
        pinCard.setOnClickListener(cardClickListener);
        fakeCrashCard = v.findViewById(R.id.fake_crash_card);
        fakeCrashCard.setOnClickListener(cardClickListener);

        Context context = getContext();
        patternCard.setForeground(ContextCompat.getDrawable(context, R.drawable.selectable_item_bg_light));
        pinCard.setForeground(ContextCompat.getDrawable(context, R.drawable.selectable_item_bg_light));
        fakeCrashCard.setForeground(ContextCompat.getDrawable(context, R.drawable.selectable_item_bg_light));

        // Theme colours go on first so that the lock-type check below can override one card's
        // colour.
        applyThemeColors();

        int unselectedColor = ContextCompat.getColor(context, R.color.white);

        // The stored lock type is numbered differently from the steps: 1 whitens the pattern card,
        // 2 the PIN card and 3 the fake crash card, while other values leave all three in the
        // theme colour.
        if (lockType == 1) {
            patternCard.setCardBackgroundColor(unselectedColor);
        } else if (lockType == 2) {
            pinCard.setCardBackgroundColor(unselectedColor);
        } else if (lockType == 3) {
            fakeCrashCard.setCardBackgroundColor(unselectedColor);
        }

        ImageButton helpButton = (ImageButton) v.findViewById(R.id.card_help);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                // Help starts only with a live, non-finishing activity; otherwise a
                // NullPointerException is recorded through CrashLogger instead of being thrown.
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, HelpActivity.class);
                    intent.putExtra("help_id", R.layout.help_unlock_mode1);
                    startActivity(intent);
                } else {
                    CrashLogger.recordException(new NullPointerException("Activity is null or finishing"));
                }
            }
        });

        ImageButton exitButton = (ImageButton) v.findViewById(R.id.back);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the hosting activity.
                getActivity().finish();
            }
        });

        CardView fingerprintHolder = (CardView)v.findViewById(R.id.fingerprint_holder);
        // If the layout lacks this card, the whole fingerprint section is skipped and the checkbox
        // stays null.
        if (fingerprintHolder != null) {
            // The holder is shown only on API 23 or higher with fingerprint hardware detected; in
            // every other case it is hidden and the checkbox stays unassigned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (FingerprintHelper.getInstance().isHardwareDetected()) {
                    fingerprintHolder.setVisibility(View.VISIBLE);
                    fingerprintCheckBox = (CheckBox) v.findViewById(R.id.fingerprint_checkbox);
                    fingerprintCheckBox.setOnClickListener(fingerprintClickListener);
                    boolean enabled = AppPreferences.getInstance().isLockWithFingerprint();
                    // setChecked does not fire the click listener, so restoring the saved state
                    // writes nothing back to preferences.
                    fingerprintCheckBox.setChecked(enabled);
                } else {
                    fingerprintHolder.setVisibility(View.GONE);
                }
            } else {
                fingerprintHolder.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // onCreateView registers the receiver again each time the view comes back.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView, using the same application
        // context.
        LocalBroadcastManager.getInstance(VaultApp.getInstance()).unregisterReceiver(paymentReceiver);
    }

    @Override
    public void onTimeChanged(int hours, int minutes, int seconds) {

    }
}
