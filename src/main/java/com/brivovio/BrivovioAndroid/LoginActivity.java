/*
 * Signs a user in and sends them into the app, going through the server or, when there is no
 * network, through an offline choice. onResume reloads the saved User. Without a network it
 * disables login and shows the offline dialog; with a network and a saved user it fills the fields
 * and calls login. login validates the input, shows a progress dialog and, after a 1500 ms delay
 * on the handler, chains three calls: an API-version check, a login that returns a token, and a
 * user-details request. A full success stores the new User and goes to onLoginSuccess and then
 * proceedtoApp; every failure path ends in onLoginFailed, which shows a message and re-enables the
 * button. onDestroy drops a pending delayed login.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivovio.BrivovioAndroid.billing.IAPManager;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.LoginResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.irozon.library.HideKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen; also the starting point for signup and password reset.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell a finished signup from a finished password
     * reset.
     */
    private static final int REQUEST_SIGNUP = 0;
    private static final int REQUEST_RESET_PASSWORD = 1;

    private EditText inputUsername;
    private EditText inputPassword;
    private Button loginButton;
    private TextView signupLink;
    private TextView forgotPasswordLink;
    /**
     * Set from saved preferences in onResume and replaced by the freshly built User after a
     * successful details call. The offline dialog and onLoginSuccess read whichever value is
     * current.
     */
    private User user;
    private ProgressDialog progressDialog;
    /**
     * Holds the delayed login runnable, so onDestroy can remove it if the screen goes away before
     * it runs.
     */
    private final android.os.Handler handler = new android.os.Handler();

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // firebase analytics setup
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Created once and reused: login shows it, and onLoginSuccess, onLoginFailed and onDestroy
        // dismiss it. Touches outside it are ignored, so it cannot be dismissed by tapping outside
        // it mid-login.
        progressDialog = new ProgressDialog(LoginActivity.this,
                R.style.AppTheme_Dark_Dialog);

        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.authentication));

        inputUsername = (EditText) findViewById(R.id.input_username);
        inputPassword = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        signupLink = (TextView) findViewById(R.id.link_signup);
        forgotPasswordLink = (TextView) findViewById(R.id.login_forgot_password_link);

        HideKey.initialize(this);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch register page
                Intent intent = new Intent(getApplicationContext(), com.brivovio.BrivovioAndroid.SignupActivity.class);
                startActivityForResult(intent, REQUEST_SIGNUP);
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch forgot password page
                Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                startActivityForResult(intent, REQUEST_RESET_PASSWORD);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // load user model from shared preferences if saved
        user = User.readUser();

        // check network connectivity
        if (!Connection.isNetworkAvailable()) {
            // The button stays disabled while offline until a later onResume finds a network
            // again.
            loginButton.setEnabled(false);
            promptOfflineMode();
        } else {
            loginButton.setEnabled(true);
            // if user already logged in, log in again automatically
            if (user != null) {
                // populate input fields
                inputUsername.setText(user.getUsername());
                inputPassword.setText(user.getPassword());
                login();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A login still waiting for its delay is dropped with the screen, and so is its dialog.
        handler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
        super.onDestroy();
    }

    private void promptOfflineMode() {

        // dialog
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_template);
        // Widens the dialog to the full screen width; the height follows its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // views to populate
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.micsetup_tutorial_msg);
        final Button okay = (Button) dialog.findViewById(R.id.micsetup_tutorial_okay);
        final Button cancel = (Button) dialog.findViewById(R.id.micsetup_tutorial_cancel);

        // populate views
        title.setText(getString(R.string.dialog_offline_title));
        msg.setText(getString(R.string.dialog_offline_msg));
        okay.setText(getString(R.string.dialog_offline_okay));
        cancel.setText(getString(R.string.dialog_offline_cancel));

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Calling onResume directly rechecks the network. If it is still down, the dialog
                // comes back; if it is up and a user is saved, login starts.
                onResume();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline entry needs a user saved by an earlier login and a subscription. The app
                // user is set and offline mode is switched on before MainActivity starts.
                if (user != null && user.isSubscriber()) {
                    BrivovioApplication app = BrivovioApplication.getInstance();
                    app.setUser(user);
                    app.setOfflineMode(true);
                    dialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(LoginActivity.this,
                            R.string.login_offline_no_subscribe, Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Runs only with valid input and a network. After the delay, each API step continues only on a
     * successful response, so a failure at any step stops the chain with one message.
     */
    public void login() {
        // check validation
        if (!validate()) {
            onLoginFailed(getResources().getString(R.string.login_validation_err));
            return;
        }

        // check network connection
        if (!Connection.isNetworkAvailable()) {
            loginButton.setEnabled(false);
            promptOfflineMode();
        } else {
            // Disabled so that further taps during the delay or the requests cannot start a second
            // chain. onLoginSuccess and onLoginFailed re-enable it.
            loginButton.setEnabled(false);

            progressDialog.show();

            handler.postDelayed(
                    new Runnable() {
                        public void run() {

                            // retrofit api check that this api version is still supported
                            FretservAPI.getInstance().versionSunset(getString(R.string.api_version), new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    if (response.isSuccessful()) {
                                        // The fields are read when the version check answers, not
                                        // when login was tapped, so edits made during the delay
                                        // are what gets sent.
                                        final String username = inputUsername.getText().toString();
                                        final String password = inputPassword.getText().toString();

                                        // retrofit api get token
                                        FretservAPI.getInstance().loginUser(username, password, new Callback<LoginResponse>() {
                                            @Override
                                            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                                if (response.isSuccessful()) {

                                                    // The token from the login response is what
                                                    // authorises the user-details request.
                                                    final String token = response.body().key;

                                                    // retrofit api get user details
                                                    FretservAPI.getInstance().getUserDetails(token, new Callback<UserDetailsResponse>() {
                                                        @Override
                                                        public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                                                            if (response.isSuccessful()) {

                                                                UserDetailsResponse userResponse = response.body();

                                                                // create user object and store it in shared preferences
                                                                user = new User(userResponse.username, userResponse.email, password,
                                                                        token, userResponse.subscriber, userResponse.getSubscription(), userResponse.used_trial,
                                                                        userResponse.num_notifications, Utilities.dateFromISO8601String(userResponse.notifications_checked_date),
                                                                        userResponse.avatar.avatar_small, userResponse.avatar.avatar_medium, userResponse.avatar.avatar_large);
                                                                user.storeUser();

                                                                onLoginSuccess();

                                                            } else {
                                                                onLoginFailed(getResources().getString(R.string.login_auth_err));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<UserDetailsResponse> call, Throwable t) {
                                                            onLoginFailed(getResources().getString(R.string.conn_err));
                                                        }
                                                    });

                                                } else {
                                                    onLoginFailed(getResources().getString(R.string.login_auth_err));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<LoginResponse> call, Throwable t) {
                                                onLoginFailed(getResources().getString(R.string.conn_err));
                                            }
                                        });

                                    } else {
                                        // A 400 from the version check means the API version is no
                                        // longer supported; any other unsuccessful code is
                                        // reported as a connection error.
                                        if (response.code() == 400) {
                                            onLoginFailed(getResources().getString(R.string.api_sunset));
                                        } else {
                                            onLoginFailed(getResources().getString(R.string.conn_err));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    onLoginFailed(getResources().getString(R.string.conn_err));
                                }
                            });
                        }
                    }, 1500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A completed signup turns offline mode off but does not log in
        // here. A completed reset shows a success toast.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SIGNUP) {
                BrivovioApplication app = BrivovioApplication.getInstance();
                app.setOfflineMode(false);
            } else if (requestCode == REQUEST_RESET_PASSWORD) {
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.reset_password_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so Back never reveals a screen
        // behind the login.
        moveTaskToBack(true);
    }

    public void onLoginSuccess() {

        // firebase analytics tracking
        mFirebaseAnalytics.logEvent("login", null);
        // Uses the user just built from the details response.
        mFirebaseAnalytics.setUserId(user.getUsername());

        // an online login ends offline mode
        BrivovioApplication.getInstance().setOfflineMode(false);

        // initialise in-app purchase manager
        IAPManager.getInstance();

        // increment login value
        SharedPreferencesManager.getInstance().incrementInt(SharedPreferencesManager.Key.STATS_NUM_LOGINS_KEY);

        loginButton.setEnabled(true);
        progressDialog.dismiss();
        proceedtoApp();
    }

    /**
     * Opens MainActivity for returning users and OnboardingActivity the first time. The flag is
     * written before onboarding starts, so the slides appear only once even if left midway. finish
     * removes the login screen from the back stack.
     */
    private void proceedtoApp() {

        // check if first time user
        boolean hasSeenSlides = SharedPreferencesManager.getInstance()
                .getBoolean(SharedPreferencesManager.Key.HAS_SEEN_ONBOARDING_SLIDES, false);

        Intent intent;
        if (hasSeenSlides) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, OnboardingActivity.class);
            SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.HAS_SEEN_ONBOARDING_SLIDES, true);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Shared end of every failed path, including validation failures that happen before the
     * progress dialog is shown; dismissing it then has nothing to hide.
     */
    public void onLoginFailed(String errorMsg) {
        progressDialog.dismiss();

        Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_LONG).show();
        loginButton.setEnabled(true);
    }

    /**
     * Both fields are always checked, so both can show their errors at once. When both fail, focus
     * ends on the password field because it is requested last.
     */
    public boolean validate() {

        boolean valid = true;

        String username = inputUsername.getText().toString();
        String password = inputPassword.getText().toString();

        // validate
        String errUsername = User.validateUsername(username);
        if (errUsername != null) {
            inputUsername.requestFocus();
            inputUsername.setError(errUsername);
            valid = false;
        }

        String errPassword = User.validatePassword(password);
        if (errPassword != null) {
            inputPassword.requestFocus();
            inputPassword.setError(errPassword);
            valid = false;
        }

        return valid;
    }
}
