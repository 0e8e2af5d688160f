/*
 * Converts a comment record into a Comment, taking the username and small avatar from the nested
 * user and parsing the date string through Utilities.
 */
package com.brivovio.BrivovioAndroid.responses;

import com.brivovio.BrivovioAndroid.Utilities;
import com.brivovio.BrivovioAndroid.models.Comment;

/**
 * Response for a Comment
 */
public class CommentResponse implements BrivovioResponse {
    public Integer id;
    public Integer instrument_transcription;
    public PublicUserDetailsResponse user;
    public String comment;
    public String date;

    public Comment toComment() {
        // Needs user and user.avatar non-null; date is ISO 8601 text.
        return new Comment(id, instrument_transcription, user.username, comment,
                Utilities.dateFromISO8601String(date), user.avatar.avatar_small);
    }

    @Override
    public Comment toModel() {
        return toComment();
    }
}
