package com.brivovio.BrivovioAndroid.responses;

import java.util.HashMap;
import java.util.Map;

/**
 * Response after a transcription error occurs, contains a map of the errors
 */
public class TranscriptionErrorResponse {
    /**
     * Stores the caller's map itself, not a copy.
     */
    public Map<String, String> errors;

    public TranscriptionErrorResponse(HashMap<String, String> errorMap) {
        errors = errorMap;
    }
}
