/*
 * Runs one lock-type wizard in a ViewPager that cannot be swiped, with the wizard chosen by the
 * "type" argument from newInstance: types 1 and 4 have one page, while types 2 and 3 have a setup
 * page followed by a summary page. Next first validates the setup page, then on the last page
 * saves the matching store, writes lock-type template type minus 1, refreshes ServiceRunner and
 * finishes the activity. Prev steps back a page, or returns to the home screen of
 * LockTypeSetupActivity from the first page. The type lives in a static field that the adapter and
 * listeners read, so it is shared by every instance.
 */
package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.PinEntryCallback;
import com.zenrelix.vault.R;
import com.zenrelix.wizards.LockTypeSetupActivity;
import com.zenrelix.wizards.NonSwipeableViewPager;
import pattern.ActionResult;
import app.servicerunner.ServiceRunner;
import vault.wifi.SavedWifiList;

public class WizardPagerFragment extends Fragment implements Marker, PinEntryCallback {


    /**
     * Set in onCreateView. Because it is static, the most recently created instance decides the
     * type for all of them.
     */
    public static int wizardType;
    /**
     * Updated only by onPageSelected, so it stays 0 until the pager reports a page change.
     */
    private int currentPage;

    ActionResult stateHolder = null;
    int step = 0; //0 - nothing entered, 1 - pin entered, 2 - pin verified
    String password;
    private Button prevButton;
    private Button nextButton;
    LinearLayout buttonsHolder;
    private NonSwipeableViewPager pager;
    private PagesAdapter pagerAdapter;

    /**
     * PinEntryCallback hook: a reset disables Next until onPinChanged or onPinVerified turns it
     * back on.
     */
    @Override
    public void onReset() {
        nextButton.setEnabled(false);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPinChanged(char[] characters) {
        nextButton.setEnabled(true);
        step = 1;
    }

    /**
     * Keeps the verified characters as a String in password, and marks step 2.
     */
    @Override
    public void onPinVerified(char[] characters) {
        step = 2;
        password = new String(characters);
        nextButton.setEnabled(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_password_reset_pager_new, container, false);

        // This needs arguments set by newInstance. The type must be stored before the adapter is
        // attached, because getCount and getItem read it.
        wizardType = getArguments().getInt("type");

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        pagerAdapter = new PagesAdapter(getChildFragmentManager());
        pager = (NonSwipeableViewPager) v.findViewById(R.id.pager);

        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.al);
        layout.setBackgroundColor(AppPreferences.getInstance(getActivity()).getBackgroundColor());
        InkPageIndicator strip = (InkPageIndicator) v.findViewById(R.id.indicator);
        buttonsHolder = (LinearLayout) v.findViewById(R.id.buttons_holder);

        buttonsHolder.setVisibility(View.VISIBLE);

        nextButton = (Button) v.findViewById(R.id.next_button);
        prevButton = (Button) v.findViewById(R.id.prev_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrevClicked();
            }
        });

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                // Only the two-page wizards relabel the buttons here. The one-page wizards set
                // their labels in getItem instead.
                if (wizardType == 2) {
                    if (i == 0) {
                        prevButton.setText(R.string.cancel);
                        nextButton.setText(R.string.next);
                    } else if (i == 1) {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.finish);

                        // instantiateItem returns the fragment already created for this position,
                        // so the summary refreshed here is the one on screen. It is refreshed on
                        // every arrival so that it reflects edits made on page 0.
                        TimeLockSummaryFragment summaryPage = (TimeLockSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                        summaryPage.refreshSummary();

                    }
                }

                if (wizardType == 3) {
                    if (i == 0) {
                        prevButton.setText(R.string.cancel);
                        nextButton.setText(R.string.next);
                    } else if (i == 1) {
                        // Same approach as the time-lock summary. The cast depends on getItem
                        // placing LocationSummaryFragment at position 1 for type 3.
                        LocationSummaryFragment summaryPage = (LocationSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                        summaryPage.refreshSummary();
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.finish);
                    }
                }


            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setSwipeable(false);

        strip.setViewPager(pager);

        return v;

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Single-page types finish at once. For two-page types, page 0 is validated before advancing,
     * and page 1 saves and finishes.
     */
    public void onNextClicked() {
        switch (wizardType) {
            case 1:
                // The stored template is always the wizard type minus 1, here 0, which is the
                // value LockTypeFragment uses to mark pattern_card.
                AppPreferences.getInstance().setLockTypeTemplate(0);
                ServiceRunner.refreshService();
                getActivity().finish();

                break;
            case 2: {

                if (currentPage < 1) {
                    TimeLockWizardFragment page = (TimeLockWizardFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    // Both a null result and a result with valid unset keep the pager on page 0.
                    PasswordResult res = page.getValidatedStep(null);
                    if (res != null) {
                        if (res.valid == true) {
                            pager.setCurrentItem(currentPage + 1);
                        }
                    }
                } else {
                    // The time-lock store is saved only here; leaving through Prev or Cancel does
                    // not save it.
                    TimeLockStore.getInstance().save();
                    AppPreferences.getInstance().setLockTypeTemplate(1);
                    ServiceRunner.refreshService();
                    getActivity().finish();
                }
            }
            break;
            case 3:

                if (currentPage < 1) {

                    WifiListFragment page = (WifiListFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    PasswordResult res = page.validateNetworks(null);
                    if (res != null) {
                        if (res.valid == true) {
                            pager.setCurrentItem(currentPage + 1);
                        }
                    }

                } else {
                    // Likewise, the Wi-Fi list is saved only when the location wizard is finished.
                    SavedWifiList.getInstance().save();
                    AppPreferences.getInstance().setLockTypeTemplate(2);
                    ServiceRunner.refreshService();
                    getActivity().finish();
                }


                break;
            case 4:
                AppPreferences.getInstance().setLockTypeTemplate(3);
                ServiceRunner.refreshService();
                getActivity().finish();
                break;
        }

    }

    /**
     * Prev returns to the home screen of LockTypeSetupActivity rather than finishing, so the user
     * can choose another lock type.
     */
    public void onPrevClicked() {
        switch (wizardType) {
            case 1:
                ((LockTypeSetupActivity) getActivity()).showHomeFragment();

                break;
            case 2:
                if (currentPage > 0) {
                    pager.setCurrentItem(currentPage - 1);
                } else {
                    ((LockTypeSetupActivity) getActivity()).showHomeFragment();
                }
                break;
            case 3:

                if (currentPage > 0) {
                    pager.setCurrentItem(currentPage - 1);
                } else {
                    ((LockTypeSetupActivity) getActivity()).showHomeFragment();
                }

                break;
            case 4:
                ((LockTypeSetupActivity) getActivity()).showHomeFragment();
                break;
        }


    }

    /**
     * Stores the wizard type in the arguments, which onCreateView reads back into the static
     * wizardType.
     */
    public static WizardPagerFragment newInstance(int param) {
        WizardPagerFragment fragment = new WizardPagerFragment();
        Bundle args = new Bundle();
        args.putInt("type", param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the page fragments by position. As an inner class it shares the outer fragment's
     * buttons, which must be assigned before setAdapter is called, as they are in onCreateView.
     */
    public class PagesAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {

            switch (wizardType) {
                case 1: {
                    // Single-page wizards never get a page-change callback, so their button labels
                    // are set here, when the page is first created.
                    prevButton.setText(R.string.cancel);
                    nextButton.setText(R.string.finish);
                    return new AlwaysOnLockFragment();
                }
                case 2: {
                    // getCount allows only positions 0 and 1 for this type.
                    if (position == 0) {
                        return new TimeLockWizardFragment();
                    } else if (position == 1) {
                        return new TimeLockSummaryFragment();
                    }
                }
                case 3: {

                    if (position == 0) {
                        return new WifiListFragment();
                    } else if (position == 1) {
                        return new LocationSummaryFragment();
                    }

                }
                break;
                case 4: {
                    prevButton.setText(R.string.cancel);
                    nextButton.setText(R.string.finish);
                    return new AlwaysOffLockFragment();
                }
                default:
                    break;
            }
            // Reached for unknown types, but getCount returns 0 for those, so the pager does not
            // ask for pages.
            return null;
        }

        @Override
        public int getCount() {
            switch (wizardType) {
                case 1: {
                    return 1;
                }
                case 2: {
                    return 2;

                }
                case 3: {
                    return 2;
                }
                case 4: {
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
    }
}
