package com.brivovio.BrivovioAndroid.responses;

/**
 * Response when the user just logged out
 */
public class LogoutResponse {
    /**
     * Public and mutable, unlike the other message responses.
     */
    public String msg;

    public LogoutResponse(String message) {
        msg = message;
    }
}
