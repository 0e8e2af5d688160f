/*
 * Keeps an instrument transcription's vote score, vote count and the user's own vote in step with
 * the upvote and downvote buttons. sendVote applies the new vote locally first through
 * updateTranscription and setVoteSelected, then sends it to the server and restores the saved
 * values if the call fails. Votes are -1, 0 or 1, which the arithmetic in updateTranscription
 * relies on.
 */
package com.brivovio.BrivovioAndroid.models;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brivovio.BrivovioAndroid.Connection;
import com.brivovio.BrivovioAndroid.FretservAPI;
import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.R;
import com.brivovio.BrivovioAndroid.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserVote {
    public static final int DOWNVOTE = -1, NO_VOTE = 0, UPVOTE = 1;

    /**
     * Resolved when the class is first loaded, so the application instance must already exist by
     * then.
     */
    private static final int UPVOTE_COLOR =
            ContextCompat.getColor(BrivovioApplication.getInstance(), R.color.primary_dark);
    private static final int DOWNVOTE_COLOR =
            Color.parseColor("#ba0000");
    private static final int DEFAULT_COLOR =
            Color.parseColor("#B2B2B2");

    /**
     * Any value other than -1, 0 or 1 leaves the buttons and the label unchanged.
     */
    public static void setVoteSelected(Integer vote,
                                       ImageButton btnUpvote,
                                       ImageButton btnDownvote,
                                       TextView lblVoteScore) {
        vote = Utilities.intZeroIfNull(vote);
        if (vote == DOWNVOTE) {
            btnUpvote.clearColorFilter();
            btnDownvote.setColorFilter(DOWNVOTE_COLOR);
            lblVoteScore.setTextColor(DOWNVOTE_COLOR);
        } else if (vote == NO_VOTE) {
            btnUpvote.clearColorFilter();
            btnDownvote.clearColorFilter();
            lblVoteScore.setTextColor(DEFAULT_COLOR);
        } else if (vote == UPVOTE) {
            btnUpvote.setColorFilter(UPVOTE_COLOR);
            btnDownvote.clearColorFilter();
            lblVoteScore.setTextColor(UPVOTE_COLOR);
        }
    }

    /**
     * Reads the previous vote from the transcription itself; the three-argument form takes it
     * explicitly, as sendVote does after saving it.
     */
    public static void updateTranscription(int vote,
                                           InstrumentTranscription it) {
        int prevVote = Utilities.intZeroIfNull(it.userVote);
        updateTranscription(vote, prevVote, it);
    }

    /**
     * Clearing a vote subtracts the old one and lowers numVotes by one, and a first vote adds it
     * and raises numVotes. Switching sides moves the score by two: an upvote turned into a
     * downvote takes 10 to 8 with numVotes unchanged. Repeating the same non-zero vote changes
     * only userVote.
     */
    public static void updateTranscription(int vote,
                                           int prevVote,
                                           InstrumentTranscription it) {
        it.userVote = vote;
        if (vote == NO_VOTE) {
            if (prevVote != NO_VOTE) {
                it.voteScore -= prevVote;
                it.numVotes--;
            }
        } else if (prevVote == NO_VOTE) {
            it.voteScore += vote;
            it.numVotes++;
        } else if (prevVote != vote) {
            it.voteScore += vote * 2;
        }
    }

    public static void sendVote(Integer vote,
                                InstrumentTranscription it,
                                Context context,
                                TextView lblVoteScore,
                                ImageButton btnUpvote,
                                ImageButton btnDownvote) {
        // With no network nothing changes and nothing is shown.
        if (Connection.isNetworkAvailable(context)) {
            int prevVoteScore = Utilities.intZeroIfNull(it.voteScore);
            int prevNumVotes = Utilities.intZeroIfNull(it.numVotes);
            int prevVote = Utilities.intZeroIfNull(it.userVote);

            // Pressing the already-selected button withdraws the vote: a previous UPVOTE with vote
            // UPVOTE sends NO_VOTE, so a score of 10 becomes 9 and numVotes falls by one.
            if (prevVote == vote)
                vote = NO_VOTE;

            // The change is shown at once, before the server answers; the saved prev values let
            // the callbacks undo it.
            UserVote.updateTranscription(vote, prevVote, it);
            UserVote.setVoteSelected(vote, btnUpvote, btnDownvote, lblVoteScore);
            lblVoteScore.setText(Utilities.intToDescriptiveString(it.voteScore));

            User user = BrivovioApplication.getInstance().getUser_2();
            FretservAPI.getInstance()
                    .voteInstrumentTranscription(
                            user.getAuthToken(), it.instrumentTranscriptionID, vote,
                            new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    // A non-success HTTP status is routed into onFailure, so both
                                    // paths share the same message and rollback.
                                    if (!response.isSuccessful())
                                        onFailure(call, new Throwable());
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    Toast.makeText(
                                            context,
                                            context.getString(R.string.conn_err),
                                            Toast.LENGTH_LONG)
                                            .show();

                                    // Restores the values captured before the local change, then
                                    // redraws the label and buttons from them.
                                    it.voteScore = prevVoteScore;
                                    it.numVotes = prevNumVotes;
                                    it.userVote = prevVote;
                                    lblVoteScore.setText(Utilities.intToDescriptiveString(it.voteScore));
                                    setVoteSelected(prevVote, btnUpvote, btnDownvote, lblVoteScore);
                                }
                            });
        }
    }
}
