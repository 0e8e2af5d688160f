/*
 * Represents one notification of three kinds and renders it as text from string resources. Each
 * constructor sets a different subset of fields, and the formatting methods read comment, band and
 * userAddedUsername without null checks, so a notification's type must match the fields it was
 * built with. getNotificationString and getCommentString branch on notificationType and return an
 * empty string for any other value.
 */
package com.brivovio.BrivovioAndroid.models;

import android.content.Context;

import com.brivovio.BrivovioAndroid.R;
import com.brivovio.BrivovioAndroid.Utilities;

import java.util.Date;

public class UserNotification {

    public static final int COMMENT_TYPE = 1, COLLABORATION_TYPE = 2, NEW_BAND_SONG_TYPE = 3;

    private int notificationType;

    private Date date;
    private Comment comment;

    private Band band;

    private InstrumentTranscription it;

    public String userAddedUsername;

    /**
     * notificationType is unboxed into an int, so passing null to any constructor throws
     * NullPointerException.
     */
    public UserNotification(Integer notificationType, Date date, Comment comment, InstrumentTranscription it) {
        this.notificationType = notificationType;
        this.date = date;
        this.comment = comment;
        this.it = it;
    }

    public UserNotification(Integer notificationType, Date date, InstrumentTranscription it) {
        this.notificationType = notificationType;
        this.date = date;
        this.it = it;
    }

    public UserNotification(Integer notificationType, Date date, Band band, String userAddedUsername, InstrumentTranscription it) {
        this.notificationType = notificationType;
        this.date = date;
        this.band = band;
        this.userAddedUsername = userAddedUsername;
        this.it = it;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public Date getDate() {
        return date;
    }

    public Comment getComment() {
        return comment;
    }

    public InstrumentTranscription getIt() {
        return it;
    }

    public Band getBand() {
        return band;
    }

    public String getNotificationString(Context context) {
        String msg = "";
        // A COMMENT_TYPE built without a comment throws NullPointerException at comment.username;
        // likewise band.name for a NEW_BAND_SONG_TYPE built without a band.
        if (notificationType == COMMENT_TYPE) {
            msg = String.format(context.getString(R.string.notifications_comment_msg),
                    comment.username, it.title);
        } else if (notificationType == COLLABORATION_TYPE) {
            msg = String.format(context.getString(R.string.notifications_collaboration_msg),
                    it.username, it.title);
        } else if (notificationType == NEW_BAND_SONG_TYPE) {
           msg = String.format(context.getString(R.string.notifications_add_band_song_msg),
                   userAddedUsername, it.title, band.name);
        }
        return msg;
    }

    public String getCommentString() {
        String commentMsg = "";
        if (notificationType == COMMENT_TYPE) {
            // Wraps the comment text in double quotes first and then passes the whole quoted
            // string through Utilities.censorProfanity; other types get an empty string.
            commentMsg = Utilities.censorProfanity(String.format("\"%s\"", comment.comment));
        }
        return commentMsg;
    }
}
