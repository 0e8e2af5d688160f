/*
 * Declares static native entry points for LAME MP3 encoding, plus a shorter init overload that
 * fills in the quality argument.
 */
package com.brivovio.BrivovioAndroid;

/**
 * Native bindings to the LAME MP3 encoder
 */
public class SimpleLame {
    public static native void init(int inSampleRate, int numChannels,
            int outSampleRate, int outBitrate, int quality);
    public static native int encode(short[] buffer_l, short[] buffer_r,
            int samples, byte[] mp3buf);
    public static native int encodeFloat(float[] buffer_l, float[] buffer_r,
            int samples, byte[] mp3buf);
    public static native int flush(byte[] mp3buf);
    public static native void close();

    // Initializes the encoder with a quality of 7
    public static void init(int inSampleRate, int numChannels, int outSampleRate, int outBitrate) {
        init(inSampleRate, numChannels, outSampleRate, outBitrate, 7);
    }
}
