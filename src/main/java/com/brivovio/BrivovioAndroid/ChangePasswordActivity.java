/*
 * Changes the logged-in user's password. It checks the two new entries locally, then after a fixed
 * delay sends the new passwords, the old password and the auth token to the server. On success it
 * stores the new password on the application's user and finishes with RESULT_OK. On any failure it
 * closes the progress dialog, shows a toast and re-enables the button. The button stays disabled
 * and the dialog visible while a request is pending.
 */
package com.brivovio.BrivovioAndroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.ChangePasswordResponse;
import com.irozon.library.HideKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends StandardSettingsActivity
{
	ProgressDialog progressDialog;
	EditText inputPasswordOld;
	EditText inputPasswordNew1;
	EditText inputPasswordNew2;
	Button resetButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(R.string.change_password_dialog));

		inputPasswordNew1 = (EditText) findViewById(R.id.reset_new_password1);
		inputPasswordNew2 = (EditText) findViewById(R.id.reset_new_password2);
		inputPasswordOld = (EditText) findViewById(R.id.reset_old_password);
		resetButton = (Button) findViewById(R.id.btn_reset_password);

		HideKey.initialize(this);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				resetPassword();
			}
		});
	}

	private void resetPassword()
	{
		if(!validate())
		{
			// Invalid input gets a general failure toast as well as the field error set by
			// validate.
			onChangePasswordFail(getResources().getString(R.string.change_password_fail));
		}
		else if (Connection.isNetworkAvailable(getBaseContext()))
		{
			resetButton.setEnabled(false);
			progressDialog.show();
			// The fields are read only when the 1500 ms delay ends, so whatever the boxes hold
			// then is what gets sent.
			new Handler().postDelayed(
					new Runnable()
					{
						@Override
						public void run()
						{
							String authToken = BrivovioApplication.getInstance().getUser_2().getAuthToken();
							String newPassword1 = inputPasswordNew1.getText().toString();
							String newPassword2 = inputPasswordNew2.getText().toString();
							String oldPassword = inputPasswordOld.getText().toString();

							FretservAPI.getInstance().changeUserPassword(authToken,newPassword1, newPassword2, oldPassword, new Callback<ChangePasswordResponse>()
							{
								@Override
								public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response)
								{
									if (response.isSuccessful()) onChangePasswordSuccess();
									else onChangePasswordFail(getResources().getString(R.string.old_password_incorrect));
								}
								@Override
								public void onFailure(Call<ChangePasswordResponse> call, Throwable t)
								{
									onChangePasswordFail(getResources().getString(R.string.conn_err));
								}
							});
						}
					}, 1500);
		}
	}

	private void onChangePasswordSuccess()
	{
		resetButton.setEnabled(true);

		User user = BrivovioApplication.getInstance().getUser_2();
		// Saves the new password on the shared user object and persists it with storeUser.
		user.setPassword(inputPasswordNew1.getText().toString());
		user.storeUser();
		setResult(RESULT_OK, null);
		progressDialog.dismiss();
		finish();
	}

	private void onChangePasswordFail(String msg)
	{
		progressDialog.dismiss();
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		resetButton.setEnabled(true);
	}

	public boolean validate()
	{
		// The first failing check wins: validatePassword returns null for an acceptable password.
		// For example, a valid "abc123" against "abc124" sets the mismatch error on the second
		// field and returns false.
		boolean valid = false;

		String password1 = inputPasswordNew1.getText().toString();
		String password2 = inputPasswordNew2.getText().toString();

		// Validate password
		String passwordError = User.validatePassword(password1);
		if(passwordError != null)
		{
			inputPasswordNew1.requestFocus();
			inputPasswordNew1.setError(passwordError);

		} else if(!password1.equals(password2)) {
			inputPasswordNew2.requestFocus();
			inputPasswordNew2.setError(getResources().getString(R.string.password_mismatch));

		}
		else valid = true;
		return valid;
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.activity_change_password;
	}
}
