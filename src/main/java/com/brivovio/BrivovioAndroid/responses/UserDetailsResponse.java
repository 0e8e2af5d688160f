/*
 * Holds a user's account details and yields a Subscription only when the user is marked as a
 * subscriber and subscription data is present.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.models.Subscription;

public class UserDetailsResponse {
    public String username;
    public String email;
    public Boolean subscriber;
    public SubscriptionResponse subscription;
    public Integer num_notifications;
    public String notifications_checked_date;
    public Boolean used_trial;
    public AvatarResponse avatar;

    public Subscription getSubscription() {
        // subscriber is unboxed first, so it must be non-null; a subscriber without subscription
        // data gets null.
        if (subscriber && subscription != null) {
            return subscription.toSubscription();
        }
        else {
            return null;
        }
    }
}
