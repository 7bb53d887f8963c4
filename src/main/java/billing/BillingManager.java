/*
 * Keeps track of whether the user holds the "monthlysubscription" subscription through the Play
 * Billing client, and passes changes on to stored preferences, cloud backup and local broadcasts.
 * One lazily created instance registers itself as the purchase listener. init connects and, when
 * asked, queries owned subscriptions and product details. initInStartingWizard connects through
 * the application instance and only reports the result as an IS_PREMIUM_ACTION broadcast, without
 * touching stored state. New purchases arrive in onPurchasesUpdated, are acknowledged, and then
 * set premium through setPremium. launchPurchaseFlow needs skuDetails, which is filled only by a
 * querySkuDetails response, so init(true) must have connected first.
 */
package billing;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calldorado.Calldorado;
import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.util.ArrayList;
import java.util.List;

import app.util2.DebugFlags;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Created on the first getInstance call; getInstance has no locking.
     */
    private static BillingManager instance;
    /**
     * First product returned by querySkuDetails. It stays null until that response arrives, and
     * launchPurchaseFlow does nothing while it is null.
     */
    public SkuDetails skuDetails = null;
    public static int MODE_START = 1;
    public static int MODE_WIZARD = 2;
    /**
     * Cached premium flag, seeded from AppPreferences in the constructor and rewritten by
     * acknowledged purchases and by onPurchasesResponse.
     */
    private boolean premium = false;
    /**
     * Token of the last purchase acknowledged in handlePurchase, passed to cloud backup activation
     * in setPremium; it is null when premium came only from a purchase query.
     */
    private String purchaseToken = null;

    private BillingClient billingClient;
    /**
     * Set when setup in init reports BILLING_UNAVAILABLE (3). It makes endConnection skip the
     * client and makes launchPurchaseFlow show a toast instead of starting a purchase.
     */
    private boolean billingUnavailable = false;

    private BillingManager() {
        // Premium is reported from the last stored value until a Play query answers.
        premium = AppPreferences.getInstance().isPremium();
    }

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }


    public void endConnection() {
        // Skips when no client has been built or billing is unavailable; exceptions from
        // endConnection are recorded instead of thrown.
        if (billingClient != null && !billingUnavailable) {
            try {
                billingClient.endConnection();
            } catch (Exception e) {
                CrashLogger.recordException(e);
            }
        }
    }

    public void init(final boolean queryOnConnect) {
        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "Starting init...");
        }
        // Each call builds a new client bound to MainActivity.instance and replaces the field, so
        // later queries and acknowledgements go through this client.
        billingClient = BillingClient.newBuilder(MainActivity.instance)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Establish a connection to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Check billing response code
                if(billingResult.getResponseCode() == 0){
                    if(DebugFlags.traceEnabled) {
                        Log.d("BillingManager", "Connected to Play...");
                    }
                    // With queryOnConnect false the call only connects, so skuDetails stays null
                    // and premium is not refreshed from Play.
                    if(queryOnConnect) {
                        queryPurchases();
                        querySkuDetails();
                    }
                } else if (billingResult.getResponseCode() == 3) {
                    billingUnavailable = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if(DebugFlags.traceEnabled) {
                    Log.d("BillingManager", "Error Disconnected from Play...");
                }
            }
        });
    }

    public void initInStartingWizard() {
        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "Starting initInStartingWizard...");
        }

        // Built from the application instance rather than MainActivity.instance.
        billingClient = BillingClient.newBuilder(VaultApp.getInstance())
                .setListener(this)
                .enablePendingPurchases()
                .build();


        // Establish a connection to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Check billing response code
                if(billingResult.getResponseCode() == 0){
                    if(DebugFlags.traceEnabled) {
                        Log.d("BillingManager", "initInStartingWizard - Connected to Play...");
                    }

                    // Each failing branch broadcasts false, so the wizard's receiver still gets an
                    // answer when no query runs.
                    if(billingClient != null) {
                        queryPurchasesWizard();
                    } else {
                        sendIsPremiumBroadcast(false);
                        NullPointerException npe = new NullPointerException("mBillingClient is null");
                        CrashLogger.recordException(npe);
                    }
                } else {
                    sendIsPremiumBroadcast(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if(DebugFlags.traceEnabled) {
                    Log.d("BillingManager", "initInStartingWizard - Error Disconnected from Play...");
                }
                sendIsPremiumBroadcast(false);
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // 1 is PurchaseState.PURCHASED; pending and unspecified purchases are skipped here.
        if (purchase.getPurchaseState() == 1) {
            // Purchases that are already acknowledged return without setting premium; for those,
            // premium comes only from onPurchasesResponse.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();


                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {
                        // 7 is ITEM_ALREADY_OWNED and counts as success. The token is stored
                        // before setPremium so that activateUser receives it.
                        if (acknowledgeResult.getResponseCode() == 0 || acknowledgeResult.getResponseCode() == 7) {
                            if(DebugFlags.traceEnabled) {
                                Log.d("BillingManager", "Success, setting to Premium");
                            }
                            premium = true;
                            purchaseToken = purchase.getPurchaseToken();
                            setPremium(premium);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The list can be null even with OK, so both conditions are checked before iterating.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            Calldorado.l(VaultApp.getInstance());

            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "User cancelled purchase flow.");
            }
        } else {
            // Handle any other error code.
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "onPurchaseUpdated error: " + billingResult.getResponseCode());
            }
        }

    }

    private void onSkuDetailsResponse(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
        // Process the result.
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "Sku list: " + skuDetailsList.toString());
            }
            skuDetails = skuDetailsList.get(0);
        }
    }

    /**
     * Trace: stored false, and the list holds a purchase with sku "monthlysubscription", so the
     * result is true, which differs and calls setPremium(true). Stored true with an empty list
     * gives false and calls setPremium(false). Stored true with a non-empty list stays true
     * whatever its SKUs are, so nothing is called.
     */
    private void onPurchasesResponse(BillingResult billingResult,
                                     List<Purchase> purchaseList) {
        // Process the result.
        boolean existingPremiumPurchasesFound = premium;
        if (purchaseList != null && !purchaseList.isEmpty()) {
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "queryPurchases: Existing purchases - " + purchaseList.toString());
            }

            if (!existingPremiumPurchasesFound) {
                for (Purchase purchase : purchaseList) {
                    for (String product : purchase.getSkus()) {
                        if (product.equals("monthlysubscription")) {
                            existingPremiumPurchasesFound = true;
                            break;
                        }
                    }
                }
            }
        } else {
            if (DebugFlags.traceEnabled) {
                Log.d("BillingManager", "queryPurchases: No existing in app purchases found.");
            }
            if (existingPremiumPurchasesFound) {
                existingPremiumPurchasesFound = false;
            }
        }

        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "queryPurchases: User is " + (existingPremiumPurchasesFound ? "PREMIUM" : "NOT PREMIUM"));
        }

        // setPremium runs only on a change, so unchanged results cause no broadcast, no preference
        // write and no backup activation.
        if (premium != existingPremiumPurchasesFound) {
            premium = existingPremiumPurchasesFound;
            setPremium(premium);
        }
    }

    /**
     * Reaches the same decision as onPurchasesResponse but only broadcasts it; neither the premium
     * field nor preferences change.
     */
    private void onPurchasesResponseWizard(BillingResult billingResult,
                                           List<Purchase> purchaseList) {
        // Process the result.
        boolean existingPremiumPurchasesFound = premium;
        if (purchaseList != null && !purchaseList.isEmpty()) {
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "queryPurchasesWizard: Existing purchases - " + purchaseList.toString());
            }

            if (!existingPremiumPurchasesFound) {
                for (Purchase purchase : purchaseList) {
                    for (String product : purchase.getSkus()) {
                        if (product.equals("monthlysubscription")) {
                            existingPremiumPurchasesFound = true;
                            break;
                        }
                    }
                }
            }
        } else {
            if (DebugFlags.traceEnabled) {
                Log.d("BillingManager", "queryPurchasesWizard: No existing in app purchases found.");
            }
            if (existingPremiumPurchasesFound) {
                existingPremiumPurchasesFound = false;
            }
        }

        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "queryPurchasesWizard: User is " + (existingPremiumPurchasesFound ? "PREMIUM" : "NOT PREMIUM"));
        }

        // Sent on every response, even when the value equals the cached flag.
        sendIsPremiumBroadcast(existingPremiumPurchasesFound);
    }

    private void querySkuDetails() {

        List<String> skuList = new ArrayList<>();
        // Requests one subscription-type ("subs") product; its details arrive asynchronously in
        // onSkuDetailsResponse.
        skuList.add("monthlysubscription");
        try {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("subs");
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            BillingManager.this.onSkuDetailsResponse(billingResult, skuDetailsList);
                        }
                    });
        } catch (Exception e) {
            Log.e("BillingManager", "queryPremiumItems err", e);
            CrashLogger.recordException(e);
        }
    }

    private void queryPurchases() {
        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "queryPurchases: start...");
        }
        // A client that is not ready is only recorded as a non-fatal report; the query below is
        // still issued.
        if(!billingClient.isReady()) {
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "queryPurchases: BillingClient is not ready");
            }
            RuntimeException cle = new RuntimeException("queryPurchases: BillingClient is not ready");
            CrashLogger.recordException(cle);
        }
        // Query for existing subscription products that have been purchased.
        billingClient.queryPurchasesAsync("subs",
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Owned subscriptions are handed to onPurchasesResponse, which may rewrite
                        // premium and preferences.
                        onPurchasesResponse(billingResult, list);
                    }
                });

    }

    private void queryPurchasesWizard() {
        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "queryPurchasesWizard: start...");
        }
        if(!billingClient.isReady()) {
            if(DebugFlags.traceEnabled) {
                Log.d("BillingManager", "queryPurchases: BillingClient is not ready");
            }
            RuntimeException cle = new RuntimeException("queryPurchases: BillingClient is not ready");
            CrashLogger.recordException(cle);
        }
        // Query for existing subscription products that have been purchased.
        billingClient.queryPurchasesAsync("subs",
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Routed to the wizard variant, which only broadcasts.
                        onPurchasesResponseWizard(billingResult, list);
                    }
                });

    }

    private void sendPaymentStatusBroadcast() {
        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "Sending Broadcast, PAYMENT_STATUS_ACTION");
        }
        // Action "PaymentStatusChangeVault" with extra value 1 is sent through
        // LocalBroadcastManager, so only receivers in this process get it; it carries no premium
        // value, so receivers must read it elsewhere.
        Intent intent = new Intent("PaymentStatusChangeVault");
        intent.putExtra("payment_status_change", 1);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcast(intent);
    }

    private void sendIsPremiumBroadcast(boolean premium) {
        if(DebugFlags.traceEnabled) {
            Log.d("BillingManager", "Sending Broadcast, IS_PREMIUM_ACTION");
        }

        Intent intent = new Intent("IS_PREMIUM_ACTION");
        // The parameter shadows the premium field, so the broadcast value can differ from the
        // cached flag.
        intent.putExtra("IS_PREMIUM_INFO", premium);
        LocalBroadcastManager.getInstance(VaultApp.getInstance()).sendBroadcast(intent);
    }

    /**
     * Preferences are written first, then the broadcast is sent, then the cloud steps run; a cloud
     * exception is recorded and does not undo the stored flag.
     */
    private void setPremium(boolean premium) {
        AppPreferences.getInstance().setPremium(premium);
        sendPaymentStatusBroadcast();
        if (premium) {
            try {
                CloudBackupManager cbm = CloudBackupManager.getInstance();
                // purchaseToken may be null here when premium came from a purchase query rather
                // than an acknowledgement.
                cbm.activateUser(purchaseToken);
                cbm.startBackupTask();
                MainActivity.instance.showProtectedDeviceWarningIfNeeded();
            } catch (Exception e) {
                Log.e("BillingManager", "setPaid err", e);
                CrashLogger.recordException(e);
            }
        } else {
            try {
                CloudBackupManager cbm = CloudBackupManager.getInstance();
                cbm.suspendUser();
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.recordException(e);
            }
        }
    }

    public void launchPurchaseFlow() {

        if (billingUnavailable) {
            Toast.makeText(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
        } else {
            // Both the null-client case and a null skuDetails end without any user-visible
            // feedback.
            if (billingClient == null) {
                NullPointerException npe = new NullPointerException("mBillingClient is null");
                CrashLogger.recordException(npe);
            } else if (skuDetails != null) {

                if(DebugFlags.traceEnabled) {
                    Log.d("BillingManager", "Starting payment...");
                }
                BillingFlowParams billingFlowParams
                        = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // The returned result is only logged; the purchase outcome arrives later in
                // onPurchasesUpdated.
                BillingResult billingResult =
                        billingClient.launchBillingFlow(MainActivity.instance, billingFlowParams);
                if(DebugFlags.traceEnabled) {
                    Log.d("BillingManager", "launchPurchaseFlow result: " + billingResult.toString());
                }
            }

        }
    }
}
