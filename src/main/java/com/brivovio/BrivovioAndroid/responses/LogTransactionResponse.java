package com.brivovio.BrivovioAndroid.responses;

/**
 * Response when the user just made a purchase
 */
public class LogTransactionResponse {
    /**
     * Package-private, and set only through the constructor.
     */
    String msg;

    public LogTransactionResponse(String str) {
        msg = str;
    }
}
