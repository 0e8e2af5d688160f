package com.brivovio.BrivovioAndroid.responses;

/**
 * Response after a password reset is requested
 */
public class ResetPasswordResponse {
    /**
     * Package-private, and set only through the constructor.
     */
    String msg;

    public ResetPasswordResponse(String message) {
        msg = message;
    }
}
