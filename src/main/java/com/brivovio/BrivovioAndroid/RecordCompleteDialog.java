/*
 * Shows a dialog that lets the user replay a just-recorded audio file before keeping or redoing
 * it. A single play button toggles between starting and pausing playback, and isRecordingPlaying
 * holds both the playback state and which icon is shown. The dialog hands itself to AudioPlayer
 * and implements the MediaPlayer prepared and completion callbacks. The first tap only requests
 * playback, onPrepared actually starts it, and onCompletion or dismiss stops it. The okay and redo
 * buttons are public and get no listeners in this class.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

public class RecordCompleteDialog extends Dialog
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    // Recording playback.
    private String audioFilePath;
    private boolean isRecordingPlaying;
    private ImageButton btnPlayRecording;
    /**
     * Built during field initialization with this dialog as its argument, so it already exists
     * when the constructor body binds the play button.
     */
    private AudioPlayer audioPlayer = new AudioPlayer(this);

    // Dialog buttons.
    public Button btnRecordingOkay;
    public Button btnRecordingRedo;

    public RecordCompleteDialog(@NonNull Context context, String audioFilePath) {
        super(context);

        // Store the recorded audio location.
        this.audioFilePath = audioFilePath;

        setContentView(R.layout.dialog_it_record_complete);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        btnPlayRecording = findViewById(R.id.it_record_complete_btn_play);
        btnRecordingOkay = findViewById(R.id.it_record_complete_btn_okay);
        btnRecordingRedo = findViewById(R.id.it_record_complete_btn_redo);
        isRecordingPlaying = false;

        //---------------------------------------------------------
        // BIND EVENT HANDLERS TO VIEWS
        //---------------------------------------------------------

        btnPlayRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRecordingPlaying) {
                    btnPlayRecording.setImageResource(R.drawable.btn_play);
                    audioPlayer.pause();
                    isRecordingPlaying = false;
                } else {
                    // On the first tap playerReady is still false, so playback is only requested
                    // here. The flag and pause icon are set later in onPrepared, which also sets
                    // playerReady so that later taps resume with start instead.
                    if (!audioPlayer.playerReady) {
                        audioPlayer.play(audioFilePath);
                    } else {
                        audioPlayer.start();
                        isRecordingPlaying = true;
                        btnPlayRecording.setImageResource(R.drawable.btn_pause);
                    }
                }
            }
        });
    }

    //---------------------------------------------------------
    // PLAYBACK HANDLERS
    //---------------------------------------------------------

    @Override
    public void dismiss() {
        // Playback is stopped and the player reset and released so that audio never continues
        // after the dialog closes.
        stopPlaying();
        audioPlayer.release();
        super.dismiss();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        audioPlayer.playerReady = true;
        audioPlayer.start();
        isRecordingPlaying = true;
        btnPlayRecording.setImageResource(R.drawable.btn_pause);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlaying();
    }

    public void stopPlaying() {
        // stop is called only while playing, but the flag and play icon are reset either way, so
        // calling this when already stopped just refreshes the icon.
        if (isRecordingPlaying) {
            audioPlayer.stop();
        }
        isRecordingPlaying = false;
        btnPlayRecording.setImageResource(R.drawable.btn_play);
    }
}
