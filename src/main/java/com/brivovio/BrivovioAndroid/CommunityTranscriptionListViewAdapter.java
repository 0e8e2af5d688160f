/*
 * Binds a list of InstrumentTranscription items to reusable CommunityTranscription rows, so each
 * row can open a detail screen or play its recording through one shared AudioPlayer. getView fills
 * a row and sets its click handlers. A play click replaces the AudioPlayer, starts playback, and
 * marks that row as current with a spin animation and a stop icon. The adapter is the player's
 * prepared and completion listener: onPrepared starts playback and onCompletion clears the current
 * row. currentPlayButton and currentPlayIndicator record the one row that is playing, and
 * resetAudioGUI restores it.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.views.CommunityTranscription;

import java.util.List;

public class  CommunityTranscriptionListViewAdapter extends ArrayAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

    private LayoutInflater mInflator;
    protected List<InstrumentTranscription> listItems;
    public AudioPlayer audioPlayer;
    private ImageButton currentPlayButton;
    private ImageView currentPlayIndicator;

    /**
     * Request code passed to startActivityForResult when the detail screen opens; the host
     * Activity receives it back in its result callback.
     */
    private final static int REQUEST_DETAIL_UPDATES = 1;

    // The Activity is kept so the detail screen can be started for a result
    protected Activity mActivity;

    public CommunityTranscriptionListViewAdapter(Activity activity, List<InstrumentTranscription> listItems) {
        super(activity, 0, listItems);
        this.mActivity = activity;
        this.listItems = listItems;
        mInflator = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
        // The adapter is handed to every AudioPlayer it creates, and it implements the MediaPlayer
        // prepared and completion listeners.
        audioPlayer = new AudioPlayer(this);
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int i) {
        return listItems.get(i);
    }

    public long getItemId(int i) {
        // Positions double as IDs, so an ID stays tied to an item only while the list is
        // unchanged.
        return i;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        View rowView;

        // Rows are recycled: a null view means a fresh inflate, otherwise the old row is rebound,
        // so its contents and listeners are all set again below.
        if (view == null) {
            rowView = mInflator
                    .inflate(R.layout.list_item_community_transcription, viewGroup, false);

        } else {
            rowView = view;

        }

        CommunityTranscription communityTranscription = (CommunityTranscription) rowView.findViewById(R.id.list_item_community_transcription);
        // Populate the view with data from the current transcription
        communityTranscription.setViews((InstrumentTranscription) getItem(position));
        // Listeners are set again on every bind because a recycled row still holds the handlers,
        // and therefore the position, of the item it showed before.
        setOnClicks(position, communityTranscription);

        return rowView;
    }

    /**
     * Set onClick handlers.
     */
    public void setOnClicks(final int position, final CommunityTranscription communityTranscription) {

        // When a list item is clicked, its detail screen is opened
        communityTranscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onListItemClick(position);
            }
        });

        communityTranscription.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayButtonClick(view, position, communityTranscription);
            }
        });

    }

    /**
     * Reset the audio GUI programmatically by resetting any view that registered
     * as the one that called the audio player.
     */
    public void resetAudioGUI() {

        // Both fields are nulled, so a later click on that same button is no longer treated as a
        // stop.
        if (currentPlayButton != null) {
            currentPlayButton.clearAnimation();
            currentPlayButton = null;
        }
        if (currentPlayIndicator != null) {
            currentPlayIndicator.setImageResource(R.drawable.playbtn);
            currentPlayIndicator = null;
        }

    }

    /* Audio player listeners begin */

    public void onPrepared(MediaPlayer player) {
        try {
            // The ready flag is set before starting because onPlayButtonClick checks playerReady
            // before it asks isPlaying.
            audioPlayer.playerReady = true;
            audioPlayer.start();
        } catch (Exception e) {

        }
    }

    public void onCompletion(MediaPlayer player) {
        // When a track ends, the row returns to its play icon and the player is reset, so the next
        // click on that row starts playback again instead of stopping it.
        resetAudioGUI();
        audioPlayer.resetPlayer();
    }

    /* Audio player listeners end */

    public void onListItemClick(int position) {
        // When offline, Connection.isNetworkAvailable shows a toast. Only items whose status is
        // transcribed open the detail screen; for other items the click does nothing.
        if (Connection.isNetworkAvailable(this.mActivity)) {
            if (listItems.isEmpty())
                return;
            // Get this list item
            final InstrumentTranscription it = listItems.get(position);
            if (it.status == InstrumentTranscription.Status.transcribed) {
                final Intent intent = new Intent(this.mActivity, InstrumentTranscriptionDetailActivity.class);
                intent.putExtra(InstrumentTranscription.SERIALIZE_KEY, it);
                intent.putExtra("position", position);
                // Playback stops before the new screen opens, so the audio does not keep running
                // behind the detail screen.
                resetAudioGUI();
                audioPlayer.resetPlayer();
                mActivity.startActivityForResult(intent, REQUEST_DETAIL_UPDATES);
            }
        }
    }

    public void onPlayButtonClick(View view, int position, CommunityTranscription communityTranscription) {

        // A click on the button that is already playing acts as stop. Example: tap row 3 to start,
        // then tap row 3 again to stop. Tap row 5 while row 3 plays, and row 3 stops while row 5
        // starts.
        if (view == currentPlayButton) {
            resetAudioGUI();
            audioPlayer.resetPlayer();
        } else {
            if (audioPlayer.playerReady && audioPlayer.isPlaying()) {
                resetAudioGUI();
                audioPlayer.resetPlayer();
            }
            if (listItems.isEmpty())
                return ;

            // Each play gets a fresh AudioPlayer. The previous one was reset above only if it was
            // prepared and playing; its media player is released, so it cannot call back later.
            audioPlayer.getMediaPlayer().release();
            audioPlayer = new AudioPlayer(this);
            final InstrumentTranscription it = listItems.get(position);
            audioPlayer.play(it);
            ImageButton playBtn = communityTranscription.playButton;
            ImageView playIndicator = communityTranscription.playIndicator;
            Animation rotation = AnimationUtils.loadAnimation(mActivity, R.anim.spin);
            playBtn.startAnimation(rotation);
            playIndicator.setImageResource(R.drawable.stopbtn);

            // This runs after the new row is styled but before its views are recorded, so it
            // clears the previous row's spin and icon and leaves the new row alone.
            resetAudioGUI();
            currentPlayButton = playBtn;
            currentPlayIndicator = playIndicator;
        }
    }
}
