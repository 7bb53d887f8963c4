/*
 * Runs the vault's home screen. It holds a ViewPager whose pages are cast to GalleryFragment at 0,
 * AppsFragment at 1 and BackupFragment at 2, plus a side drawer of settings actions. onCreate
 * builds the views, registers a local broadcast receiver and starts the startup work. onResume
 * decides whether to re-lock, refresh or reload ads. Results from launched activities come back
 * through onActivityResult, which branches on request code. Cloud sync runs as a download
 * BackupTask that onTaskFinished follows with an upload while isCloudSyncPending stays set. Public
 * static fields expose the current instance and shared flags to other code.
 */
package com.zenrelix.vault;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calldorado.Calldorado;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.applock.AppsAdapter;
import com.zenrelix.applock.AppsFragment;
import com.zenrelix.applock.BreakInListActivity;
import com.zenrelix.applock.LockedAppList;
import com.zenrelix.cloud.BackupTask;
import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.cloud.CloudSyncService;
import com.zenrelix.cloud.PrivacyActivity;
import com.zenrelix.photodesk.BaseContentFragment;
import com.zenrelix.photodesk.BaseFolderFragment;
import com.zenrelix.photodesk.PhotoDeskToolbar;
import com.zenrelix.photodesk.VaultFileUtil;
import com.zenrelix.photodesk.VaultOperationTask;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodeskimport.data.ImageItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.wizards.LockSettingsActivity;
import com.zenrelix.wizards.LockTypeSetupActivity;
import com.zenrelix.wizards.PasswordRecoverySetupActivity;
import com.zenrelix.wizards.PermissionsActivity;
import com.zenrelix.wizards.PreventUninstallActivity;
import com.zenrelix.wizards.SetupActivity;

import billing.BillingManager;
import wizard.CookiePolicy;
import wizard.TimeChangeListener;
import wizard.TimeLockStore;
import dialogs.DialogBuilder;
import receiver.CloudStatusReceiver;
import wizard.WeakMessageHandler;
import permissions.PermissionCallback;
import permissions.PermissionHelper;
import app.promo.AdCooldown;
import app.promo.InterstitialAds;
import app.promo.NativeAdManager;
import app.promo.PremiumPrompt;
import app.promo.RateDialog;
import app.promo.StubAdManager;
import app.servicerunner.ServiceRunner;
import storage.StoragePaths;
import app.util2.BillingUtils;
import app.util2.DebugFlags;
import app.util2.ProgressDialogFragment;
import app.util2.ProtectedWarningFragment;
import vault.wifi.SavedWifiList;
import vault.wifi.WifiMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements TimeChangeListener, ViewPager.OnPageChangeListener,
        BackupTask.CloudSyncListener {
    private static final String TAG = "MainActivity";
    /**
     * Request code for ExitDialogActivity, launched from onBackPressed. A RESULT_OK for this code
     * makes onActivityResult finish the activity.
     */
    private static int EXIT_REQUEST_CODE = 770;
    /**
     * Set to the newest activity in onCreate and not cleared in onDestroy, so it can still point
     * at a destroyed activity until the next onCreate.
     */
    public static MainActivity instance;
    private ViewPager viewPager;
    /**
     * Page indexes that showInterstitialForPage compares against to pick which preference governs
     * the interstitial. Any other index, including 0, shows nothing.
     */
    int folderPageIndex = 1;
    int settingsPageIndex = 2;
    /**
     * Raised when a download BackupTask starts and lowered only when onTaskFinished sees a
     * cancelled task. While it is set, every finished task that was not cancelled is followed by
     * an upload task.
     */
    private boolean isCloudSyncPending = false;
    /**
     * Kept current by onPageSelected. onBackPressed only collapses the folder/content split view
     * when this is 0.
     */
    int currentPageIndex = 0;
    /**
     * When true, the next onResume finishes the activity before doing any other work. onCreate
     * resets it for a fresh instance.
     */
    public boolean shouldCloseAfterUnlock = false;
    private SmartTabLayout tabLayout;
    /**
     * While true, onBackPressed only resets the toolbar and clears selections, and never reaches
     * the exit logic.
     */
    public static boolean isPhotoGridRoot = true;
    FrameLayout bannerContainer;
    /**
     * True only between the app's very first onCreate and the following onResume, which then skips
     * the lock check once and clears it.
     */
    boolean isFirstResume = false;
    LocalBroadcastManager localBroadcastManager;
    /**
     * All three handlers wrap this activity in a WeakMessageHandler. cloudHandler is given to the
     * broadcast receiver, delayedHandler runs deferred startup and ad work, and refreshViewHandler
     * runs the delayed refresh.
     */
    private Handler cloudHandler = new WeakMessageHandler(this);
    private CloudStatusReceiver broadcastReceiver = null;
    public static InterstitialAd interstitialAd;
    /**
     * One-shot request: the next onResume posts refreshViewRunnable with a 1000 ms delay and
     * clears the flag, so several requests before a resume collapse into one refresh.
     */
    public static boolean needsViewRefresh;
    public static boolean isAppRunning;
    private BackupTask cloudSyncTask;
    private Handler delayedHandler = new WeakMessageHandler(this);
    private Handler refreshViewHandler = new WeakMessageHandler(this);
    /**
     * onBackPressed only treats folder and content as two panels, hiding the content panel on
     * back, when this is true.
     */
    public static boolean hasFolderPanel;
    private HomePagerAdapter pagerAdapter;

    // Drawer menu elements
    private DrawerLayout drawerLayout;
    private boolean isDrawerOpen = false;
    private LinearLayout drawerContent;

    LinearLayout upgradeAction;
    ImageView upgradeImage;
    TextView upgradeText;

    private ImageView breakInIcon;
    private ImageView unlockSettingIcon;
    private ImageView preventUninstallIcon;
    private ImageView recoverySettingIcon;
    private ImageView unsubscribeIcon;
    private ImageView activateAppLockIcon;
    private ImageView lockSettingsIcon;
    private ImageView privacyPolicyIcon;
    private ImageView shareIcon;
    private ImageView adSettingsIcon;

    private ImageView adSettingsBadge;
    private LinearLayout adSettingsAction;
    private LinearLayout unsubscribeAction;
    private ImageView premiumBadge;

    RelativeLayout masterBackground;
    private FrameLayout headerLayout;
    private PhotoDeskToolbar photoDesk;

    private boolean shouldShowCameraPrompt = false;

    /**
     * Wraps refreshView so it can be posted with a delay from onResume.
     */
    final Runnable refreshViewRunnable = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The early return after finish() keeps the lock, refresh and ad logic below from running
        // on an activity that is closing.
        if(shouldCloseAfterUnlock) {
            if(DebugFlags.traceEnabled) Log.d(TAG, "Another App Unlocked, closing.");
            finish();
            return;
        }
        if(DebugFlags.traceEnabled) Log.d(TAG, "Main Activity onResume");

        // On the resume right after first start the lock check is skipped and the flag cleared. On
        // later resumes, if AutoLockTimer reports that an unlock is due and a handler instance
        // exists, the start is routed through ActivityStartingHandler. Otherwise the grace period
        // is reset, but only when interstitial ads are disabled.
        if(!isFirstResume) {
            ActivityStartingHandler ash = ActivityStartingHandler.getInstance();
            if(AutoLockTimer.needsUnlock() && ash != null) {
                ash.onActivityStarted("com.zenrelix.zikalaza",
                        "MainActivityzikalaza");
            }else if (!InterstitialAds.enabled) {
                AutoLockTimer.resetGraceMillis();
            }
        } else {
            isFirstResume = false;
        }

        // The refresh is delayed 1000 ms rather than run inline, and the flag is cleared right
        // away, so a second resume inside that second does not post another refresh.
        if (needsViewRefresh) {
            refreshViewHandler.postDelayed(refreshViewRunnable, 1000);
            if(DebugFlags.traceEnabled) Log.d(TAG, "postDelayed refreshView()");
            needsViewRefresh = false;
        }

        // Free users get the ad upkeep below. Premium users only get the one-time post-migration
        // cloud sync, and only on API 29 once the file move has finished.
        if (!AppPreferences.getInstance().isPremium()) {
            onResumeHook();
            // When the show cooldown has passed, the preview native ad is released before
            // preloading, so a fresh ad replaces the old one instead of stacking on it.
            if (AdCooldown.isShowCooldownOver()) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "Resetting and Reloading new Image Preview Native AD");
                StubAdManager.getInstance().release();
                StubAdManager.getInstance().preload(getApplicationContext());
            }
            // Preloads only when the exit dialog preference is 1, the same value onBackPressed
            // checks before launching ExitDialogActivity.
            if (AppPreferences.getInstance().getUseExitDialog() == 1) {
                refreshFragmentsRecent();
            }
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (AppPreferences.getInstance(this).isUpgradeMoveFile()) {
                    // The one-shot flag is cleared before the sync starts, so a failing sync is
                    // not retried on every resume. onTimeChanged does the same for action 111.
                    if (AppPreferences.getInstance(this).isInitialCloudSyncAfterDataMigration()) {
                        AppPreferences.getInstance(this).setInitialCloudSyncAfterDataMigration(false);
                        doCloudAutoSyncAfterMigration();
                    }
                }
            }
        }
    }

    /**
     * Runs the preload through delayedHandler rather than inline, and only after the load
     * cooldown. Any exception is logged and dropped so a failed preload cannot crash onResume.
     */
    private void refreshFragmentsRecent() {
        if(AdCooldown.isLoadCooldownOver()) {
            delayedHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        NativeAdManager.getInstance().preload(VaultApp.getInstance());
                    } catch (Exception e) {
                        Log.e(TAG, "exit native AD", e);
                    }
                }
            });
        }
    }

    /**
     * nextInt(2) + 1 gives 1 or 2 with equal odds, and only 1 returns true. For example, random =
     * 1 shows the ad and random = 2 does not, so about half the calls show one.
     */
    private boolean shouldShowRandomAd() {
        boolean showAd = false;
        Random r = new Random();
        int random = r.nextInt(2) + 1;
        if (random != 2) {
            showAd = true;
        }
        if (showAd) {
            if(DebugFlags.traceEnabled) Log.d(TAG, "Random is:" + random + " return true");
            return true;
        } else {
            if(DebugFlags.traceEnabled) Log.d(TAG, "Random is:" + random + " return false");
        }
        return false;
    }

    /**
     * Called on every resume for free users and has an empty body, so it has no effect.
     */
    private void onResumeHook() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate only when the activity is recreated, since a fresh launch has no
        // saved state.
        outState.putBoolean("IS_DRAWER_OPEN", isDrawerOpen);
    }

    @Override
    protected void onPause() {
        if(DebugFlags.traceEnabled) Log.d(TAG, "Main Activity onPause");
        // Marks the pause with AutoLockTimer before super.onPause, so the pause time is known to
        // the needsUnlock check on the next resume.
        AutoLockTimer.markPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(DebugFlags.traceEnabled) Log.d(TAG, "onDestroy");
        super.onDestroy();
        // All cleanup shares one try block: if one step throws, the steps after it are skipped and
        // only the first exception is logged and recorded.
        try {
            photoDesk.onDestroy();
            WifiMonitor.getInstance().unregister();
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            ActivityStartingHandler ash = ActivityStartingHandler.getInstance();
            ash.unregisterAllReceivers();
            BillingManager.getInstance().endConnection();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy", e);
            CrashLogger.recordException(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only sets a flag for BaseContentFragment when it is in mode 1. The event is still passed
        // to super, so the back key is not consumed here.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK
                && BaseContentFragment.currentMode == 1) {
            BaseContentFragment.backKeyPressed = true;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order of precedence: open drawer, theme fragment, photo grid root,
        // folder/content split, then exit. Each earlier case returns before the later ones.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The theme screen is found by its tag and closed by popping the back stack, which assumes
        // it was the last transaction added.
        Fragment changeTheme = fm.findFragmentByTag("ChangeThemeFragment");
        if(changeTheme != null) {
            fm.popBackStack();
            return;
        }


        // At the photo grid root, back never leaves the activity. A folder selection is cleared
        // first and returns, otherwise any content selection is cleared, and the method always
        // returns.
        if (isPhotoGridRoot) {
            photoDesk.inflateToolbar(0);
            BaseFolderFragment bf = (BaseFolderFragment) getSupportFragmentManager().findFragmentById(R.id.folderView);
            if (bf != null && bf.isSelectionMode()) {
                bf.clearSelection();
                return;
            }

            BaseContentFragment cf = (BaseContentFragment) getSupportFragmentManager().findFragmentById(R.id.contentView);
            if (cf != null && cf.isSelectionMode()) {
                cf.clearSelection();
            }
            return;
        }


        // Set when nothing on screen consumed back: any page other than 0, no folder panel, or a
        // content panel that is already hidden.
        boolean proceedWithexit = false;
        if (currentPageIndex == 0) {
            if (hasFolderPanel) {
                View fv = findViewById(R.id.folderView);
                final ViewGroup contentContainer = findViewById(R.id.contentView);
                // With the content panel visible, back hides and empties it, shows the folder view
                // again in view mode 2, and offers the interstitial tied to folderPageIndex.
                if (contentContainer.getVisibility() == View.VISIBLE) {
                    contentContainer.setVisibility(View.GONE);
                    contentContainer.removeAllViews();
                    fv.setVisibility(View.VISIBLE);
                    getFolderFragment().setViewMode(2);
                    showInterstitialForPage(folderPageIndex);
                } else {
                    proceedWithexit = true;
                }
            } else {
                proceedWithexit = true;
            }
        } else {
            proceedWithexit = true;
        }

        // Exit goes either through ExitDialogActivity, whose RESULT_OK finishes the activity in
        // onActivityResult, or straight to the default back handling. Exceptions are only printed.
        if (proceedWithexit) {
            try {
                if (AppPreferences.getInstance().getUseExitDialog() == 1) {
                    Intent intent = new Intent(MainActivity.this, ExitDialogActivity.class);
                    startActivityForResult(intent, EXIT_REQUEST_CODE);
                } else {
                    super.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the page 0 item is not a GalleryFragment, the adapter is missing, or the
     * lookup throws. Callers must check for null.
     */
    public BaseContentFragment getContentFragment() {
        try {
            // Page 0 is looked up through instantiateItem on the pager adapter rather than a
            // stored reference. The same lookup is used by getFolderFragment and
            // getContentContainer.
            GalleryFragment gf = (GalleryFragment) pagerAdapter.instantiateItem(viewPager, 0);
            return gf.getContentFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public PhotoDeskToolbar getPhotoDesk() {
        return photoDesk;
    }

    public BaseFolderFragment getFolderFragment() {
        try {
            GalleryFragment gf = (GalleryFragment) pagerAdapter.instantiateItem(viewPager, 0);
            return gf.getFolderFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Despite its name, this returns the gallery fragment's toolbarHolder, or null if the lookup
     * fails.
     */
    public FrameLayout getContentContainer() {
        try {
            GalleryFragment gf = (GalleryFragment) pagerAdapter.instantiateItem(viewPager, 0);
            if (gf != null) {
                return gf.toolbarHolder;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds the warning fragment only if none with the same tag exists, so repeated calls do not
     * stack copies. Because it goes on the back stack as "firstlevel", back removes it.
     */
    public void showProtectedDeviceWarningIfNeeded() {
        try {
            if (ProtectedWarningFragment.shouldShowProtectionWarning(this)) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment warning = fm.findFragmentByTag("ProtectedDeviceWarning");
                if (warning == null) {
                    warning = new ProtectedWarningFragment();
                    androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out,
                            R.anim.push_up_in, R.anim.push_down_out);
                    transaction.replace(R.id.warning_holder, warning, "ProtectedDeviceWarning");
                    transaction.addToBackStack("firstlevel");
                    transaction.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashLogger.recordException(e);
        }
    }

    /**
     * Only clears selections in the content and folder fragments. It does not reload their data;
     * refreshView does that.
     */
    public void refreshFragments() {
        BaseContentFragment bcf = getContentFragment();
        if (bcf != null) {
            bcf.clearSelection();
        }
        BaseFolderFragment bff = getFolderFragment();
        if (bff != null) {
            bff.clearSelection();
        }
    }

    /**
     * Reloads folders, then content. Content is reloaded only when the folder fragment was also
     * found, so with no folder fragment nothing refreshes.
     */
    public void refreshView() {
        BaseFolderFragment bff = getFolderFragment();
        if(DebugFlags.traceEnabled) Log.d(TAG, "Inside refreshView()");
        if (bff != null) {
            bff.refreshFolders();
            if(DebugFlags.traceEnabled) Log.d(TAG, "Folders Updated refreshView()");
        }

        BaseContentFragment bcf = getContentFragment();
        if (bcf != null && bff != null) {
            bcf.refreshContent();
            if(DebugFlags.traceEnabled) Log.d(TAG, "Content Updated refreshView()");
        }
    }

    /**
     * Posted on delayedHandler 500 ms after a fresh launch, so it runs on the main thread and only
     * once per fresh activity, not on recreation.
     */
    final Runnable backgroundInitRunnable = new Runnable() {
        @Override
        public void run() {
            WifiMonitor.getInstance().register();
            TimeLockStore.getInstance().load();
            SavedWifiList.getInstance().load();
            ServiceRunner.refreshService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is published before any views exist, so other code reading it during onCreate
        // gets an activity whose fields may still be null.
        instance = this;
        shouldCloseAfterUnlock = false;
        boolean firstLaunch = false;
        // A null saved state means a fresh launch. Several prompts and the delayed startup work
        // below only run in that case.
        if (savedInstanceState == null) {
            firstLaunch = true;
        }

        setContentView(R.layout.activity_main);
        ActivityStartingHandler.getInstance();
        isAppRunning = true;

        isFirstResume = false;
        // On the app's first start the flag is cleared for good, the first onResume is told to
        // skip its lock check, and auto-lock is enabled with a pause mark already recorded.
        AppPreferences appPref = AppPreferences.getInstance();
        if(appPref.isFirstStart()) {
            appPref.setFirstStart(false);
            isFirstResume = true;
            AutoLockTimer.setEnabled(true);
            AutoLockTimer.markPaused();
        }

        // Creates the vault root and its .nomedia marker, or shows the storage error dialog if the
        // root cannot be written.
        ensureDefaultFolder();

        // initialize Calldorado
        initCalldorado();

        viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // An offscreen limit of 3 keeps up to three pages on each side attached, so the
            // fragments reached through instantiateItem stay alive while the user swipes.
            viewPager.setOffscreenPageLimit(3);
            viewPager.addOnPageChangeListener(this);
        }

        // The receiver is handed cloudHandler and registered on the application-wide
        // LocalBroadcastManager for payment, cloud sync and file-move refresh actions. onDestroy
        // unregisters it.
        broadcastReceiver = new CloudStatusReceiver(cloudHandler);
        localBroadcastManager = LocalBroadcastManager.getInstance(VaultApp.getInstance());
        IntentFilter filter = new IntentFilter();
        filter.addAction("PaymentStatusChangeVault");
        filter.addAction(CloudSyncService.intentAction);
        filter.addAction("UpgradeMoveFilesService_Refresh_View");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        // Every drawer row shares menuClickListener, which branches on view id. The ad settings
        // and unsubscribe rows are only given the listener in updateUpgradeUi, depending on
        // premium state.
        ImageButton drawerButton = findViewById(R.id.drawer_button);
        drawerButton.setOnClickListener(menuClickListener);
        drawerContent = findViewById(R.id.drawer_content);

        upgradeAction = findViewById(R.id.upgrade_action);
        upgradeAction.setOnClickListener(menuClickListener);
        upgradeImage = findViewById(R.id.upgrade_image);
        upgradeText = findViewById(R.id.upgrade_text);

        LinearLayout unlockSettingAction = findViewById(R.id.unlock_setting_action);
        unlockSettingAction.setOnClickListener(menuClickListener);
        LinearLayout breakinAction = findViewById(R.id.breakin_action);
        breakinAction.setOnClickListener(menuClickListener);
        LinearLayout lockAction = findViewById(R.id.lock_action);
        lockAction.setOnClickListener(menuClickListener);
        LinearLayout preventUninstallAction = findViewById(R.id.prevent_uninstall_action);
        preventUninstallAction.setOnClickListener(menuClickListener);
        LinearLayout activateAppLockAction = findViewById(R.id.activate_applock_action);
        activateAppLockAction.setOnClickListener(menuClickListener);
        LinearLayout shareAction = findViewById(R.id.share_action);
        shareAction.setOnClickListener(menuClickListener);
        LinearLayout recoverySettingAction = findViewById(R.id.recovery_setting_action);
        recoverySettingAction.setOnClickListener(menuClickListener);
        adSettingsAction = findViewById(R.id.ad_settings_action);
        LinearLayout privacyPolicyAction = findViewById(R.id.privacy_policy_action);
        privacyPolicyAction.setOnClickListener(menuClickListener);
        unsubscribeAction = findViewById(R.id.unsubscribe_action);

        breakInIcon = findViewById(R.id.breakin_image);
        unlockSettingIcon = findViewById(R.id.unlock_setting_image);
        preventUninstallIcon = findViewById(R.id.prevent_uninstall_image);
        recoverySettingIcon = findViewById(R.id.recovery_setting_image);
        unsubscribeIcon = findViewById(R.id.unsubscribe_image);
        activateAppLockIcon = findViewById(R.id.activate_applock);
        lockSettingsIcon = findViewById(R.id.lock_settings);
        privacyPolicyIcon = findViewById(R.id.privacy_policy);
        shareIcon = findViewById(R.id.share);
        adSettingsIcon = findViewById(R.id.ad_settings);

        masterBackground = findViewById(R.id.masterBackground);

        TextView title = findViewById(R.id.app_name);
        title.setText(R.string.app_name);

        // Created after setContentView. onBackPressed, handleIntentExtras, onActivityResult and
        // onDestroy use it without creating it again.
        photoDesk = new PhotoDeskToolbar(this, 0);

        // Drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        // Tints the content behind the open drawer instead of the default dark scrim.
        drawerLayout.setScrimColor(0x33FFFFFF); // 20%, semi transparent

        tabLayout = (SmartTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Must come after the adapter is set on viewPager so the tabs can read the pages.
        tabLayout.setViewPager(viewPager);

        // Apply theme colors
        applyThemeColors();

        // The account check needs premium, no cloud account and a fresh launch. It takes
        // precedence over the break-in prompt, which is then deferred until the account picker
        // returns with code 991.
        boolean verifyPremiumUser = false;
        if(appPref.isPremium() && (appPref.getCloudAccount() == null) && firstLaunch){
            verifyPremiumUser = true;
        }

        boolean showBreakInDialog = false;
        // The break-in prompt needs API 23 or higher, no camera permission, the show-info
        // preference still set, and a fresh launch. shouldShowCameraPrompt keeps that decision for
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper permissionHelper = PermissionHelper.INSTANCE;
            if (!permissionHelper.hasPermission(
                    Manifest.permission.CAMERA) && appPref.isShowBreakInInfo() && firstLaunch) {
                showBreakInDialog = true;
                shouldShowCameraPrompt = true;
            } else {
                shouldShowCameraPrompt = false;
            }
        }

        // Sets the drawer's upgrade row, banner, ad settings and unsubscribe rows to match the
        // current premium state.
        updateUpgradeUi();

        // Runs StartupTask on the shared thread pool so several AsyncTasks can run in parallel
        // rather than queueing on the serial executor.
        new StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null, null});

        // Only a fresh launch gets the rate check, the premium prompt and the background init, the
        // last two 500 ms later. A recreated activity only restores the drawer flag.
        if (firstLaunch) {
            try {
                RateDialog.checkLaunchPrompt(this);

                new Handler().postDelayed(this::showPremiumPrompt, 500L);
                delayedHandler.postDelayed(backgroundInitRunnable, 500L);
            } catch (Exception e) {
                Log.e(TAG, "AppRater:onCreate", e);
                CrashLogger.recordException(e);
            }
        } else {
            isDrawerOpen = savedInstanceState.getBoolean("IS_DRAWER_OPEN", false);
        }

        if (verifyPremiumUser) {
            showVerifyAccountDialog();
        } else if (showBreakInDialog) {
            showBreakInDialog();
        }

        // Billing is told whether this is a fresh launch. onDestroy ends its connection.
        BillingManager.getInstance().init(firstLaunch);

        // Cache trimming runs on its own thread so file work stays off the main thread during
        // startup.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                VaultFileUtil.trimCache();
            }
        });
        thread.start();

        runMigrationIfNeeded();

        handleIntentExtras();

        // The protected-device warning is only offered to premium users.
        if(AppPreferences.getInstance(this).isPremium())
            showProtectedDeviceWarningIfNeeded();

        // Request permissions if needed
        requestPermissionsIfNeeded();
    }

    /**
     * On API 23 or higher, a missing storage or phone-state permission, or on API 29 or higher a
     * missing overlay permission, opens PermissionsActivity with code 10121. The overlay check
     * runs only once the other three are granted. Code 10121 has no branch of its own in
     * onActivityResult, so it goes down the shared path there.
     */
    private void requestPermissionsIfNeeded() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper permissionHelper = PermissionHelper.INSTANCE;
            boolean permissionsGranted = true;
            if(!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)||
                    !permissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !permissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                permissionsGranted = false;
            }

            if (permissionsGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this)) {
                    permissionsGranted = false;
                }
            }

            if (!permissionsGranted) {
                Intent intent = new Intent(this, PermissionsActivity.class);
                startActivityForResult(intent, 10121);
            }
        }
    }

    /**
     * The three toolbar extras are checked in a fixed order, and the first one set with a toolbar
     * present returns, so only one action runs. EXTRA_UPGRADE opens payment only when none of
     * those matched.
     */
    private void handleIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean("EXTRA_TAKE_PHOTO", false)) {
                    if (photoDesk != null) {
                        photoDesk.startCamera();
                        return;
                    }
                }
                if (extras.getBoolean("EXTRA_ADD_NEW_IMAGES", false)) {
                    if (photoDesk != null) {
                        photoDesk.requestStorageAndImport();
                        return;
                    }
                }
                if (extras.getBoolean("EXTRA_NEW_FOLDER", false)) {
                    if (photoDesk != null) {
                        photoDesk.showNewFolderDialog();
                        return;
                    }
                }
                if (extras.getBoolean("EXTRA_UPGRADE", false)) {
                    Intent intentSubscribePayment = new Intent(getApplicationContext(),
                            PaymentActivity.class);
                    startActivity(intentSubscribePayment);
                }
            }
        }
    }

    /**
     * The drawer button only toggles the drawer. Every other row closes the drawer first and then
     * opens its screen or action, so the drawer is closed when the user returns.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.drawer_button) {
                toggleDrawerMenu();
                return;
            }

            drawerLayout.closeDrawers();

            if (v.getId() == R.id.upgrade_action) {
                Intent intent = new Intent(getApplicationContext(),
                        PaymentActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.breakin_action) {
                Intent intent = new Intent(getApplicationContext(),
                        BreakInListActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.lock_action) {
                Intent intent = new Intent(getApplicationContext(),
                        LockSettingsActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.activate_applock_action) {
                Intent intent = new Intent(getApplicationContext(), LockTypeSetupActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.prevent_uninstall_action) {
                Intent intent = new Intent(getApplicationContext(),
                        PreventUninstallActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.unlock_setting_action) {
                Intent intent = new Intent(getApplicationContext(), SetupActivity.class);
                startActivity(intent);
            } else if(v.getId() == R.id.recovery_setting_action) {
                Intent intent = new Intent(getApplicationContext(),
                        PasswordRecoverySetupActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.share_action) {
                shareApp();
            } else if(v.getId() == R.id.ad_settings_action) {
                Calldorado.createSettingsActivity(MainActivity.this);
            } else if(v.getId() == R.id.privacy_policy_action){
                CookiePolicy.openPrivacyPolicy(MainActivity.this);
            } else if(v.getId() == R.id.unsubscribe_action) {
                // The intent gets a new-task flag so the subscriptions page opens outside this
                // activity's task.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(i);
            }
        }
    };

    /**
     * Passed to PermissionHelper for the camera request. A grant does nothing here, while a denial
     * clears the break-in info preference, so onCreate stops offering the prompt on later
     * launches.
     */
    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onGranted() {

        }

        @Override
        public void onDenied() {
            AppPreferences.getInstance().clearShowBreakInInfo();
        }
    };

    /**
     * Picks the scoped root on API 29 or higher and the legacy root below. A null root is recorded
     * as a NullPointerException and the method returns. The folder is created if missing, and the
     * marker file is written only when the folder is writable.
     */
    private void ensureDefaultFolder() {
        try {
            String defaultFolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                defaultFolder = StoragePaths.vaultRootScoped;
            } else {
                defaultFolder = StoragePaths.vaultRootLegacy;
            }

            if (defaultFolder == null) {
                NullPointerException e = new NullPointerException("defaultFolder is null");
                CrashLogger.recordException(e);
                return;
            }

            File f = new File(defaultFolder);
            if (!f.exists()) {
                f.mkdirs();
            }

            if (!f.canWrite()) {
                showSdCardErrorDialog();
            } else {
                // The path is joined with no separator, so the marker lands inside the folder only
                // when the root string ends in one.
                File file = new File(defaultFolder + ".nomedia");
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    /**
     * Positive button of the storage error dialog. On API 29 or higher it stores the app-specific
     * external files directory (or records a null one). Below that it stores the external storage
     * root. In both cases it then creates the vault root.
     */
    DialogInterface.OnClickListener switchStorageListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File file = getExternalFilesDir(null);
                if (file != null) {
                    AppPreferences.getInstance().setStorageLocationNew(file.getPath());

                    File f = new File(StoragePaths.vaultRootScoped);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else {
                    NullPointerException e = new NullPointerException("externalFilesDir is null");
                    CrashLogger.recordException(e);
                }
            } else {
                AppPreferences.getInstance().setStorageLocation(
                        Environment.getExternalStorageDirectory().getPath());

                File f = new File(StoragePaths.vaultRootLegacy);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
            dialog.dismiss();
        }
    };

    /**
     * Cancel does nothing and the dialog can be dismissed. Only "Switch to Internal Memory"
     * changes the stored location.
     */
    private void showSdCardErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.cannot_write_to_external_sdcard_message)
                .setTitle(R.string.cannot_write_to_external_sdcard_title);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Switch to Internal Memory", switchStorageListener);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fallback target when no media folder exists. The Import directory is created under the
     * version-specific root, but the result of mkdirs is not checked, and a FolderItem named
     * "Import" is returned in any case.
     */
    private FolderItem createImportFolder() {
        File f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f = new File(StoragePaths.vaultRootScoped + "/Import");
        } else {
            f = new File(StoragePaths.vaultRootLegacy + "/Import");
        }

        f.mkdirs();
        FolderItem folder = new FolderItem("Import");
        return folder;
    }

    /**
     * Runs only on API 29 and only until the file-move flag is set. It shows a progress dialog
     * tagged "migration_progress_dialog", which onTimeChanged dismisses on action 111, then starts
     * the move service even if the dialog could not be shown.
     */
    private void runMigrationIfNeeded() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            if (!AppPreferences.getInstance(this).isUpgradeMoveFile()) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    try {
                        ProgressDialogFragment progressFragment =
                                ProgressDialogFragment.newInstance(0, R.string.please_wait, false,
                                        false);
                        // show() throws IllegalStateException once state is saved; that case is
                        // ignored. Other failures are logged and recorded.
                        progressFragment.show(
                                fm, "migration_progress_dialog");
                    } catch (IllegalStateException e) {
                        // ignored
                    } catch (Exception e) {
                        Log.e(TAG, "ProgressFragmentDialog err", e);
                        CrashLogger.recordException(e);
                    }

                }

                UpgradeMoveFilesService.start(this);
            }
        }
    }

    /**
     * Both conditions are accepted before Calldorado.start, and the custom after-call view is set,
     * all on the application context so the setup is not tied to this activity.
     */
    private void initCalldorado() {
        HashMap<Calldorado.Condition, Boolean> hashMap = new HashMap<>();
        hashMap.put(Calldorado.Condition.EULA, true);
        hashMap.put(Calldorado.Condition.PRIVACY_POLICY, true);
        Calldorado.acceptConditions(VaultApp.getInstance(), hashMap);
        Calldorado.setAftercallCustomView(new AfterCallCustomView(VaultApp.getInstance()));

        Calldorado.start(VaultApp.getInstance());
    }

    /**
     * Doing Cloudsync after the migrationservice has finished.
     */
    private void doCloudAutoSyncAfterMigration() {
        // With no cloud account there is nothing to sync. A pending user activation is rerun and
        // the download is delayed 10000 ms. Otherwise the task queue is only cleared and the delay
        // is 0. An exception here is recorded, but the download still starts.
        String cloudAccount = AppPreferences.getInstance(this).getCloudAccount();
        if (cloudAccount == null) {
            return;
        }

        if(DebugFlags.traceEnabled) Log.d(TAG, "doCloudAutoSyncAfterDataMigration: Starting Download");
        isCloudSyncPending = true;
        int delay = 0;
        try {
            if (CloudBackupManager.getInstance().hasActivateUserTask()) {
                if(DebugFlags.traceEnabled) Log.d(TAG,
                        "doCloudAutoSyncAfterDataMigration: User activation is pending");
                CloudBackupManager.getInstance().clearTasks();
                CloudBackupManager.getInstance().activateUser(null);
                delay = 10000;
            } else {
                CloudBackupManager.getInstance().clearTasks();
            }

        } catch (Exception e) {
            Log.e(TAG, "doCloudAutoSyncAfterDataMigration err", e);
            CrashLogger.recordException(e);
        }

        // The flag arguments are the reverse of the upload task in onTaskFinished. Its finish
        // drives onTaskFinished, which chains the upload.
        cloudSyncTask = new BackupTask(this, false, true,
                delay);
        cloudSyncTask.execute(new Void[]{null, null});
    }

    /**
     * Premium users never see these ads. The page index picks a preference whose value is 0 for
     * none, 1 for always, or 2 for a coin flip through shouldShowRandomAd. Other values, or pages
     * other than 1 and 2, show nothing.
     */
    public void showInterstitialForPage(int currentPageIndex) {
        if(AppPreferences.getInstance().isPremium()) {
            return;
        }

        if(currentPageIndex == folderPageIndex) {
            int mode = AppPreferences.getInstance().getInterstitialBackFromFolder();
            if(mode == 0) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "NOT USING backFromFolder");
            } else if(mode == 1) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "USING backFromFolder");
                InterstitialAds.showInterstitial(interstitialAd, this);
            } else if(mode == 2) {
                if(DebugFlags.traceEnabled) Log.d(TAG,"USING backFromFolder WITH RANDOM");
                boolean shouldShowAd = shouldShowRandomAd();
                if (shouldShowAd) {
                    InterstitialAds.showInterstitial(interstitialAd, this);
                }
            }
        } else if(currentPageIndex == settingsPageIndex) {
            int mode = AppPreferences.getInstance().getInterstitialCloseSettings();
            if(mode == 0) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "NOT USING CLOSE SETTINGS");
            } else if(mode == 1) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "USING CLOSE SETTINGS");
                InterstitialAds.showInterstitial(interstitialAd, this);
            } else if(mode == 2) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "USING CLOSE SETTINGS WITH RANDOM");
                boolean shouldShowAd = shouldShowRandomAd();
                if (shouldShowAd) {
                    InterstitialAds.showInterstitial(interstitialAd, this);
                }
            }
        }
    }

    /**
     * Receives the scroll offset from onPageScrolled. The body is empty, so the value is dropped.
     */
    void updateLoadProgress(int progress) {
    }

    private void shareApp() {

        // Shares text only: the subject and body come from string resources, shown through a
        // system chooser started as a new task.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.share_this_app_caption));

        share.putExtra(Intent.EXTRA_TEXT,
                getResources().getString(R.string.share_vault));


        Intent chooser = Intent.createChooser(share, "Share");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    /**
     * Used as a method reference in onCreate so it can be posted 500 ms after a fresh launch.
     */
    private void showPremiumPrompt() {
        PremiumPrompt.checkPremiumPrompt(getApplicationContext(), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        try {
            // Hands results to PermissionHelper, which calls back the PermissionCallback passed to
            // requestPermissions, such as permissionCallback for the camera. Failures are recorded
            // instead of crashing.
            PermissionHelper.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first three request-code groups each return early. Every other code takes a shared
        // path: pick a target folder, clear selections, handle its own case, then offer the
        // settings-page interstitial.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Codes 10102 (from the verify dialog's PrivacyActivity) and 10103 lead, on RESULT_OK,
            // to the account picker with code 991 when Play Services is available, or to the Play
            // Services error dialog when it is not. Either way AutoLockTimer is switched to its
            // long grace.
            if (requestCode == 10102 || requestCode == 10103) {
                if (resultCode == Activity.RESULT_OK) {
                    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                    final int errorCode = availability.isGooglePlayServicesAvailable(this);
                    if (errorCode == ConnectionResult.SUCCESS) {
                        try {
                            // The picker is restricted to "com.google" accounts. Its result comes
                            // back under code 991.
                            Intent intent = AccountPicker.newChooseAccountIntent(
                                    null,
                                    null,
                                    new String[]{"com.google"},
                                    false,
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            startActivityForResult(intent, 991);
                        } catch (Exception e) {
                            Log.e(TAG, "showBackupInfoDialog err: " + e.getMessage(), e);
                            CrashLogger.recordException(e);
                        }
                    } else {
                        // Google Play Services are not available: show the error dialog
                        // and report the result code.
                        availability.getErrorDialog(this, errorCode, 0).show();
                        CrashLogger.recordException(new RuntimeException("Google Play Services not " +
                                "available! Result code: " + errorCode));
                    }

                    AutoLockTimer.useLongGrace();
                }
                return;
            }

            // A chosen account is saved, user activation runs, and a download sync starts. An
            // empty name or a cancelled picker clears the stored account. For 991, the break-in
            // prompt that onCreate held back is shown now.
            if (requestCode == 991 || requestCode == 992) {
                if (resultCode == Activity.RESULT_OK) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (!TextUtils.isEmpty(accountName)) {
                        // Update preference
                        AppPreferences ap = AppPreferences.getInstance(this);
                        ap.setCloudAccount(accountName);

                        try {
                            CloudBackupManager.getInstance().activateUser(null);
                        } catch (Exception e) {
                            Log.e(TAG, "onActivityResult err", e);
                            CrashLogger.recordException(e);
                        }
                        startCloudDownload();
                    } else {
                        AppPreferences ap = AppPreferences.getInstance(this);
                        ap.setCloudAccount(null);
                    }
                } else {
                    AppPreferences ap = AppPreferences.getInstance(this);
                    ap.setCloudAccount(null);
                }

                if (requestCode == 991 && shouldShowCameraPrompt) {
                    showBreakInDialog();
                }

                return;
            }

            // On RESULT_OK for 10111, deleted files are checked through VaultOperationTask.
            // Nothing else from the shared path runs.
            if (requestCode == 10111) {
                if (resultCode == Activity.RESULT_OK) {
                    VaultOperationTask.checkDeletedFiles(this);
                }

                return;
            }

            // The target is the first media folder or, when there are none, a new Import folder.
            // If getFolderFragment returns null this throws, and the outer catch records it and
            // skips the rest.
            BaseFolderFragment bff = getFolderFragment();
            FolderItem folder;
            if (bff.getMediaFolders() != null && bff.getMediaFolders().size() != 0) {
                folder = (FolderItem) bff.getMediaFolders().get(0);
            } else {
                folder = createImportFolder();
            }
            refreshFragments();

            // The exit dialog returns before the interstitial. RESULT_OK closes the activity, and
            // any other result leaves it open.
            if (requestCode == EXIT_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                return;
            }

            // The camera result is the file recorded in PhotoDeskToolbar.photoFile. It is wrapped
            // as a single ImageItem and moved into the target folder by a VaultOperationTask
            // before the view is refreshed.
            if (requestCode == PhotoDeskToolbar.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                final ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
                ImageItem item = new ImageItem(PhotoDeskToolbar.photoFile);
                mediaList.add(item);
                new VaultOperationTask(folder, mediaList, photoDesk, this, false,
                        true).execute(new Void[]{null, null});
                this.refreshView();
            } else if (requestCode == 1212 && resultCode == Activity.RESULT_OK) {
                final ArrayList<MediaItem> mediaList = data.getParcelableArrayListExtra(
                        "medialist");
                if (mediaList == null || mediaList.size() == 0) {
                    return;
                }
                new VaultOperationTask(folder, mediaList, photoDesk, this, false,
                        false).execute(new Void[]{null, null});
                this.refreshView();
            } else if (requestCode == 10000 && BillingUtils.hasUsageAccess()) {
                AppsFragment af = (AppsFragment) pagerAdapter.instantiateItem(viewPager, 1);
                if (af != null && af.getAdapter() != null) {
                    AppsAdapter aa = af.getAdapter();
                    if (aa.isUsageAccessRequested()) {
                        if (aa.getResolveList() != null && !aa.getResolveList().isEmpty()) {
                            List<ResolveInfo> list = aa.getResolveList();
                            int length = list.size();
                            LockedAppList lockedAppList = LockedAppList.getInstance();
                            for (int i = 0; i < length; i++) {
                                ResolveInfo ri = list.get(i);

                                String packageName = ri.activityInfo.packageName;
                                if (packageName != null &&
                                        !packageName.equals(VaultApp.getInstance().getPackageName())) {
                                    lockedAppList.addPackage(ri.activityInfo.packageName);
                                }
                            }
                        }
                    } else {
                        if (aa.getLastPackage() != null) {
                            LockedAppList.getInstance().addPackage(af.getAdapter().getLastPackage());
                        }
                    }
                    aa.notifyDataSetChanged();
                }
            } else if (requestCode == 1211) {
                if (photoDesk != null) {
                    photoDesk.inflateToolbar(0);
                }
            }

            // Reached by every shared-path code that did not return early, including those with no
            // branch of their own.
            showInterstitialForPage(settingsPageIndex);
        } catch (Exception e) {
            e.printStackTrace();
            CrashLogger.recordException(e);
        }
    }


    /**
     * Icons, the master background, the status bar and the premium upgrade text use
     * getBackgroundColor, held in bkTransparentColor. The drawer body uses
     * getBackgroundTransparentColor, held in bkColor. The privacy, share and ad settings icons
     * keep a fixed resource tint, and the tab indicator uses the accent color.
     */
    private void applyThemeColors() {
        int defaultTintColor = getResources().getColor(R.color.secondary2_transparent2);
        int bkTransparentColor = AppPreferences.getInstance(this).getBackgroundColor();
        int bkColor = AppPreferences.getInstance(this).getBackgroundTransparentColor();
        int accentColor = AppPreferences.getInstance(this).getAccentColor();

        if(masterBackground != null) {
            masterBackground.setBackgroundColor(bkTransparentColor);
        }
        if(unlockSettingIcon != null) {
            unlockSettingIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }

        if(upgradeImage != null)
            upgradeImage.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);

        // Premium users see the upgrade text in the background color. Free users get the fixed
        // secondary color, matching updateUpgradeUi.
        if(upgradeText != null) {
            if(AppPreferences.getInstance(this).isPremium() )
                upgradeText.setTextColor(bkTransparentColor);
            else
                upgradeText.setTextColor(ContextCompat.getColor(this,
                        R.color.secondary2));
        }
        if(breakInIcon != null) {
            breakInIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }
        if(preventUninstallIcon != null) {
            preventUninstallIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }
        if(recoverySettingIcon != null) {
            recoverySettingIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }

        if(unsubscribeIcon != null) {
            unsubscribeIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }

        if (headerLayout != null && headerLayout.getBackground() != null) {
            headerLayout.getBackground().setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }

        if(activateAppLockIcon != null) {
            activateAppLockIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }
        if(lockSettingsIcon != null) {
            lockSettingsIcon.setColorFilter(bkTransparentColor, PorterDuff.Mode.SRC_IN);
        }
        if(privacyPolicyIcon != null) {
            privacyPolicyIcon.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        if(shareIcon != null) {
            shareIcon.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        if(adSettingsIcon != null) {
            adSettingsIcon.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        if(tabLayout != null) tabLayout.setSelectedIndicatorColors(accentColor);
        if(drawerContent != null) drawerContent.setBackgroundColor(bkColor);

        // The status bar takes the same color as the master background so the two read as one
        // surface.
        getWindow().setStatusBarColor(bkTransparentColor);
    }

    /**
     * Cancel clears the show-info preference so the prompt is not offered again. Activate requests
     * CAMERA through PermissionHelper, whose denial path clears the same preference, and switches
     * AutoLockTimer to its long grace.
     */
    private void showBreakInDialog() {
        DialogBuilder dialog = new DialogBuilder(this,
                R.layout.spen_dialog_feature_info);
        dialog.setTitle(R.string.break_in_title);
        dialog.setMessage(getResources().getString(R.string.help_subtitle8_short));
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppPreferences.getInstance().clearShowBreakInInfo();
            }
        });
        dialog.setPositiveButton(R.string.activate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PermissionHelper.INSTANCE.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        permissionCallback);
                AutoLockTimer.useLongGrace();
            }
        });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so its only way out is the verify button. That opens
     * PrivacyActivity with code 10102, which leads to the account picker in onActivityResult.
     */
    private void showVerifyAccountDialog() {
        DialogBuilder dialog = new DialogBuilder(this,
                R.layout.spen_dialog_feature_info);
        dialog.setTitle(R.string.verify_account_title);
        dialog.setMessage(getResources().getString(R.string.verify_account_msg));
        dialog.setPositiveButton(R.string.verify_account_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                startActivityForResult(intent, 10102);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Downloads first with a 10000 ms delay, since onActivityResult calls this right after
     * activateUser. The pending flag makes onTaskFinished follow it with an upload.
     */
    private void startCloudDownload() {

        if(DebugFlags.traceEnabled) Log.d(TAG, "Starting Download");
        isCloudSyncPending = true;
        cloudSyncTask = new BackupTask(this, false, true,
                10000);
        cloudSyncTask.execute(new Void[]{null, null});
    }

    /**
     * Called when a BackupTask finishes. While a sync is pending, a task that was not cancelled is
     * followed by an upload task with no delay, and a cancelled one ends the sync by clearing the
     * flag.
     */
    @Override
    public void onTaskFinished(BackupTask backupTask) {
        if (isCloudSyncPending) {
            if (!backupTask.cancelled) {
                if(DebugFlags.traceEnabled) Log.d(TAG, "Starting Upload");
                cloudSyncTask = new BackupTask(this, true, false,
                        0);
                cloudSyncTask.execute(new Void[]{null, null});
            } else {
                isCloudSyncPending = false;
            }
        }
    }

    /**
     * Toggles the start-side drawer based on its current state, so repeated taps alternate open
     * and closed.
     */
    private void toggleDrawerMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Premium disables the upgrade row, hides the banner and ad settings, and shows unsubscribe.
     * Free enables upgrade, shows the banner, and hides unsubscribe. The ad settings row and badge
     * appear only when CookiePolicy reports an EU user. Called from onCreate and on the wizard
     * action in onTimeChanged.
     */
    private void updateUpgradeUi() {
        if (AppPreferences.getInstance().isPremium()) {
            TextView upgradeText = findViewById(R.id.upgrade_text);
            upgradeText.setText(R.string.premium_version);
            upgradeText.setTextColor(AppPreferences.getInstance(this).getBackgroundColor());
            upgradeImage.setImageResource(R.drawable.upgrade);

            upgradeAction.setEnabled(false);
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }

            if (adSettingsAction != null) {
                adSettingsAction.setVisibility(View.GONE);
            }

            if (adSettingsBadge != null) {
                adSettingsBadge.setVisibility(View.GONE);
            }

            if (unsubscribeAction != null) {
                unsubscribeAction.setVisibility(View.VISIBLE);
                unsubscribeAction.setOnClickListener(this.menuClickListener);
            }

            if (premiumBadge != null) {
                premiumBadge.setVisibility(View.VISIBLE);
            }
        } else {
            TextView upgradeText = findViewById(R.id.upgrade_text);
            upgradeText.setText(R.string.upgrade_to_premium);
            upgradeText.setTextColor(ContextCompat.getColor(this, R.color.secondary2));
            upgradeAction.setEnabled(true);
            upgradeImage.setImageResource(R.drawable.sidebar_upgrade);

            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.VISIBLE);
            }

            if (adSettingsAction != null) {
                if (CookiePolicy.isEuUser(this)) {
                    adSettingsAction.setVisibility(View.VISIBLE);
                    adSettingsAction.setOnClickListener(this.menuClickListener);
                } else {
                    adSettingsAction.setVisibility(View.GONE);
                }
            }

            if (adSettingsBadge != null) {
                if (CookiePolicy.isEuUser(this)) {
                    adSettingsBadge.setVisibility(View.VISIBLE);
                } else {
                    adSettingsBadge.setVisibility(View.GONE);
                }
            }

            if (unsubscribeAction != null) {
                unsubscribeAction.setVisibility(View.GONE);
            }

            if (premiumBadge != null) {
                premiumBadge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The float math truncates only at the final cast. With 3 pages, position 1 and 0.5 give
        // (1.5 * 100 / 3) * 0.75 = 37.5, so 37 is passed on. With 0 pages the division yields
        // Infinity, which casts to Integer.MAX_VALUE, or NaN when the numerator is 0, which casts
        // to 0.
        int offset = (int)((position + positionOffset) * 100 / pagerAdapter.getCount() * 0.75f);
        // The result goes to updateLoadProgress.
        updateLoadProgress(offset);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The casts depend on the adapter placing AppsFragment at 1 and BackupFragment at 2. Selecting
     * page 1 shows the apps progress, and page 2 refreshes the backup view.
     */
    @Override
    public void onPageSelected(int position) {
        currentPageIndex = position;

        if(position == 1) {
            AppsFragment af = (AppsFragment) pagerAdapter.instantiateItem(viewPager, 1);
            af.showProgress();
        } else if(position == 2) {
            BackupFragment bf = (BackupFragment) pagerAdapter.instantiateItem(viewPager, 2);
            bf.refresh();
        }
    }

    /**
     * MODE_WIZARD refreshes the upgrade UI. STATUS_IDLE refreshes the view only when param1 is 1.
     * Action 111 refreshes, dismisses the migration progress dialog, and for premium users starts
     * the one-time post-migration cloud sync.
     */
    @Override
    public void onTimeChanged(int action, int param1, int param2) {
        if (action == BillingManager.MODE_WIZARD) {
            updateUpgradeUi();
        } else if (action == CloudSyncService.STATUS_IDLE) {
            if(DebugFlags.traceEnabled) Log.d(TAG, "Received Cloud Update in MainActivity, status: " + param1);
            if (param1 == 1) {
                refreshView();
            }
        } else if (action == 111) {
            refreshView();
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                // Dismissing with state loss allowed avoids an exception when the action arrives
                // after the activity has saved its state.
                Fragment progressFragment = fm.findFragmentByTag("migration_progress_dialog");
                if (progressFragment instanceof ProgressDialogFragment) {
                    ((ProgressDialogFragment) progressFragment).dismissAllowingStateLoss();
                }
            }


            // Do Cloud Sync
            if (AppPreferences.getInstance(this).isPremium()) {
                // The one-time flag is cleared before the sync starts, the same as in onResume, so
                // the two paths cannot both start it.
                if (AppPreferences.getInstance(this).isInitialCloudSyncAfterDataMigration()) {
                    AppPreferences.getInstance(this).setInitialCloudSyncAfterDataMigration(false);
                    doCloudAutoSyncAfterMigration();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On any page, the back key first asks the apps page whether it may go back. A false
        // answer consumes the key, so onBackPressed is never reached for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // check to see if we can go back
            AppsFragment cf =
                    (AppsFragment) pagerAdapter.instantiateItem(viewPager, 1);
            boolean canGoBack = cf.handleBackPressed();
            if (!canGoBack) {
                // if not we will stay at current activity
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

}
