/*
 * Carries a subscription's SKU, type, dates and trial flag, and converts it to a Subscription with
 * both date strings parsed from ISO 8601.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.Utilities;
import com.brivovio.BrivovioAndroid.models.Subscription;

/**
 * Response for a Subscription
 */
public class SubscriptionResponse {
    public String type;
    public String sku;
    /** ISO8601 format */
    public String renewal_date;
    /** ISO8601 format */
    public String expiration_date;
    public Boolean is_trial_period;

    public Subscription toSubscription() {
        // sku comes before type in the constructor, the reverse of the field order.
        return new Subscription(sku, type, Utilities.dateFromISO8601String(renewal_date), Utilities.dateFromISO8601String(expiration_date), is_trial_period);
    }
}
