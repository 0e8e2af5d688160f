/*
 * Shows an avatar image in the held ImageView through Picasso, with loadAvatar picking the source.
 * With a network connection it downloads the URL under a stable cache key. Without one it asks
 * Picasso for a cache-only load under that same key. Every load shows getPlaceholderImage() while
 * it waits, and subclasses override that method to supply their drawable.
 */
package com.brivovio.BrivovioAndroid.models;

import android.content.Context;
import android.widget.ImageView;

import com.brivovio.BrivovioAndroid.Connection;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public abstract class AvatarManager {

    private int placeholderImage;

    public Context mContext;
    public ImageView imgAvatar;

    protected AvatarManager(Context context, ImageView imageView) {
        this.mContext = context;
        imgAvatar = imageView;
    }

    /**
     * The same stableKey must be passed online and offline, because the offline path can find the
     * cached image only by that key.
     */
    public void loadAvatar(String stableKey, String avatarUrl) {
        if (Connection.isNetworkAvailable()) {
            downloadAvatarFromServer(stableKey, avatarUrl);
        }
        else {
            setAvatarFromCache(stableKey);
        }
    }

    public void loadAvatarWithoutCache(String avatarUrl) {
        Picasso.with(mContext).load(avatarUrl).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(getPlaceholderImage()).into(imgAvatar);
    }

    public void loadAvatarFromDisk(String path) {
        Picasso.with(mContext).load(new File(path)).placeholder(getPlaceholderImage()).into(imgAvatar);
    }

    protected void downloadAvatarFromServer(final String stableKey, String avatarUrl) {
        // stableKey makes Picasso key the cached image by this string instead of the URL, so a
        // later offline load, or a changed URL, still reaches the same cache entry.
        Picasso.with(mContext).load(avatarUrl).stableKey(stableKey).placeholder(getPlaceholderImage()).into(imgAvatar);
    }

    protected void setAvatarFromCache(String stableKey) {
        // Offline only: the URL is a dummy, the cached image is looked up by the stable key
        Picasso.with(mContext).load("We don't even have a URL").networkPolicy(NetworkPolicy.OFFLINE).stableKey(stableKey).placeholder(getPlaceholderImage()).into(imgAvatar);
    }

    public int getPlaceholderImage() {
        return placeholderImage;
    }
}
