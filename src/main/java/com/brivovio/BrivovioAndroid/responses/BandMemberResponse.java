/*
 * Flattens a member's nested user details into a BandMember of username, small avatar and status;
 * toModel lets list responses convert it generically.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.models.BandMember;

/**
 * Response for a BandMember
 */
public class BandMemberResponse implements BrivovioResponse {
    public PublicUserDetailsResponse user;
    public String status;

    public BandMember toBandMember() {
        // Both user and user.avatar must be non-null here.
        return new BandMember(user.username, user.avatar.avatar_small, status);
    }

    @Override
    public BandMember toModel() {
        return toBandMember();
    }
}
