package com.brivovio.BrivovioAndroid.responses;

import java.util.List;

/**
 * List response that deserializes to a List<UserNotification>
 */
public class UserNotificationListResponse extends BrivovioListResponse {
    /**
     * Narrowed to UserNotificationResponse so that getModels yields UserNotification objects.
     */
    public List<UserNotificationResponse> results;

    @Override
    public List<UserNotificationResponse> getResults() {
        return results;
    }
}
