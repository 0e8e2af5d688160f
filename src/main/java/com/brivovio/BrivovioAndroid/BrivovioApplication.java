/*
 * Holds process-wide state for the app: a static reference to itself, the most recently resumed
 * activity, the cached logged-in user and an offline flag. The static reference and the activity
 * tracking are both set up in onCreate, so nothing here is populated until the platform has
 * created the application.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;

import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;

public class BrivovioApplication extends Application {
    /**
     * Assigned only in onCreate, so getInstance returns null if called before the application has
     * been created.
     */
    private static BrivovioApplication app;
    private Activity mActivity = null;
    private User user;
    private boolean offlineMode = false;

    /**
     * Get singleton instance.
     *
     * @return The application instance.
     */
    public static BrivovioApplication getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BrivovioApplication.app = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume events update this, so it keeps the last resumed activity through
                // its pause, stop and destroy.
                mActivity = activity;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public Activity getCurrentActivity() {
        return mActivity;
    }

    /**
     * Either get the instance of the currently logged in User or retrieves it from persistent storage.
     *
     * @return A {@link User}
     */
    public User getUser_2() {
        // When no user has been set, the stored user is read again on every call, because the
        // result is not saved into the field; only setUser fills the cache.
        if (user == null) {
            return User.readUser();
        }
        return user;
    }

    /**
     * Set the {@link User}.
     *
     * @param user Current User model instance.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Wipe user from the Application instance and persistent storage
     */
    public void forgetUser() {
        // Storage is wiped before the field is cleared, so a later getUser_2 falls through to
        // readUser on the wiped storage rather than returning the old cached user.
        SharedPreferencesManager.getInstance().wipeUser();
        this.user = null;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean makeActive) {
        this.offlineMode = makeActive;
    }

    public Typeface getSecondaryFont() {
        // Loads a new Typeface from the asset file on every call; nothing is cached.
        return Typeface.createFromAsset(getAssets(), "fonts/DroidSerif-Italic.ttf");
    }
}
