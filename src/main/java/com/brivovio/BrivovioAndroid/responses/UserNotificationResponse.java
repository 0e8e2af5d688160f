/*
 * Builds a UserNotification whose payload depends on notification_type: a comment with its
 * transcription, a transcription alone, or a band with the adding user and a transcription. An
 * unknown type or a missing required part yields null, so callers of toModel and getModels must
 * expect null entries.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.models.UserNotification;

import java.util.Date;

/**
 * Response for a UserNotification
 */
public class UserNotificationResponse implements BrivovioResponse {
    public Integer notification_type;
    /**
     * Declared as a Date rather than a String, so unlike the other responses it is not parsed
     * through Utilities here.
     */
    public Date date;
    public CommentResponse comment;
    public InstrumentTranscriptionResponse it;
    public BandResponse band;
    public String user_added_username;

    public UserNotification toUserNotification() {
        // Each branch returns only when its required parts are present; otherwise control falls
        // through to the next type check and finally to null.
        if (notification_type == UserNotification.COMMENT_TYPE) {
            // new comment
            if (comment != null && it != null) {
                return new UserNotification(notification_type, date, comment.toComment(), it.toInstrumentTranscription());
            }
        }
        if (notification_type == UserNotification.COLLABORATION_TYPE) {
            if (it != null) {
                // finished transcription
                return new UserNotification(notification_type, date, it.toInstrumentTranscription());
            }
        }
        if (notification_type == UserNotification.NEW_BAND_SONG_TYPE) {
            // band added a transcription
            if (band != null && user_added_username != null && it != null) {
                return new UserNotification(notification_type, date, band.toBand(), user_added_username, it.toInstrumentTranscription());
            }
        }

        // Reached for any other type or missing parts, e.g. a COMMENT_TYPE record whose it field
        // is null.
        return null;
    }

    @Override
    public UserNotification toModel() {
        return toUserNotification();
    }
}
