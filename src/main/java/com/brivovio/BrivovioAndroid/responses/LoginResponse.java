package com.brivovio.BrivovioAndroid.responses;

/**
 * Response returned after login, contains user key to pass in header for subsequent requests
 */
public class LoginResponse {
    /**
     * Final, so the key cannot change after the response is built.
     */
    public final String key;

    public LoginResponse(String key) {
        this.key = key;
    }
}
