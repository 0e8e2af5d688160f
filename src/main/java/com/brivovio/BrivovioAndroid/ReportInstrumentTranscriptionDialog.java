/*
 * Shows a dialog in which the user explains why a song transcription should be reported and sends
 * that report. Okay checks that a reason was typed, shows a progress dialog, and after 1500 ms
 * calls reportUserGeneratedContent with the current user's token, the transcription ID and the
 * InstrumentTranscription target type. The hosting context must implement
 * ReportInstrumentTranscriptionListener. It is told only when the server accepts the report, after
 * which the dialog closes. Error statuses and failed calls show a toast and keep the dialog open.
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

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logic for reporting offensive or disallowed InstrumentTranscriptions.
 */
public class ReportInstrumentTranscriptionDialog extends Dialog {
    /**
     * Paired with it.instrumentTranscriptionID in the report call to say which kind of content
     * that ID names.
     */
    private static final String REPORT_TARGET_TYPE = "InstrumentTranscription";

    // UI Elements.
    ProgressDialog progressDialog;

    // State variables.
    InstrumentTranscription it;
    Context mContext;
    ReportInstrumentTranscriptionListener mListener;

    public ReportInstrumentTranscriptionDialog(@NonNull Context context, InstrumentTranscription it) {
        super(context);

        // State variables.
        this.it = it;
        this.mContext = context;
        // A context that does not implement ReportInstrumentTranscriptionListener fails this cast
        // with ClassCastException as soon as the dialog is constructed.
        this.mListener = (ReportInstrumentTranscriptionListener) context;

        // Configure progress dialog.
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.dialog_flag_song_processing_msg));

        // Configure dialog layout.
        setContentView(R.layout.dialog_flag_song);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        Button okayButton = findViewById(R.id.dialog_flag_song_okay);
        Button cancelButton = findViewById(R.id.dialog_flag_song_cancel);

        okayButton.setOnClickListener(reportSong);
        // reportSong and cancelReport are instance field initializers, run before this constructor
        // body, so neither is null here.
        cancelButton.setOnClickListener(cancelReport);
    }

    public interface ReportInstrumentTranscriptionListener {
        void onInstrumentTranscriptionReportComplete();
    }

    /**
     * Sends the report for this transcription and notifies the listener once the server
     *      accepts it.
     */
    View.OnClickListener reportSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            User currUser = BrivovioApplication.getInstance().getUser_2();
            final EditText txtComment = findViewById(R.id.dialog_flag_song_comment);

            // Validate comment input.
            if (txtComment.getText().toString().isEmpty()) {
                // Only a truly empty field is rejected; whitespace such as "  " counts as a
                // reason.
                txtComment.requestFocus();
                txtComment.setError("Why are you reporting this song?");
            } else if (Connection.isNetworkAvailable(mContext)) {
                // Runs only when Connection.isNetworkAvailable returns true; with no network the
                // tap has no effect.
                progressDialog.show();

                // The no-argument Handler binds to the UI thread that runs onClick. The text is
                // read inside run, 1500 ms after the tap, so it reflects any edits made during the
                // delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FretservAPI.getInstance().reportUserGeneratedContent(
                                currUser.getAuthToken(),
                                it.instrumentTranscriptionID,
                                REPORT_TARGET_TYPE,
                                txtComment.getText().toString(),
                                new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        // Success dismisses the progress dialog, notifies the
                                        // listener and then closes this dialog. A rejected status
                                        // only toasts, so the user can retry with the same text.
                                        if (response.isSuccessful()) {
                                            // Send update to interface.
                                            progressDialog.dismiss();
                                            mListener.onInstrumentTranscriptionReportComplete();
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
                                        // A failed call, such as no connection, shows the
                                        // connection-error text instead of the general one used
                                        // for rejected responses.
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
     * When the transcription dialog is canceled, it is dismissed.
     */
    View.OnClickListener cancelReport = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
