/*
 * Renders one InstrumentTranscription as a card: the constructor inflates
 * view_community_transcription and caches its child views in public fields, and setViews copies
 * the transcription's user, date, title, artist, view count, vote and comment counts into them.
 * The header image is picked by mapping the instrument string to an index and then building a
 * drawable name from the instrument or its setting. setViews also replaces the click listeners on
 * the vote buttons, share row and user line so they act on the transcription passed in most
 * recently, which lets the same view be rebound to another item.
 */
package com.brivovio.BrivovioAndroid.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivovio.BrivovioAndroid.R;
import com.brivovio.BrivovioAndroid.Utilities;
import com.brivovio.BrivovioAndroid.ViewPublicProfileActivity;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.brivovio.BrivovioAndroid.models.UserVote;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommunityTranscription extends ConstraintLayout {
    /**
     * View displaying a community transcription (InstrumentTranscription). Is passed an object to display
     * using setViews(InstrumentTranscription).
     */

    public CircleImageView imgAvatar;
    public TextView userinfoTextView;
    public ImageView collaborateIndicator;
    public ImageButton playButton;
    public ImageView playIndicator;
    public TextView titleTextView;
    public TextView artistTextView;
    public TextView views;
    public ImageView backgroundHeader;

    public ImageButton btnUpvote;
    public ImageButton btnDownvote;
    public TextView lblVoteScore;
    public TextView lblComments;
    public LinearLayout layoutShare;

    /**
     * Context from construction, used for string lookups, avatar loading, voting, sharing and
     * starting the profile activity.
     */
    Context mContext;

    public CommunityTranscription(Context context) {
        this(context, null);
    }

    public CommunityTranscription(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflate view...
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_community_transcription, this, true);

        imgAvatar = findViewById(R.id.community_its_user_avatar);
        userinfoTextView = findViewById(R.id.community_its_userinfo);
        collaborateIndicator = findViewById(R.id.community_its_collaborate_indicator);
        playButton = findViewById(R.id.community_its_play_record);
        // If this card sits in a ListView row, focusable buttons would stop the row from receiving
        // item clicks; making the controls non-focusable keeps both working.
        playButton.setFocusable(false);
        playIndicator = findViewById(R.id.community_its_btn_Play);
        titleTextView = findViewById(R.id.community_its_title);
        artistTextView = findViewById(R.id.community_its_artist);
        views = findViewById(R.id.community_its_views);
        backgroundHeader = findViewById(R.id.community_its_img_instrument);

        this.btnUpvote = findViewById(R.id.community_its_btn_upvote);
        this.btnUpvote.setFocusable(false);
        this.btnDownvote= findViewById(R.id.community_its_btn_downvote);
        this.btnDownvote.setFocusable(false);
        this.lblVoteScore = findViewById(R.id.community_its_lbl_vote_score);
        this.lblComments = findViewById(R.id.community_its_lbl_comments);
        this.layoutShare = findViewById(R.id.community_its_layout_share);
    }


    // Load object values into view...
    public void setViews(final InstrumentTranscription it) {
        int instrumentIndex = 0;
        // Every branch of the second switch assigns this, so unboxing it in setImageResource never
        // meets null.
        Integer instHeaderId = null;

        // Cancel any pending avatar load before loading the new image into the ImageView
        Picasso.with(mContext).cancelRequest(this.imgAvatar);
        new UserAvatarManager(mContext, imgAvatar).loadAvatar(it.username, it.avatarLink);

        // User info line
        String userinfo = it.username + mContext.getString(R.string.dot_separator);
        // Gives the username, the separator and a short date, or the error shorthand in place of
        // the date when processingFinished is null.
        userinfo += it.processingFinished != null ? Utilities.dateToShortDescriptiveString(it.processingFinished) : mContext.getString(R.string.error_shorthand);
        userinfoTextView.setText(userinfo);

        titleTextView.setText(Utilities.censorProfanity(it.title));
        artistTextView.setText(Utilities.censorProfanity(it.artist));

        // INVISIBLE rather than GONE keeps the indicator's space, so the rest of the layout does
        // not shift between collaborative and standalone transcriptions.
        if (it.parentInstrumentTranscriptionID != null) {
            collaborateIndicator.setVisibility(View.VISIBLE);
        }
        else {
            collaborateIndicator.setVisibility(View.INVISIBLE);
        }

        views.setText(Utilities.intToDescriptiveString(it.views));

        // Load / update song image
        // Determine the drawable ID to use for the song header based on the instrument
        // and the instrument setting (for guitar / brass / woodwind)
        switch (it.instrument) {
            // A string switch throws NullPointerException when instrument is null, so every
            // transcription must carry one; any other unmatched value falls to -1 and the default
            // header.
            case "guitar": instrumentIndex = 0; break;
            case "piano":  instrumentIndex = 1; break;
            case "vocals": instrumentIndex = 2; break;
            case "brass":  instrumentIndex = 3; break;
            case "woodwind": instrumentIndex = 4; break;

            default: instrumentIndex = -1; break;
        }
        // Get the correct drawable
        switch (instrumentIndex) {
            case (0):
                // guitar
                // If the transcription was done for acoustic guitar, load that picture.
                // Otherwise, load the picture of the overall instrument.
                if (it.instrumentSetting.equals("acoustic")) {
                    // instrumentSetting must be non-null for guitar, since equals is called on it;
                    // "acoustic" gives transcribedetails_acousticguitar_header and any other
                    // setting gives transcribedetails_guitar_header.
                    instHeaderId = getResources().getIdentifier("transcribedetails_acousticguitar_header", "drawable", "com.brivovio.BrivovioAndroid");
                }
                else {
                    instHeaderId = getResources().getIdentifier("transcribedetails_" + it.instrument + "_header", "drawable", "com.brivovio.BrivovioAndroid");
                }
                break;

            // For piano the name becomes transcribedetails_piano_header, for vocals
            // transcribedetails_vocals_header.
            case (1):
            case (2):
                // piano, vocals
                instHeaderId = getResources().getIdentifier("transcribedetails_" + it.instrument + "_header", "drawable", "com.brivovio.BrivovioAndroid");
                break;

            // Brass and woodwind take the name from instrumentSetting instead of the instrument,
            // so the drawable depends on the specific setting value; getIdentifier returns 0 when
            // no drawable of that name exists.
            case (3):
            case (4):
                // brass, winds
                // For brass  / winds, load the acutal instrument used.
                instHeaderId = getResources().getIdentifier("transcribedetails_" + it.instrumentSetting + "_header", "drawable", "com.brivovio.BrivovioAndroid");
                break;

            default:
                // Unknown instrument, use the default header
                instHeaderId = getResources().getIdentifier("transcribedetails_default_header", "drawable", "com.brivovio.BrivovioAndroid");
                break;
        }
        this.backgroundHeader.setImageResource(instHeaderId);

        // Voting / commenting...
        if(it.numVotes != null && it.numVotes > 0) {
            // Reached only when numVotes is non-null and positive; null or zero falls to the
            // no-votes string, so an unvoted item never shows a score.
            this.lblVoteScore.setText(String.valueOf(it.voteScore));
        }
        else {
            this.lblVoteScore.setText(R.string.no_votes);
        }
        UserVote.setVoteSelected(it.userVote, this.btnUpvote, this.btnDownvote, this.lblVoteScore);
        // Same rule as votes: a null or zero comment count shows the no-comments string instead of
        // a number.
        if(it.numComments != null && it.numComments > 0) {
            this.lblComments.setText(String.valueOf(it.numComments));
        }
        else {
            this.lblComments.setText(R.string.no_comments);
        }

        // setOnClickListener replaces any earlier listener, and each closure captures the final
        // it, so after rebinding, votes go to the newly shown transcription with this card's label
        // and buttons passed along for updating.
        this.btnUpvote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){
                // Send upvote...
                UserVote.sendVote(UserVote.UPVOTE, it, mContext, lblVoteScore, btnUpvote, btnDownvote);
            }
        });
        this.btnDownvote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){
                // Send downvote...
                UserVote.sendVote(UserVote.DOWNVOTE, it, mContext, lblVoteScore, btnUpvote, btnDownvote);
            }
        });
        this.layoutShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){
                // Share the song...
                Utilities.shareSong(it, mContext);
            }
        });

        this.userinfoTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){
                // Show the user in the public profile activity...
                Intent intent = new Intent(mContext, ViewPublicProfileActivity.class);
                // The profile screen receives the username under "user" and the avatar link under
                // "avatar"; either extra is null if the transcription lacks that value.
                intent.putExtra("user", it.username);
                intent.putExtra("avatar", it.avatarLink);
                mContext.startActivity(intent);
            }
        });
    }
}
