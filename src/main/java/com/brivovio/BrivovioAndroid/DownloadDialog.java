/*
 * Shows a confirm or cancel dialog for saving a community transcription's recording on the device.
 * On confirm, items already in the local list from SharedPreferencesManager are refused with a
 * toast. If online, a progress dialog appears, and after 1.5 seconds FretservAPI downloads the
 * remote recording. A successful write saves the file as a random-UUID .mp3 in the app's external
 * music directory, stores that path on the item, and saves the local list with the item first. A
 * failed response, write or request dismisses the progress dialog and shows a connection error
 * toast, leaving this dialog open.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadDialog extends Dialog {

    Context mContext;
    ProgressDialog progressDialog;

    InstrumentTranscription it;

    public DownloadDialog(@NonNull Context context, final InstrumentTranscription it) {
        super(context);
        this.it = it;
        this.mContext = context;
        // The progress dialog is built once here and reused for each attempt. Every branch of the
        // download callback dismisses it.
        this.progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(context.getString(R.string.dialog_download_processing_msg));

        setContentView(R.layout.dialog_download_song);
        // Touching outside does not close the dialog; the cancel button or a successful download
        // dismisses it.
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Button okay = (Button) findViewById(R.id.micsetup_tutorial_okay);
        Button cancel = (Button) findViewById(R.id.micsetup_tutorial_cancel);

        okay.setOnClickListener(downloadSong);
        cancel.setOnClickListener(cancelDownload);
    }

    final View.OnClickListener downloadSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final ArrayList<InstrumentTranscription> localTranscriptions = SharedPreferencesManager.getInstance().getInstrumentTranscriptions();

            // The lookup uses a transcription built only from the ID, so this duplicate test
            // depends on how InstrumentTranscription defines equality.
            if (localTranscriptions.contains(new InstrumentTranscription(it.instrumentTranscriptionID))) {
                Toast.makeText(mContext, R.string.dialog_download_repeat, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            if (Connection.isNetworkAvailable(mContext)) {
                progressDialog.show();
                // Start the download after a short delay
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                FretservAPI.getInstance().downloadFile(it.remoteRecordingPath, new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                        final String fileExt = ".mp3";
                                        if (response.isSuccessful()) {

                                            // A random UUID gives each download its own file name,
                                            // of the form uuid.mp3 inside the recordings folder.
                                            String saveUUID = UUID.randomUUID().toString();
                                            String fileName = String.format("%s%s", saveUUID, fileExt);
                                            File brivovioRecordingDirectory = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recordings");
                                            // mkdirs leaves an existing folder as it is, so it can
                                            // run on every download.
                                            brivovioRecordingDirectory.mkdirs();
                                            File destinationFile = new File(brivovioRecordingDirectory, fileName);
                                            if (FretservAPI.writeResponseBodyToDisk(response.body(), destinationFile)) {
                                                // If download was successful, set the new localRecordingPath,
                                                // add the song object to the local song repo, and dismiss the dialog screen
                                                it.localRecordingPath = destinationFile.getAbsolutePath();
                                                // Index 0 puts the newest download at the top of the
                                                // local list, and the whole list is then saved.
                                                localTranscriptions.add(0, it);
                                                SharedPreferencesManager.getInstance().put(localTranscriptions);
                                                progressDialog.dismiss();
                                                dismiss();
                                            } else {
                                                progressDialog.dismiss();
                                                Toast.makeText(mContext, mContext.getString(R.string.conn_err), Toast.LENGTH_LONG).show();
                                            }

                                        } else {
                                            progressDialog.dismiss();
                                            Toast.makeText(mContext, mContext.getString(R.string.conn_err), Toast.LENGTH_LONG).show();
                                        }


                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        progressDialog.dismiss();
                                        Toast.makeText(mContext, mContext.getString(R.string.conn_err), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }, 1500);
            }

        }

    };

    final View.OnClickListener cancelDownload = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
