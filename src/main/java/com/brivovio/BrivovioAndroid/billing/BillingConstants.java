/*
 * Sorts every product SKU into a plan group (desktop or mobile) and a duration group (monthly or
 * yearly), and turns a SKU into the matching plan or duration label. It also supplies the list of
 * SKUs to ask the billing library about. Each of the thirteen SKU constants sits in exactly one
 * plan set and exactly one duration set, so each lookup has at most one match. Lookups return null
 * for SKUs not listed here.
 */
package com.brivovio.BrivovioAndroid.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Constants and maps for use with Billing
 *
 */
public class BillingConstants {

    /**
     * Counted as a desktop plan and a monthly duration in the groupings below.
     */
    public static final String SKU_STRIPE_PREMIUM_MONTHLY   = "plan_DSAGH67w2bIyXX";
    public static final String SKU_STRIPE_DESKTOP_MONTHLY   = "WebMonthly";
    public static final String SKU_STRIPE_DESKTOP_YEARLY    = "WebYearly";
    public static final String SKU_STRIPE_MOBILE_MONTHLY    = "MobileMonthly";
    public static final String SKU_STRIPE_MOBILE_YEARLY     = "MobileYearly";

    // SKUs from Apple Connect
    public static final String SKU_IOS_DESKTOP_MONTHLY  = "IOSSUBDESKM1";
    public static final String SKU_IOS_DESKTOP_YEARLY   = "IOSSUBDESKY1";
    public static final String SKU_IOS_MOBILE_MONTHLY   = "SUBM1";
    public static final String SKU_IOS_MOBILE_YEARLY    = "SUBY1";

    // SKUs from Google Play Console
    public static final String SKU_ANDROID_DESKTOP_MONTHLY  = "androidsubdeskm1_0";
    public static final String SKU_ANDROID_DESKTOP_YEARLY   = "androidsubdesky1_0";
    public static final String SKU_ANDROID_MOBILE_MONTHLY   = "subm1_0";
    public static final String SKU_ANDROID_MOBILE_YEARLY    = "suby1_0";

    // Subscription ID's
    public static final String IOS_ID       = "ios";
    /**
     * The profile screen compares the user's subscription origin with this value to decide whether
     * to open the store's subscription page.
     */
    public static final String ANDROID_ID   = "android";

    // Group SKUs by plan (e.g. iOS + Android)
    public static final Set<String> DESKTOP_SKUS = new HashSet<>(Arrays.asList(
            SKU_IOS_DESKTOP_MONTHLY, SKU_IOS_DESKTOP_YEARLY,
            SKU_ANDROID_DESKTOP_MONTHLY, SKU_ANDROID_DESKTOP_YEARLY,
            SKU_STRIPE_DESKTOP_MONTHLY, SKU_STRIPE_DESKTOP_YEARLY,
            SKU_STRIPE_PREMIUM_MONTHLY));
    /**
     * Has no SKU in common with DESKTOP_SKUS, so the order of the checks in
     * getSubscriptionPlanType does not change its result.
     */
    public static final Set<String> MOBILE_SKUS = new HashSet<>(Arrays.asList(
            SKU_IOS_MOBILE_MONTHLY, SKU_IOS_MOBILE_YEARLY,
            SKU_ANDROID_MOBILE_MONTHLY, SKU_ANDROID_MOBILE_YEARLY,
            SKU_STRIPE_MOBILE_MONTHLY, SKU_STRIPE_MOBILE_YEARLY));

    // Groupings
    public static final Set<String> MONTHLY_SKUS = new HashSet<>(Arrays.asList(
            SKU_IOS_MOBILE_MONTHLY, SKU_IOS_DESKTOP_MONTHLY, SKU_ANDROID_MOBILE_MONTHLY,
            SKU_ANDROID_DESKTOP_MONTHLY, SKU_STRIPE_MOBILE_MONTHLY, SKU_STRIPE_DESKTOP_MONTHLY,
            SKU_STRIPE_PREMIUM_MONTHLY));
    public static final Set<String> YEARLY_SKUS = new HashSet<>(Arrays.asList(
            SKU_IOS_MOBILE_YEARLY, SKU_IOS_DESKTOP_YEARLY, SKU_ANDROID_MOBILE_YEARLY,
            SKU_ANDROID_DESKTOP_YEARLY, SKU_STRIPE_MOBILE_YEARLY, SKU_STRIPE_DESKTOP_YEARLY));

    // Plans
    public static final String MOBILE_PLAN_ID  = "mobile";
    public static final String DESKTOP_PLAN_ID = "web";

    // Durations
    public static final String MONTHLY_DURATION_ID = "monthly";
    public static final String YEARLY_DURATION_ID = "yearly";

    /**
     * Left empty, so a query for in-app products asks for no SKUs.
     */
    private static final String[] IN_APP_SKUS = {};
    /**
     * Holds only the Android SKUs, because this list is what getSkuList hands to the Play billing
     * query.
     */
    private static final String[] SUBSCRIPTIONS_SKUS = {SKU_ANDROID_MOBILE_YEARLY,
                                                        SKU_ANDROID_MOBILE_MONTHLY,
                                                        SKU_ANDROID_DESKTOP_YEARLY,
                                                        SKU_ANDROID_DESKTOP_MONTHLY};
    private BillingConstants() { }

    public static List<String> getSkuList(@BillingClient.SkuType final String itemType) {
        // Any type other than INAPP, including SUBS, gets the subscription list. Arrays.asList
        // returns a fixed-size view, so callers cannot add or remove entries.
        return Arrays.asList(itemType.equals(BillingClient.SkuType.INAPP) ? IN_APP_SKUS : SUBSCRIPTIONS_SKUS);
    }

    /**
     * For example, "suby1_0" is not in DESKTOP_SKUS but is in MOBILE_SKUS, so this returns
     * "mobile". A null sku matches no set and gives null.
     */
    public static String getSubscriptionPlanType(String sku) {
        if (BillingConstants.DESKTOP_SKUS.contains(sku)) {
            return BillingConstants.DESKTOP_PLAN_ID;
        }
        else if (BillingConstants.MOBILE_SKUS.contains(sku)) {
            return BillingConstants.MOBILE_PLAN_ID;
        }
        return null;
    }

    /**
     * For example, "androidsubdeskm1_0" is in MONTHLY_SKUS, so this returns "monthly".
     */
    public static String getSubscriptionDuration(String sku) {
        if (BillingConstants.MONTHLY_SKUS.contains(sku)) {
            return BillingConstants.MONTHLY_DURATION_ID;
        }
        else if (BillingConstants.YEARLY_SKUS.contains(sku)) {
            return BillingConstants.YEARLY_DURATION_ID;
        }
        // Reached for any SKU not grouped here, so callers must handle null.
        return null;
    }
}
