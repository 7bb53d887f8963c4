/*
 * Hosts a paged setup wizard whose page set, button labels and finishing action all depend on the
 * integer wizardType read from the arguments (2, 3, 4, 5 or 7); any other value gives zero pages.
 * A Next click validates the current page by fetching its fragment from the adapter, and on
 * success moves the pager forward and replaces setupState with the returned PasswordResult, which
 * is then passed into the following page. On the last page the collected result is written to
 * AppPreferences together with a lock type, and the hosting activity is finished. For type 2 the
 * input page reports through onPinChanged and onPinVerified, which drive inputStage and enable
 * Next. The page-change listener keeps currentPage in step with the pager and relabels the
 * buttons.
 */
package wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.PinEntryCallback;
import com.zenrelix.vault.R;
import com.zenrelix.vault.ResultListener;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.wizards.NonSwipeableViewPager;
import com.zenrelix.wizards.SetupActivity;
import pattern.ActionResult;
import storage.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SetupWizardFragment extends Fragment implements Marker,
        PinEntryCallback, ResultListener, Refreshable {

    private NonSwipeableViewPager pager;
    private WizardPagerAdapter pagerAdapter;
    /**
     * Static, so every instance overwrites it in onCreateView and all instances share it; the
     * inner adapter reads it to choose pages.
     */
    public static int wizardType;
    /**
     * Set only by the page-change listener; holds its default 0 until a page change is delivered.
     */
    private int currentPage;
    /**
     * Null until the first page validates; each later step passes it into the next page, and the
     * finishing branches read its fields.
     */
    PasswordResult setupState;
    LinearLayout buttonsHolder;
    private Button nextButton;
    private Button prevButton;
    /**
     * The most recent ActionResult page the adapter created for type 2; onNextClicked calls
     * startConfirmation on it when inputStage is 1.
     */
    ActionResult pinFragment = null;
    /**
     * 0 before any input, 1 after onPinChanged, 2 after onPinVerified; getItem creates an
     * ActionResult page only while it is 0 or 1.
     */
    int inputStage = 0;
    /**
     * Set only by onPinVerified and saved as the unlock pattern when a type 2 wizard finishes.
     */
    String password;
    public static boolean firstStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments() is non-null only when the fragment was built through newInstance; with
        // either key absent the defaults 0 and false apply, and type 0 makes getCount return 0.
        wizardType = getArguments().getInt("type");
        firstStart = getArguments().getBoolean("firststart");
        View view;
        // Types 5 and 7 use a separate pager layout; every other type uses the same one.
        if (wizardType == 5 || wizardType == 7) {
            view = inflater.inflate(R.layout.wizard_pager_first, container, false);
        } else {
            view = inflater.inflate(R.layout.wizard_pager_new, container, false);
        }
        pagerAdapter = new WizardPagerAdapter(
                getChildFragmentManager());

        pager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        buttonsHolder = (LinearLayout) view.findViewById(R.id.buttons_holder);
        buttonsHolder.setVisibility(View.VISIBLE);
        nextButton = (Button) view.findViewById(R.id.next_button);
        prevButton = (Button) view.findViewById(R.id.prev_button);

        // A type 2 wizard starts with Next disabled until onPinChanged enables it.
        if (wizardType == 2) {
            nextButton.setEnabled(false);
        }
        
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

        // onPageSelected is only delivered when the page changes, so the initial page 0 relies on
        // the defaults of currentPage and of the layout's button text.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                if (position == 0) {
                    pager.setSwipeable(false);
                } else {
                    pager.setSwipeable(true);
                }

                // Returning to page 0 or 1 of a type 2 wizard disables Next again, so it needs a
                // fresh onPinChanged or onPinVerified call before it can be used.
                if (wizardType == 2) {
                    if (position == 0 || position == 1) {
                        nextButton.setEnabled(false);
                    }
                }

                if (wizardType == 5) {
                    if (position == 0) {
                        prevButton.setText(R.string.cancel);
                        nextButton.setText(R.string.next);
                    } else if (position == 2) {
                        prevButton.setText(R.string.prev);
                        // instantiateItem returns the fragment the FragmentPagerAdapter already
                        // holds for this position, so validateInputs runs on the page being shown.
                        SecurityQuestionFragment fr = (SecurityQuestionFragment)pagerAdapter.instantiateItem(pager, currentPage);
                        fr.validateInputs();
                    } else if (position == 4) {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.finish);
                    } else {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.next);
                    }
                }
                
                // Type 7 has the same labels as type 5, shifted one page later because its page 0
                // is the permissions page: the question page is 3 and page 5, the last of 6, shows
                // finish.
                if (wizardType == 7) {
                    if (position == 0) {
                        prevButton.setText(R.string.cancel);
                        nextButton.setText(R.string.next);
                    } else if (position == 3) {
                        prevButton.setText(R.string.prev);
                        SecurityQuestionFragment fr = (SecurityQuestionFragment)pagerAdapter.instantiateItem(pager, currentPage);
                        fr.validateInputs();
                    } else if (position == 5) {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.finish);
                    } else {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.next);
                    }
                }

                // Types 3 and 4 have three pages, so page 2 is the last and its Next button reads
                // finish.
                if (wizardType == 3) {
                    if (position == 0) {
                        prevButton.setText(R.string.cancel);
                        nextButton.setText(R.string.next);
                    } else if (position == 2) {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.finish);
                    } else {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.next);
                    }
                }

                if (wizardType == 4) {
                    if (position == 0) {
                        prevButton.setText(R.string.cancel);
                        nextButton.setText(R.string.next);
                    } else if (position == 2) {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.finish);
                    } else {
                        prevButton.setText(R.string.prev);
                        nextButton.setText(R.string.next);
                    }
                }
            }
        });

        // The listener is registered before the adapter is set, and the adapter uses the child
        // fragment manager, so the page fragments belong to this fragment.
        pager.setAdapter(pagerAdapter);
        pager.setSwipeable(false);
        InkPageIndicator mIndicator = (InkPageIndicator) view.findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class WizardPagerAdapter extends FragmentPagerAdapter {

        public WizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // These counts must agree with getItem and with the last-page checks in onNextClicked:
            // type 5 returns 5 pages, so onNextClicked saves when currentPage reaches 4.
            if (wizardType == 2) {
                return 3;
            } else if (wizardType == 5) {
                return 5;

            } else if (wizardType == 7) {
                return 6;
            } else if (wizardType == 3) {
                return 3;
            } else if (wizardType == 4) {
                return 3;
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for the position
            // yet. For type 2, page 2 is ResetSuccessFragment; pages 0 and 1 fall through to the
            // final null once inputStage reaches 2.
            if (wizardType == 2) {
                if (position == 2) {
                    return new ResetSuccessFragment();
                }

                // The pattern input page is only created while the pattern is not yet confirmed
                if (inputStage == 0 || inputStage == 1) {
                    pinFragment = new ActionResult();
                    return pinFragment;
                }
            }
            if (wizardType == 5) {
                if (position == 0) {
                    return PasswordSetupFragment.newInstance(5, firstStart);
                } else if (position == 1) {
                    return PasswordConfirmFragment.newInstance(5, firstStart);
                } else if (position == 2) {
                    SecurityQuestionFragment fr = SecurityQuestionFragment.newInstance(5, firstStart);
                    // The security question page gets this fragment as its step listener so it can
                    // report back to the wizard.
                    fr.setStepListener(SetupWizardFragment.this);
                    return fr;
                } else if (position == 3) {
                    return BackupStorageFragment.newInstance(5, firstStart);
                } else if (position == 4) {
                    return FinalSummaryFragment.newInstance(5, firstStart);
                }
            }
            if (wizardType == 7) {
                if (position == 0) {
                    PermissionsFragment fr = new PermissionsFragment();
                    // The permissions page reports to this fragment; page 0 of type 7 is only left
                    // through refresh(), which moves the pager to page 1.
                    fr.setListener(SetupWizardFragment.this);
                    return fr;
                } else if (position == 1) {
                    return PasswordSetupFragment.newInstance(7, firstStart);
                } else if (position == 2) {
                    return PasswordConfirmFragment.newInstance(7, firstStart);
                } else if (position == 3) {
                    SecurityQuestionFragment fr = SecurityQuestionFragment.newInstance(7, firstStart);
                    fr.setStepListener(SetupWizardFragment.this);
                    return fr;
                } else if (position == 4) {
                    return BackupStorageFragment.newInstance(7, firstStart);
                } else if (position == 5) {
                    return FinalSummaryFragment.newInstance(7, firstStart);
                }
            }
            
            if (wizardType == 3) {
                if (position == 0) {
                    return PasswordSetupFragment.newInstance(3, firstStart);
                } else if (position == 1) {
                    return PasswordConfirmFragment.newInstance(3, firstStart);
                } else if (position == 2) {
                    return PasswordSummaryFragment.newInstance(3, firstStart);
                }
            }

            if (wizardType == 4) {
                if (position == 0) {
                    return PasswordSetupFragment.newInstance(4, false);
                } else if (position == 1) {
                    return PasswordConfirmFragment.newInstance(4, false);
                } else if (position == 2) {
                    return PasswordSummaryFragment.newInstance(4, false);
                }
            }
            return null;
        }
    }

    @Override
    public void onPinChanged(char[] pin) {
        // Enables Next and moves inputStage to 1; the pin itself is not stored here.
        nextButton.setEnabled(true);
        inputStage = 1;
    }

    @Override
    public void onPinVerified(char[] pin) {
        inputStage = 2;
        // The verified pin is kept as a String in password, which a type 2 wizard saves when it
        // finishes.
        password = new String(pin);
        nextButton.setEnabled(true);
    }
    
    /**
     * The only place the "type" and "firststart" arguments are set, and onCreateView reads both.
     */
    public static SetupWizardFragment newInstance(int wizardType, boolean firstStart) {
        SetupWizardFragment myFragment = new SetupWizardFragment();

        Bundle args = new Bundle();
        args.putInt("type", wizardType);
        args.putBoolean("firststart", firstStart);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCancel() {
    }

    /**
     * Every branch is wrapped in a catch-all: any exception, for example a null setupState or a
     * page fragment of an unexpected class, is printed and the click then has no further effect.
     */
    public void onNextClicked() {
        try {
            if (wizardType == 2) {
                // At stage 1 the input page is asked to start its confirmation step; at stage 2
                // only the button labels change.
                if (inputStage == 1) {
                    pinFragment.startConfirmation();
                    prevButton.setText(R.string.prev);
                } else if (inputStage == 2) {
                    nextButton.setText(R.string.finish);
                    prevButton.setText(R.string.cancel);
                }
                // Pages 0 and 1 advance; Next on page 2 saves the verified pattern with lock type
                // 1 and closes the activity.
                if (currentPage < 2) {
                    pager.setCurrentItem(currentPage + 1);
                } else {

                    AppPreferences.getInstance().setUnlockPattern(password);
                    AppPreferences.getInstance().setLockType(1);
                    this.getActivity().finish();
                }
            } else if (wizardType == 5 || wizardType == 7) {
                // Type 7 ends at page 5 and type 5 at page 4; every earlier page goes through its
                // own step method, and only the last page reaches the save below.
                if (wizardType == 7 && currentPage < 5) {
                    nextPasswordEnableStep();
                } else if (wizardType == 5 && currentPage < 4) {
                    nextWizardStep();
                } else {

                    // PasswordResult fields map onto stored settings: password to the pin code,
                    // hintText to the security email, warningText to the question, titleText to
                    // the answer.
                    AppPreferences.getInstance().setPinCode(setupState.password);
                    AppPreferences.getInstance().setSecurityEmail(setupState.hintText);
                    AppPreferences.getInstance().setSecurityQuestion(setupState.warningText);
                    AppPreferences.getInstance().setSecurityAnswer(setupState.titleText);
                    if (!TextUtils.isEmpty(setupState.subtitleText)) {
                        // An empty or null subtitleText leaves the stored storage location
                        // unchanged; on Android Q and newer the value goes to
                        // setStorageLocationNew instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AppPreferences.getInstance().setStorageLocationNew(setupState.subtitleText);
                        } else {
                            AppPreferences.getInstance().setStorageLocation(setupState.subtitleText);
                        }
                    }
                    AppPreferences.getInstance().setLockType(2);

                    // On first start the welcome files are created and MainActivity is launched in
                    // a new task with CLEAR_TOP, kept out of recents, before this activity
                    // finishes.
                    if (firstStart) {
                        createWelcomeFiles();

                        Intent startIntent = new Intent(VaultApp.getInstance(), MainActivity.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(startIntent);
                    }
                    this.getActivity().finish();
                }
            }else if (wizardType == 3) {
                // Types 3 and 4 follow the same three steps; the only differences are the
                // firstStart value their pages receive and the lock type saved, 2 for type 3 and 3
                // for type 4.
                if (currentPage == 0) {
                    PasswordSetupFragment fr = (PasswordSetupFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    // The result is adopted only when valid; otherwise the pager and setupState
                    // stay as they were, so the user remains on this page.
                    PasswordResult pr = fr.checkPassword(null);
                    if (pr.valid) {
                        pager.setCurrentItem(currentPage + 1);
                        setupState = pr;
                    }
                } else if (currentPage == 1) {
                    PasswordConfirmFragment fr = (PasswordConfirmFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    PasswordResult pr = fr.confirmPassword(setupState);
                    if (pr.valid) {
                        // setCurrentItem delivers onPageSelected synchronously, so currentPage
                        // already holds the new index and the next line fetches the summary page,
                        // not the confirmation page.
                        pager.setCurrentItem(currentPage + 1);
                        setupState = pr;
                        PasswordSummaryFragment nextPage = (PasswordSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                        nextPage.showSummary(setupState);
                    }
                } else {

                    AppPreferences.getInstance().setPinCode(setupState.password);
                    AppPreferences.getInstance().setSecurityEmail(setupState.hintText);
                    AppPreferences.getInstance().setSecurityQuestion(setupState.warningText);
                    AppPreferences.getInstance().setSecurityAnswer(setupState.titleText);
                    AppPreferences.getInstance().setLockType(2);
                    this.getActivity().finish();
                }
            } else if (wizardType == 4) {
                if (currentPage == 0) {
                    PasswordSetupFragment fr = (PasswordSetupFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    PasswordResult pr = fr.checkPassword(null);
                    if (pr.valid) {
                        pager.setCurrentItem(currentPage + 1);
                        setupState = pr;
                    }
                } else if (currentPage == 1) {
                    PasswordConfirmFragment fr = (PasswordConfirmFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    PasswordResult pr = fr.confirmPassword(setupState);
                    if (pr.valid) {
                        pager.setCurrentItem(currentPage + 1);
                        setupState = pr;
                        PasswordSummaryFragment nextPage = (PasswordSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                        nextPage.showSummary(setupState);
                    }
                } else {
                    AppPreferences.getInstance().setPinCode(setupState.password);
                    AppPreferences.getInstance().setSecurityEmail(setupState.hintText);
                    AppPreferences.getInstance().setSecurityQuestion(setupState.warningText);
                    AppPreferences.getInstance().setSecurityAnswer(setupState.titleText);
                    AppPreferences.getInstance().setLockType(3);
                    this.getActivity().finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Next-step handler for type 7 pages 0 to 4. Page 0 only asks the permissions page to check
     * permissions and does not advance here.
     */
    private void nextPasswordEnableStep() {
        if (currentPage == 0) {
            PermissionsFragment fr = (PermissionsFragment) pagerAdapter.instantiateItem(pager, currentPage);
            fr.checkPermissions();
        } else if (currentPage == 1) {
            PasswordSetupFragment fr = (PasswordSetupFragment) pagerAdapter.instantiateItem(pager, currentPage);
            PasswordResult pr = fr.checkPassword(null);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
            }
        } else if (currentPage == 2) {
            PasswordConfirmFragment fr = (PasswordConfirmFragment) pagerAdapter.instantiateItem(pager, currentPage);
            PasswordResult pr = fr.confirmPassword(setupState);
            // setupState is assigned after setCurrentItem, so the question page's validateInputs,
            // triggered by onPageSelected, runs while setupState still holds the first page's
            // result.
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
            }
            
        } else if (currentPage == 3) {
            SecurityQuestionFragment fr = (SecurityQuestionFragment) pagerAdapter.instantiateItem(pager, currentPage);
            // The question page receives the confirmed result and returns an extended one; the
            // backup storage page is then filled from it before the user sees that page.
            PasswordResult pr = fr.fillData(setupState);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
                BackupStorageFragment nextPage = (BackupStorageFragment) pagerAdapter.instantiateItem(pager, currentPage);
                nextPage.fillData(setupState);
            }
        } else if (currentPage == 4) {
            BackupStorageFragment fr = (BackupStorageFragment) pagerAdapter.instantiateItem(pager, currentPage);
            // The storage page's result becomes setupState, and the final summary page is shown
            // from it; the next Next click then saves it.
            PasswordResult pr = fr.fillData(setupState);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
                FinalSummaryFragment nextPage = (FinalSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                nextPage.showSummary(setupState);
            }
        }
    }

    /**
     * Next-step handler for type 5 pages 0 to 3: the same sequence as nextPasswordEnableStep, one
     * index lower because there is no permissions page.
     */
    private void nextWizardStep() {
        if (currentPage == 0) {
            PasswordSetupFragment fr = (PasswordSetupFragment) pagerAdapter.instantiateItem(pager, currentPage);
            PasswordResult pr = fr.checkPassword(null);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
            }
        } else if (currentPage == 1) {
            PasswordConfirmFragment fr = (PasswordConfirmFragment) pagerAdapter.instantiateItem(pager, currentPage);
            PasswordResult pr = fr.confirmPassword(setupState);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
                // Only the redirect wizards show a summary page after the confirmation
                if (wizardType == 4 || wizardType == 3) {
                    PasswordSummaryFragment nextPage = (PasswordSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                    nextPage.showSummary(setupState);
                }
            }
        } else if (currentPage == 2) {
            SecurityQuestionFragment fr = (SecurityQuestionFragment) pagerAdapter.instantiateItem(pager, currentPage);
            PasswordResult pr = fr.fillData(setupState);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
                BackupStorageFragment nextPage = (BackupStorageFragment) pagerAdapter.instantiateItem(pager, currentPage);
                nextPage.fillData(setupState);
            }
        } else if (currentPage == 3) {
            BackupStorageFragment fr = (BackupStorageFragment) pagerAdapter.instantiateItem(pager, currentPage);
            PasswordResult pr = fr.fillData(setupState);
            if (pr.valid) {
                pager.setCurrentItem(currentPage + 1);
                setupState = pr;
                FinalSummaryFragment nextPage = (FinalSummaryFragment) pagerAdapter.instantiateItem(pager, currentPage);
                nextPage.showSummary(setupState);
            }
        }
    }

    @Override
    public void onReset() {
        // Disables Next until a later onPinChanged or onPinVerified enables it again.
        nextButton.setEnabled(false);
    }

    /**
     * Where the pager cannot go back, types 2, 3 and 4 return to the intro step of the host, which
     * must therefore be a SetupActivity. Type 2 goes back a page only from page 1, so pages 0 and
     * 2 both lead to the intro step.
     */
    public void onPrevClicked() {
        if (wizardType == 2) {
            if (currentPage == 1) {
                pager.setCurrentItem(currentPage - 1);
                prevButton.setText(R.string.cancel);
            } else {
                ((SetupActivity)getActivity()).showIntroStep();
            }
        } else if (wizardType == 5 || wizardType == 7) {
            if (currentPage > 0) {
                pager.setCurrentItem(currentPage - 1);
            } else if (firstStart) {
                this.getActivity().finish();
            }
        }else if (wizardType == 3) {
            if (currentPage > 0) {
                pager.setCurrentItem(currentPage - 1);
            } else {
                ((SetupActivity)getActivity()).showIntroStep();
            }
        } else if (wizardType == 4) {
            if (currentPage > 0) {
                pager.setCurrentItem(currentPage - 1);
            } else {
                ((SetupActivity)getActivity()).showIntroStep();
            }
        }
    }

    @Override
    public void onResult(int stageTitle, String typedPassword, boolean valid) {
        // Only the valid flag is read: Next reads next when valid and skip otherwise.
        if (valid) {
            nextButton.setText(R.string.next);
        } else {
            nextButton.setText(R.string.skip);
        }
    }

    @Override
    public void refresh() {
        // Brings SetupActivity forward and then jumps to page 1; the jump still happens when
        // openSetupActivity returns early.
        openSetupActivity();
        pager.setCurrentItem(1);
    }

    private void openSetupActivity() {
        final Activity activity = getActivity();
        // startActivity is skipped when the fragment is detached or its activity is missing or
        // finishing.
        if (!isAdded() || activity == null || activity.isFinishing()) {
            return;
        }

        final Intent intent = new Intent(activity, SetupActivity.class);
        // REORDER_TO_FRONT brings an existing SetupActivity in the task forward instead of
        // starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void createWelcomeFiles() {
        String storage;
        // The vault root depends on the Android version: the scoped path on Q and newer, the
        // legacy path before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storage = StoragePaths.vaultRootScoped;
        } else {
            storage = StoragePaths.vaultRootLegacy;
        }

        File folder = new File(storage + "/Welcome");
        folder.mkdirs();
        // Both bundled images are written into the Welcome folder under fixed names, so a second
        // run overwrites them.
        copyRawResource(folder.getAbsolutePath(), R.raw.photo1, "IMG001.jpg");
        copyRawResource(folder.getAbsolutePath(), R.raw.photo2, "IMG002.jpg");
        String filename = storage + ".nomedia";
        File noMediaFile = new File(filename);

        try {
            // createNewFile returns false without throwing when the file already exists; only an
            // IOException is caught and printed.
            noMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyRawResource(String p, int rId, String filename) {
        // Reads the whole raw resource into memory in 1024-byte chunks until read returns -1, then
        // writes it to p/filename in a single call. Any failure is logged and the method returns
        // without rethrowing.
        InputStream inputStream = getResources().openRawResource(rId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int i;
            byte[] buffer = new byte[1024];

            while ((i = inputStream.read(buffer, 0, 1024)) >= 0) {
                byteArrayOutputStream.write(buffer, 0, i);
            }

            inputStream.close();
            buffer = byteArrayOutputStream.toByteArray();

            FileOutputStream fout = new FileOutputStream(p + "/" + filename);
            fout.write(buffer);
            fout.close();

        } catch (Exception e) {
            Log.e("Vault", "ERROR Copying greeting file:", e);
        }
    }
}
