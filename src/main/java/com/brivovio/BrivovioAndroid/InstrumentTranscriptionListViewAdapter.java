/*
 * Binds instrument transcriptions to swipeable list rows and plays one transcription at a time
 * through the single audioPlayer field. getView fills a row from the item at its position: the
 * avatar and name, a status line with a date or shorthand, the title, artist and instrument, a
 * collaboration marker, and a status icon whose tooltip explains the state. Taps on a row's
 * surface and on its delete button go to the ClickListener with that row's position. The play
 * button puts a new AudioPlayer, built with this adapter, in audioPlayer. The adapter's onPrepared
 * and onCompletion callbacks then start and reset whichever player is current. currentPlayButton
 * and currentPlayIndicator hold the playing row's views so resetAudioGUI can restore them.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.List;

// adapter populating a list view with instrument transcriptions
public class InstrumentTranscriptionListViewAdapter extends ArrayAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Callbacks the owner receives with the adapter position of the row that was tapped or whose
     * delete button was pressed.
     */
    public interface ClickListener {
        public void onItemClick(int position);
        public void onDeleteClick(int position);
    }

    private ClickListener clickListener;
    private Context mContext;
    private LayoutInflater mInflator;
    private List<InstrumentTranscription> listItems;
    /**
     * Play button and indicator of the row now playing; both are null when nothing is playing, and
     * resetAudioGUI nulls them after restoring their look.
     */
    private ImageButton currentPlayButton;
    private ImageView currentPlayIndicator;
    /**
     * Makes sure the error tooltip pops up by itself only for the first error row bound during
     * this adapter's lifetime; later error rows show it only when tapped.
     */
    private Boolean shownError = false;

    /**
     * Replaced with a fresh instance on every play tap, so onPrepared and onCompletion always act
     * on the latest player.
     */
    public AudioPlayer audioPlayer;

    /**
     * The layout resource passed to super is 0 because getView inflates its own row layout.
     */
    public InstrumentTranscriptionListViewAdapter(Context context, List<InstrumentTranscription> listItems, ClickListener clickListener) {
        super(context, 0, listItems);
        mContext = context;
        this.listItems = listItems;
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        audioPlayer = new AudioPlayer(this);
        this.clickListener = clickListener;
    }

    @Override
    public long getItemId(int pos) {
        // Row ids are just positions, so an id is only stable while the list order is unchanged.
        return pos;
    }

    @Override
    public Object getItem(int pos) {
        return listItems.get(pos);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    /**
     * Every bind resets all row content, listeners and animations, because a recycled convertView
     * still carries the previous item's state.
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        // reference to convertView
        View view = v;

        // inflate new view if one doesn't exist
        if (view == null) {
            view = mInflator.inflate(R.layout.list_item_instrument_transcription, parent, false);;
        }

        // Each view gets its own Animation instance, so the status spin and the play-button spin
        // can start and be cleared independently.
        final Animation statusSpin = AnimationUtils.loadAnimation(mContext, R.anim.spin);
        final Animation playButtonSpin = AnimationUtils.loadAnimation(mContext, R.anim.spin);

        // get views
        final CircleImageView avatar = (CircleImageView) view.findViewById(R.id.it_user_avatar);
        TextView userInfo = (TextView) view.findViewById(R.id.it_userinfo);
        final ImageView collaborateIndicator = (ImageView) view.findViewById(R.id.it_collaborate_indicator);
        final ImageButton playRecordButton = (ImageButton) view.findViewById(R.id.my_its_play_record);
        // Focusable buttons inside a list row would take focus from the row, so the status and
        // play buttons are made non-focusable.
        playRecordButton.setFocusable(false);
        final ImageView playRecordIndicator = (ImageView) view.findViewById(R.id.my_transcriptions_btn_play);
        TextView title = (TextView) view.findViewById(R.id.it_title);
        TextView artist = (TextView) view.findViewById(R.id.it_artist);
        TextView instrument = (TextView) view.findViewById(R.id.it_instrument);
        final ImageButton status = (ImageButton) view.findViewById(R.id.it_status);
        status.setFocusable(false);
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.it_delete_button);

        // populate views from data
        final InstrumentTranscription item = (InstrumentTranscription) getItem(position);

        // A recycled row may still have an avatar load pending for its old item; cancelling it
        // stops the old image from landing on the new item.
        Picasso.with(mContext).cancelRequest(avatar);

        final UserAvatarManager avatarManager = new UserAvatarManager(mContext, avatar);

        String userNameString = "";

        // avatar and username
        if (item.status != InstrumentTranscription.Status.transcribed) {
            User user = BrivovioApplication.getInstance().getUser_2();
            if (user != null) {
                avatarManager.loadAvatar(user.getUsername(), user.getAvatarSmallImageLink());
                userNameString = item.username + mContext.getString(R.string.dot_separator);
            }
        } else {
            if (item.username != null) {
                avatarManager.loadAvatar(item.username, item.avatarLink);
                userNameString = item.username + mContext.getString(R.string.dot_separator);
            } else {
                avatar.setImageResource(avatarManager.getPlaceholderImage());
            }
        }

        // user and status date
        String statusDateString = "";
        // The status line joins the name prefix and a status part. For example, a transcribed item
        // with a finish date shows the name, the dot separator and the short date. Without a
        // finish date it shows the error shorthand instead.
        switch (item.status) {
            case awaitingTranscription:
                statusDateString = userNameString + mContext.getString(R.string.awaiting_transcription_shorthand);
                break;
            case transcribing:
                statusDateString = userNameString + mContext.getString(R.string.transcribing_shorthand);
                break;
            case transcribed:
                if (item.processingFinished != null) {
                    statusDateString = userNameString + Utilities.dateToShortDescriptiveString(item.processingFinished);
                } else {
                    statusDateString = userNameString + mContext.getString(R.string.error_shorthand);
                }
                break;
            case error:
            default:
                statusDateString = userNameString + mContext.getString(R.string.error_shorthand);
                break;
        }
        userInfo.setText(statusDateString);

        title.setText(item.title);
        artist.setText(item.artist);

        instrument.setText(item.getInstrumentDisplay());

        // collaborate indicator
        if (item.parentInstrumentTranscriptionID != null) {
            collaborateIndicator.setVisibility(View.VISIBLE);
        } else {
            collaborateIndicator.setVisibility(View.INVISIBLE);
        }

        // status
        switch (item.status) {
            case awaitingTranscription:
                status.setImageResource(R.drawable.awaitingserversend);
                break;
            case transcribing:
                status.setImageResource(R.drawable.servertranscribing);
                status.startAnimation(statusSpin);
                break;
            case transcribed:
                status.setImageResource(R.drawable.donetranscribing);
                break;
            case error:
                status.setImageResource(R.drawable.errortranscribing);

                // The flag is set before the tooltip is built, so rebinding the same error row
                // while scrolling does not show it again.
                if (!shownError) {
                    shownError = true;
                    new SimpleTooltip.Builder(mContext)
                            .anchorView(status)
                            .text(mContext.getString(R.string.status_error))
                            .arrowDirection(ArrowDrawable.BOTTOM)
                            .dismissOnOutsideTouch(true)
                            .dismissOnInsideTouch(true)
                            .gravity(Gravity.TOP)
                            .contentView(R.layout.tooltip_custom, R.id.tv_text)
                            .animated(true)
                            .transparentOverlay(false)
                            .build()
                            .show();
                }
                break;
        }

        // Clears the spin that a recycled row may keep from an earlier transcribing item; only
        // transcribing rows keep spinning.
        if (item.status != InstrumentTranscription.Status.transcribing) {
            status.clearAnimation();
        }

        //set OnClickListener
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text = "";
                switch (item.status) {
                    case awaitingTranscription:
                        text = mContext.getString(R.string.status_awaiting_transcription);
                        break;
                    case transcribing:
                        text = mContext.getString(R.string.status_transcribing);
                        break;
                    case transcribed:
                        text = mContext.getString(R.string.status_transcribed);
                        break;
                    case error:
                        text = mContext.getString(R.string.status_error);
                        break;
                }

                new SimpleTooltip.Builder(mContext)
                        .anchorView(status)
                        .text(text)
                        .arrowDirection(ArrowDrawable.BOTTOM)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .gravity(Gravity.TOP)
                        .contentView(R.layout.tooltip_custom, R.id.tv_text)
                        .animated(true)
                        .transparentOverlay(false)
                        .build()
                        .show();
            }
        });

        // list item click listener
        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.it_item);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // The click goes on the swipe layout's surface view, so taps on the pulled-out delete area
        // do not count as row taps.
        swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });

        // delete button click listener
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onDeleteClick(position);
            }
        });

        // play button click listener
        final InstrumentTranscriptionListViewAdapter adapter = this;
        playRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // tapping the currently playing item stops playback
                if(v == currentPlayButton) {
                    resetAudioGUI();
                    audioPlayer.resetPlayer();
                    return;
                }
                else if (audioPlayer.playerReady && audioPlayer.isPlaying()) {
                    resetAudioGUI();
                    audioPlayer.resetPlayer();
                }

                InstrumentTranscription item = listItems.get(position);
                // The previous media player is released, so it cannot call back later.
                audioPlayer.getMediaPlayer().release();
                audioPlayer = new AudioPlayer(adapter);
                audioPlayer.play(item);

                playRecordButton.startAnimation(playButtonSpin);
                playRecordIndicator.setImageResource(R.drawable.stopbtn);

                // resetAudioGUI runs after this row's spin and stop icon are set but before the
                // fields are reassigned. At this point it restores the previously playing row, if
                // any. Calling it after the reassignment would clear this row's new state.
                resetAudioGUI();
                currentPlayButton = playRecordButton;
                currentPlayIndicator = playRecordIndicator;
            }
        });

        return view;
    }

    /**
     * Restores the playing row's button and indicator to the idle play look and forgets them; safe
     * to call when nothing is playing.
     */
    public void resetAudioGUI() {
        if (currentPlayButton != null) {
            currentPlayButton.clearAnimation();
            currentPlayButton = null;
        }

        if (currentPlayIndicator != null) {
            currentPlayIndicator.setImageResource(R.drawable.playbtn);
            currentPlayIndicator = null;
        }
    }

    //implement MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        audioPlayer.playerReady = true;
        audioPlayer.start();
    }

    //implement MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        resetAudioGUI();
        audioPlayer.resetPlayer();
    }
}
