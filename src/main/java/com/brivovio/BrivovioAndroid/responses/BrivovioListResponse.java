package com.brivovio.BrivovioAndroid.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * Response that can have many result objects. Will deserialize to a list of Brivovio model objects.
 * Keeps track of the next & previous pages for this list response.
 */
public abstract class BrivovioListResponse {
    /**
     * count, next and previous describe paging; getModels ignores them.
     */
    public Integer count;
    public String next;
    public String previous;

    protected abstract List<? extends BrivovioResponse> getResults();

    /**
     * Keeps the order of getResults. An empty list gives an empty list, but null results throw in
     * the loop.
     */
    public List<Object> getModels() {
        List<Object> retVal = new ArrayList<>();
        for (BrivovioResponse response : getResults()) {
            retVal.add(response.toModel());
        }
        return retVal;
    }
}
