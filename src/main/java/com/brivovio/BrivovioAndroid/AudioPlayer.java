/*
 * Wraps one MediaPlayer to play recordings from a local path or a URL. The listener must handle
 * both preparation and completion, and it is attached to every player this class creates.
 * playerReady and currentAudioPath are the shared state. play either resumes the prepared source
 * or loads a new one asynchronously, and the control methods act only while playerReady is true.
 * This class itself only ever clears playerReady, and any failure resets the player to an
 * unprepared one.
 */
package com.brivovio.BrivovioAndroid;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;

import java.io.File;

public class AudioPlayer<T extends MediaPlayer.OnPreparedListener & MediaPlayer.OnCompletionListener> {
    MediaPlayer mediaPlayer;
    private final T listener;
    public String currentAudioPath;
    public boolean playerReady = false;

    public AudioPlayer(T listener) {
        this.listener = listener;
        createMediaPlayer();
    }

    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
    }

    public MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    public void play(String audioPath) {
        try {
            // With the same path and a prepared player, play just resumes; anything else resets
            // and loads the path, and playback then waits for the prepared callback.
            if (this.playerReady && currentAudioPath.equals(audioPath)) {
                this.start();
            } else {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioPath);
                currentAudioPath = audioPath;
                mediaPlayer.prepareAsync();
            }
        } catch (Exception ex) {
            this.resetPlayer();
        }
    }

    public void play(InstrumentTranscription instrumentTranscription) {
        // Prefers the local file while it still exists on disk, falls back to the remote path, and
        // does nothing when neither is usable.
        if (instrumentTranscription.localRecordingPath != null && new File(instrumentTranscription.localRecordingPath).exists()) {
            this.play(instrumentTranscription.localRecordingPath);
        } else if (instrumentTranscription.remoteRecordingPath != null) {
            this.play(instrumentTranscription.remoteRecordingPath);
        }
    }

    public void start() {
        try {
            if (playerReady) {
                mediaPlayer.start();
            }
        } catch (Exception ex) {
            this.resetPlayer();
        }

    }

    public void stop() {
        if (playerReady && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
            } catch (Exception ex) {
                this.resetPlayer();
            }
        }
    }

    public void pause() {
        if (playerReady && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception ex) {
                this.resetPlayer();
            }
        }
    }

    public void seekTo(Double scrubPositionSeconds) {
        try {
            // Seconds become milliseconds: 2.5 seeks to 2500.
            mediaPlayer.seekTo((int) (scrubPositionSeconds * 1000));
        } catch (Exception ex) {
            this.resetPlayer();
        }
    }

    public boolean isPlaying() {
        try {
            return (playerReady && mediaPlayer.isPlaying());
        } catch (Exception ex) {
            return false;
        }
    }

    public void resetPlayer() {
        // Only a ready player is torn down and replaced; an unready one keeps its player and loses
        // just its path and ready state.
        if (playerReady) {
            try {
                this.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ex) {
            }
            // A released player cannot play again, so the next play gets a new one.
            createMediaPlayer();
        }
        currentAudioPath = null;
        playerReady = false;
    }

    /**
     * For an AudioPlayer that is dropped: resets it and releases its media player, so it cannot
     * call back later.
     */
    public void release() {
        resetPlayer();
        mediaPlayer.release();
    }

    public double getCurrentScrubPositionSeconds() {
        if (!playerReady) {
            return 0.0;
        }
        // Position comes in milliseconds, so 1500 reports 1.5 seconds, while an unready player
        // reports 0.
        return ((double) mediaPlayer.getCurrentPosition())/1000;
    }
}
