/*
 * Shows a dialog where the user types a username to add to a band as a pending member. The okay
 * button stays dimmed and unclickable while the query is empty and is enabled as soon as it has
 * text. Tapping it validates the username, then calls addBandMember with the current user's token,
 * the band ID and the pending status. On success the created member is stored in the public
 * newMember field and the dialog closes, so the caller can read it after dismissal. newMember
 * stays null after a cancel or a failed call.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The SearchUserDialog queries & returns a new BandMember object given a username
 *      that corresponds to a Brivovio user.
 */
public class SearchUsersDialog extends Dialog {
    // Band member search UI elements.
    private SearchView searchView;
    private EditText editText;
    private Button btnOkay;
    private Context mContext;
    private Integer bandID;

    // New band member creation.
    public BandMember newMember;

    public SearchUsersDialog(@NonNull Context context, Integer bandID) {
        super(context);

        mContext = context;
        this.bandID = bandID;

        setContentView(R.layout.dialog_search_users);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        searchView = findViewById(R.id.search_user_search);
        btnOkay = findViewById(R.id.search_user_btn_okay);
        Button btnCancel = findViewById(R.id.search_user_btn_cancel);
        // search_src_text is the EditText inside the appcompat SearchView; errors and the keyboard
        // action are applied to it because SearchView itself has no setError.
        editText = searchView.findViewById(R.id.search_src_text);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves keyboard submission to the SearchView's default handling;
                // adding happens only through the okay button.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Enable button only if query is not empty.
                if (!searchView.getQuery().toString().isEmpty()) {
                    // Runs on every text change, so deleting the last letter of the query dims and
                    // disables the button again.
                    enableButton(btnOkay);
                } else {
                    disableButton(btnOkay);
                }
                return false;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Attach OnClick listener to dialog button.
        btnOkay.setOnClickListener(addNewBandMember);

        // Initialize okay button to disabled
        disableButton(btnOkay);
    }

    /**
     * Validates the entered username and adds that user to the band as a pending member.
     */
    private final View.OnClickListener addNewBandMember = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String username = searchView.getQuery().toString();
            String errorMsg = User.validateUsername(username);

            // A validation error is shown on the inner text field and nothing is sent.
            if (errorMsg != null) {
                editText.requestFocus();
                editText.setError(errorMsg);
            }

            // Sent only for a non-empty username that passed validation; with no network the tap
            // does nothing further.
            if (!username.isEmpty() && errorMsg == null) {
                // Check network, server call.
                if (Connection.isNetworkAvailable(mContext)) {
                    // Hide soft keyboard.
                    editText.onEditorAction(EditorInfo.IME_ACTION_DONE);

                    // Fire async call to add a bandmember.
                    User currUser = BrivovioApplication.getInstance().getUser_2();
                    FretservAPI.getInstance().addBandMember(
                            currUser.getAuthToken(),
                            bandID,
                            username,
                            BandMember.STATUS_PENDING,
                            new Callback<BandMemberResponse>() {
                        @Override
                        public void onResponse(Call<BandMemberResponse> call,
                                               Response<BandMemberResponse> response) {
                            // A non-successful status is passed to Utilities.printErrorMessage and
                            // the dialog stays open so the name can be changed. A failed call
                            // instead toasts and closes with newMember still null.
                            if (response.isSuccessful()) {
                                // Keep the new Band Member for the caller.
                                newMember = response.body().toBandMember();
                                dismiss();
                            } else {
                                Utilities.printErrorMessage(mContext, response);
                            }
                        }

                        @Override
                        public void onFailure(Call<BandMemberResponse> call, Throwable t) {
                            Toast.makeText(mContext, R.string.conn_err, Toast.LENGTH_LONG).show();
                            dismiss();
                        }
                    });
                }

            }
        }
    };


    //---------------------------------------------------------
    // USER INTERFACE METHODS
    //---------------------------------------------------------

    private void disableButton(Button button) {
        // Clickability is turned off after the constructor attaches the listener, because
        // View.setOnClickListener makes a view clickable again. The 0.5 alpha dim is the visible
        // cue.
        button.setAlpha(0.5f);
        button.setClickable(false);
    }

    private void enableButton(Button button) {
        button.setAlpha(1f);
        button.setClickable(true);
    }
}
