package com.brivovio.BrivovioAndroid.responses;

/**
 * The public info about a user, like username and avatar
 */
public class PublicUserDetailsResponse {
    /**
     * Converters read avatar.avatar_small from this, so avatar must be set.
     */
    public String username;
    public AvatarResponse avatar;
}
