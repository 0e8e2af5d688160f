package com.brivovio.BrivovioAndroid.responses;

/**
 * Response for a User, containing avatars in different sizes
 */
public class AvatarResponse {
    /**
     * Converters copy these URLs through as they are, without checking them.
     */
    public String avatar_small;
    public String avatar_medium;
    public String avatar_large;
}
