/*
 * Presents the upgrade offer and drives a chain of activity results toward a purchase. The try
 * button opens PrivacyActivity with request 10101. Accepting it checks Google Play Services and
 * opens the Google account picker with request 990. Picking a non-empty account stores it and
 * starts BillingManager's purchase flow. A local broadcast on PaymentStatusChangeVault closes the
 * screen once preferences report premium, and pause and resume report to AutoLockTimer and the
 * unlock handler as the other screens do.
 */
package com.zenrelix.vault;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrelix.applock.ActivityStartingHandler;
import com.zenrelix.cloud.PrivacyActivity;

import billing.BillingManager;
import app.util2.DebugFlags;

public class PaymentActivity extends FragmentActivity {

    View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The not-now button just closes the screen. The try button starts the consent step,
            // whose result arrives as 10101 in onActivityResult.
            if (v.getId() == R.id.button_now_now)
            {
                PaymentActivity.this.finish();
            } else if (v.getId() == R.id.button_try)
            {
                Intent privacyIntent = new Intent(PaymentActivity.this, PrivacyActivity.class);
                startActivityForResult(privacyIntent, 10101);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 990 is the account picker launched below. Any outcome other than RESULT_OK with
        // a non-empty account name stores null as the cloud account.
        if (requestCode == 990)
        {

            if (resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (!TextUtils.isEmpty(accountName)) {
                    AppPreferences appPreferences = AppPreferences.getInstance(this);
                    appPreferences.setCloudAccount(accountName);

                    // The purchase flow starts only after the chosen account has been saved.
                    BillingManager.getInstance().launchPurchaseFlow();

                } else {
                    AppPreferences.getInstance(this).setCloudAccount(null);
                }
            } else {
                AppPreferences.getInstance(this).setCloudAccount(null);
            }
        } else if (requestCode == 10101)
        {
            // Request 10101 is the PrivacyActivity result; a non-OK result ends the chain with no
            // further action.
            if (resultCode == RESULT_OK) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int gms_code = googleApiAvailability.isGooglePlayServicesAvailable(this);
                // Only SUCCESS opens the picker, limited to accounts of type com.google. Any other
                // code shows Play Services' own error dialog and records the code.
                if (gms_code == ConnectionResult.SUCCESS)
                {
                    try {
                        Intent accountsIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                                false, null, null, null, null);
                        startActivityForResult(accountsIntent, 990);
                    } catch (Exception e) {
                        Log.e("PaymentActivity", "buttonClick err: " + e.getMessage(), e);
                        CrashLogger.recordException(e);
                    }
                } else {
                    Dialog errdialog = googleApiAvailability.getErrorDialog(this, gms_code, 0);
                    errdialog.show();
                    CrashLogger.recordException(new RuntimeException("Google Play Services not available! Result code: " + gms_code));
                }
                // The longer auto-lock grace is applied after every accepted privacy result, in
                // both the picker branch and the error-dialog branch.
                AutoLockTimer.useLongGrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.al);
        topLayout.setBackgroundColor(AppPreferences.getInstance(this).getBackgroundColor());
        int statusBarColor = AppPreferences.getInstance(this).getBackgroundColor();
        Window window = getWindow();
        window.setStatusBarColor(statusBarColor);

        Button now = (Button)findViewById(R.id.button_now_now);
        now.setOnClickListener(buttonClickListener);
        Button tryout = (Button)findViewById(R.id.button_try);
        tryout.setOnClickListener(buttonClickListener);

        TextView desc = (TextView)findViewById(R.id.pay_hook_desc);
        // The description shows the price from BillingManager's sku details once they are loaded;
        // until then a fallback string without a price is used.
        if (BillingManager.getInstance().skuDetails != null) {
            desc.setText(getString(R.string.upgrade_desc, BillingManager.getInstance().skuDetails.getPrice()));
        } else {
            desc.setText(R.string.upgrade_desc_fallback);
        }

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as this activity instance.
        LocalBroadcastManager.getInstance (this).registerReceiver(premiumReceiver,
                                    new IntentFilter("PaymentStatusChangeVault"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance (this).unregisterReceiver(premiumReceiver);
    }

    /**
     * A broadcast alone does not close the screen. It closes only if preferences already report
     * premium when the message arrives.
     */
    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (DebugFlags.traceEnabled) {
                Log.d("PaymentActivity", "Premium status change message received!");
            }
            // User just upgraded, close payment dialog
            if (AppPreferences.getInstance().isPremium())
            {
                if (DebugFlags.traceEnabled) {
                    Log.d("PaymentActivity", "premiumStatusChangeReceiver - Closing Activity!");
                }
                PaymentActivity.this.finish();
            }
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        AutoLockTimer.markPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (DebugFlags.traceEnabled) {
            Log.d("PaymentActivity", "onResume()" );
        }

        // A close request from MainActivity takes precedence over the unlock hand-off.
        if (MainActivity.instance != null && MainActivity.instance.shouldCloseAfterUnlock) {
            if (DebugFlags.traceEnabled) {
                Log.d("PaymentActivity", "Another App Unlocked, closing.");
            }
            finish();
            return;
        }

        ActivityStartingHandler b = ActivityStartingHandler.getInstance();
        if (AutoLockTimer.needsUnlock() && b != null) {
            b.onActivityStarted("com.zenrelix.zikalaza", "MainActivityzikalaza");
        }
    }
}
