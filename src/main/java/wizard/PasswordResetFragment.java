/*
 * Runs the two-page password reset. Page 0 (ResetStep1Fragment) picks and checks the recovery
 * route; page 1 (ResetStep2Fragment) confirms it by unlock code or shows success. One
 * PasswordResult travels between them: warningText names the route, hintText holds any unlock code
 * and titleText carries a one-time "init" marker. A confirmed result sets the first-start
 * preference, opens SetupActivity with the "reset" extra and closes this activity.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.wizards.NonSwipeableViewPager;
import com.zenrelix.wizards.SetupActivity;
import pattern.ActionResult;

public class PasswordResetFragment extends Fragment implements Marker {

    PasswordResult state;

    private ResetPagerAdapter pagerAdapter;
    private NonSwipeableViewPager pager;
    private Button prevButton;
    private Button nextButton;
    private int currentPage;

    ActionResult result = null;
    int counter = 0;
    LinearLayout buttonsHolder;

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
        View view = inflater.inflate(R.layout.wizard_password_reset_pager_new, container, false);

        pagerAdapter = new ResetPagerAdapter(getChildFragmentManager());
        pager = (NonSwipeableViewPager) view.findViewById(R.id.pager);

        final InkPageIndicator indicator = (InkPageIndicator) view.findViewById(R.id.indicator);

        buttonsHolder = (LinearLayout) view.findViewById(R.id.buttons_holder);
        buttonsHolder.setVisibility(View.VISIBLE);
        nextButton = (Button) view.findViewById(R.id.next_button);
        prevButton = (Button) view.findViewById(R.id.prev_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevClicked();
            }
        });

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (position == 0) {
                    prevButton.setText(R.string.cancel);
                    nextButton.setText(R.string.next);
                } else if (position == 1) {
                    prevButton.setText(R.string.prev);
                    nextButton.setText(R.string.finish);
                }
            }

        });

        pager.setAdapter(pagerAdapter);
        pager.setSwipeable(false);
        indicator.setViewPager(pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onNextClicked() {
        if (currentPage == 0) {
            ResetStep1Fragment choicePage = (ResetStep1Fragment) pagerAdapter.instantiateItem(pager, currentPage);
            // Each call builds a new result. On the email route it also draws and sends a fresh
            // code, so going back and pressing Next again replaces the earlier code.
            state = choicePage.validateStep(null);

            if (state != null && state.valid == true) {
                pager.setCurrentItem(currentPage + 1);
                // currentPage is already 1 here because setCurrentItem fired onPageSelected, so
                // this fetches the code page.
                ResetStep2Fragment codePage = (ResetStep2Fragment) pagerAdapter.instantiateItem(pager, currentPage);
                // With "init" the code page only chooses between its code and success cards and
                // clears titleText to empty. This call therefore checks no code; the Finish press
                // makes the real check.
                state.titleText = "init"; // initialize second fragment
                codePage.verifyCode(state);
            }
        }
        else {
            ResetStep2Fragment codePage = (ResetStep2Fragment) pagerAdapter.instantiateItem(pager, currentPage);
            // An exception thrown during the check or the hand-off leaves the user on page 1 with
            // no message.
            try {
                // Step 1 left valid true. Clearing it first means a result whose warningText is
                // neither "1" nor "2", which verifyCode returns untouched, does not pass.
                state.valid = false;
                PasswordResult verified = codePage.verifyCode(state);
                // Example: on the email route with hintText "a1b2c3d4", typing exactly those 8
                // characters makes verifyCode set valid and the reset proceeds. Any other entry
                // keeps the user here with an error on the field.
                if (verified != null && verified.valid == true) {
                    AppPreferences.getInstance().setFirstStart(true);
                    Intent startIntent = new Intent(VaultApp.getInstance(), SetupActivity.class);
                    startIntent.putExtra("reset", true);
                    startActivity(startIntent);
                    getActivity().finish();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * On page 1 this returns to the route choice; on page 0 it cancels the reset by closing the
     * activity.
     */
    public void onPrevClicked() {
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Both pages are created without arguments; getCount keeps the pager to positions 0 and 1, so
     * the null return is never asked for.
     */
    public class ResetPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public ResetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ResetStep1Fragment();
            } else if (position == 1) {
                return new ResetStep2Fragment();
            }

            return null;
        }
    }
}
