package com.brivovio.BrivovioAndroid.responses;

/**
 * Response for any error message
 */
public class ErrorMessageResponse {
    /**
     * Holds the server's error text, and has no model conversion.
     */
    public String msg;
}
