/*
 * Plain holder for one comment on an instrument transcription. The comment is tied to its
 * transcription by instrumentTranscriptionID and carries the author's username, text, date and
 * avatar link.
 */
package com.brivovio.BrivovioAndroid.models;

import java.util.Date;

public class Comment {
    public Integer commentID;
    public Integer instrumentTranscriptionID;
    public String username;
    public String comment;
    public Date date;
    public String avatarLink;

    public Comment(Integer commentID, Integer instrumentTranscriptionID, String username, String comment, Date date, String avatarLink) {
        this.commentID = commentID;
        this.instrumentTranscriptionID = instrumentTranscriptionID;
        this.username = username;
        this.comment = comment;
        this.date = date;
        this.avatarLink = avatarLink;
    }
}
