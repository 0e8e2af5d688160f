/*
 * Lets the signed-in user attach a transcription to one of their bands. The constructor inflates
 * the layout, starts an asynchronous request for the bands that match the current user, the
 * transcription's owner and the member/admin statuses, and attaches the button listeners at once.
 * When the response arrives, it fills `bands` and calls setupUI. setupUI either fills the band
 * spinner or shows an empty-state message. The okay listener chooses its branch from `bands` and
 * `selected`, both written by callbacks, so what a tap does depends on whether the request and a
 * spinner selection have already happened.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandListResponse;
import com.brivovio.BrivovioAndroid.responses.BandResponse;
import com.brivovio.BrivovioAndroid.responses.ErrorMessageResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *  Dialog for adding a song to a band of a user's choice.
 */
public class BandAddSongDialog extends Dialog
{
    Activity mActivity;
    ProgressBar spinner;
    TextView message;
    Spinner chooseBand;
    Button btnOkay;
    Button btnCancel;
    List<Band> bands;
    /**
     * Stays null until the spinner's selection listener fires; the okay listener refuses to add
     * the song while it is null.
     */
    Band selected = null;
    InstrumentTranscription transcription;
    /**
     * Only this one page is requested, with MAX_PAGE_SIZE, so the dialog lists at most one page of
     * bands.
     */
    public static int FIRST_PAGE = 1;


    /**
     * Load a new dialog that will allow a user to add a song they transcribe to one of their bands.
     *
     * @param activity The activity that is creating this Dialog.
     */
    public BandAddSongDialog(@NonNull Activity activity, InstrumentTranscription transcription)
    {
        super(activity);
        mActivity = activity;
        this.transcription = transcription;

        setContentView(R.layout.dialog_song_to_band);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        spinner = findViewById(R.id.dialog_song_band_progress);
        message = findViewById(R.id.dialog_song_band_msg);
        chooseBand = findViewById(R.id.dialog_song_band_spinner);
        btnOkay = findViewById(R.id.dialog_song_band_okay);
        btnCancel = findViewById(R.id.dialog_song_band_cancel);

        User user = BrivovioApplication.getInstance().getUser_2();

        ArrayList<String> statuses = new ArrayList<String>();
        statuses.add(BandMember.STATUS_MEMBER);
        statuses.add(BandMember.STATUS_ADMIN);

        FretservAPI api = FretservAPI.getInstance();
        // The call returns before the response arrives. The okay and cancel listeners below are
        // therefore live while `bands` is still null, and a tap then takes the okay listener's
        // empty branch.
        api.getBandsIntersectionWithStatus(user.getAuthToken(), user.getUsername(), transcription.username,
                statuses, FretservAPI.MAX_PAGE_SIZE, FIRST_PAGE, new Callback<BandListResponse>()
        {
            @Override
            public void onResponse(Call<BandListResponse> call, Response<BandListResponse> response)
            {
                if (response.isSuccessful())
                {
                    bands = new ArrayList<Band>();
                    BandListResponse bandListResponse = response.body();
                    // Each BandResponse is converted to a Band. An empty results list leaves
                    // `bands` empty but non-null, which setupUI treats as the empty state.
                    for (BandResponse body : bandListResponse.getResults())
                    {
                        bands.add(body.toBand());
                    }
                    // The shown code calls setupUI only here, after `bands` has been assigned.
                    setupUI();
                }
                else
                {
                    // Routes a non-success HTTP status into the same path as a network failure, so
                    // both show the connection toast and close the dialog; the bare Throwable only
                    // fills the parameter.
                    onFailure(call, new Throwable());
                }

            }

            @Override
            public void onFailure(Call<BandListResponse> call, Throwable t)
            {
                Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG).show();
                dismiss();
            }
        });

        btnOkay.setOnClickListener(okay);
        btnCancel.setOnClickListener(cancel);
    }



    private void setupUI()
    {
        // Cleared first so that each branch below sets its own label; in the loading branch the
        // button stays blank and hidden.
        btnOkay.setText("");
        if (bands == null)
        {
            View[] uiToHide = new View[]{message, chooseBand, btnOkay, btnCancel};
            for (View v : uiToHide)
            {
                v.setVisibility(View.GONE);
            }

            spinner.setVisibility(View.VISIBLE);
            spinner.animate();
        }
        else
        {
            // With zero bands the spinner is hidden and only the message and buttons appear. For
            // example, an empty result gives a gone spinner and a create-band label on okay.
            chooseBand.setVisibility(bands.isEmpty() ? View.GONE : View.VISIBLE);

            if (!bands.isEmpty())
            {
                BandAddSongViewAdapter songBandAdapter = new BandAddSongViewAdapter(getContext(), bands);
                ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, R.style.PopupMenuStyle);
                songBandAdapter.setDropDownViewTheme(wrapper.getTheme());
                songBandAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

                // The adapter wraps the same `bands` list, so spinner positions index `bands`
                // directly in the listener below.
                chooseBand.setAdapter(songBandAdapter);
                chooseBand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        selected = bands.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                btnOkay.setText(R.string.dialog_add_song_to_band_cta);
            }
            else
            {
                // No band was found that the song could be added to.
                User user = BrivovioApplication.getInstance().getUser_2();
                // Compares the transcription's owner with the current user to choose between the
                // two empty-state messages.
                if (transcription.username.equals(user.getUsername()))
                {
                    // User doesn't have any bands to add song to.
                    message.setText(R.string.dialog_add_song_to_band_empty);
                }
                else
                {
                    // User is not admin/member of any band that transcription owner is involved in.
                    message.setText(R.string.dialog_add_song_to_band_diff_user_empty);
                }
                // With an empty list, a tap on okay goes to the bands screen through the okay
                // listener's first branch.
                btnOkay.setText(R.string.dialog_create_band_cta);
            }

            // The progress bar is stopped and hidden only after loading finishes; the three
            // controls below are always shown in this branch.
            spinner.clearAnimation();
            spinner.setVisibility(View.GONE);
            View[] uiToShow = new View[]{message, btnOkay, btnCancel};
            for (View v : uiToShow)
            {
                v.setVisibility(View.VISIBLE);
            }
        }
    }



    final View.OnClickListener okay = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Covers both an empty result and a tap before the response has arrived; both open
            // MainActivity on its bands fragment.
            if (bands == null || bands.size() <= 0)
            {
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.putExtra(MainActivity.FRAGMENT_EXTRA, MainActivity.BANDS_FRAGMENT_TAG);
                mActivity.startActivity(intent);
            }
            else if (selected != null)
            {
                User user = BrivovioApplication.getInstance().getUser_2();
                FretservAPI api = FretservAPI.getInstance();
                // Sends the chosen band's ID with the transcription's ID; the reply is reported
                // through toasts on the activity.
                api.addSongToBand(user.getAuthToken(), selected.bandID,
                        transcription.instrumentTranscriptionID, new Callback<ErrorMessageResponse>()
                {
                    @Override
                    public void onResponse(Call<ErrorMessageResponse> call, Response<ErrorMessageResponse> response)
                    {
                        if (response.isSuccessful())
                        {
                            ErrorMessageResponse body = response.body();
                            // On success the server's own `msg` text is shown to the user.
                            Toast.makeText(mActivity, body.msg, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Utilities.printErrorMessage(mActivity, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ErrorMessageResponse> call, Throwable t)
                    {
                        Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG).show();
                    }
                });

                // Runs straight after the request is queued, without waiting for the reply; the
                // callbacks toast on mActivity, so their messages still appear after the dialog
                // has closed.
                dismiss();
            }
            else
            {
                // Reached when bands exist but no selection has been reported yet; the dialog
                // stays open and shows the connection error text.
                Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG).show();
            }
        }
    };

    final View.OnClickListener cancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Closes the dialog without affecting the band request, whose callback can still run
            // afterwards.
            dismiss();
        }
    };

}
