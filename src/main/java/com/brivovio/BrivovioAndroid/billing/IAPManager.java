package com.brivovio.BrivovioAndroid.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brivovio.BrivovioAndroid.FretservAPI;
import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.R;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles all the interactions with Play Billing.
 */
public class IAPManager implements PurchasesUpdatedListener {

    /**
     * Created lazily in getInstance without any locking. Its constructor connects to Play Billing
     * at once.
     */
    private static IAPManager instance;

    // Billing client, connection, cached data
    private BillingClient mBillingClient;

    // Handles reconnection and subsequent operations
    private boolean mIsServiceConnected;
    /**
     * The registered activity launches billing flows and shows toasts. It stays reachable from
     * this singleton until deregisterActivityUI is called.
     */
    private Activity activityUI;

    // BillingClient response state
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Default value of mBillingClientResponseCode while the BillingClient is not yet initialized
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    protected IAPManager() {
        this.mIsServiceConnected = false;
        this.mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
        // enablePendingPurchases() is required by this Play Billing API; build() rejects a client
        // without it. Purchase updates arrive in onPurchasesUpdated.
        this.mBillingClient = BillingClient.newBuilder(BrivovioApplication.getInstance().getApplicationContext()).setListener(this).enablePendingPurchases().build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Existing purchases are queried once on first connection, so any unhandled ones
                // are validated and acknowledged.
                IAPManager.this.queryPurchases();
            }
        });
    }

    public static IAPManager getInstance() {

        if (instance == null) {
            instance = new IAPManager();
        }

        return instance;
    }

    ///
    /// Activity UI
    ///

    public void registerActivityUI(final Activity activityUI) {
        this.activityUI = activityUI;
    }

    public void deregisterActivityUI() {
        this.activityUI = null;
    }

    ///
    /// Play-services-Billing
    ///

    /**
     * Start a connection to Google Play Billing.
     * If the setup succeeds, {@code executeOnSuccess} is run.
     *
     * @param executeOnSuccess action to perform if Google Play services setup was successful
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // The action runs only when setup returns OK; on any other result it is
                        // dropped.
                        executeOnSuccess.run();
                    }
                }

                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next executeServiceRequest starts a new connection.
                mIsServiceConnected = false;
                mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Retrieve details of the given products.
     * After retrieving details, {@code onSkuDetailsResponse} is called.
     * <p>
     * This queries Google Play for prices and other metadata, e.g., product description and title.
     *
     * @param itemType query product list for this type
     * @param skuList list of item types to query
     * @param listener to listen for a response
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Query Google Play Billing for existing purchases.
     * <p>
     * The purchases found are handed to onPurchasesUpdated.
     * This does not recur.
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // In-app and subscription purchases are queried synchronously on the calling
                // thread.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        subscriptionResult.getPurchasesList() != null) {
                        // Subscription purchases are appended to the in-app result, so a single
                        // merged list reaches onPurchasesUpdated.
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    }
                    else {
                        IAPManager.this.activityNotify(R.string.iab_unavailable, Toast.LENGTH_LONG);
                    }
                }
                else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    IAPManager.this.activityNotify(R.string.iab_unavailable, Toast.LENGTH_LONG);
                }
                else {
                    IAPManager.this.activityNotify(R.string.iab_unavailable, Toast.LENGTH_LONG);
                }

                // Post results to listener
                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Checks support for subscriptions.
     *
     * @return true if subscriptions are supported
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Handles the user interaction with Google Play Billing and initiates
     * the purchase for a particular {@code SkuDetails}.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, final String duration, final String username) {
        initiatePurchaseFlow(skuDetails, null, duration, username);
    }

    /**
     * Handles the user interaction with Google Play Billing and initiates
     * the purchase and upgrade for a particular {@code SkuDetails}.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, final String oldSku, final String duration, final String username) {
        // launchBillingFlow needs an activity, so without one registered the purchase is not
        // started and no message is shown.
        if (this.activityUI == null)
            return;

        if (!areSubscriptionsSupported()) {
            activityNotify(R.string.subscriptions_unsupported, Toast.LENGTH_LONG);
        }

        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // oldSku is null for a new purchase, and the username is passed as the account ID.
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setOldSku(oldSku).setAccountId(username).build();
                // The billing flow reports its result through onPurchasesUpdated()
                mBillingClient.launchBillingFlow(IAPManager.this.activityUI, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Handler to billing updates
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activityNotify(R.string.iab_unavailable, Toast.LENGTH_LONG);
        }
        else
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList()); // Update with merged purchase list.
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // Every purchase passes through server validation, including ones returned by
            // queryPurchases that were handled before.
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
        }
    }

    /**
     * Validate a purchase with the server, update the user and acknowledge the purchase.
     *
     * @param purchase The purchase to handle
     */
    private void handlePurchase(final Purchase purchase) {

        // Load user
        BrivovioApplication app = BrivovioApplication.getInstance();
        User user = app.getUser_2();

        // Prepare params
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        FretservAPI fretservAPI = FretservAPI.getInstance();
        // The purchase is acknowledged only after the server accepts the receipt. Play refunds
        // purchases that stay unacknowledged, so a server error here leaves the purchase
        // unacknowledged.
        fretservAPI.validateReceipt(user.getAuthToken(), signedData, signature, new Callback<UserDetailsResponse>() {
            @Override
            public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                if (response.isSuccessful()) {
                    // Update user
                    UserDetailsResponse userDetailsResponse = response.body();
                    User user = BrivovioApplication.getInstance().getUser_2();

                    // Copy subscription details over
                    boolean wasSubscriber = user.isSubscriber();
                    user.setSubscriber(userDetailsResponse.subscriber);
                    user.setSubscription(userDetailsResponse.getSubscription());

                    // Set trial state
                    user.setUsedTrial(userDetailsResponse.used_trial);
                    // The user is stored before acknowledging, so the server's subscription state
                    // persists even if acknowledgment fails.
                    user.storeUser();

                    // Acknowledge purchase with google
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // has this user just been subscribed?
                            if (!wasSubscriber && user.isSubscriber())
                                activityNotify(R.string.subscribe_success, Toast.LENGTH_LONG);
                            return;
                        }
                    });
                }
                else {
                    activityNotify(R.string.brivovio_subscribe_server_error, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<UserDetailsResponse> call, Throwable t) {
                activityNotify(R.string.brivovio_subscribe_server_error, Toast.LENGTH_LONG);
            }
        });

    }

    ///
    /// Setup
    ///

    private void activityNotify(final int resId, final int duration) {
        // Messages are dropped while no activity is registered.
        if (activityUI != null)
            Toast.makeText(activityUI, resId, duration).show();
    }

    /**
     * If service is already connected, executes {@code runnable} immediately.
     * If it's not connected, start a new connection and execute
     * the runnable once it is established.
     *
     * @param runnable action to perform when the service is connected
     */
    private void executeServiceRequest(Runnable runnable) {
        // If the service is not connected, the request runs after one reconnection attempt and is
        // dropped if that setup fails.
        if (this.mIsServiceConnected) {
            runnable.run();
        }
        else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

}
