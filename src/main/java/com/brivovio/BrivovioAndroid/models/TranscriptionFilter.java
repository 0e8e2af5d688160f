package com.brivovio.BrivovioAndroid.models;

/**
 * A sort filter of the community list: its label and the id of its icon drawable.
 */
public class TranscriptionFilter {

    private final String text;
    private final int imageId;

    public TranscriptionFilter(String text, int imageId) {
        this.text = text;
        this.imageId = imageId;
    }

    public String getText() {
        return text;
    }

    public int getImageId() {
        return imageId;
    }
}
