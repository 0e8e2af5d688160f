package com.brivovio.BrivovioAndroid.models;

import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.Utilities;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * equals and hashCode use instrumentTranscriptionID, but ordering uses processingFinished. So
 * compareTo can return 0 for unequal objects, and sorted sets or maps using this order treat them
 * as one. mAttributes must stay Serializable, because it is held as a field here.
 */
public class InstrumentTranscription implements Serializable, Cloneable, Comparable<InstrumentTranscription> {

    public static final String SERIALIZE_KEY = "instrumentTranscription";

    public enum Status {
        awaitingTranscription,
        transcribing,
        transcribed,
        error
    }

    public static final String FIREBASE_CONTENT_TYPE = "instrument_transcription";

    public Integer instrumentTranscriptionID;
    public String username;

    public Status status;
    public String title;
    public String artist;
    public String instrument; // No spaces, all lowercase
    public String instrumentSetting; // No spaces, all lowercase
    public String genre;
    public Boolean isPublic; // If this is publicly visible or not
    public Boolean isHidden; // If hidden by the user
    public String keySig;
    public MetronomeAttributes mAttributes;
    public Integer quantizationLevel;
    public String localRecordingPath;
    public String remoteRecordingPath;
    public String transcribedSheetMusicHID;
    public String sheetMusicSource;
    public String premiumSheetMusicSource;
    public Double recordingDuration;


    public String avatarLink;
    public Integer parentInstrumentTranscriptionID; // The ID of the parent instrumentTranscription
    public String collaborators;

    public Integer views;
    public Integer voteScore;
    public Integer numVotes;
    public Integer userVote;
    public Integer numComments;

    // The date that processing finished
    public Date processingFinished;

    // Guitar based properties
    public String instrumentTuning;
    public Integer capo;

    /**
     * This is the full constructor. The convenience constructors below pass isPublic true,
     * isHidden false and 0 for views, voteScore, numVotes, userVote and numComments. They pass
     * null for every other field they don't take.
     */
    public InstrumentTranscription(
            Status status,
            String title,
            String artist,
            String instrument,
            String instrumentSetting,
            String genre,
            Boolean isPublic,
            Boolean isHidden,
            String keySig,
            MetronomeAttributes mAttributes,
            Integer quantizationLevel,
            Integer instrumentTranscriptionID,
            String username,
            String avatarLink,
            Integer views,
            Integer voteScore,
            Integer numVotes,
            Integer userVote,
            Integer numComments,
            String localRecordingPath,
            String remoteRecordingPath,
            String transcribedSheetMusicHID,
            Double recordingDuration,
            Date processingFinished,
            Integer parentInstrumentTranscriptionID,
            String instrumentTuning,
            Integer capo,
            String sheetMusicSource,
            String premiumSheetMusicSource,
            String collaborators) {

        this.status = status;
        this.title = title;
        this.artist = artist;
        this.instrument = instrument;
        this.instrumentSetting = instrumentSetting;
        this.genre = genre;
        this.isPublic = isPublic;
        this.isHidden = isHidden;
        this.keySig = keySig;
        this.mAttributes = mAttributes;
        this.quantizationLevel = quantizationLevel;
        this.instrumentTranscriptionID = instrumentTranscriptionID;
        this.username = username;
        this.avatarLink = avatarLink;
        this.views = views;
        this.voteScore = voteScore;
        this.numVotes = numVotes;
        this.userVote = userVote;
        this.numComments = numComments;
        this.localRecordingPath = localRecordingPath;
        this.remoteRecordingPath = remoteRecordingPath;
        this.transcribedSheetMusicHID = transcribedSheetMusicHID;
        this.recordingDuration = recordingDuration;
        this.processingFinished = processingFinished;
        this.parentInstrumentTranscriptionID = parentInstrumentTranscriptionID;
        this.instrumentTuning = instrumentTuning;
        this.capo = capo;
        this.sheetMusicSource = sheetMusicSource;
        this.premiumSheetMusicSource = premiumSheetMusicSource;
        this.collaborators = collaborators;

    }

    // Basic constructor, only for setting the status
    public InstrumentTranscription(Status status) {
        this(
                status, // status
                null, // title
                null, // artist
                null, // instrument
                null, // instrumentSetting
                null, // genre
                true, // isPublic
                false, // isHidden
                null, // keySig
                null, // mAttributes
                null, // quantizationLevel
                null, // instrumentTranscriptionID
                null, // username
                null, // avatarLink
                0, // views
                0, // voteScore
                0, // numVotes
                0, // userVote
                0, // numComments
                null, // localRecordingPath
                null, // remoteRecordingPath
                null, // transcribedSheetMusicHID
                null, // recordingDuration
                null, // processingFinished
                null, // parentInstrumentTranscriptionID
                null, // instrumentTuning
                null, // capo
                null, // sheetMusicSource
                null, // premiumSheetMusicSource
                null); // collaborators
    }

    // Sets the status and localRecordingPath
    public InstrumentTranscription(Status status, String localRecordingPath) {
        this(
                status, // status
                null, // title
                null, // artist
                null, // instrument
                null, // instrumentSetting
                null, // genre
                true, // isPublic
                false, // isHidden
                null, // keySig
                null, // mAttributes
                null, // quantizationLevel
                null, // instrumentTranscriptionID
                null, // username
                null, // avatarLink
                0, // views
                0, // voteScore
                0, // numVotes
                0, // userVote
                0, // numComments
                localRecordingPath, // localRecordingPath
                null, // remoteRecordingPath
                null, // transcribedSheetMusicHID
                null, // recordingDuration
                null, // processingFinished
                null, // parentInstrumentTranscriptionID
                null, // instrumentTuning
                null, // capo
                null, // sheetMusicSource
                null, // premiumSheetMusicSource
                null); // collaborators
    }

    // Basic constructor, only for setting the underlying instrumentTranscriptionID
    public InstrumentTranscription(Integer instrumentTranscriptionID) {
        // Unlike the other convenience constructors, this one leaves status null.
        this(
                null, // status
                null, // title
                null, // artist
                null, // instrument
                null, // instrumentSetting
                null, // genre
                true, // isPublic
                false, // isHidden
                null, // keySig
                null, // mAttributes
                null, // quantizationLevel
                instrumentTranscriptionID, // instrumentTranscriptionID
                null, // username
                null, // avatarLink
                0, // views
                0, // voteScore
                0, // numVotes
                0, // userVote
                0, // numComments
                null, // localRecordingPath
                null, // remoteRecordingPath
                null, // transcribedSheetMusicHID
                null, // recordingDuration
                null, // processingFinished
                null, // parentInstrumentTranscriptionID
                null, // instrumentTuning
                null, // capo
                null, // sheetMusicSource
                null, // premiumSheetMusicSource
                null); // collaborators
    }

    // Sets the descriptive fields and the parent transcription
    public InstrumentTranscription(
            Status status,
            String title,
            String artist,
            String instrument,
            String instrumentSetting,
            String genre,
            Integer parentInstrumentTranscriptionID) {
        this(
                status, // status
                title, // title
                artist, // artist
                instrument, // instrument
                instrumentSetting, // instrumentSetting
                genre, // genre
                true, // isPublic
                false, // isHidden
                null, // keySig
                null, // mAttributes
                null, // quantizationLevel
                null, // instrumentTranscriptionID
                null, // username
                null, // avatarLink
                0, // views
                0, // voteScore
                0, // numVotes
                0, // userVote
                0, // numComments
                null, // localRecordingPath
                null, // remoteRecordingPath
                null, // transcribedSheetMusicHID
                null, // recordingDuration
                null, // processingFinished
                parentInstrumentTranscriptionID, // parentInstrumentTranscriptionID
                null, // instrumentTuning
                null, // capo
                null, // sheetMusicSource
                null, // premiumSheetMusicSource
                null); // collaborators
    }

    // Like the one above, plus the guitar based instrumentTuning and capo
    public InstrumentTranscription(
            Status status,
            String title,
            String artist,
            String instrument,
            String instrumentSetting,
            String genre,
            Integer parentInstrumentTranscriptionID,
            String instrumentTuning,
            Integer capo) {
        this(
                status, // status
                title, // title
                artist, // artist
                instrument, // instrument
                instrumentSetting, // instrumentSetting
                genre, // genre
                true, // isPublic
                false, // isHidden
                null, // keySig
                null, // mAttributes
                null, // quantizationLevel
                null, // instrumentTranscriptionID
                null, // username
                null, // avatarLink
                0, // views
                0, // voteScore
                0, // numVotes
                0, // userVote
                0, // numComments
                null, // localRecordingPath
                null, // remoteRecordingPath
                null, // transcribedSheetMusicHID
                null, // recordingDuration
                null, // processingFinished
                parentInstrumentTranscriptionID, // parentInstrumentTranscriptionID
                instrumentTuning, // instrumentTuning
                capo, // capo
                null, // sheetMusicSource
                null, // premiumSheetMusicSource
                null); // collaborators
    }

    @Override
    public String toString() {
        // A null title or artist prints as the text null, e.g. "null" by null.
        return "\"" + title + "\" by " + artist;
    }

    // Equality is purely based on the underlying instrumentTranscriptionID
    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof InstrumentTranscription))
            return false;

        final InstrumentTranscription that = (InstrumentTranscription) o;
        // Two transcriptions whose IDs are both null, such as ones built without an ID, are equal
        // to each other.
        return Objects.equals(this.instrumentTranscriptionID, that.instrumentTranscriptionID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instrumentTranscriptionID);
    }

    /**
     * Builds a title such as "Riff " followed by today's date as dd-MM-yyyy. The date uses the
     * device's default time zone. Matching on instrument ignores case, and any instrument other
     * than vocals or guitar, or a null one, gives "Song Idea".
     */
    public String generateTitle() {
        StringBuilder name = new StringBuilder();
        String titlePrefix = "Song Idea";
        // The prefix depends on the instrument
        if (instrument != null) {
            String instrumentLowered = instrument.toLowerCase();
            switch(instrumentLowered) {
                case "vocals":
                    titlePrefix = "Melody";
                    break;
                case "guitar":
                    titlePrefix = "Riff";
                    break;
            }
        }

        name.append(titlePrefix).append(" ");

        Calendar cal = Calendar.getInstance();
        // Day and month are zero-padded to two digits and the year has four, separated by dashes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        name.append(sdf.format(cal.getTime()));

        return name.toString();
    }

    /** Comparison of two Instrument Transcriptions is purely based on their processingFinished datetime.
     A null Date sorts to the right of non-null ones; two nulls compare as equal.

     @param o an instance of InstrumentTranscription to compare against (this)
     @return An integer value representing if left, this object is further back than, further forward
        or even with right, o
     */
    @Override
    public int compareTo(InstrumentTranscription o) {
        // o must be non-null. Non-null dates sort ascending, oldest first.
        if (this.processingFinished == null) {
            if (o.processingFinished == null) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else if (o.processingFinished == null) {
            return -1;
        }
        else {
            return this.processingFinished.compareTo(o.processingFinished);
        }
    }

    /**
     * Falls back to "Me" when no user is loaded or the username is empty.
     */
    public String generateArtist() {
        String artist = "Me";
        User user = BrivovioApplication.getInstance().getUser_2();
        if (user != null && !user.getUsername().isEmpty()) {
            artist = user.getUsername();
        }
        return artist;
    }

    public void setInstrumentFromName(String name) {
        // For example, "Electric Guitar" becomes "electric_guitar", keeping the no-spaces
        // lowercase form the field requires. Only the space character is replaced; tabs and other
        // whitespace stay.
        instrument = name.replaceAll(" ", "_").toLowerCase();
    }

    public void setInstrumentSettingFromName(String name) {
        instrumentSetting = name.replaceAll(" ", "_").toLowerCase();
    }

    /**
     * Needs both instrument and instrumentSetting to be non-null; either one null throws
     * NullPointerException.
     */
    public String getInstrumentDisplay() {
        return instrumentKeyToName() + " (" + instrumentSettingKeyToName() + ")";
    }

    public String instrumentKeyToName() {
        // This reverses setInstrumentFromName only up to case: "electric_guitar" is passed as
        // "electric guitar" to Utilities.toDisplayCase. A name that contained its own underscore
        // comes back with a space instead.
        return Utilities.toDisplayCase(instrument.replaceAll("_", " "));
    }

    public String instrumentSettingKeyToName() {
        return Utilities.toDisplayCase(instrumentSetting.replaceAll("_", " "));
    }

    /**
     * For example, instrument "brass" with setting "Trumpet" gives "trumpet", while instrument
     * "Guitar" gives "guitar". instrument must be non-null, and instrumentSetting must also be
     * non-null for brass and woodwind.
     */
    public String getInstrumentKey() {
        // Brass and woodwind are keyed by their setting instead of the instrument
        String instrumentLower = instrument.toLowerCase();
        if (instrumentLower.equals("brass") || instrumentLower.equals("woodwind")) {
            return instrumentSetting.toLowerCase();
        } else {
            return instrumentLower;
        }
    }


}
