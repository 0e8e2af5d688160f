package com.brivovio.BrivovioAndroid.responses;

/**
 * Response when a password has been changed successfully
 */
public class ChangePasswordResponse {
    /**
     * Package-private, and set only through the constructor.
     */
    String msg;

    public ChangePasswordResponse(String message) {
        msg = message;
    }
}
