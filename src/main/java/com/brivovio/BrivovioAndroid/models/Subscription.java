/*
 * Serializable value holder for one subscription: its sku, type, renewal and expiration dates and
 * trial flag, all public and mutable and set by the constructor, which lets it be written out as
 * part of a serialized User.
 */
package com.brivovio.BrivovioAndroid.models;

import java.io.Serializable;
import java.util.Date;

public class Subscription implements Serializable {
    public String sku;

    public String type;

    public Date renewalDate;
    public Date expirationDate;
    public Boolean isTrialPeriod;

    public Subscription(String sku, String type, Date renewalDate,
                        Date expirationDate, Boolean isTrialPeriod) {
        this.sku = sku;
        this.type = type;
        this.renewalDate = renewalDate;
        this.expirationDate = expirationDate;
        this.isTrialPeriod = isTrialPeriod;
    }
}
