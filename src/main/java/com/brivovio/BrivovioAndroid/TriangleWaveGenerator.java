package com.brivovio.BrivovioAndroid;

public class TriangleWaveGenerator {
    private int mSampleRate;
    private Double mFreqHz;
    private Double mAmplitude;

    public TriangleWaveGenerator (int sampleRate, double freqHz, double amplitude) {
        mSampleRate = sampleRate;
        mFreqHz = freqHz;
        mAmplitude = amplitude;
    }

    public void render(double[] samples) {
        int n = samples.length;
        for (int i = 0; i < n; i++) {
            // t is the phase in cycles (0 to 1), taken from the index, so every render call starts
            // again at phase 0. |2 - 4t| - 1 gives 1 at t = 0, -1 at t = 0.5 and 1 again at t = 1.
            double t = (i * (mFreqHz / mSampleRate)) % 1.0;
            samples[i] = mAmplitude * (Math.abs(2 - 4*t) -1.0);
        }
    }

    // convert doubles (-1.0 to 1.0) to 16-bit shorts
    // and return them as little-endian bytes
    public static byte[] get16BitPcm(double[] samples) {
        byte[] generatedSnd = new byte[2 * samples.length];
        int idx = 0;
        for (double sample : samples) {
            // scale to maximum amplitude
            short val = (short) ((sample * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return generatedSnd;
    }
}
