/*
 * Maps a band record onto a Band model, flattening the optional avatar into three size strings;
 * toModel delegates so BrivovioListResponse can convert lists of bands.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.models.Band;

/**
 * Response for a Band
 */
public class BandResponse implements BrivovioResponse {
    public Integer id;
    public String name;
    public String genre;
    public String pages;
    public String short_desc;
    public String long_desc;
    public String location;
    public String contact;
    public String status;
    public AvatarResponse avatar;

    public Band toBand() {
        String sAvatarSmall = null;
        String sAvatarLarge = null;
        String sAvatarMedium = null;
        // Without an avatar all three sizes stay null rather than failing.
        if (avatar != null) {
            sAvatarSmall = avatar.avatar_small;
            sAvatarMedium = avatar.avatar_medium;
            sAvatarLarge = avatar.avatar_large;
        }

        // The argument order differs from the field order: short_desc comes before pages, and
        // long_desc follows location.
        return new Band(id, name, genre, short_desc, pages, contact, location, long_desc, status,
                sAvatarSmall, sAvatarMedium, sAvatarLarge);
    }

    @Override
    public Band toModel() {
        return toBand();
    }
}
