/*
 * Runs the account sign-up screen: a tap on the sign-up button calls signup, which checks the form
 * with validate and, when the network is up, disables the button, shows the progress dialog and,
 * after a 1.5 second delay on the handler, reads the fields and calls the API. Registration
 * returns an auth token that is used to fetch the user's details, which build a User that is
 * stored before onSignupSuccess logs the event, resets preference flags and finishes with
 * RESULT_OK. A failed validation and every failed callback end in onSignupFailed, which dismisses
 * the dialog, shows a toast and re-enables the button.
 */
package com.brivovio.BrivovioAndroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.RegistrationErrorResponse;
import com.brivovio.BrivovioAndroid.responses.RegistrationResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.irozon.library.HideKey;

import java.io.IOException;

import me.grantland.widget.AutofitTextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity allowing the user to signup for a Brivovio account
 */
public class SignupActivity extends AppCompatActivity {

    EditText inputUsername;
    EditText inputEmail;
    EditText inputPassword;
    EditText inputPasswordRepeat;
    /**
     * Shows the HTML terms prompt; onCreate makes its links respond to taps.
     */
    AutofitTextView txtTermsPrivacy;
    Button signupButton;
    TextView loginLink;
    /**
     * Decides whether a separate mailing-list request is sent alongside registration.
     */
    Switch switchMailingListSubscribe;
    /**
     * Must be on for validate to pass; validate tints it red while it is off.
     */
    Switch switchTosPrivacyAgree;

    /**
     * Shown while a sign-up is in flight and dismissed on success, on failure and in onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so the delayed sign-up runnable runs on the UI thread and onDestroy can cancel it
     * here.
     */
    private final android.os.Handler handler = new android.os.Handler();

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        /*
         * Google Analytics setup
         */
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        /*
         * Initialize the progress dialog
         */
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        // Spins without progress values, and a tap outside it cannot close it while the request
        // runs.
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.registration));

        inputUsername = findViewById(R.id.input_username);
        inputEmail = findViewById(R.id.input_email);
        inputPassword = findViewById(R.id.input_password);
        inputPasswordRepeat = findViewById(R.id.input_password_repeat);
        signupButton = findViewById(R.id.btn_signup);
        loginLink = findViewById(R.id.link_login);
        txtTermsPrivacy = findViewById(R.id.signup_agree_tos_pp_prompt);
        switchMailingListSubscribe = findViewById(R.id.signup_switch_subscribe_mailinglist);
        switchTosPrivacyAgree = findViewById(R.id.signup_switch_agree_tos_pp);

        /*
         * Color and setup the switches
         */
        switchMailingListSubscribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Tints thumb and track with primary when on and iron when off; once validate has
            // painted the agree switch blood_red, the next toggle restores primary or iron.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchMailingListSubscribe.getThumbDrawable().setTint(switchMailingListSubscribe.isChecked() ?
                        getColor(R.color.primary) : getColor(R.color.iron));
                switchMailingListSubscribe.getTrackDrawable().setTint(switchMailingListSubscribe.isChecked() ?
                        getColor(R.color.primary) : getColor(R.color.iron));
            }
        });
        switchTosPrivacyAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchTosPrivacyAgree.getThumbDrawable().setTint(switchTosPrivacyAgree.isChecked() ?
                        getColor(R.color.primary) : getColor(R.color.iron));
                switchTosPrivacyAgree.getTrackDrawable().setTint(switchTosPrivacyAgree.isChecked() ?
                        getColor(R.color.primary) : getColor(R.color.iron));
            }
        });

        /*
         * Make the Terms and Privacy links clickable
         */
        Spanned termsPrivacyPrompt = Html.fromHtml(getString(R.string.terms_pp_switch_prompt));
        // fromHtml turns anchor tags in the string into URL spans, but without LinkMovementMethod
        // on the next line those spans are drawn and taps on them do nothing.
        txtTermsPrivacy.setText(termsPrivacyPrompt);
        txtTermsPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        /* Enable automatic hiding of the keyboard when user taps away */
        HideKey.initialize(this);

        /*
         * Set the listeners for onClick events
         */
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to the login screen
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // A sign-up still waiting for its delay is dropped with the screen, and so is its dialog.
        handler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Returns at once on either failed check; the network request itself is posted for later, so
     * the button stays disabled until a callback reports back.
     */
    public void signup() {
        // validate has already marked the bad fields with their own errors; this adds a general
        // toast.
        if (!validate()) {
            onSignupFailed(getResources().getString(R.string.registration_validation_err));
            return;
        }

        // When no network is available Connection shows its toast and the button stays enabled.
        if (Connection.isNetworkAvailable(getBaseContext())) {
            // Disabled so a second tap cannot queue another registration; onSignupSuccess and
            // onSignupFailed enable it again.
            signupButton.setEnabled(false);
            progressDialog.show();

            // The fields are read inside run, so anything typed during the 1500 ms delay is what
            // gets sent.
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            // On complete call either onSignupSuccess or onSignupFailed
                            // depending on success
                            final String username = inputUsername.getText().toString();
                            final String email = inputEmail.getText().toString();
                            final String password = inputPassword.getText().toString();
                            Boolean subscribe = switchMailingListSubscribe.isChecked();

                            // Subscribe to mailing list
                            if (subscribe) {
                                // Sent before registration and never awaited; its outcome is
                                // ignored either way.
                                FretservAPI.getInstance().subscribeMailingList(email, subscribe, new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        // Do nothing, this doesn't affect the state of user registration
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        // Do nothing, this doesn't affect the state of user registration
                                    }
                                });
                            }

                            FretservAPI.getInstance().registerUser(username, email, password, new Callback<RegistrationResponse>() {
                                /**
                                 * On success, fetch the user's details and store the user
                                 */
                                @Override
                                public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                                    // isSuccessful is true for HTTP 2xx; the body's key field
                                    // carries the auth token used for the next request.
                                    if (response.isSuccessful()) {
                                        // Retrieve data we need from registration response
                                        final String authToken = response.body().key;

                                        // Next step, get the user's details
                                        FretservAPI.getInstance().getUserDetails(authToken, new Callback<UserDetailsResponse>() {
                                            @Override
                                            public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                                                if (response.isSuccessful()) {
                                                    UserDetailsResponse userDetailsResponse = response.body();

                                                    // The password is read again from the input field at
                                                    // this point rather than taken from the value sent
                                                    // to registerUser; the notifications date string is
                                                    // parsed into a date by
                                                    // Utilities.dateFromISO8601String.
                                                    User user = new User(
                                                            userDetailsResponse.username,
                                                            userDetailsResponse.email,
                                                            inputPassword.getText().toString(),
                                                            authToken,
                                                            userDetailsResponse.subscriber, // isSubscriber
                                                            userDetailsResponse.getSubscription(), // subscription
                                                            userDetailsResponse.used_trial, // usedTrial
                                                            userDetailsResponse.num_notifications, // numNotifications
                                                            Utilities.dateFromISO8601String(userDetailsResponse.notifications_checked_date), // notificationsCheckedDate
                                                            userDetailsResponse.avatar.avatar_small, // small avatar img url
                                                            userDetailsResponse.avatar.avatar_medium, // medium avatar img url
                                                            userDetailsResponse.avatar.avatar_large // large avatar img url
                                                    );
                                                    // The user is stored before onSignupSuccess runs, so
                                                    // it is saved when the screen closes.
                                                    user.storeUser();

                                                    // Successful signup
                                                    onSignupSuccess();
                                                } else {
                                                    onSignupFailed(getResources().getString(R.string.conn_err));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<UserDetailsResponse> call, Throwable t) {
                                                onSignupFailed(getResources().getString(R.string.conn_err));
                                            }
                                        });
                                    } else {
                                        try {
                                            // The error body is parsed with the same Retrofit
                                            // instance's converter into RegistrationErrorResponse;
                                            // an IOException from that parse is reported as a
                                            // connection error.
                                            RegistrationErrorResponse errorResponse = (RegistrationErrorResponse)FretservAPI.getRetrofitInstance()
                                                    .responseBodyConverter(
                                                            RegistrationErrorResponse.class, RegistrationErrorResponse.class.getAnnotations()).convert(response.errorBody());

                                            // Display a helpful message about why we failed, if possible
                                            if (errorResponse.email != null && !errorResponse.email.isEmpty()) {
                                                inputEmail.requestFocus();
                                                inputEmail.setError(errorResponse.email.get(0));
                                            }
                                            if (errorResponse.username != null && !errorResponse.username.isEmpty()) {
                                                inputUsername.requestFocus();
                                                inputUsername.setError(errorResponse.username.get(0));
                                            }

                                            // The general toast is shown even when field-level
                                            // errors were set above.
                                            onSignupFailed(getResources().getString(R.string.registration_err));
                                        } catch (IOException e) {
                                            onSignupFailed(getResources().getString(R.string.conn_err));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                                    // Handle an error
                                    onSignupFailed(getResources().getString(R.string.conn_err));
                                }
                            });
                        }
                    }, 1500);
        }
    }

    /**
     * Runs only after the user details were fetched and stored.
     */
    public void onSignupSuccess() {
        // Send this action off to Google Analytics
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "email");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        /* Reset Shared Pref values */
        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.HAS_SEEN_ONBOARDING_SLIDES,
                false);
        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.HAS_PROVIDED_APP_FEEDBACK_KEY,
                false);
        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.HAS_SEEN_TAB_DISCLAIMER,
                false);
        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.HAS_SEEN_COLLABORATE_TUTORIAL,
                false);

        // Display our success and automatically go back to the main screen
        signupButton.setEnabled(true);
        // Hands RESULT_OK, with no data intent, back to whichever activity started this one for a
        // result.
        setResult(RESULT_OK, null);
        progressDialog.dismiss();
        finish();
    }

    /**
     * Safe to call before anything was shown: it only dismisses the dialog, shows the message and
     * enables the button.
     */
    public void onSignupFailed(String message) {
        // Display the error
        progressDialog.dismiss();
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

        signupButton.setEnabled(true);
    }

    /**
     * Every check runs even after an earlier one fails, so each bad field gets its error, and
     * focus ends on the last failing field in the order username, password, repeat, email; with a
     * bad username and a mismatched repeat, focus lands on the repeat field.
     */
    public boolean validate() {
        boolean valid = true;

        String username = inputUsername.getText().toString();
        String email = inputEmail.getText().toString();
        String password = inputPassword.getText().toString();
        String passwordRepeat = inputPasswordRepeat.getText().toString();
        String errorMess;

        // Check the username is valid
        errorMess = User.validateUsername(username);
        if (errorMess != null) {
            valid = false;
            inputUsername.requestFocus();
            inputUsername.setError(errorMess);
        }

        // Check the password is valid
        errorMess = User.validatePassword(password);
        if (errorMess != null) {
            valid = false;
            inputPassword.requestFocus();
            inputPassword.setError(errorMess);
        }

        // Compare the two passwords

        if (!password.equals(passwordRepeat)) {
            valid = false;
            inputPasswordRepeat.requestFocus();
            inputPasswordRepeat.setError(getString(R.string.password_mismatch));
        }

        // Check that the email is valid
        errorMess = User.validateEmail(email);
        if (errorMess != null) {
            valid = false;
            inputEmail.requestFocus();
            inputEmail.setError(errorMess);
        }

        // See if user has agreed to Terms and Privacy Policy
        switchTosPrivacyAgree.getThumbDrawable().setTint(switchTosPrivacyAgree.isChecked() ?
                getColor(R.color.primary) : getColor(R.color.blood_red));
        switchTosPrivacyAgree.getTrackDrawable().setTint(switchTosPrivacyAgree.isChecked() ?
                getColor(R.color.primary) : getColor(R.color.blood_red));
        // An unchecked agree switch fails validation even when every field is valid.
        if (!switchTosPrivacyAgree.isChecked()) {
            return false;
        }

        return valid;
    }

}
