package com.brivovio.BrivovioAndroid;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovio.BrivovioAndroid.billing.BillingConstants;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.brivovio.BrivovioAndroid.responses.AvatarResponse;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity controller for viewing user profile
 */
public class ViewProfileActivity extends StandardSettingsActivity {

    // Request listeners
    private static final int REQUEST_RESET_PWD  = 0;

    // UI
    private CircleImageView imgAvatar;
    /**
     * Created once per screen and reused for every avatar upload; it is shown before the upload
     * call and dismissed on every success, error or failure path below.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.profile_change_avatar_processing_msg));

        // Grab the User object for this account
        BrivovioApplication app = BrivovioApplication.getInstance();
        final User user = app.getUser_2();

        // Find the views
        this.imgAvatar = (CircleImageView) findViewById(R.id.profile_avatar);
        CircleImageView editAvatarBtn = (CircleImageView) findViewById(R.id.profile_btn_edit_avatar);
        TextView txtUsername = (TextView) findViewById(R.id.profile_username);
        TextView txtEmail = (TextView) findViewById(R.id.profile_email);
        TextView txtSubscription = (TextView)findViewById(R.id.profile_subscription);
        Button btnSubscribe = (Button) findViewById(R.id.profile_btn_subscribe);

        // Load the avatar
        UserAvatarManager avatarMgr = new UserAvatarManager(this, imgAvatar);
        // The cache is bypassed here so that an avatar changed elsewhere is shown.
        avatarMgr.loadAvatarWithoutCache(user.getAvatarLargeImageLink());

        txtUsername.setText(user.getUsername());
        txtEmail.setText(user.getEmail());

        // Handle tapping on 'edit' avatar button
        editAvatarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.AvatarPicker.onClick(ViewProfileActivity.this);
            }
        });

        btnSubscribe.setOnClickListener(btnSubscribeAction);
        // A subscriber flag without subscription details is shown as inactive here. The button
        // handler checks isSubscriber alone, so that user is still routed as a subscriber.
        if (user.isSubscriber() &&
            user.getSubscription() != null) {

            txtSubscription.setText(user.getSubscription().type);
            btnSubscribe.setText(R.string.profile_unsubscribe_action);
        }
        else {
            txtSubscription.setText(R.string.profile_subscription_inactive);
            btnSubscribe.setText(R.string.profile_subscribe_action);
        }

        Button signOutBtn = (Button)findViewById(R.id.profile_view_sign_out_btn);
        signOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signout();
            }
        });

        TextView resetPasswordLink = (TextView)findViewById(R.id.profile_view_reset_pwd_link);
        resetPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resetPwdIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                // REQUEST_RESET_PWD is 0 and must differ from the image picker's request code of 1
                // handled in onActivityResult.
                startActivityForResult(resetPwdIntent, REQUEST_RESET_PWD);
            }
        });
    }

    /**
     * Callback for Activities launched from this one.
     *
     * @param requestCode The receiving Activity's request code.
     * @param resultCode  The receiving Activity's response code. Can return RESULT_OK or RESULT_CANCELED
     * @param result      Returned data from the receiving Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        switch (requestCode) {
            case REQUEST_RESET_PWD:
                if (resultCode == RESULT_OK) {
                    Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.change_password_success), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // Result from image picker
            case Utilities.AvatarPicker.IMAGE_SELECTED_RESULT:

                // Without a network connection a picked image is dropped silently: no dialog and
                // no toast.
                if (resultCode == RESULT_OK &&
                    Connection.isNetworkAvailable(this)) {

                    final BrivovioApplication app = BrivovioApplication.getInstance();
                    final User user = app.getUser_2();
                    String filePath = Utilities.AvatarPicker.getFilePath(this, result);

                    // Create and display progress dialog while communicating with the API
                    this.progressDialog.show();
                    FretservAPI fretservAPI = FretservAPI.getInstance();
                    // Retrofit delivers these callbacks on the main thread, so the dialog, views
                    // and toasts can be touched directly.
                    fretservAPI.changeAvatar(user.getAuthToken(), filePath, new Callback<AvatarResponse>() {
                        @Override
                        public void onResponse(Call<AvatarResponse> call, Response<AvatarResponse> response) {
                            if(response.isSuccessful()) {
                                // Invalidate picasso cache so that it reloads the new image
                                Picasso picasso = Picasso.with(ViewProfileActivity.this);
                                // The Picasso cache is keyed by username, not by image link.
                                // Invalidating by link would leave the old avatar cached.
                                picasso.invalidate(user.getUsername());

                                AvatarResponse avatarResponse = response.body();

                                // Use the rest of the response to update the local User object
                                user.setAvatarSmallImageLink(avatarResponse.avatar_small);
                                user.setAvatarMediumImageLink(avatarResponse.avatar_medium);
                                user.setAvatarLargeImageLink(avatarResponse.avatar_large);
                                // The new links are persisted before the reloads so the next
                                // launch uses them as well.
                                user.storeUser();

                                // reload the avatar
                                UserAvatarManager profileAvatarManager = new UserAvatarManager(ViewProfileActivity.this, ViewProfileActivity.this.imgAvatar);
                                profileAvatarManager.loadAvatarWithoutCache(user.getAvatarLargeImageLink());

                                // hamburgerAvatar is inherited from StandardSettingsActivity. The
                                // menu avatar gets the medium image while the profile avatar gets
                                // the large one.
                                UserAvatarManager drawerAvatarManager = new UserAvatarManager(ViewProfileActivity.this, ViewProfileActivity.this.hamburgerAvatar);
                                drawerAvatarManager.loadAvatarWithoutCache(user.getAvatarMediumImageLink());

                                // stop the progressdialog
                                ViewProfileActivity.this.progressDialog.dismiss();
                            }
                            else {
                                // display error
                                // stop the progressdialog
                                ViewProfileActivity.this.progressDialog.dismiss();
                                Toast.makeText(ViewProfileActivity.this, getString(R.string.general_err), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<AvatarResponse> call, Throwable t) {
                            // display error
                            ViewProfileActivity.this.progressDialog.dismiss();
                            Toast.makeText(ViewProfileActivity.this, getString(R.string.conn_err), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback for results from permission requests
     * @param requestCode Request code for which the response is for.
     * @param permissions Permissions set in the request.
     * @param grantResult Result of the request. Matches index of permissions set in the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Permission results are handed to the avatar picker, which owns those permission
        // requests.
        Utilities.AvatarPicker.onRequestPermissionsResult(this, requestCode, permissions, grantResult);
    }

    /**
     * Sign the current user out and return them to the login screen.
     */
    private void signout() {
        BrivovioApplication app = BrivovioApplication.getInstance();
        // The stored user is cleared before leaving, so the login screen starts without an
        // account.
        app.forgetUser();

        // Take them to the welcome/login screen
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        // Finishing removes this screen from the back stack, so Back from login cannot return to
        // the signed-out profile.
        this.finish();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_view_profile;
    }

    ///
    ///
    ///

    final View.OnClickListener btnSubscribeAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = BrivovioApplication.getInstance().getUser_2();

            // Handle mobile subscriptions on Android
            if (user.isSubscriber() && user.subscriptionOrigin() != null && user.subscriptionOrigin().equals(BillingConstants.ANDROID_ID)) {

                final String appPackageName = getPackageName();
                String url;
                try {
                    // The market scheme needs the Play Store app. Without it startActivity throws
                    // ActivityNotFoundException and the web subscriptions page is opened instead.
                    url = "market://details?id=" + appPackageName;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException anfe) {
                    url = "https://play.google.com/store/account/subscriptions";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
            // Redirect other subscriptions to website
            else if (user.isSubscriber()) {
                // "accounts/profile" is appended directly to server_root, which ends with a slash.
                String url = String.format("%saccounts/profile", getString(R.string.server_root));
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // For non-subscribers, send them to the 'subscribe' page
            else {
                Intent i = new Intent(ViewProfileActivity.this, StorefrontActivity.class);
                ViewProfileActivity.this.startActivity(i);
            }
        }
    };
}
