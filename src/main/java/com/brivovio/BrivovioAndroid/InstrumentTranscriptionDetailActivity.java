/*
 * Shows one instrument transcription passed in through the launching Intent, and lets the user
 * play its recording, vote, comment, report, share, download, edit, collaborate on it or open its
 * parent. onCreate reads the transcription, picks a header image, wires each button to one of the
 * click-listener fields, and then takes one of three paths: it loads comments through
 * RefreshingPaginatedList, which calls back into getData; it hides almost everything for a hidden
 * transcription; or it hides network features when offline. Playback goes through an AudioPlayer
 * rebuilt in each onResume: playRecording starts buffering, onPrepared starts playback, and
 * mUpdateTimeTask moves the seek bar every 100 ms until playback is paused, completes, is dragged
 * or the activity pauses. The shared transcription object collects local edits, the vote and the
 * comment count, and onBackPressed returns some of them to the caller.
 */
package com.brivovio.BrivovioAndroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.brivovio.BrivovioAndroid.models.Comment;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.brivovio.BrivovioAndroid.models.UserVote;
import com.brivovio.BrivovioAndroid.responses.CommentListResponse;
import com.brivovio.BrivovioAndroid.responses.CommentResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the comment list's holder, so commentList asks for pages through getData. It also takes
 * the MediaPlayer prepared and completion callbacks and the seek bar events, and it receives both
 * report-complete callbacks.
 */
public class InstrumentTranscriptionDetailActivity extends AppCompatActivity implements
        RefreshingPaginatedList.rpListHolder, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener ,
        ReportInstrumentTranscriptionDialog.ReportInstrumentTranscriptionListener, ReportCommentDialog.ReportCommentListener{

    /**
     * Read from the launching Intent in onCreate and shared by every listener below. Edits, the
     * comment count and the vote are written back into this same object, and onBackPressed reads
     * them from it.
     */
    private InstrumentTranscription transcription;
    private ImageButton btnPlay;
    private SeekBar seekBar;
    private TextView lblAudioScrubPosition;
    /**
     * Created with the activity on the main thread and used only to post mUpdateTimeTask. Every
     * path that pauses, completes or leaves playback removes that task so the seek bar stops
     * moving.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until the first onResume, which creates a fresh player each time; onPause resets it.
     * Code that touches the player relies on onResume having run first.
     */
    private AudioPlayer audioPlayer;
    /**
     * Holds the comment list, adapter and loading spinner. It is set up only for visible
     * transcriptions when online, and getData's callback reports back into it.
     */
    private RefreshingPaginatedList commentList;
    private TextView lblNumComments;
    private ImageButton btnUpvote;
    private ImageButton btnDownvote;
    private TextView lblVoteScore;
    private ImageButton btnCollaborate;


    final View.OnClickListener flagSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The report dialog gets the whole transcription, not just its ID.
            ReportInstrumentTranscriptionDialog dialog = new ReportInstrumentTranscriptionDialog(InstrumentTranscriptionDetailActivity.this, transcription);
            dialog.show();
        }
    };

    // Opens the parent transcription of a collaboration
    final View.OnClickListener viewParent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing opens unless this transcription has a parent and the network is available.
            // Only a successful response opens the parent, in a new instance of this activity; a
            // failed call or an error status shows a toast.
            if(transcription.parentInstrumentTranscriptionID != null){
                if(Connection.isNetworkAvailable(InstrumentTranscriptionDetailActivity.this)) {
                    // The current user's auth token goes with the request for the parent's
                    // details.
                    String authToken = BrivovioApplication.getInstance().getUser_2().getAuthToken();
                    FretservAPI.getInstance().getInstrumentTranscriptionDetails(authToken, transcription.parentInstrumentTranscriptionID, new Callback<InstrumentTranscriptionResponse>() {
                        @Override
                        public void onResponse(Call<InstrumentTranscriptionResponse> call, Response<InstrumentTranscriptionResponse> response) {
                            if (response.isSuccessful()) {
                                // The parent is converted to a model so it can be serialized under
                                // SERIALIZE_KEY, the key onCreate reads, which lets the new
                                // instance show it exactly as it shows this one.
                                InstrumentTranscription parent = response.body().toInstrumentTranscription();
                                Intent viewer = new Intent(InstrumentTranscriptionDetailActivity.this, InstrumentTranscriptionDetailActivity.class);
                                viewer.putExtra(InstrumentTranscription.SERIALIZE_KEY, parent);
                                startActivity(viewer);
                            } else {
                                Toast.makeText(InstrumentTranscriptionDetailActivity.this, getString(R.string.itdetail_view_parent_error), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<InstrumentTranscriptionResponse> call, Throwable t) {
                            Toast.makeText(InstrumentTranscriptionDetailActivity.this, getString(R.string.itdetail_view_parent_error), Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        }
    };

    final View.OnClickListener downloadSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The download dialog receives the shown transcription.
            DownloadDialog dialog = new DownloadDialog(InstrumentTranscriptionDetailActivity.this, transcription);
            dialog.show();
        }
    };

    final View.OnClickListener collaborateSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only subscribers can start a collaboration; any other user is sent to the storefront
            // instead.
            User user = BrivovioApplication.getInstance().getUser_2();
            if(user.isSubscriber()){
                // The new transcription starts in the awaitingTranscription status. It copies this
                // one's title, artist, instrument, setting and genre, and it takes this
                // transcription's ID as its last argument before going to microphone setup.
                InstrumentTranscription it = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription
                        , transcription.title
                        , transcription.artist
                        , transcription.instrument
                        , transcription.instrumentSetting
                        , transcription.genre
                        , transcription.instrumentTranscriptionID);

                Intent intent = new Intent(InstrumentTranscriptionDetailActivity.this, MicrophoneSetupActivity.class);
                intent.putExtra(InstrumentTranscription.SERIALIZE_KEY, it);
                startActivity(intent);
            }else{
                Intent storefront = new Intent(InstrumentTranscriptionDetailActivity.this, StorefrontActivity.class);
                startActivity(storefront);
            }
        }
    };


    final View.OnClickListener shareSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sharing is handed to Utilities with the shown transcription and this activity as
            // context.
            Utilities.shareSong(InstrumentTranscriptionDetailActivity.this.transcription, InstrumentTranscriptionDetailActivity.this);
        }
    };

    final View.OnClickListener commentSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CommentDialog dialog = new CommentDialog(InstrumentTranscriptionDetailActivity.this, transcription);
            // Results are read only when the dialog closes, whether or not a comment was written.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // A comment the dialog produced is censored before it reaches the list.
                    if(dialog.comment != null) {
                        dialog.comment.comment = Utilities.censorProfanity(dialog.comment.comment);
                    }
                    // The count and label change only when the list accepts the new comment at
                    // index 0. For example, 4 comments becomes 5 and the label reads "5 Comments";
                    // then the list scrolls to show the new entry.
                    if(commentList.add(0, dialog.comment)){
                        InstrumentTranscription local = InstrumentTranscriptionDetailActivity.this.transcription;
                        local.numComments = local.numComments + 1;
                        lblNumComments.setText(String.format("%d Comments", local.numComments));
                        commentList.listView.smoothScrollToPosition(0);
                    }
                }
            });

            dialog.show();
        }
    };

    final View.OnClickListener bandSong = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a network the band dialog does not open and no message is shown.
            if(Connection.isNetworkAvailable(InstrumentTranscriptionDetailActivity.this)) {
                BandAddSongDialog dialog = new BandAddSongDialog(InstrumentTranscriptionDetailActivity.this, transcription);
                dialog.show();
            }
        }
    };


    final View.OnClickListener viewSheetMusicTranscription = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(InstrumentTranscriptionDetailActivity.this, TranscribedSheetMusicActivity.class);
            intent.putExtra(InstrumentTranscription.SERIALIZE_KEY, transcription);
            // The player is reset before the sheet music screen starts; the MIDI listener below
            // does not do this and leaves it to onPause.
            audioPlayer.resetPlayer();
            startActivity(intent);
        }
    };

    final View.OnClickListener viewMidiTranscription = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(InstrumentTranscriptionDetailActivity.this, TranscribedMIDIActivity.class);
            intent.putExtra(InstrumentTranscription.SERIALIZE_KEY, transcription);
            startActivity(intent);
        }
    };

    final View.OnClickListener upVote = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The score label and both vote buttons are passed along with the vote so the call can
            // reflect the result in them. The downvote listener below differs only in its
            // constant.
            UserVote.sendVote(UserVote.UPVOTE, transcription, InstrumentTranscriptionDetailActivity.this, lblVoteScore, btnUpvote, btnDownvote);
        }
    };

    final View.OnClickListener downVote = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserVote.sendVote(UserVote.DOWNVOTE, transcription, InstrumentTranscriptionDetailActivity.this, lblVoteScore, btnUpvote, btnDownvote);
        }
    };

    final View.OnClickListener publicProfile = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The extras "user" and "avatar" carry the owner's name and avatar link as plain
            // strings to the profile screen.
            Intent intent = new Intent(InstrumentTranscriptionDetailActivity.this, ViewPublicProfileActivity.class);
            intent.putExtra("user", transcription.username);
            intent.putExtra("avatar", transcription.avatarLink);
            startActivity(intent);
        }
    };

    final View.OnClickListener editTranscription = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            User user = BrivovioApplication.getInstance().getUser_2();
            // Non-subscribers are sent to the storefront. Subscribers also need a network before
            // the metadata dialog opens.
            if(!user.isSubscriber()){
                Intent storefront = new Intent(InstrumentTranscriptionDetailActivity.this, StorefrontActivity.class);
                startActivity(storefront);
            }else {
                if (Connection.isNetworkAvailable(InstrumentTranscriptionDetailActivity.this)) {
                    InstrumentTranscription it = InstrumentTranscriptionDetailActivity.this.transcription;
                    EditMetadataDialog dialog = new EditMetadataDialog(InstrumentTranscriptionDetailActivity.this, it);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Only a successful edit is copied back. The two labels show the new
                            // text, and the model takes title, artist, genre and visibility, so
                            // onBackPressed later returns the updated title and artist.
                            if (dialog.success) {
                                ((TextView) findViewById(R.id.itdetail_title)).setText(dialog.title.getText());
                                ((TextView) findViewById(R.id.itdetail_artist)).setText(dialog.artist.getText());

                                InstrumentTranscriptionDetailActivity.this.transcription.title = dialog.title.getText().toString();
                                InstrumentTranscriptionDetailActivity.this.transcription.artist = dialog.artist.getText().toString();
                                InstrumentTranscriptionDetailActivity.this.transcription.genre = dialog.genreSpinner.getSelectedItem().toString();
                                InstrumentTranscriptionDetailActivity.this.transcription.isPublic = dialog.isPublic.isChecked();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrument_transcription_detail);

        Intent intent = getIntent();
        // The caller must supply the transcription under SERIALIZE_KEY; every step below reads
        // from it.
        transcription = (InstrumentTranscription)intent.getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);

        ImageView backgroundImg = (ImageView) findViewById(R.id.itdetail_backgroundimg);
        int resID;

        // Chooses the header drawable by name. Acoustic guitar uses
        // transcribedetails_acousticguitar_header, and any other guitar setting uses
        // transcribedetails_guitar_header. Piano and vocals use the instrument name. Woodwind and
        // brass use the setting, so a brass setting "trumpet" looks up
        // transcribedetails_trumpet_header. Anything else gets the default header.
        switch (transcription.instrument){
            case "guitar":
                if(transcription.instrumentSetting.equals("acoustic")){
                    resID = getResources().getIdentifier("transcribedetails_acousticguitar_header", "drawable", "com.brivovio.BrivovioAndroid");
                }else {
                    resID = getResources().getIdentifier("transcribedetails_" + transcription.instrument + "_header", "drawable", "com.brivovio.BrivovioAndroid");
                }
                break;
            case "piano":
            case "vocals":
                resID = getResources().getIdentifier("transcribedetails_" + transcription.instrument + "_header", "drawable", "com.brivovio.BrivovioAndroid");
                break;
            case "woodwind":
            case "brass":
                resID = getResources().getIdentifier("transcribedetails_"+ transcription.instrumentSetting + "_header", "drawable", "com.brivovio.BrivovioAndroid");
                break;
            default:
                resID = getResources().getIdentifier("transcribedetails_default_header", "drawable", "com.brivovio.BrivovioAndroid");
        }

        // getIdentifier returns 0 when no drawable of the built name exists, and that value is
        // passed here unchanged.
        backgroundImg.setImageResource(resID);

        btnPlay = (ImageButton) findViewById(R.id.itdetail_btn_play);
        ImageButton flagSong = (ImageButton) findViewById(R.id.itdetail_flag_it);
        TextView audioLength = (TextView) findViewById(R.id.itdetail_audiolen);
        CircleImageView avatar = (CircleImageView) findViewById(R.id.itdetail_avatar);
        lblAudioScrubPosition = (TextView) findViewById(R.id.itdetail_scrublocation);
        TextView title = (TextView) findViewById(R.id.itdetail_title);
        TextView artist = (TextView) findViewById(R.id.itdetail_artist);
        TextView username = (TextView) findViewById(R.id.itdetail_username);
        TextView viewCount = (TextView) findViewById(R.id.itdetail_lbl_views);
        TextView publishDate = (TextView) findViewById(R.id.itdetail_date_human_readable);
        ImageView imgViewCount = (ImageView) findViewById(R.id.itdetail_img_views);
        Button viewSheetMusicTranscription = (Button) findViewById(R.id.itdetail_btn_sheetmusic);
        Button viewMidiTranscription = (Button) findViewById(R.id.itdetail_btn_midi);
        ImageButton downloadSong = (ImageButton) findViewById(R.id.itdetail_btn_download);
        ImageButton edit_btn = (ImageButton) findViewById(R.id.itdetail_btn_edit);
        btnCollaborate = (ImageButton) findViewById(R.id.itdetail_btn_collaborate);
        ImageButton shareSong = (ImageButton) findViewById(R.id.itdetail_btn_share);
        ImageButton commentSong = (ImageButton) findViewById(R.id.itdetail_btn_comment);
        ImageButton bandSong = (ImageButton) findViewById(R.id.itdetail_btn_band);

        lblNumComments = (TextView) findViewById(R.id.itdetail_comment_count);
        TextView viewParent = (TextView) findViewById(R.id.itdetail_view_parent);
        btnUpvote = (ImageButton) findViewById(R.id.itdetail_btn_upvote);
        btnDownvote = (ImageButton) findViewById(R.id.itdetail_btn_downvote);
        lblVoteScore = (TextView) findViewById(R.id.itdetail_lbl_vote_score);
        commentList = (RefreshingPaginatedList) findViewById(R.id.itdetail_comment_list);

        // Shows the user's existing vote on the buttons and score before any click.
        UserVote.setVoteSelected(transcription.userVote, btnUpvote, btnDownvote, lblVoteScore);

        seekBar = (SeekBar)findViewById(R.id.itdetail_scrubber);
        seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in percent of recordingDuration, 0 to 100. It stays disabled until
        // playback actually starts.
        seekBar.setMax(100);
        seekBar.setEnabled(false);

        // Duration, title, artist, owner, view count, vote score and finish date are filled from
        // the model before any network work.
        audioLength.setText(Utilities.formatSeconds(this.transcription.recordingDuration));
        title.setText(this.transcription.title);
        artist.setText(this.transcription.artist);
        username.setText(transcription.username);
        viewCount.setText(Utilities.intToDescriptiveString(this.transcription.views));

        lblVoteScore.setText(Utilities.intToDescriptiveString(Utilities.intZeroIfNull(transcription.voteScore)));
        publishDate.setText(Utilities.dateToDescriptiveString(this.transcription.processingFinished));
        flagSong.setOnClickListener(this.flagSong);
        downloadSong.setOnClickListener(this.downloadSong);
        btnCollaborate.setOnClickListener(this.collaborateSong);
        shareSong.setOnClickListener(this.shareSong);
        commentSong.setOnClickListener(this.commentSong);
        bandSong.setOnClickListener(this.bandSong);
        viewParent.setOnClickListener(this.viewParent);
        viewSheetMusicTranscription.setOnClickListener(this.viewSheetMusicTranscription);
        viewMidiTranscription.setOnClickListener(this.viewMidiTranscription);
        btnUpvote.setOnClickListener(this.upVote);
        btnDownvote.setOnClickListener(this.downVote);
        avatar.setOnClickListener(this.publicProfile);
        // Each button gets the listener field of the same purpose; the edit button is the only one
        // wired without the this qualifier.
        edit_btn.setOnClickListener(editTranscription);

        // The avatar manager is created in every case, but it only loads an avatar in the online
        // visible and offline branches.
        UserAvatarManager avatarManager = new UserAvatarManager(InstrumentTranscriptionDetailActivity.this, avatar);

        // This check uses the no-argument form of isNetworkAvailable, while the listeners pass the
        // activity.
        if(Connection.isNetworkAvailable()){
            if(!transcription.isHidden) {
                avatarManager.loadAvatar(transcription.username, transcription.avatarLink);

                // Without a parent, the collaboration section is removed and the comments border
                // is moved up under the collaborate button.
                if (transcription.parentInstrumentTranscriptionID == null) {
                    toggleViewParentSection(true);
                }

                // The edit button is hidden when the transcription belongs to someone else, so
                // only the owner keeps it.
                if (!transcription.username.equals(BrivovioApplication.getInstance().getUser_2().getUsername())) {
                    if(Connection.isNetworkAvailable(InstrumentTranscriptionDetailActivity.this)) {
                        toggleViewEditSelection(true);
                    }

                }

                // Reports one view to the server whenever a visible transcription is opened
                // online.
                registerView();

                // Create an empty list and apply it to the RefreshingPaginatedList.
                // When data reloads, the list will automatically update.
                ArrayList<Comment> newList = new ArrayList<>();
                // commentList keeps newList and the adapter, and its fetches call getData on this
                // activity as holder. The string resource is the message for an empty list.
                commentList.setupRPList(this, new CommentListViewAdapter(InstrumentTranscriptionDetailActivity.this, newList), newList, R.string.itdetail_no_comments_msg);
                // Pull-to-refresh is switched off, so the list fills only through populateList and
                // later page loads.
                commentList.swipeRefreshLayout.setRefreshing(false);
                commentList.swipeRefreshLayout.setEnabled(false);
                commentList.listView.setBackgroundColor(getColor(R.color.white));
                // Allow the list view to scroll with the parent view
                commentList.listView.setNestedScrollingEnabled(true);
                // Fetch & populate data - this will auto-update newList when server returns.
                commentList.populateList(true);
            }else{

                ImageView date_icon = (ImageView) findViewById(R.id.itdetail_date);
                View bordertop = findViewById(R.id.itdetail_metadata_border);
                // A hidden transcription keeps its title view but shows the hidden message instead
                // of the real title.
                title.setText(getString(R.string.itdetail_hidden_transcription));

                // Everything listed is removed. The title, the avatar view, the edit button and,
                // when a parent exists, the view-parent link stay; the avatar is not loaded here.
                View[] items = {backgroundImg, btnPlay, seekBar, audioLength, lblAudioScrubPosition, artist, username, publishDate
                        , date_icon, btnUpvote, btnDownvote, lblVoteScore, imgViewCount, viewCount, imgViewCount, bordertop
                        , viewSheetMusicTranscription, viewMidiTranscription, downloadSong, btnCollaborate, commentSong
                        , shareSong, bandSong, flagSong, commentList, lblNumComments, commentList.loadingSpinner};

                for(int i = 0; i < items.length; i++){
                    items[i].setVisibility(View.GONE);
                }

                // The parent section rule is the same as for visible transcriptions.
                if (transcription.parentInstrumentTranscriptionID == null) {
                    toggleViewParentSection(true);
                }
            }
        }else{
            // Offline, every control that needs the server disappears, including edit and MIDI.
            // Play, sheet music and collaborate stay.
            View[] offlineHiddenItems = {btnUpvote, btnDownvote, lblVoteScore, imgViewCount, viewCount, downloadSong, shareSong, bandSong, flagSong, commentSong, commentList, lblNumComments, viewMidiTranscription, edit_btn};

            for(int i = 0; i < offlineHiddenItems.length; i++){
                offlineHiddenItems[i].setVisibility(View.GONE);
            }

            avatarManager.loadAvatar(transcription.username, transcription.avatarLink);

            ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.itdetail_constraint_layout);
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);

            // With the neighbouring buttons gone, collaborate is aligned to the start of the sheet
            // music button. The date icon moves to the layout's start with a margin of 16.
            set.connect(R.id.itdetail_btn_collaborate, ConstraintSet.START, R.id.itdetail_btn_sheetmusic, ConstraintSet.START, 0);
            set.connect(R.id.itdetail_date, ConstraintSet.START, R.id.itdetail_constraint_layout, ConstraintSet.START, 16);
            set.applyTo(layout);

            // INVISIBLE rather than GONE keeps the spinner's space in the layout while hiding it.
            commentList.loadingSpinner.setVisibility(View.INVISIBLE);
            // The parent section is always hidden offline, because opening the parent needs a
            // network request.
            toggleViewParentSection(true);
        }
    }

    @Override
    public void onBackPressed() {
        // A "position" extra of 0 or more means the caller wants the changes back; without it the
        // default of -1 leads to a normal back.
        int pullPosition = getIntent().getIntExtra("position", -1);

        if(pullPosition > -1) {
            // Returns the vote, comment count, title and artist with the same position, so the
            // caller can update that row. For example, position 3 with a new comment comes back
            // with numComments one higher.
            Intent intent = new Intent();
            intent.putExtra("vote", transcription.userVote);
            intent.putExtra("position", pullPosition);
            intent.putExtra("numComments", transcription.numComments);
            intent.putExtra("title", transcription.title);
            intent.putExtra("artist", transcription.artist);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        super.onBackPressed();
    }


    @Override
    public void onInstrumentTranscriptionReportComplete() {
        // Both report callbacks show the same "report received" toast.
        Toast.makeText(InstrumentTranscriptionDetailActivity.this, getString(R.string.itdetail_report_received), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCommentReportComplete() {
        Toast.makeText(InstrumentTranscriptionDetailActivity.this, getString(R.string.itdetail_report_received), Toast.LENGTH_LONG).show();
    }


    /**
     * Only true does anything, and false leaves the section as the layout defines it. After hiding
     * the border, indicator and link, the top of the comments border is reattached 30 below the
     * collaborate button to close the gap.
     */
    private void toggleViewParentSection(boolean hide){
        if(hide) {
            ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.itdetail_constraint_layout);
            View bordertop = findViewById(R.id.itdetail_collaboration_bordertop);
            ImageView image = (ImageView)findViewById(R.id.itdetail_collaborate_indicator);
            TextView viewParent = (TextView) findViewById(R.id.itdetail_view_parent);
            bordertop.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            viewParent.setVisibility(View.GONE);

            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.connect(R.id.itdetail_comments_background_bordertop,ConstraintSet.TOP, R.id.itdetail_btn_collaborate, ConstraintSet.BOTTOM, 30);
            set.applyTo(layout);
        }
    }


    /**
     * Only true hides the edit button; false leaves it unchanged.
     */
    private void toggleViewEditSelection(boolean hide){
        if(hide){
            ImageButton edit_btn = (ImageButton) findViewById(R.id.itdetail_btn_edit);
            edit_btn.setVisibility(View.GONE);
        }
    }

    private void registerView()
    {

        // The view is recorded without an auth token, and both success and failure are ignored.
        FretservAPI.getInstance().viewInstrumentTranscription(transcription.instrumentTranscriptionID, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    /**
     * Works as a three-state toggle. While playing, it pauses and stops the seek updates. Before
     * the player is prepared, it starts loading and shows a spinning buffering icon. Once prepared
     * but paused, it resumes and restarts the updates.
     */
    public void playRecording(View view) {
        try {
            // Check to see if a recording is already playing.
            if (this.audioPlayer.mediaPlayer.isPlaying()){
                // A recording is already being played.  Un-do pending asynchronous calls and pause playback.
                btnPlay.setImageResource(R.drawable.btn_play);
                btnPlay.clearAnimation();
                this.audioPlayer.pause();
                seekBar.setEnabled(false);
                mHandler.removeCallbacks(this.mUpdateTimeTask);
            }else if(!this.audioPlayer.playerReady){
                // A local recording path is used in preference to the remote one.
                audioPlayer.play(transcription.localRecordingPath != null ? transcription.localRecordingPath : transcription.remoteRecordingPath);
                btnPlay.setImageResource(R.drawable.btn_buffering);
                // Start playing the new recording as soon as it's ready.
                Animation spinAnim = AnimationUtils.loadAnimation(this, R.anim.spin);
                btnPlay.startAnimation(spinAnim);

                seekBar.setEnabled(false);
            }else{
                audioPlayer.start();
                seekBar.setEnabled(true);
                updateSeekBar();
                btnPlay.setImageResource(R.drawable.btn_pause);
            }
        } catch (Exception e) {
            // Any exception returns the player and button to their idle state.
            audioPlayer.resetPlayer();

            btnPlay.setImageResource(R.drawable.btn_play);
            btnPlay.clearAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        User user = BrivovioApplication.getInstance().getUser_2();
        // The coach tip appears only on someone else's transcription and only until it has been
        // shown once.
        boolean isOwn = transcription.username.equals(user.getUsername());
        boolean shownCoachTip = SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.Key.HAS_SEEN_COLLABORATE_TUTORIAL, false);

        if(!isOwn && !shownCoachTip){

            new SimpleTooltip.Builder(this)
                    .anchorView(btnCollaborate)
                    .text(getString(R.string.itdetail_collaborate_tutorial))
                    .arrowDirection(ArrowDrawable.TOP)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .gravity(Gravity.BOTTOM)
                    .contentView(R.layout.tooltip_custom, R.id.tv_text)
                    .animated(true)

                    .transparentOverlay(false)
                    .highlightShape(0)
                    .build()
                    .show();
            // The flag is saved right after showing, so later starts on any transcription skip the
            // tip.
            SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.HAS_SEEN_COLLABORATE_TUTORIAL, true);

        }

    }

    @Override
    protected void onResume() {
        // The old player is reset and released before a new one replaces it, and the controls
        // below return to the idle state to match the new player.
        if(audioPlayer != null){
            // The old player is released before a new one replaces it.
            audioPlayer.release();
        }

        // The new player receives this activity, whose class is also its type argument.
        audioPlayer = new AudioPlayer<InstrumentTranscriptionDetailActivity>(InstrumentTranscriptionDetailActivity.this);
        btnPlay.setImageResource(R.drawable.btn_play);
        btnPlay.clearAnimation();
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        // The position label returns to zero to match the fresh player.
        lblAudioScrubPosition.setText(Utilities.formatSeconds(0.0));
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Reset the player when leaving - Stop playback & stop/clear recording.
        audioPlayer.resetPlayer();
        // Removing the update task stops further ticks from reading the reset player.
        mHandler.removeCallbacks(this.mUpdateTimeTask);
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer player){
        // Once the recording is ready to load - Indicate this and start the recording.  Start the scrubber when the recording starts, re-enable the button.
        this.audioPlayer.playerReady = true;
        // playerReady is now true, so a later pause followed by playRecording takes the resume
        // branch instead of loading again.
        this.audioPlayer.start();
        this.updateSeekBar();
        btnPlay.clearAnimation();
        btnPlay.setImageResource(R.drawable.btn_pause);
        this.seekBar.setEnabled(true);
    }

    @Override
    public void onCompletion(MediaPlayer player){
        // Stop the scrubber from updating and reset it to 0
        mHandler.removeCallbacks(mUpdateTimeTask);
        // The button returns to play so the next tap restarts.
        btnPlay.clearAnimation();
        btnPlay.setImageResource(R.drawable.btn_play);
        this.seekBar.setProgress(0);
        this.seekBar.setEnabled(false);
        lblAudioScrubPosition.setText(Utilities.formatSeconds(0.0));

    }

    public void updateSeekBar(){
        // Schedules the first tick 100 ms out; mUpdateTimeTask then reposts itself.
        // removeCallbacks clears every pending post of the task, which is how each stop path ends
        // the chain.
        mHandler.postDelayed(mUpdateTimeTask,100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Automatic updates stop while the user drags, so they do not move the thumb away from the
        // finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Lookup the total duration of the recording.
        // Convert the progress width from the seekBar to seconds, based off this total duration.
        // Use that time for both the MediaPlayer and the label text.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Converts percent back to seconds. Progress 50 with a 180 s recording gives (50 / 100) *
        // 180 = 90 s, which is used for both the seek and the label.
        double duration = transcription.recordingDuration;
        double currentProgress = seekBar.getProgress();
        double seekTime = (currentProgress / 100) * duration;

        // Updates restart after the seek, even if playback was paused.
        btnPlay.clearAnimation();
        this.audioPlayer.seekTo(seekTime);
        lblAudioScrubPosition.setText(Utilities.formatSeconds(seekTime));
        updateSeekBar();
    }

    /**
     * Nothing happens during a drag; the seek is applied only on release in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // The label and the bar read the same player position. For example, 45 s of 180 s
            // gives 25, and the int cast truncates 33.9 to 33.
            lblAudioScrubPosition.setText(Utilities.formatSeconds(audioPlayer.getCurrentScrubPositionSeconds()));
            double currentWidthPct = (audioPlayer.getCurrentScrubPositionSeconds() / transcription.recordingDuration) * 100;
            seekBar.setProgress((int) currentWidthPct);
            // Reposting itself gives about ten updates a second until a removeCallbacks call stops
            // it.
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void getData(String authToken, Integer pageSize, Integer page, boolean scrollUpdate) {

        // Comments are requested by transcription ID with the list's page size and page number.
        FretservAPI.getInstance().getInstrumentTranscriptionComments(transcription.instrumentTranscriptionID, pageSize, page, new Callback<CommentListResponse>() {
            @Override
            public void onResponse(Call<CommentListResponse> call, Response<CommentListResponse> response) {
                // Profanity is censored in each comment of a successful response before the list
                // sees them.
                if(response.isSuccessful()){
                    for(CommentResponse comment : response.body().getResults()){
                        comment.comment = Utilities.censorProfanity(comment.comment);
                    }
                }

                // When the list accepts the response, the server's total replaces the local count
                // and the label. With fewer than 2 comments, nested scrolling is turned off.
                if(commentList.getDataResponse(call, response, scrollUpdate)){
                    transcription.numComments = response.body().count;
                    lblNumComments.setText(String.format("%d Comments", transcription.numComments));

                    if(transcription.numComments < 2){
                        commentList.listView.setNestedScrollingEnabled(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommentListResponse> call, Throwable t) {
                // Failures are passed to the list as a new Throwable instead of the one received.
                commentList.getDataFailure(call, new Throwable());
            }
        });
    }
}
