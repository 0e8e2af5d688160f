package com.brivovio.BrivovioAndroid.responses;

import java.util.List;

/**
 * List response that deserializes to a List<Comment>
 */
public class CommentListResponse extends BrivovioListResponse {
    /**
     * Narrowed to CommentResponse so that getModels yields Comment objects.
     */
    public List<CommentResponse> results;

    @Override
    public List<CommentResponse> getResults() {
        return results;
    }
}
