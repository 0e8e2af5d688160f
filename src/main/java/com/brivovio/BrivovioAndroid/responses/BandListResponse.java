package com.brivovio.BrivovioAndroid.responses;

import java.util.List;

/**
 * List response that deserializes to a List<Band>
 */
public class BandListResponse extends BrivovioListResponse {
    /**
     * Narrowed to BandResponse so that getModels yields Band objects.
     */
    public List<BandResponse> results;

    @Override
    public List<BandResponse> getResults() {
        return results;
    }
}
