// Stand-in for Google Play Billing 2.x (not served by any registry): a billing service that answers unpaid unless a test sets a BillingFlowHandler.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Plays the user's part in a purchase flow: returns the purchase made, or null when the user cancels. */
    public interface BillingFlowHandler {
        Purchase onLaunchBillingFlow(Activity activity, BillingFlowParams params) throws JSONException;
    }

    private static final BillingFlowHandler USER_CANCELS = (activity, params) -> null;
    private static BillingFlowHandler billingFlowHandler = USER_CANCELS;
    private static final List<Purchase> ownedSubscriptions = new ArrayList<>();

    /** Sets who answers purchase flows; null restores the default, a user who always cancels. */
    public static void setBillingFlowHandler(BillingFlowHandler handler) {
        billingFlowHandler = handler == null ? USER_CANCELS : handler;
    }

    /** Forgets the purchases made so far. */
    public static void clearPurchases() {
        ownedSubscriptions.clear();
    }

    private static final String[][] CATALOGUE = {
            {"subm1_0", "$4.99", "4990000"},
            {"suby1_0", "$47.88", "47880000"},
            {"androidsubdeskm1_0", "$9.99", "9990000"},
            {"androidsubdesky1_0", "$95.88", "95880000"},
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build accepts a missing listener and a builder on which enablePendingPurchases was
         * never called; the Play Billing 2.x builder throws in both cases.
         */
        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.purchasesUpdatedListener = listener;
            return client;
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The connection always succeeds, and onBillingServiceDisconnected is never called, unlike
        // the real client, which binds to the Play Store service.
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        if (SkuType.SUBS.equals(params.getSkuType())) {
            for (String[] item : CATALOGUE) {
                if (params.getSkusList().contains(item[0])) {
                    try {
                        found.add(new SkuDetails("{\"productId\":\"" + item[0] + "\",\"type\":\"subs\",\"price\":\"" + item[1]
                                + "\",\"price_amount_micros\":" + item[2] + ",\"price_currency_code\":\"USD\"}"));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            // Subscriptions come from one static list shared by all clients and kept until
            // clearPurchases, not from the Play Store's cache for the account.
            purchases.addAll(ownedSubscriptions);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        // No purchase screen is shown: the static handler answers on the main looper, and the call
        // itself always returns OK.
        mainHandler.post(() -> {
            Purchase purchase;
            try {
                purchase = billingFlowHandler.onLaunchBillingFlow(activity, params);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                ownedSubscriptions.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        // Acknowledgement always succeeds and the token is never checked.
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}
