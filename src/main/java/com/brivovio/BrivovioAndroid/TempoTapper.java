package com.brivovio.BrivovioAndroid;

import java.util.LinkedList;
import java.util.List;

/**
 * Estimates beats per minute from the intervals between recent taps.
 */
public class TempoTapper {

    /**
     * Always replaced by the constructor argument.
     */
    private Integer maximumSamples = 5;
    private Long lastTap;
    private List<Long> samples;
    private static final Long MILLISECONDS_IN_A_MINUTE = 60000L;

    TempoTapper(Integer newMaximumSamples) {

        this.maximumSamples = newMaximumSamples;
        this.samples = new LinkedList<>();
    }

    public Integer getTempo() {
        final int defaultTempo = 20;
        // With fewer than two taps there are no intervals, so 20 is returned.
        if(this.samples.isEmpty())
            return defaultTempo;

        Long averageTapDiff = 0L;
        for( Long sample : samples )
            averageTapDiff += sample;
        averageTapDiff /= samples.size();    // average milliseconds between taps

        // Integer math truncates, e.g. an average of 500 ms gives 120 and 480 ms gives 125.
        // Taps within the same millisecond count as 1 ms apart.
        return (int)(MILLISECONDS_IN_A_MINUTE / Math.max(averageTapDiff, 1L)) ;    // (60000 milliseconds / avgDiff) = beats per minute
    }

    public Integer tap() {

        // get current system time
        Long now = System.currentTimeMillis();

        // if this is not our first tap..
        if (this.lastTap != null) {

            // take the difference in time between the current tap and our last tap, prepend it to the list
            Long tapDiff = now - this.lastTap;
            // Newest interval goes to index 0, so removing the last element drops the oldest.
            this.samples.add(0, tapDiff);

            // purge the oldest sample if there are too many in memory
            if( this.samples.size() > maximumSamples )
                this.samples.remove(this.samples.size() - 1);
        }

        // update the last tap time to the current time
        this.lastTap = now;

        // return the calculated tempo
        return this.getTempo();
    }
}
