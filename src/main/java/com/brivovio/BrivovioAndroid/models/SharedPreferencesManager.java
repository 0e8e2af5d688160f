/*
 * A lazily created singleton that gives typed reads and writes of settings keyed by the Key enum.
 * Each single put or remove opens an editor through doEdit, writes, then commits it synchronously
 * through doCommit. Between edit() and commit(), the bulk flag makes those helpers share one
 * editor, so every change lands in one commit. Reads always go to mPref, so values written during
 * a bulk edit are not visible until commit(). The user and the transcription list live in their
 * own preference files as JSON and are written with apply(), outside the bulk editor.
 */
package com.brivovio.BrivovioAndroid.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Typed access to the brivovio_settings preferences file, plus separate files for the user and
 * the cached transcription list. Single-value writes commit synchronously unless a bulk edit is
 * open.
 */
public class SharedPreferencesManager {

    /**
     * The name strings are the stored keys. Renaming a constant keeps old data readable, but
     * changing its string makes earlier stored values unreachable.
     */
    public enum Key {
        HAS_SEEN_ONBOARDING_SLIDES("hasSeenOnboardingSlides"),
        HIDE_RECORDING_TUTORIAL_KEY("hideRecordingTutorial"),
        HAS_PROVIDED_APP_FEEDBACK_KEY("hasProvidedAppFeedback"),
        HAS_SEEN_TAB_DISCLAIMER("hasSeenTabDisclaimer"),
        HAS_SEEN_COLLABORATE_TUTORIAL("hasSeenCollaborateTutorial"),
        HAS_SEEN_TRANSCRIBE_TOOLTIP("hasSeenTranscribeTooltip"),
        HAS_SEEN_BANDS_TOOLTIP("hasSeenBandsTooltip"),
        NUM_APP_FEEDBACK_PROMPTS_KEY("numAppFeedbackPrompts"),
        LAST_APP_FEEDBACK_PROMPT_KEY("lastAppFeedbackPrompt"),
        STATS_NUM_LOGINS_KEY("statsNumLogins"),
        STATS_NUM_TRANSCRIPTIONS_KEY("statsNumTranscriptions"),
        /**
         * This key and INSTRUMENT_TRANSCRIPTIONS are used only in their own files, not in
         * brivovio_settings.
         */
        USER_STORE("user"),
        INSTRUMENT_TRANSCRIPTIONS("its"),
        PROFANITY_FILTER_ON("profanityListOn"),
        DEFAULT_PREMIUM_SHEET_MUSIC("defaultPremiumSheetMusic"),
        DEFAULT_STAFF_SELECTION("defaultStaffSelection");

        private String name;
        Key(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    private static final String SETTINGS_NAME = "brivovio_settings";
    private static final String USER_SETTINGS_NAME = "UserInfo";
    private static final String TRANSCRIPTIONS_SETTINGS_NAME = "InstrumentTranscriptionList";
    /**
     * Created on the first getInstance call and then kept for the process.
     */
    private static SharedPreferencesManager spm;

    protected SharedPreferencesManager() {
    }

    public static SharedPreferencesManager getInstance() {
        if(spm == null) {
            spm = new SharedPreferencesManager();
        }
        return spm;
    }

    /**
     * True from edit() until commit(). While it is set, doEdit and doCommit leave mEditor alone so
     * writes accumulate.
     */
    private boolean mBulkUpdate = false;
    /**
     * Null whenever no edit is in progress.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * This is initialised when the singleton is built. So BrivovioApplication.getInstance() must
     * already be set up by the first getInstance() call.
     */
    private SharedPreferences mPref = BrivovioApplication.getInstance().getApplicationContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);


    /**
     * Outside a bulk edit, each put opens a fresh editor and commits it at once, blocking until
     * the write is done.
     */
    public void put(Key key, String val) {
        doEdit();
        mEditor.putString(key.getName(), val);
        doCommit();
    }

    public void put(Key key, int val) {
        doEdit();
        mEditor.putInt(key.getName(), val);
        doCommit();
    }

    // Increments an int value with a key
    public void incrementInt(Key key) {
        // A missing key reads as 0, so the first call stores 1. getInt reads committed values
        // only, so inside a bulk edit every increment starts from the last committed value.
        put(key, getInt(key, 0) + 1);
    }

    public void put(Key key, boolean val) {
        doEdit();
        mEditor.putBoolean(key.getName(), val);
        doCommit();
    }

    public void put(Key key, float val) {
        doEdit();
        mEditor.putFloat(key.getName(), val);
        doCommit();
    }

    //no putDouble, so we stuff it in a string
    public void put(Key key, double val) {
        doEdit();
        // Stored as its decimal text, so 1.5 becomes "1.5", and getDouble parses it back.
        mEditor.putString(key.getName(),String.valueOf(val));
        doCommit();
    }

    public void put(Key key, long val) {
        doEdit();
        mEditor.putLong(key.getName(), val);
        doCommit();
    }

    public void put(User user) {
        // Goes to the separate UserInfo file with its own editor and apply(), so it ignores any
        // open bulk edit and returns before the disk write.
        SharedPreferences userStore = BrivovioApplication.getInstance().getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userStore.edit();
        editor.putString(Key.USER_STORE.getName(), user.serialize());
        editor.apply();
    }

    public void put(List<InstrumentTranscription> its) {
        SharedPreferences instrumentTranscriptionStore = BrivovioApplication.getInstance().getSharedPreferences(TRANSCRIPTIONS_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = instrumentTranscriptionStore.edit();
        // Dates are written in the MEDIUM date format. getInstrumentTranscriptions must build Gson
        // the same way, or the stored dates will not parse back.
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.MEDIUM).create();
        String json = gson.toJson(its);
        // The whole list is stored as one JSON string under one key, replacing any earlier list.
        editor.putString(Key.INSTRUMENT_TRANSCRIPTIONS.getName(), json);
        editor.apply();
    }

    public String getString(Key key, String defVal) {
        return mPref.getString(key.getName(), defVal);
    }

    public String getString(Key key) {
        return mPref.getString(key.getName(), null);
    }

    public int getInt(Key key) {
        return mPref.getInt(key.getName(), 0);
    }

    public int getInt(Key key, int defVal) {
        return mPref.getInt(key.getName(), defVal);
    }

    public long getLong(Key key) {
        return mPref.getLong(key.getName(), 0);
    }

    public long getLong(Key key, long defVal) {
        return mPref.getLong(key.getName(), defVal);
    }

    public float getFloat(Key key) {
        return mPref.getFloat(key.getName(), 0);
    }

    public float getFloat(Key key, float defVal) {
        return mPref.getFloat(key.getName(), defVal);
    }

    public double getDouble(Key key) {
        return getDouble(key,0);
    }

    public double getDouble(Key key, double defVal) {
        try {
            // The default is passed as text, so a missing key parses back to defVal. A stored
            // string that is not a number raises NumberFormatException and also yields defVal.
            return Double.valueOf(mPref.getString(key.getName(),String.valueOf(defVal)));
        } catch (NumberFormatException nfe) {
            return defVal;
        }
    }

    public boolean getBoolean(Key key, boolean defVal) {
        return mPref.getBoolean(key.getName(), defVal);
    }

    public boolean getBoolean(Key key) {
        return mPref.getBoolean(key.getName(), false);
    }

    public User getUser() {
        SharedPreferences userStore = BrivovioApplication.getInstance().getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        // When no user is stored, an empty string is passed to User.deserialize.
        String json = userStore.getString(Key.USER_STORE.getName(), "");
        return User.deserialize(json);
    }

    // Note that this only really has 1 key in it
    public ArrayList<InstrumentTranscription> getInstrumentTranscriptions() {
        SharedPreferences instrumentTranscriptionStore = BrivovioApplication.getInstance().getSharedPreferences(TRANSCRIPTIONS_SETTINGS_NAME, Context.MODE_PRIVATE);
        // Defaults to "[]", so with nothing stored the result is an empty list.
        String json = instrumentTranscriptionStore.getString(Key.INSTRUMENT_TRANSCRIPTIONS.getName(), "[]");
        InstrumentTranscription[] instrumentTranscriptionsArray = new GsonBuilder().setDateFormat(DateFormat.MEDIUM).create().fromJson(json, InstrumentTranscription[].class);
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can add and
        // remove items.
        return new ArrayList<>(Arrays.asList(instrumentTranscriptionsArray));
    }

    // Removes the stored user
    public void wipeUser() {
        // Only the UserInfo file is touched, and apply() makes the removal asynchronous.
        SharedPreferences userStore = BrivovioApplication.getInstance().getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userStore.edit();
        editor.remove(Key.USER_STORE.getName());
        editor.apply();
    }

    /**
     * Every key given is removed in one commit. Inside a bulk edit, the removals join the pending
     * changes instead.
     */
    public void remove(Key... keys) {
        doEdit();
        for (Key k:keys)
            mEditor.remove(k.getName());
        doCommit();
    }

    /**
     * This only empties brivovio_settings. The stored user and the transcription list stay.
     */
    public void clear() {
        // An editor's clear runs before that editor's puts on commit, so values put within the
        // same bulk edit survive it.
        doEdit();
        mEditor.clear();
        doCommit();
    }

    /**
     * Starts a bulk edit with a new editor, replacing any uncommitted one, and must be paired with
     * commit().
     */
    public void edit() {
        mBulkUpdate = true;
        mEditor = mPref.edit();
    }

    /**
     * Must follow edit(). Without one, mEditor is null and this throws NullPointerException.
     */
    public void commit() {
        mBulkUpdate = false;
        mEditor.commit();
        mEditor = null;
    }

    private void doEdit() {
        // Reuses an existing editor, so writes are never split across two editors.
        if (!mBulkUpdate && mEditor == null) {
            mEditor = mPref.edit();
        }
    }

    private void doCommit() {
        // Does nothing during a bulk edit, leaving the write to commit().
        if (!mBulkUpdate && mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

}
