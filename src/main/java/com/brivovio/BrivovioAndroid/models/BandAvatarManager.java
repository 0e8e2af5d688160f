/*
 * Avatar manager for bands that supplies the default band drawable as its placeholder by
 * overriding getPlaceholderImage, which every base-class load calls.
 */
package com.brivovio.BrivovioAndroid.models;

import android.content.Context;
import android.widget.ImageView;

import com.brivovio.BrivovioAndroid.R;

public class BandAvatarManager extends AvatarManager {

    private int placeholderImage = R.drawable.band_avatar_default;

    public BandAvatarManager(Context context, ImageView imageView) {
        super(context, imageView);
    }

    @Override
    public int getPlaceholderImage() {
        return placeholderImage;
    }
}
