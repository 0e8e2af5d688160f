/*
 * Tempo in beats per minute plus a time signature split into numerator and denominator, so 3/4 is
 * stored as 3 and 4. It is Serializable so it can travel inside a serialized transcription.
 */
package com.brivovio.BrivovioAndroid.models;

import java.io.Serializable;

// Contains all data relevant to the metronome
public class MetronomeAttributes implements Serializable, Cloneable {

    public static final String SERIALIZE_KEY = "MetronomeAttributes";

    public Integer tempoBpm;
    public Integer timeSigNumerator;
    public Integer timeSigDenominator;

    public MetronomeAttributes(Integer tempoBpm, Integer timeSigNumerator, Integer timeSigDenominator) {
        this.tempoBpm = tempoBpm;
        this.timeSigNumerator = timeSigNumerator;
        this.timeSigDenominator = timeSigDenominator;
    }

}
