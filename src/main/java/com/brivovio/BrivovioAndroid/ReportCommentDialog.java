/*
 * Shows a dialog in which the user gives a reason for reporting a comment and sends that report to
 * the server. Tapping okay validates the reason, shows an indeterminate progress dialog, waits
 * 1500 ms, then calls reportUserGeneratedContent with the current user's token, the comment ID and
 * the UserComment target type. Only a successful response notifies the hosting context, which must
 * implement ReportCommentListener, and closes the dialog. Error statuses and connection failures
 * show a toast and leave the dialog open for another try.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.Comment;
import com.brivovio.BrivovioAndroid.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logic for reporting offensive or disallowed UserComments.
 */
public class ReportCommentDialog extends Dialog {
    /**
     * Sent with comment.commentID so the report call knows which kind of content that ID belongs
     * to.
     */
    private static final String REPORT_TARGET_TYPE = "UserComment";

    // UI Elements.
    ProgressDialog progressDialog;

    // State variables.
    Comment comment;
    Context mContext;
    ReportCommentListener mListener;

    public ReportCommentDialog(@NonNull Context context, Comment comment) {
        super(context);

        this.comment = comment;
        this.mContext = context;
        // The cast runs at construction, so a context that does not implement
        // ReportCommentListener throws ClassCastException when the dialog is created, not when a
        // report finishes.
        this.mListener = (ReportCommentListener) context;

        // Configure progress dialog.
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.dialog_flag_comment_processing_msg));

        // Configure dialog layout.
        setContentView(R.layout.dialog_flag_comment);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        Button okayButton = findViewById(R.id.dialog_flag_comment_okay);
        Button cancelButton = findViewById(R.id.dialog_flag_comment_cancel);

        // reportComment and cancelReport are field initializers, which Java runs right after
        // super, so both are set before being attached here.
        okayButton.setOnClickListener(reportComment);
        cancelButton.setOnClickListener(cancelReport);
    }

    public interface ReportCommentListener {
        void onCommentReportComplete();
    }

    /**
     * Sends the report for this comment and notifies the listener once the server
     *      accepts it.
     */
    View.OnClickListener reportComment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            User currUser = BrivovioApplication.getInstance().getUser_2();
            final EditText txtComment = findViewById(R.id.dialog_flag_comment_comment);

            // Validate comment input.
            if (txtComment.getText().toString().isEmpty()) {
                // Only an empty string fails this check; a reason made only of spaces, such as "
                // ", passes and is sent.
                txtComment.requestFocus();
                txtComment.setError("Why are you reporting this comment?");
            } else if (Connection.isNetworkAvailable(mContext)) {
                // Reached only when Connection.isNetworkAvailable returns true; otherwise the tap
                // sends nothing and shows nothing.
                progressDialog.show();

                // The Handler is created on the thread running onClick, the UI thread, so the
                // delayed call is made there. The reason text is read after the 1500 ms delay, so
                // edits made while waiting are included.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FretservAPI.getInstance().reportUserGeneratedContent(
                                currUser.getAuthToken(),
                                comment.commentID,
                                REPORT_TARGET_TYPE,
                                txtComment.getText().toString(),
                                new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        // On success the progress dialog goes first, then the
                                        // listener is told, then this dialog closes. On any
                                        // unsuccessful status the dialog stays open with the
                                        // reason kept for a retry.
                                        if (response.isSuccessful()) {
                                            // Send update to interface.
                                            progressDialog.dismiss();
                                            mListener.onCommentReportComplete();
                                            dismiss();
                                        } else {
                                            progressDialog.dismiss();
                                            Toast.makeText(mContext,
                                                    mContext.getString(R.string.general_err),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        progressDialog.dismiss();
                                        Toast.makeText(mContext,
                                                mContext.getString(R.string.conn_err),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }, 1500);
            }
        }
    };

    /**
     * When the report dialog is canceled, it is dismissed.
     */
    View.OnClickListener cancelReport = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
