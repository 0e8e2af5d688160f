package com.brivovio.BrivovioAndroid.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * Response after a registration attempt fails, contains an array for the errors
 */
public class RegistrationErrorResponse {
    /**
     * Each list holds the messages for one rejected registration field.
     */
    public List<String> username;
    public List<String> email;

    public RegistrationErrorResponse(ArrayList<String> usernameArray, ArrayList<String> emailArray) {
        username = usernameArray;
        email = emailArray;
    }
}
