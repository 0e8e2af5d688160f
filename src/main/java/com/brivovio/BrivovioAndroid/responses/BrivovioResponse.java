package com.brivovio.BrivovioAndroid.responses;

/**
 * Brivovio responses should be able to convert to a Model object
 */
public interface BrivovioResponse {
    /**
     * Implementations narrow this return type to their own model class.
     */
    Object toModel();
}
