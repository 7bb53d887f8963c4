/*
 * Shows the wizard screen where the user picks one of four lock types, each row sending the
 * hosting LockTypeSetupActivity to a level from 1 to 4 through showLevelFragment. The card for the
 * lock-type template already stored in AppPreferences (0 to 3) is recoloured to mark the current
 * choice. The screen and status bar take the stored background colour. The help button opens
 * HelpActivity and the back button closes the host activity. The fragment only works inside
 * LockTypeSetupActivity, because the row listener casts getActivity() to that class.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.wizards.LockTypeSetupActivity;

public class LockTypeFragment extends Fragment implements Marker {


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wizard_lock_type_start_new, container, false);
        // Read once, when the view is built; a value outside 0 to 3 leaves every card in its
        // default colours.
        int lockTypeTemplate = AppPreferences.getInstance().getLockTypeTemplate();
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.al);
        layout.setBackgroundColor(AppPreferences.getInstance(getActivity()).getBackgroundColor());

        int color = AppPreferences.getInstance(getActivity()).getBackgroundColor();
        Window window = getActivity().getWindow();
        // This sets the colour on the activity's window rather than on this fragment's view, so
        // the tint stays after this fragment is replaced until other code sets the colour again.
        window.setStatusBarColor(color);

        LinearLayout alwaysOn = (LinearLayout) v.findViewById(R.id.always_on_holder);
        // All four rows share one listener, which tells them apart by view id.
        alwaysOn.setOnClickListener(clickListener);

        LinearLayout timeLock = (LinearLayout) v.findViewById(R.id.time_lock_holder);
        timeLock.setOnClickListener(clickListener);

        LinearLayout locLock = (LinearLayout) v.findViewById(R.id.location_lock_holder);
        locLock.setOnClickListener(clickListener);

        LinearLayout alwaysOff = (LinearLayout) v.findViewById(R.id.always_off_holder);
        alwaysOff.setOnClickListener(clickListener);

        // Templates count from 0 but levels count from 1. For example, finishing the time-lock
        // wizard (level 2) stores template 1, so on the next visit this chain marks
        // time_lock_card.
        if (lockTypeTemplate == 0) {
            CardView card = (CardView) v.findViewById(R.id.pattern_card);
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            TextView cardText = (TextView) v.findViewById(R.id.pattern_text);
            cardText.setTextColor(getResources().getColor(R.color.white));
        } else if (lockTypeTemplate == 1) {
            CardView card = (CardView) v.findViewById(R.id.time_lock_card);
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            TextView cardText = (TextView) v.findViewById(R.id.time_lock_text);
            cardText.setTextColor(getResources().getColor(R.color.white));
        } else if (lockTypeTemplate == 2) {
            CardView card = (CardView) v.findViewById(R.id.location_card);
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            TextView cardText = (TextView) v.findViewById(R.id.location_text);
            cardText.setTextColor(getResources().getColor(R.color.white));
        } else if (lockTypeTemplate == 3) {
            CardView card = (CardView) v.findViewById(R.id.disable_card);
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            TextView cardText = (TextView) v.findViewById(R.id.disable_text);
            cardText.setTextColor(getResources().getColor(R.color.white));
        }


        final ImageButton help = (ImageButton) v.findViewById(R.id.card_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        HelpActivity.class);
                // The extra carries a layout resource id under "help_id", not text.
                intent.putExtra("help_id", R.layout.help_lock_mode);
                startActivity(intent);
            }
        });

        ImageButton back = (ImageButton) v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes the whole host activity, so any lock type chosen here but not
                // finished in its wizard is not kept.
                getActivity().finish();
            }
        });

        return v;

    }

    /**
     * The cast to LockTypeSetupActivity happens only when a row is clicked, so hosting this
     * fragment elsewhere fails at click time, not when the view is built.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.always_on_holder: {
                    ((LockTypeSetupActivity) getActivity()).showLevelFragment(1);
                    break;
                }
                case R.id.time_lock_holder: {
                    ((LockTypeSetupActivity) getActivity()).showLevelFragment(2);
                    break;
                }

                case R.id.location_lock_holder: {
                    ((LockTypeSetupActivity) getActivity()).showLevelFragment(3);
                    break;
                }
                case R.id.always_off_holder: {
                    ((LockTypeSetupActivity) getActivity()).showLevelFragment(4);
                    break;
                }

                // Clicks from any other view are ignored.
                default:
                    break;
            }
        }
    };

    public void onResume() {
        super.onResume();
    }
}
