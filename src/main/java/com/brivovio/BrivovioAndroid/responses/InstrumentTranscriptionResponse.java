/*
 * Turns a transcription record and its nested sheet-music details into an InstrumentTranscription
 * model. The status is derived from the error code and the finish date, and tempo and time
 * signature are bundled into MetronomeAttributes before the long positional constructor call.
 * toModel delegates so that list responses and notifications can convert it too.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.Utilities;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.MetronomeAttributes;

/**
 * Response for an InstrumentTranscription
 */
public class InstrumentTranscriptionResponse implements BrivovioResponse {

    public Integer id;
    public TranscribedSheetMusicResponse transcribed_sheet_music;
    public String user;
    public AvatarResponse avatar;
    public String input_audio;
    /**
     * getTranscriptionStatus reads null here as still transcribing.
     */
    public String processing_finish_date;
    /**
     * Any non-null value, even 0, marks the transcription as failed.
     */
    public Integer error;
    public Boolean is_public;
    public Boolean is_hidden;
    public Double recording_duration_s;
    public String collaborators;
    public Integer parent;

    /**
     * The error check comes first: a record with both an error and a finish date reports error,
     * and one with neither reports transcribing.
     */
    public InstrumentTranscription.Status getTranscriptionStatus() {
        if (error != null) {
            return InstrumentTranscription.Status.error;
        }
        else if (processing_finish_date == null) {
            return InstrumentTranscription.Status.transcribing;
        }
        else {
            return InstrumentTranscription.Status.transcribed;
        }
    }

    /**
     * Copies the three Integer fields unchanged, so transcribed_sheet_music must be non-null.
     */
    private MetronomeAttributes getMetronomeAttributes() {
        return new MetronomeAttributes(
                transcribed_sheet_music.tempo,
                transcribed_sheet_music.timesig_beats,
                transcribed_sheet_music.timesig_beat_value);
    }

    /**
     * Requires transcribed_sheet_music and avatar to be non-null. Both the local recording path
     * and the eleventh constructor argument are always null here. A transcribing item passes a
     * null processing_finish_date to the date parser.
     */
    public InstrumentTranscription toInstrumentTranscription() {
        String localRecordingPath = null;

        // The arguments are positional and many neighbours share a type (several Strings, several
        // Integers), so a swapped pair would still compile and silently misplace data; keep this
        // order matched to the constructor.
        return new InstrumentTranscription(
                getTranscriptionStatus(),
                transcribed_sheet_music.title,
                transcribed_sheet_music.artist,
                transcribed_sheet_music.instrument,
                transcribed_sheet_music.instrument_setting,
                transcribed_sheet_music.genre,
                is_public,
                is_hidden,
                transcribed_sheet_music.keysig,
                getMetronomeAttributes(),
                null,
                id,
                user,
                avatar.avatar_small,
                transcribed_sheet_music.views,
                transcribed_sheet_music.vote_score,
                transcribed_sheet_music.num_votes,
                transcribed_sheet_music.user_vote,
                transcribed_sheet_music.num_comments,
                localRecordingPath,
                input_audio,
                transcribed_sheet_music.hid,
                recording_duration_s,
                Utilities.dateFromISO8601String(processing_finish_date),
                parent,
                transcribed_sheet_music.instrument_tuning,
                transcribed_sheet_music.capo,
                transcribed_sheet_music.sheet_music_source,
                transcribed_sheet_music.sheet_music_source_premium,
                collaborators);
    }

    @Override
    public InstrumentTranscription toModel() {
        return toInstrumentTranscription();
    }
}
