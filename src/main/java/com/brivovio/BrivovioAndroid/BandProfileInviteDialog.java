/*
 * Lets the current user invite a given username to one of the bands they administer. The
 * constructor fetches the user's bands, keeps only those with admin status, and then calls
 * setupUI. setupUI shows either a band chooser or an empty message with a create-band action. Okay
 * sends a pending-status membership request for the chosen band and stores the returned member in
 * newMember; with no admin bands, Okay instead opens the bands screen in MainActivity. Two fields
 * connect the steps: bands stays null until the list loads, and selected is set by the spinner's
 * selection callback.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandListResponse;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;
import com.brivovio.BrivovioAndroid.responses.BandResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BandProfileInviteDialog extends Dialog {

    /**
     * Only this first page is requested, at the API's maximum page size, so any bands beyond that
     * page never reach the chooser.
     */
    public static int FIRST_PAGE = 1;

    Activity mActivity;
    /**
     * The username to be invited; it is sent as-is in the add-member request.
     */
    String newUser;

    ProgressBar spinner;
    TextView message;
    Spinner chooseBand;
    Button btnOkay;
    Button btnCancel;

    /**
     * Stays null until the spinner reports a selection.
     */
    Band selected = null;

    /**
     * Set only by a successful add-member response and otherwise left null; it is public so the
     * code that owns the dialog can read it.
     */
    public BandMember newMember;

    /**
     * null before the band list loads, and empty when the user administers no bands; setupUI and
     * okay both branch on this.
     */
    List<Band> bands;

    public BandProfileInviteDialog(@NonNull Activity activity, String username) {
        super(activity);

        mActivity = activity;
        newUser = username;

        setContentView(R.layout.dialog_invite_to_band);
        // Keeps a stray touch outside the dialog from closing it while the band list is still
        // loading.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        spinner = (ProgressBar) findViewById(R.id.dialog_song_band_progress);
        message = (TextView) findViewById(R.id.dialog_song_band_msg);
        chooseBand = (Spinner) findViewById(R.id.dialog_song_band_spinner);
        btnOkay = (Button) findViewById(R.id.dialog_song_band_okay);
        btnCancel = (Button) findViewById(R.id.dialog_song_band_cancel);

        BrivovioApplication app = BrivovioApplication.getInstance();
        User user = app.getUser_2();
        FretservAPI service = FretservAPI.getInstance();
        // The request starts as soon as the dialog is built. The views are filled in later, inside
        // the callback.
        service.getBands(user.getAuthToken(), user.getUsername(), FretservAPI.MAX_PAGE_SIZE, FIRST_PAGE, new Callback<BandListResponse>() {
            @Override
            public void onResponse(Call<BandListResponse> call, Response<BandListResponse> response) {
                if (response.isSuccessful()) {
                    List<BandResponse> brList = response.body().getResults();
                    bands = new ArrayList<>();
                    for (BandResponse br : brList) {
                        Band b = br.toBand();
                        // Only bands the user has admin privileges on can be used for invitations
                        if (b.userStatus.equals(BandMember.STATUS_ADMIN)) {
                            bands.add(b);
                        }
                    }

                    setupUI();
                } else {
                    // A non-success HTTP response is sent into onFailure, so it also shows the
                    // connection toast and closes the dialog.
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(Call<BandListResponse> call, Throwable t) {
                Toast toast = Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG);
                toast.show();
                dismiss();
            }
        });

        btnOkay.setOnClickListener(okay);
        btnCancel.setOnClickListener(cancel);
    }

    final View.OnClickListener okay = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When bands is null or empty, Okay takes the create-band path in the else branch
            // rather than sending an invite.
            if (bands != null && bands.size() > 0) {
                if (selected != null) {
                    BrivovioApplication app = BrivovioApplication.getInstance();
                    String token = app.getUser_2().getAuthToken();
                    FretservAPI service = FretservAPI.getInstance();
                    // The invitee is added with pending status, and the result comes back
                    // asynchronously.
                    service.addBandMember(token, selected.bandID, newUser, BandMember.STATUS_PENDING, new Callback<BandMemberResponse>() {
                        @Override
                        public void onResponse(Call<BandMemberResponse> call, Response<BandMemberResponse> response) {
                            if (response.isSuccessful()) {
                                newMember = response.body().toBandMember();
                                Toast toast = Toast.makeText(mActivity, R.string.dialog_invite_to_band_success, Toast.LENGTH_LONG);
                                toast.show();
                                dismiss();
                            } else {
                                Utilities.printErrorMessage(mActivity, response);
                            }
                        }

                        @Override
                        public void onFailure(Call<BandMemberResponse> call, Throwable t) {
                            Toast toast = Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG);
                            toast.show();
                            dismiss();
                        }
                    });
                    // The dialog closes right after the request is queued, without waiting for the
                    // result. The toast from whichever callback runs appears afterwards.
                    dismiss();
                } else {
                    // Reached when bands exist but no spinner selection has been reported yet.
                    Toast toast = Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                // With no admin bands, Okay is labelled as the create-band action and opens
                // MainActivity on its bands fragment.
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.putExtra(MainActivity.FRAGMENT_EXTRA, MainActivity.BANDS_FRAGMENT_TAG);
                mActivity.startActivity(intent);
            }
        }
    };

    final View.OnClickListener cancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Switches the dialog between a loading state (bands null) and a loaded state, where the
     * chooser or the empty message is shown and the progress bar is hidden.
     */
    private void setupUI() {
        // The label is cleared first, and each branch below sets the text that fits it.
        btnOkay.setText("");

        if (bands == null) {
            message.setVisibility(View.GONE);
            chooseBand.setVisibility(View.GONE);
            btnOkay.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            spinner.animate();
        } else {
            // The chooser is hidden when there is no admin band to pick.
            chooseBand.setVisibility(bands.isEmpty()? View.GONE : View.VISIBLE);

            if (bands.isEmpty()) {
                BrivovioApplication app = BrivovioApplication.getInstance();
                app.getUser_2();
                message.setText(R.string.dialog_invite_to_band_empty);
                btnOkay.setText(R.string.dialog_create_band_cta);
            } else {
                // The adapter is built on the same bands list, so spinner positions match indices
                // in bands.
                BandAddSongViewAdapter bandsAdapter = new BandAddSongViewAdapter(getContext(), bands);
                ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.PopupMenuStyle);
                Resources.Theme dropDownTheme = ctw.getTheme();
                bandsAdapter.setDropDownViewTheme(dropDownTheme);
                bandsAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                chooseBand.setAdapter(bandsAdapter);
                chooseBand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Because adapter positions match list indices, position maps straight to
                        // the chosen Band.
                        selected = bands.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                btnOkay.setText(R.string.dialog_invite_to_band_okay);
            }

            // Every loaded case ends the same way: the progress bar is stopped and hidden, and the
            // message and both buttons are shown.
            spinner.clearAnimation();
            spinner.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            btnOkay.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }
    }
}
