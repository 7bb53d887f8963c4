/*
 * Runs a two-page wizard: a question page collects recovery details, a summary page shows them,
 * and Finish saves them. getItem registers this fragment as the question page's step listener, and
 * onResult turns the next button on or off. Next on page 0 asks that page to fill a PasswordResult
 * and advances only when the result is valid. Finish on page 1 writes the held result to
 * AppPreferences and closes the activity. currentPage, kept by the page-change listener, decides
 * which branch each button takes.
 */
package wizard;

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
import com.zenrelix.vault.ResultListener;
import com.zenrelix.wizards.NonSwipeableViewPager;
import pattern.ActionResult;

public class PasswordRecoveryFragment extends Fragment implements Marker, ResultListener {

    /**
     * Filled by the question page when Next is pressed on page 0; read back by the Finish branch
     * on page 1.
     */
    PasswordResult state;

    private RecoveryPagerAdapter pagerAdapter;
    private NonSwipeableViewPager pager;
    private Button prevButton;
    private Button nextButton;
    /**
     * Mirrors the pager's selected position: it starts at 0 and changes only in onPageSelected.
     */
    private int currentPage;

    ActionResult result = null;
    int counter = 0;
    LinearLayout buttonsHolder;

    @Override
    public void onResult(int key, String sourceClass, boolean result) {
        if (result) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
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
        View view = inflater.inflate(R.layout.wizard_password_recovery_pager_new, container, false);

        // Pages live in the child fragment manager, so later instantiateItem calls return the page
        // instances already on screen.
        pagerAdapter = new RecoveryPagerAdapter(getChildFragmentManager());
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
                // The labels match what the buttons do here: Cancel and Next on page 0, Prev and
                // Finish on page 1.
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
            PasswordResult input = new PasswordResult();
            // instantiateItem returns the fragment the adapter already added for this position, so
            // the user's typed input is read.
            SecurityQuestionFragment questionPage = (SecurityQuestionFragment) pagerAdapter.instantiateItem(pager, currentPage);
            state = questionPage.fillData(input);

            if (state != null && state.valid == true) {
                // setCurrentItem fires onPageSelected, which sets currentPage to 1 before the next
                // line, so instantiateItem fetches the summary page.
                pager.setCurrentItem(currentPage + 1);
                PasswordSummaryFragment summaryPage = (PasswordSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                summaryPage.showSummary(state);
            }
        }
        else {
            // hintText is saved as the security email, warningText as the question and titleText
            // as the answer.
            AppPreferences.getInstance().setSecurityEmail(state.hintText);
            AppPreferences.getInstance().setSecurityQuestion(state.warningText);
            AppPreferences.getInstance().setSecurityAnswer(state.titleText);
            getActivity().finish();
        }
    }

    public void onPrevClicked() {
        // Page 1 steps back; on page 0 the button reads Cancel and closes the activity without
        // saving anything.
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Position 0 is the question page wired to this fragment, position 1 the summary page;
     * getCount of 2 keeps the null branch from being reached.
     */
    public class RecoveryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public RecoveryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                SecurityQuestionFragment fragment = SecurityQuestionFragment.newInstance(6, false);
                fragment.setStepListener(PasswordRecoveryFragment.this);
                return fragment;
            } else if (position == 1) {
                return PasswordSummaryFragment.newInstance(6, false);
            }

            return null;
        }
    }
}
