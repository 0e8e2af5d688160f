/*
 * Holds one page of transcription records and exposes them as InstrumentTranscription models.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;

import java.util.List;

/**
 * List response that deserializes to a List<InstrumentTranscription>
 */
public class InstrumentTranscriptionListResponse extends BrivovioListResponse {
    public List<InstrumentTranscriptionResponse> results;

    @Override
    public List<InstrumentTranscriptionResponse> getResults() {
        return results;
    }

    public List<InstrumentTranscription> getInstrumentTranscriptions() {
        // getModels returns List<Object>; the unchecked cast through List<?> retypes it, which
        // holds because each element comes from InstrumentTranscriptionResponse.toModel.
        return (List<InstrumentTranscription>)(List<?>)getModels();
    }
}
