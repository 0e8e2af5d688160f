package com.brivovio.BrivovioAndroid.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * Response after a password reset fails, contains an array for the errors
 */
public class ResetPasswordErrorResponse {
    /**
     * Holds the messages for the rejected email field.
     */
    public List<String> email;

    public ResetPasswordErrorResponse(ArrayList<String> emailErrors) {
        email = emailErrors;
    }
}
