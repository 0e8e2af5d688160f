/*
 * Chooses where a user's avatar comes from: when online it downloads through the inherited
 * AvatarManager logic, and when offline it falls back to the cache. The signed-in user's own
 * avatar uses the link stored on the application's user rather than the one passed in, other users
 * use the passed link, and a missing link shows the default drawable.
 */
package com.brivovio.BrivovioAndroid.models;

import android.content.Context;
import android.widget.ImageView;

import com.brivovio.BrivovioAndroid.Connection;
import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.R;

public class UserAvatarManager extends AvatarManager {
    private int placeholderImage = R.drawable.avatar_default;

    public UserAvatarManager(Context context, ImageView imgAvatar) {
        super(context, imgAvatar);
    }

    @Override
    public void loadAvatar(String username, String avatarSmallImageLink) {
        if (Connection.isNetworkAvailable()) {
            User user = BrivovioApplication.getInstance().getUser_2();
            // username must be non-null here, since calling equals on a null username throws
            // NullPointerException.
            if (username.equals(user.getUsername())) {
                downloadAvatarFromServer(username, user.getAvatarSmallImageLink());
            } else {
                if (avatarSmallImageLink != null)
                    downloadAvatarFromServer(username, avatarSmallImageLink);
                else
                    imgAvatar.setImageResource(R.drawable.avatar_default);
            }

        } else {
            setAvatarFromCache(username);
        }
    }

    @Override
    public int getPlaceholderImage() {
        return placeholderImage;
    }
}
