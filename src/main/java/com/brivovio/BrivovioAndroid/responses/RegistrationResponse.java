package com.brivovio.BrivovioAndroid.responses;

/**
 * Response returned after registration, contains user key to pass in header for subsequent requests
 */
public class RegistrationResponse {
    /**
     * Final, so the key cannot change after the response is built.
     */
    public final String key;

    public RegistrationResponse(String key) {
        this.key = key;
    }
}
