package com.brivovio.BrivovioAndroid.models;

// Keeps track of the current page when stepping through paged results
public class Paginator {

    public static final int DEFAULT_PAGE = 1;

    public Integer pageSize;
    public Integer currentPage;
    public Integer numPages;
    public Integer totalResults;

    public Paginator(Integer pageSize) {
        this(pageSize, DEFAULT_PAGE);
    }

    public Paginator(Integer pageSize, Integer currentPage) {
        this.pageSize = pageSize;
        this.currentPage = currentPage;
    }

    /**
     * The double cast avoids integer division: 45 results at page size 20 give ceil(2.25) = 3
     * pages, not 2. Zero results give 0 pages. pageSize must be non-null.
     */
    public void setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
        numPages = (int) Math.ceil((double) totalResults / pageSize);
    }

    /**
     * This only reports the next page number. currentPage is not advanced, so callers must assign
     * it themselves.
     */
    public Integer getNextPage() {
        if (numPages == null) {
            // totalResults hasn't been set yet, we don't even know if there's a next page
            return null;
        }
        Integer nextPage = currentPage + 1;
        if (nextPage <= numPages) {
            return nextPage;
        } else {
            // At the end of the data set - no more results, nothing to advance to
            return null;
        }
    }

    /**
     * Returns null on page 1 or below. It works even before setTotalResults has been called.
     */
    public Integer getPreviousPage() {
        Integer prevPage = currentPage - 1;
        if (prevPage > 0) {
            return prevPage;
        } else {
            return null;
        }
    }

    /**
     * Afterwards getNextPage returns null until setTotalResults is called again. pageSize is kept.
     */
    public void reset() {
        numPages = null;
        totalResults = null;
        currentPage = DEFAULT_PAGE;
    }

}
