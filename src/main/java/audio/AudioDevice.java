/*
 * Picks recording settings for the first input device the audio service reports and builds an
 * AudioRecord from them. The constructor finds the device and whether an unprocessed source is
 * supported. autoConfigureAudioRecord then chooses source, sampling rate, channel mask and
 * encoding from preference lists and stores each in a field. It returns null at the first step
 * that cannot be met. The getters report those stored choices, so they stay null until a
 * configuration has been tried, and numChannels is set only once a recorder has initialised.
 */
package audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioDevice {
    /**
     * Byte width of one sample, 2 for 16-bit PCM and 4 for float, used to size the recorder
     * buffer.
     */
    private static final int SHORT_BYTES = Short.SIZE / Byte.SIZE;
    private static final int FLOAT_BYTES = Float.SIZE / Byte.SIZE;
    private AudioDeviceInfo adInfo = null;
    private Boolean supportUnprocessed;

    private Integer audioSource = null;
    private Integer samplingRate;
    private Integer channelFlag;
    private Integer encodingFlag;
    private Integer numChannels;
    private Integer bufferLen;

    public AudioDevice(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo devices[] = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        // The property is a string, and only an exact "true" enables the unprocessed source.
        supportUnprocessed = "true".equals(audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
        if (devices.length > 0) {
            adInfo = devices[0];
        }
    }

    public boolean isAvailable() {
        return (adInfo != null);
    }

    public AudioRecord autoConfigureAudioRecord(Integer requestedBufferLen) {
        if (!isAvailable()) return null;
        int audioSourceMax = MediaRecorder.getAudioSourceMax();
        // The unprocessed source needs API level N or later, a source range that includes it, and
        // the device property; failing that the microphone is used, and failing that the default
        // source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && audioSourceMax >= MediaRecorder.AudioSource.UNPROCESSED && supportUnprocessed) {
            audioSource = MediaRecorder.AudioSource.UNPROCESSED;
        }
        else if (audioSourceMax >= MediaRecorder.AudioSource.MIC) {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        else {
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        }
        int[] recommendedSamplingRates = {44100, 48000, 22050};
        samplingRate = getConfiguration(adInfo.getSampleRates(), recommendedSamplingRates);
        if (samplingRate == null) return null;

        int[] recommendedChannelMasks = {AudioFormat.CHANNEL_IN_MONO};
        channelFlag = getConfiguration(adInfo.getChannelMasks(), recommendedChannelMasks);
        if (channelFlag == null) return null;

        int[] recommendedEncodings = {AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_16BIT};
        encodingFlag = getConfiguration(adInfo.getEncodings(), recommendedEncodings);
        if(encodingFlag == null) return null;

        int minBufferLen = AudioRecord.getMinBufferSize(samplingRate, channelFlag, encodingFlag);
        // The length is never below the platform minimum: a request of 1024 against a minimum of
        // 3584 gives 3584.
        bufferLen = (requestedBufferLen >= minBufferLen) ? requestedBufferLen : minBufferLen;

        // Scales by sample width: 4096 gives 16384 bytes with float encoding and 8192 with 16-bit.
        int byteBufferLength = encodingFlag == AudioFormat.ENCODING_PCM_FLOAT ? bufferLen * FLOAT_BYTES : bufferLen * SHORT_BYTES;
        AudioRecord recorder = new AudioRecord(
                audioSource,
                samplingRate,
                channelFlag,
                encodingFlag,
                byteBufferLength
        );

        // A recorder that failed to initialise is released at once to free its native resources,
        // and null is returned as for the other failures.
        if (recorder.getState()==AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            return null;
        }
        numChannels = recorder.getChannelCount();
        return recorder;
    }

    /**
     * Returns the first desired value the device lists, so the order of valuesDesired sets
     * priority: with 48000 and 44100 available, 44100 wins. An empty available list returns the
     * first desired value without checking, and no match returns null.
     */
    private Integer getConfiguration(int[] valuesAvailable, int[] valuesDesired) {
        if (valuesAvailable.length == 0) {
            return valuesDesired[0];
        }
        for (int i = 0; i < valuesDesired.length; i++){
            for (int j = 0; j < valuesAvailable.length; j++) {
                if (valuesDesired[i] == valuesAvailable[j]) return valuesDesired[i];
            }
        }
        return null;
    }

    public Integer getAudioSource(){
        return audioSource;
    }

    public Integer getSamplingRate(){
        return samplingRate;
    }

    public Integer getChannelFlag(){
        return channelFlag;
    }

    public Integer getNumChannels(){
        return numChannels;
    }

    public Integer getEncodingFlag(){
        return encodingFlag;
    }

    public Integer getBufferLen(){ return bufferLen; }

    @Override
    public String toString() {
        if (adInfo == null) {
            return "No audio input device detected!";
        }
        // Lists the device name, then its rates, encodings and channel counts, each formatted by
        // configsToString.
        return new StringBuilder()
                .append(adInfo.getProductName()).append("\n")
                .append("Sampling rates: ").append(configsToString(adInfo.getSampleRates())).append("\n")
                .append("Encodings: ").append(configsToString(adInfo.getEncodings())).append("\n")
                .append("Channel Counts: ").append(configsToString(adInfo.getChannelCounts())).toString();
    }

    /**
     * Formats as "[a, b]" plus a newline, or "[]" plus a newline for an empty array; {44100,
     * 48000} gives "[44100, 48000]\n".
     */
    private String configsToString(int[] configArr){
        StringBuilder config = new StringBuilder();
        config.append("[");
        if (configArr.length == 0) config.append("]\n");
        for (int i = 0; i < configArr.length; i++){
            config.append(configArr[i]);
            if (i < configArr.length-1) config.append(", ");
            else config.append("]\n");
        }
        return config.toString();
    }
}
