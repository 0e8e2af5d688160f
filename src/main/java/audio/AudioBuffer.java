/*
 * Holds one reusable block of audio samples as floats from -1 to 1. The block is filled from an
 * AudioRecord in float or 16-bit PCM, then scaled in place by a gain. The same array is filled,
 * amplified, read through getBuffer and zeroed, so callers see every change directly.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioBuffer {
    private float[] buffer;

    public AudioBuffer(int bufferLen) {
        buffer = new float[bufferLen];
    }

    /**
     * For the two supported encodings this returns the count from the read; any other encoding
     * reads nothing and returns 0.
     */
    public int readData(AudioRecord ar, int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_FLOAT:
                return readPCMFloat(ar);
            case AudioFormat.ENCODING_PCM_16BIT:
                return readPCM16(ar);
            default:
                return 0;
        }
    }

    private int readPCMFloat(AudioRecord ar) {
        return ar.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
    }

    private int readPCM16(AudioRecord ar) {
        short[] temp = new short[buffer.length];
        int readValue = ar.read(temp, 0, buffer.length, AudioRecord.READ_BLOCKING);
        for (int x = 0; x < buffer.length; x++) {
            // Dividing by 32768 maps the 16-bit range onto floats: -32768 becomes -1.0 and 16384
            // becomes 0.5.
            this.buffer[x] = temp[x] / 32768.0f;
        }
        return readValue;
    }

    /**
     * Returns the largest sample after gain and clipping, or 0 when no sample is above zero; with
     * gain 2, 0.3 becomes 0.6 and 0.7 is clipped to 1.0.
     */
    public double applyGain(double amp) {
        double peakSample = 0;
        for (int x = 0; x < buffer.length; x++) {
            buffer[x] = clipSample(buffer[x] * (float) amp);
            peakSample = Math.max(buffer[x], peakSample);
        }

        return peakSample;
    }

    public float[] getBuffer() {
        return buffer;
    }

    public void clearBuffer() {
        for (int x = 0; x < buffer.length; x++) {
            buffer[x] = 0;
        }
    }

    private float clipSample(float sample) {
        if (sample > 1) {
            sample = 1;
        } else if (sample < -1) {
            sample = -1;
        }
        return sample;
    }
}
