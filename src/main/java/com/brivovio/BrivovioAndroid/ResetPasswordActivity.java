package com.brivovio.BrivovioAndroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.ResetPasswordErrorResponse;
import com.brivovio.BrivovioAndroid.responses.ResetPasswordResponse;
import com.irozon.library.HideKey;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * The ResetPasswordActivity lets a user request a password reset for their email address.
 */
public class ResetPasswordActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    EditText inputEmail;
    Button resetButton;

    // =======================================
    // ACTIVITY LIFECYCLE EVENTS
    // =======================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Configure password reset progress dialog.
        progressDialog = new ProgressDialog(ResetPasswordActivity.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.reset_password_dialog));

        // Grab user input from the reset password form.
        inputEmail = findViewById(R.id.reset_password_email_input);
        resetButton = findViewById(R.id.reset_password_btn);
        HideKey.initialize(this);

        // Bind event listener to the reset password button.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });
    }

    // =======================================
    // VALIDATION & EVENT HANDLERS
    // =======================================

    /**
     * Validates the reset form and fires an asynchronous call to reset a user's password.
     */
    public void reset() {
        // On failed validation validate() has already set the field error. With no network the
        // method returns silently and the button stays enabled.
        if (!validate()) {
            // Don't do anything on validation failure. Validation handler will display
            //      appropriate error messages.
            return;
        } else if (Connection.isNetworkAvailable(getBaseContext())) {
            progressDialog.show();
            // The button stays disabled while the request is pending, so it cannot be sent twice.
            // onResetSuccess and onResetFailed both enable it again.
            resetButton.setEnabled(false);

            // Send the password reset request after a short delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The email is read when the delayed runnable runs, 1500 ms after the tap, so
                    // edits made in that time are sent.
                    final String email = inputEmail.getText().toString();

                    // Make asynchronous password reset call to FretservAPI.
                    FretservAPI.getInstance().resetUserPassword(
                            email,
                            new retrofit2.Callback<ResetPasswordResponse>() {
                        @Override
                        public void onResponse(Call<ResetPasswordResponse> call,
                                               Response<ResetPasswordResponse> resetResponse) {
                            if (resetResponse.isSuccessful()) {
                                // If response was successful, close the reset form.
                                onResetSuccess();
                            } else {
                                try {
                                    // Interpret error response message.
                                    Converter<ResponseBody, ResetPasswordErrorResponse> errorConverter =
                                            FretservAPI.getRetrofitInstance().responseBodyConverter(
                                                    ResetPasswordErrorResponse.class,
                                                    ResetPasswordErrorResponse.class.getAnnotations());
                                    ResetPasswordErrorResponse errorResponse = errorConverter
                                            .convert(resetResponse.errorBody());

                                    // Parse errors to show email error (if any issues with email).
                                    if (errorResponse.email != null && !errorResponse.email.isEmpty()) {
                                        inputEmail.requestFocus();
                                        inputEmail.setError(errorResponse.email.get(0));
                                    }
                                    onResetFailed(getResources().getString(R.string.reset_password_failed));
                                } catch (IOException e) {
                                    onResetFailed(getResources().getString(R.string.conn_err));
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResetPasswordResponse> call, Throwable t) {
                            onResetFailed(getResources().getString(R.string.conn_err));
                        }
                    });
                }
            }, 1500);
        }
    }

    /**
     * If the reset password request was successful, return to the calling activity.
     */
    public void onResetSuccess() {
        resetButton.setEnabled(true);
        // RESULT_OK lets the calling activity tell a sent reset apart from the user backing out,
        // which leaves RESULT_CANCELED.
        setResult(RESULT_OK, null);

        progressDialog.dismiss();

        // Exit ResetPasswordActivity.
        finish();
    }

    /**
     * If the reset password request failed, hide the progress dialog and display the
     *      given error message to the screen.
     */
    public void onResetFailed(String message) {
        progressDialog.dismiss();
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        resetButton.setEnabled(true);
    }

    /**
     * Validates user input before any network call is fired to prevent
     *      unnecessary network traffic.
     *
     * @return  Whether the input was successfully validated.
     */
    public boolean validate() {
        boolean valid = true;

        String email = inputEmail.getText().toString();
        // A non-null result is taken as the error text to show. Null means the email passed.
        String emailError = User.validateEmail(email);

        if (emailError != null) {
            inputEmail.requestFocus();
            inputEmail.setError(emailError);
            valid = false;
        }

        return valid;
    }
}
