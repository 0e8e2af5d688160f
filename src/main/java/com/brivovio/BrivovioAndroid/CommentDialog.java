/*
 * A dialog that lets the signed-in user post a comment on one instrument transcription. The OK
 * button checks that the text is not empty and that a network is available, shows a progress
 * dialog, waits 1.5 seconds, then sends the comment through the API with the user's auth token. On
 * success the created comment is kept in a field and the dialog closes; on an error response or a
 * failed call the progress dialog is hidden and a toast is shown while this dialog stays open.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.Comment;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.CommentResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentDialog extends Dialog {
    /**
     * Used for the network check, toast messages and string lookups from inside the callbacks.
     */
    Context mContext;
    ProgressDialog progressDialog;
    InstrumentTranscription it;
    /**
     * Stays null until the server accepts the comment; after a successful post it holds the
     * converted response for whoever reads it once the dialog is dismissed.
     */
    Comment comment = null;

    View.OnClickListener commentOnSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Fetched at click time, so the token used is the one current when OK is pressed.
            final User user = BrivovioApplication.getInstance().getUser_2();
            final EditText txtComment = (EditText) findViewById(R.id.dialog_comment_song_comment);
            // Only a completely empty string is rejected; whitespace-only text passes this check.
            if (txtComment.getText().toString().isEmpty()) {
                txtComment.requestFocus();
                txtComment.setError("What is your comment?");
                return;
            }
            // With no network the click does nothing further and the dialog stays open.
            if (Connection.isNetworkAvailable(mContext)) {
                progressDialog.show();
                // The request is sent 1500 ms after the click while the progress dialog is already
                // showing; the comment text is read again when it fires.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FretservAPI.getInstance().commentInstrumentTranscription(user.getAuthToken(), it.instrumentTranscriptionID, txtComment.getText().toString(), new Callback<CommentResponse>() {
                            @Override
                            public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                                if (response.isSuccessful()) {
                                    // Stores the comment before dismissing, so it is available to
                                    // any dismiss handling.
                                    comment = response.body().toComment();
                                    progressDialog.dismiss();
                                    dismiss();
                                }else {
                                    progressDialog.dismiss();
                                    // Non-2xx responses show the general error; the dialog remains
                                    // open so the user can retry.
                                    Toast.makeText(mContext, mContext.getString(R.string.general_err), Toast.LENGTH_LONG).show();
                                }
                            }
                            @Override
                            public void onFailure(Call<CommentResponse> call, Throwable t) {
                                progressDialog.dismiss();
                                // A transport failure shows the connection error rather than the
                                // general one.
                                Toast.makeText(mContext, mContext.getString(R.string.conn_err), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }, 1500);
            }
        }
    };

    View.OnClickListener cancelComment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    public CommentDialog(@NonNull Context context, InstrumentTranscription i) {
        super(context);

        this.it = i;
        mContext = context;
        // Indeterminate progress dialog reused for every submit attempt of this dialog.
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.dialog_comment_processing_msg));

        setContentView(R.layout.dialog_comment_song);
        // Touches outside are ignored, so the dialog closes only through Cancel, a successful
        // post, or the back key.
        setCanceledOnTouchOutside(false);
        // Stretches the dialog to the full screen width, with height following its content.
        getWindow().setLayout(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        Button okayButton = (Button) findViewById(R.id.dialog_comment_song_okay);
        Button cancelButton = (Button) findViewById(R.id.dialog_comment_song_cancel);
        okayButton.setOnClickListener(commentOnSong);
        cancelButton.setOnClickListener(cancelComment);
    }
}
