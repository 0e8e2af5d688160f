/*
 * Holds the sheet-music part of a transcription record; InstrumentTranscriptionResponse copies
 * these fields into its model.
 */
package com.brivovio.BrivovioAndroid.responses;

/**
 * Serialized response for a SheetMusic object
 */
public class TranscribedSheetMusicResponse {
    public String title;
    public String artist;
    public String instrument;
    public String instrument_setting;
    public String genre;
    public String keysig;
    /**
     * tempo, timesig_beats and timesig_beat_value are passed together into MetronomeAttributes.
     */
    public Integer tempo;
    public Integer timesig_beats;
    public Integer timesig_beat_value;
    public String midi_file;
    public String sheet_music_file;
    public String hid;
    public String sheet_music_source;
    public String sheet_music_source_premium;
    public Integer views;
    public Integer vote_score;
    public Integer num_votes;
    public Integer num_comments;
    public Integer user_vote;
    public String instrument_tuning;
    public Integer capo;
}
