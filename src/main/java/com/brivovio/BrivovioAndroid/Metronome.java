/*
 * Plays a metronome click through a streaming AudioTrack. populateBuffers turns the tempo into a
 * short triangle-wave bip plus a block of silence that together last one beat. start writes these
 * beat after beat, using the higher-pitched bip on the first beat of each bar. start blocks in its
 * loop until stop clears the volatile isPlaying flag, so it has to run on its own thread. Tempo
 * and time signature live in the shared MetronomeAttributes, and every change or beat is reported
 * to the MetronomeUIListener passed in as the constructor's Context.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.brivovio.BrivovioAndroid.models.MetronomeAttributes;

public class Metronome {
    public static final int MIN_TEMPO = 20;
    public static final int MAX_TEMPO = 350;
    /**
     * Length of each bip: 0.02 s at 44100 Hz gives 882 samples.
     */
    public static double kBipDurationSeconds = 0.02;
    private static double UPBEAT_FREQ_HZ = 523.25;
    private static double DOWNBEAT_FREQ_HZ = 1396.9;
    private static double DEFAULT_AMPLITUDE = 0.25;
    private static int SAMPLE_RATE = 44100;
    /**
     * Volatile so that a stop() called from another thread is seen by the loop in start().
     */
    public volatile Boolean isPlaying = false;
    public MetronomeAttributes mAttributes;
    private AudioTrack audioTrack;
    private double[] tickSamples;
    private double[] tockSamples;
    private double[] silenceSamples;
    private TriangleWaveGenerator downBeatGenerator;
    private TriangleWaveGenerator upBeatGenerator;
    /**
     * Beats written since start; beatNumber modulo the time signature numerator picks out the
     * downbeat.
     */
    private int beatNumber = 0;
    private MetronomeUIListener mListener;

    // Constructor
    Metronome(MetronomeAttributes attributes, Context handler) {
        mAttributes = attributes;
        // The Context passed in must implement MetronomeUIListener, or this cast throws
        // ClassCastException.
        mListener = (MetronomeUIListener) handler;

        this.downBeatGenerator = new TriangleWaveGenerator(SAMPLE_RATE, DOWNBEAT_FREQ_HZ, DEFAULT_AMPLITUDE);
        this.upBeatGenerator = new TriangleWaveGenerator(SAMPLE_RATE, UPBEAT_FREQ_HZ, DEFAULT_AMPLITUDE);
        // Mono 16-bit stream with a buffer of SAMPLE_RATE bytes, which is 22050 samples, or half a
        // second of audio.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE, AudioTrack.MODE_STREAM);
    }

    // Destructor
    @Override
    protected void finalize() {
        this.audioTrack.release();
    }

    // Setup the two sound bips for the upbeat and downbeat
    private void populateBuffers() {
        int numSamplesPerBip = (int) (Metronome.kBipDurationSeconds * SAMPLE_RATE);

        // Silence fills the rest of the beat after the bip: at 120 bpm a beat is 0.5 s × 44100 =
        // 22050 samples, minus 882 for the bip, leaving 21168.
        int numSamplesPerBeat = (int) ((60.0 / this.mAttributes.tempoBpm) * SAMPLE_RATE - numSamplesPerBip);

        tickSamples = new double[numSamplesPerBip];
        tockSamples = new double[numSamplesPerBip];
        silenceSamples = new double[numSamplesPerBeat];

        this.downBeatGenerator.render(tockSamples);
        this.upBeatGenerator.render(tickSamples);

        for (int i = 0; i < numSamplesPerBeat; i++) {
            silenceSamples[i] = 0.0;
        }
    }

    public void start() {
        // Program the sound buffers with the current tempo
        this.populateBuffers();
        this.beatNumber = 0;

        // Begin output to the device
        this.audioTrack.play();
        this.isPlaying = true;
        mListener.startMetronome();

        // The do-while writes at least one full beat before checking the flag; the buffer fields
        // are read on every pass, so a tempo change made while playing applies from the next beat.
        do {
            // Output one beat to the buffer
            if (this.beatNumber % mAttributes.timeSigNumerator == 0) {
                writeSound(this.tockSamples);
            } else {
                writeSound(this.tickSamples);
            }

            // The audiotrack object only writes to the buffer, it doesn't block until finished.
            // Add the silent portion of the beat to enforce it.
            writeSound(this.silenceSamples);
            this.beatNumber++;

            // Update UI code
            mListener.updateBeatCount(this.beatNumber, mAttributes);
        } while (this.isPlaying);
    }

    public void stop() {
        // The isPlaying check makes repeated calls do nothing, so stopMetronome is sent once per
        // run.
        if (this.isPlaying) {
            this.isPlaying = false;
            this.audioTrack.stop();
            // flush discards audio already queued, so the click stops at once instead of playing
            // out what remains in the buffer.
            this.audioTrack.flush();
            this.beatNumber = 0;
            mListener.stopMetronome();
        }
    }

    private void writeSound(double[] samples) {
        byte[] generatedSound = TriangleWaveGenerator.get16BitPcm(samples);
        this.audioTrack.write(generatedSound, 0, generatedSound.length);
    }

    public void setTempo(Integer newTempo) {
        // Clip tempo within acceptable range
        mAttributes.tempoBpm = Math.min(Math.max(newTempo, MIN_TEMPO), MAX_TEMPO);
        populateBuffers();

        // Update UI code
        mListener.updateTempo(mAttributes.tempoBpm);
    }

    /**
     * Only the numerator affects playback, through the downbeat test in start; no buffer rebuild
     * is needed because beat length depends on tempo alone.
     */
    public void setTimeSignature(Integer timeSigNumerator, Integer timeSigDenominator) {
        this.mAttributes.timeSigNumerator = timeSigNumerator;
        this.mAttributes.timeSigDenominator = timeSigDenominator;
        // Update UI code
        mListener.updateTimeSignature(this.mAttributes.timeSigNumerator, this.mAttributes.timeSigDenominator);
    }

    @Override
    public String toString() {
        return String.format("Tempo (bpm): %d, %d/%d Time Signature",
                this.mAttributes.tempoBpm, this.mAttributes.timeSigNumerator, this.mAttributes.timeSigDenominator);
    }

    public interface MetronomeUIListener {
        public void startMetronome();
        public void stopMetronome();
        public void updateTempo(int newTempoBpm);
        public void updateTimeSignature(int newNumerator, int newDenominator);
        public void updateBeatCount(int totalBeatCount, MetronomeAttributes attributes);
    }
}
