package com.brivovio.BrivovioAndroid.responses;

import java.util.List;

/**
 * List response that deserializes to a List<BandMember>
 */
public class BandMembersListResponse extends BrivovioListResponse {
    /**
     * Narrowed to BandMemberResponse so that getModels yields BandMember objects.
     */
    public List<BandMemberResponse> results;

    @Override
    public List<BandMemberResponse> getResults() {
        return results;
    }
}
