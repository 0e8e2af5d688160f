/*
 * Lets the user change a transcription's title, artist, genre and public flag, and sends the
 * change to the server. The constructor fills the fields from the item and sets up the buttons.
 * Submitting first checks that title and artist are non-empty and hides the keyboard. If online,
 * then after 1.5 seconds it calls FretservAPI with the current user's token. Only a successful
 * response sets the public success flag and dismisses the dialog. Errors show a toast and keep the
 * dialog open with the typed values, so the public success field tells whether the server accepted
 * the edit.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditMetadataDialog extends Dialog {

    Context mContext;
    ProgressDialog progressDialog;
    InstrumentTranscription it;
    public Switch isPublic;

    public EditText title;
    public EditText artist;
    public Spinner genreSpinner;

    private ArrayList<String> genres;
    /**
     * This stays false on cancel and on any failed attempt; only a successful server response sets
     * it to true.
     */
    public Boolean success = false;

    public EditMetadataDialog(@NonNull Context context, InstrumentTranscription it) {
        super(context);
        this.it = it;
        this.mContext = context;
        this.progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(mContext.getString(R.string.dialog_edit_metadata_progress_dialog));

        setContentView(R.layout.dialog_edit_metadata);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Button okay = (Button) findViewById(R.id.dialog_edit_metadata_okay);
        Button cancel = (Button) findViewById(R.id.dialog_edit_metadata_cancel);

        title = (EditText) findViewById(R.id.dialog_edit_metadata_song_title);
        artist = (EditText) findViewById(R.id.dialog_edit_metadata_song_artist);
        genreSpinner = (Spinner) findViewById(R.id.dialog_edit_metadata_genre_spinner);
        isPublic = (Switch) findViewById(R.id.dialog_edit_metadata_is_public);

        // The genre list comes from R.array.genres, and getPosition below matches it.genre against
        // these entries by equality.
        ArrayAdapter<CharSequence> genreAdapter = ArrayAdapter.createFromResource(mContext, R.array.genres, android.R.layout.simple_spinner_item);
        genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        genreSpinner.setAdapter(genreAdapter);
        // Each time an item is chosen, the spinner's child 0 has its text set to black.
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.BLACK);
                adapterView.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        title.setText(it.title);
        artist.setText(it.artist);
        genreSpinner.setSelection(genreAdapter.getPosition(it.genre));
        isPublic.setChecked(it.isPublic);

        okay.setOnClickListener(submit);
        cancel.setOnClickListener(this.cancel);
    }

    public boolean validate() {
        boolean valid = true;
        // Errors from an earlier attempt are cleared first, so only fields that are still empty
        // keep a message.
        clearFieldErrors();
        List<EditText> fields = new ArrayList<EditText>();
        fields.add(title);
        fields.add(artist);
        // Every empty field is marked, not just the first. Each requestFocus moves the focus, so
        // it ends on the last empty field. Example: with both fields empty, title and artist are
        // both marked and focus lands on artist.
        for (EditText field : fields) {
            String fieldText = field.getText().toString();
            if (fieldText.isEmpty()) {
                field.requestFocus();
                field.setError(mContext.getString(R.string.dialog_edit_metadata_empty_field));
                valid = false;
            }
        }
        return valid;
    }

    private void clearFieldErrors() {
        for (EditText field : new EditText[]{ title, artist }) {
            field.setError(null);
        }
    }

    final View.OnClickListener submit = new View.OnClickListener() {
        public void onClick(final View v) {
            // The user is read at click time, and its token is used later inside the delayed call.
            final User user = BrivovioApplication.getInstance().getUser_2();
            if (validate()) {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // If connected to internet, show progress dialog, attempt to edit the song's metadata, then hide the dialog
                if (Connection.isNetworkAvailable(mContext)) {
                    progressDialog.show();
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    // The field values are read when the delayed task runs, 1.5
                                    // seconds after the click, not at click time.
                                    FretservAPI.getInstance().updateInstrumentTranscriptionDetails(user.getAuthToken(), it.instrumentTranscriptionID,
                                            title.getText().toString(), artist.getText().toString(),
                                            genreSpinner.getSelectedItem().toString(),
                                            isPublic.isChecked(),
                                            new Callback<InstrumentTranscriptionResponse>() {
                                                @Override
                                                public void onResponse(Call<InstrumentTranscriptionResponse> call, Response<InstrumentTranscriptionResponse> response) {
                                                    if (response.isSuccessful()) {
                                                        progressDialog.dismiss();
                                                        success = true;
                                                        dismiss();
                                                    } else {
                                                        Toast.makeText(mContext, mContext.getString(R.string.general_err), Toast.LENGTH_LONG).show();
                                                        progressDialog.dismiss();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<InstrumentTranscriptionResponse> call, Throwable t) {
                                                    Toast.makeText(mContext, R.string.conn_err, Toast.LENGTH_LONG).show();
                                                    progressDialog.dismiss();
                                                }
                                            });
                                }
                            }, 1500);

                }
            }
        }
    };

    final View.OnClickListener cancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
