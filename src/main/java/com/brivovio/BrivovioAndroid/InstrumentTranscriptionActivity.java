/*
 * Records an instrument from the microphone into an MP3 file through the native SimpleLame
 * encoder, optionally with a metronome running. Pressing the record button shows a three-second
 * countdown dialog. startRecording then configures the audio device, starts the encoder and a
 * countdown timer for the plan's length, and starts a background thread that reads buffers,
 * applies the microphone gain, updates the volume dial and writes encoded bytes. stopRecording
 * clears the volatile isRecording flag shared with that thread, which ends the loop; the thread
 * then flushes the encoder and closes the file. A completion dialog either moves on to the options
 * screen with the file path or deletes the take and resets.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import audio.AudioBuffer;
import audio.AudioDevice;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.MetronomeAttributes;
import com.brivovio.BrivovioAndroid.models.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class InstrumentTranscriptionActivity extends AppCompatActivity implements Metronome.MetronomeUIListener {

    public static final String AUDIO_DIR = "recordings";
    public static final String RECORDING_PATH_KEY = "recordingPath";

    private static final double PRERECORD_MAX_TIME_S = 3;
    private static final double WEB_RECORDING_LENGTH_S = 300;
    /**
     * Subscriptions of type "mobile" get 150 seconds per take; every other user, or no user at
     * all, gets 300.
     */
    private static final double MOBILE_RECORDING_LENGTH_S = 150;

    // Audio settings
    private static final int PREF_AUDIO_SAMPLING_RATE = 44100;
    private static final int PREF_AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_MONO;   // mono
    private static final int PREF_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_FLOAT;
    private static final int PREF_AUDIO_BUFFER_LEN = 4096;
    /**
     * Passed to SimpleLame.init as its bit-rate argument.
     */
    private static final int TARGET_BIT_RATE = 320;

    // Widget references
    private InstrumentTranscription it;
    private VolumeDialCanvas viewVolumeDial;
    private TextView lblTimeRemainingHeader;
    private TextView lblTimeRemaining;
    private ProgressBar barTimeRemaining;
    private ImageButton btnRecord;
    private ImageView imgRecLight;

    // Metronome
    private Metronome metronome;
    private MetronomeAsyncTask metroTask;

    // Recording state
    private File audioFile;
    private CountDownTimer recordTimer;
    private AudioDevice audioDevice;
    private AudioRecord audioRecorder;
    /**
     * Volatile because stopRecording clears it on the UI thread while the recording thread's loop
     * reads it.
     */
    private volatile boolean isRecording = false;
    /**
     * Kept so initUI can restore the timer display after a configuration change during a take.
     */
    private double recordTimeRemaining = 0;
    /**
     * Holds the last whole second shown in the countdown dialog, so the label is only rewritten
     * when that second changes.
     */
    private int prerecordTimeRemaining = 0;
    private double maxRecordingLengthS = 0;
    private double microphoneGainRatio;

    static {
        // Loaded once when the class is first used; every SimpleLame call depends on this native
        // library.
        System.loadLibrary("simplelame");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instrument_transcription);

        // Get passed extras
        it = (InstrumentTranscription)getIntent().getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);
        // Falls back to 1.0 when the microphone setup screen passed no ratio.
        microphoneGainRatio = getIntent().getDoubleExtra(MicrophoneSetupActivity.MIC_GAIN_RATIO_KEY, 1.0);

        // Initialize metronome if necessary
        MetronomeAttributes metronomeAttributes = (MetronomeAttributes)getIntent().getSerializableExtra(MetronomeAttributes.SERIALIZE_KEY);
        // Without attributes, metronome and metroTask stay null; every later use of metroTask is
        // guarded by a metronome null check.
        if (metronomeAttributes != null) {
            this.metronome = new Metronome(metronomeAttributes, this);
            this.metroTask = new MetronomeAsyncTask();
        }

        // Check max recording limits
        User user = BrivovioApplication.getInstance().getUser_2();
        this.maxRecordingLengthS = (user != null && "mobile".equals(user.subscriptionType())) ?
                MOBILE_RECORDING_LENGTH_S : WEB_RECORDING_LENGTH_S;

        // Setup UI
        initUI();
        resetUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.cancel) {
            backToTranscriptionsList();
        }

        // Returns true for every item, so all menu selections are consumed here.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every widget, so initUI must fetch the references and attach the
        // listener again. The recording fields are kept, and resetUI is not called, so a running
        // take carries on and its display is restored from isRecording.
        setContentView(R.layout.activity_instrument_transcription);
        initUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onStop and onDestroy call this again; stopRecording returns at once before any recorder
        // exists, and a repeat call does not call stop on the recorder again because isRecording
        // is already false.
        stopRecording();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRecording();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecording();
        if (audioRecorder != null) {
            // The recorder is kept between takes and released only here, or in startRecording when
            // it is replaced.
            audioRecorder.release();
        }
        SimpleLame.close();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * This function is to be called once the UI is setup or re-loaded.
     * It retrieves all the widget references, registers event listeners and updates the UI to reflect the current state.
     */
    private void initUI() {
        // The screen stays on while this activity is shown; the flag is cleared in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Retrieve references to UI widgets
        this.imgRecLight = (ImageView)findViewById(R.id.it_record_light);
        this.lblTimeRemainingHeader = (TextView)findViewById(R.id.it_lbl_time_remaining_header);
        this.lblTimeRemaining = (TextView)findViewById(R.id.it_lbl_time_remaining);
        this.barTimeRemaining = (ProgressBar)findViewById(R.id.it_progress_bar);
        this.viewVolumeDial = (VolumeDialCanvas)findViewById(R.id.it_view_volume_dial);
        this.btnRecord = (ImageButton)findViewById(R.id.it_btn_transcribe);

        // Setup button listeners
        this.btnRecord.setOnClickListener(transcribeAudio);

        // Update widget states
        if (isRecording) {
            updateRecordingTimer(this.recordTimeRemaining);
            activateUI();
        } else {
            // Before a take starts, the label shows the full allowed length.
            updateRecordingTimer(maxRecordingLengthS);
        }
    }

    /**
     * Activates various UI elements such as the recording timer and indicator light.
     */
    private void activateUI() {
        viewVolumeDial.makeActive();
        imgRecLight.setVisibility(View.VISIBLE);
        lblTimeRemainingHeader.setVisibility(View.VISIBLE);
        lblTimeRemaining.setVisibility(View.VISIBLE);
        barTimeRemaining.setVisibility(View.VISIBLE);
    }

    private void showCountdownDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_it_countdown);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView lblTimer = (TextView) dialog.findViewById(R.id.it_countdown_lbl_timer);
        lblTimer.setText(String.valueOf((int)PRERECORD_MAX_TIME_S));

        final Button button = (Button) dialog.findViewById(R.id.it_countdown_cancel);

        // Reset to 0 so the first tick always differs from it and updates the label.
        this.prerecordTimeRemaining = 0;
        // Runs 3000 ms with 200 ms ticks, and rounding decides each label change: 2800 ms rounds
        // to 3, while 2400 ms rounds to 2 and switches the label to "2".
        final CountDownTimer preRecordTimer = new CountDownTimer((int)(PRERECORD_MAX_TIME_S * 1000), 200) {
            @Override
            public void onTick(long milliseconds) {
                float seconds = (float)milliseconds / 1000;
                int roundedSecs = Math.round(seconds);

                if (roundedSecs != prerecordTimeRemaining) {
                    prerecordTimeRemaining = Math.round(seconds);
                    lblTimer.setText(String.valueOf(prerecordTimeRemaining));
                }
            }

            @Override
            public void onFinish() {
                lblTimer.setText("0");
                try {
                    // Any exception from dismiss is ignored so that recording still starts.
                    dialog.dismiss();
                } catch (Exception e) {}
                // Re-enabled here because the record button's click handler disabled it before
                // showing this dialog.
                btnRecord.setEnabled(true);
                startRecording();
            }
        }.start();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preRecordTimer.cancel();
                dialog.dismiss();
                btnRecord.setEnabled(true);
            }
        });

        dialog.show();
    }

    /**
     * Show record complete dialog.
     */
    private void showRecordCompleteDialog() {
        // Needs audioFile to be set, so it is only meaningful after a take has created its file.
        final RecordCompleteDialog dialog = new RecordCompleteDialog(this, audioFile.getAbsolutePath());
        dialog.setCanceledOnTouchOutside(false);

        // This may be called from the timer or the click handler; the isFinishing check keeps the
        // dialog from showing on an activity that is closing.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });

        dialog.btnRecordingOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final Intent intent = new Intent(InstrumentTranscriptionActivity.this, InstrumentTranscriptionOptionsActivity.class);
                intent.putExtra(InstrumentTranscription.SERIALIZE_KEY, it);
                intent.putExtra(RECORDING_PATH_KEY, audioFile.getAbsolutePath());

                if (metronome != null) {
                    // The same metronome attributes are forwarded so the options screen receives
                    // the settings used during recording.
                    intent.putExtra(MetronomeAttributes.SERIALIZE_KEY, metronome.mAttributes);
                }

                // Continue to options activity
                btnRecord.setEnabled(true);
                startActivity(intent);
            }
        });

        dialog.btnRecordingRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Deletes the take's file and clears audioFile before the user records again.
                resetRecording();
                btnRecord.setEnabled(true);
            }
        });
    }

    /**
     * Start recording audio and process it.
     */
    private void startRecording() {
        // Make sure external storage is available
        if (!isExternalStorageWritable()) {
            displayErrorMsg(getResources().getString(R.string.it_err_storage_not_writable));
            return;
        }

        // Initialize the audio device if necessary
        audioDevice = new AudioDevice(this);
        if (!audioDevice.isAvailable()) {
            displayErrorMsg(getResources().getString(R.string.micsetup_no_audio_device));
            btnRecord.setEnabled(false);
            return;
        }

        // Reinitialize the AudioRecord object for the provided buffer length
        // This code will progressively search for a working audio configuration; the recorder of an
        // earlier take is released first
        if (audioRecorder != null) audioRecorder.release();
        audioRecorder = audioDevice.autoConfigureAudioRecord(PREF_AUDIO_BUFFER_LEN);
        if (audioRecorder == null) {
            displayErrorMsg(getResources().getString(R.string.micsetup_err_config_audio_device));
            btnRecord.setEnabled(false);
            return;
        }

        // Initialize encoder
        int encoderQuality = audioDevice.getEncodingFlag() == AudioFormat.ENCODING_PCM_16BIT ? 5 : 0;
        SimpleLame.init(audioDevice.getSamplingRate(), audioDevice.getNumChannels(), audioDevice.getSamplingRate(), TARGET_BIT_RATE, encoderQuality);

        // Reset UI
        activateUI();

        // Start recording count down
        this.recordTimer = new CountDownTimer((int)(maxRecordingLengthS * 1000), 1000) {
            @Override
            public void onTick(long milliseconds) {
                // Stored so a configuration change can redraw the same remaining time.
                recordTimeRemaining = (double)milliseconds / 1000;
                updateRecordingTimer(recordTimeRemaining);
            }

            @Override
            public void onFinish() {
                stopRecording();
                showRecordCompleteDialog();
            }
        }.start();

        // Audio recording thread
        final Thread audioListThread = new Thread () {
            @Override
            public void run() {
                // Raise thread priority so it can effectively process audio
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                // Create buffer object
                AudioBuffer buffer = new AudioBuffer(audioDevice.getBufferLen());

                // Allocate memory for byte encoding used by the encoder
                final int mp3BufferSize = (int) (audioDevice.getBufferLen() * 1.25) + 7200;
                final byte[] mp3Bytes = new byte[mp3BufferSize];
                // A random UUID name gives every take its own file, so earlier recordings are not
                // overwritten.
                final String fileName = UUID.randomUUID().toString() + ".mp3";

                // Create audio file
                final FileOutputStream fileOutputStream;
                try {
                    // Assigned on this thread but read later by the dialogs on the UI thread.
                    audioFile = getAudioStorageFile(fileName);
                    if (audioFile == null) {
                        displayErrorMsg(getResources().getString(R.string.it_err_accessing_storage));
                        // The timer is cancelled so its onFinish does not stop the take and show a
                        // completion dialog for a file that was never opened.
                        recordTimer.cancel();
                        return;
                    }
                    fileOutputStream = new FileOutputStream(audioFile);
                } catch (FileNotFoundException e) {
                    displayErrorMsg(getResources().getString(R.string.it_err_accessing_storage));
                    recordTimer.cancel();
                    return;
                }

                // Start recording
                try {
                    audioRecorder.startRecording();
                } catch (IllegalStateException e) {
                    displayErrorMsg(getResources().getString(R.string.it_err_start_recording));
                    recordTimer.cancel();
                    try {
                        fileOutputStream.close();
                    } catch (IOException closeError) {
                    }
                    // This early return skips the flush and close at the end of the thread, so the
                    // encoder is closed here.
                    SimpleLame.close();
                    return;
                }

                // Set only once the recorder has really started; stopRecording calls stop on the
                // recorder only while this is true.
                isRecording = true;

                // Check if metronome needs to be started
                if (metronome != null) {
                    // An AsyncTask can only be executed once, which is why stopRecording replaces
                    // metroTask with a fresh instance after each take.
                    metroTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Recording main loop
                while (isRecording) {
                    // Read audio into buffer
                    final int numSamples = buffer.readData(audioRecorder, audioDevice.getEncodingFlag());

                    // Apply gain to adjust for different mics
                    final double volume = buffer.applyGain(microphoneGainRatio);

                    // Update volume display
                    handleVolume(volume);

                    // Encode the data and write to the file
                    if (numSamples <= 0) continue;
                    // The same mono buffer is passed as both channel inputs.
                    final int numBytes = SimpleLame.encodeFloat(buffer.getBuffer(), buffer.getBuffer(), numSamples, mp3Bytes);
                    if (numBytes <= 0) continue;

                    try {
                        fileOutputStream.write(mp3Bytes, 0, numBytes);
                    } catch (IOException e) {
                        displayErrorMsg(getResources().getString(R.string.it_err_append_recording));
                        // Called from this background thread; stopRecording posts its UI work, and
                        // break leaves the loop to reach the flush and close below.
                        stopRecording();
                        break;
                    }
                }

                // Flush the encoder and close the file
                final int numBytes = SimpleLame.flush(mp3Bytes);
                if (numBytes > 0) {
                    try {
                        fileOutputStream.write(mp3Bytes, 0, numBytes);
                    } catch (IOException e) {
                        displayErrorMsg(getResources().getString(R.string.it_err_append_recording));
                        stopRecording();
                    }
                }
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    displayErrorMsg(getResources().getString(R.string.it_err_write_recording));
                    stopRecording();
                }

                // The encoder is closed after every take; the next startRecording initializes it
                // again.
                SimpleLame.close();
            }
        };
        audioListThread.start();
    }

    /**
     * Stops the recording in progress.
     */
    private void stopRecording() {
        // Nothing to stop until startRecording has configured a recorder.
        if (audioRecorder == null) {
            return;
        }
        if (this.isRecording)
            this.audioRecorder.stop();

        if (this.recordTimer != null) {
            this.recordTimer.cancel();
        }
        if (metronome != null) {
            // The metronome is stopped and the used task is replaced, because the old task cannot
            // be executed again.
            metroTask.stop();
            metroTask = new MetronomeAsyncTask();
        }

        // Clearing the flag ends the recording thread's loop, after which that thread flushes the
        // encoder and closes the file.
        this.isRecording = false;
        resetUI();
    }

    private void resetRecording() {
        stopRecording();
        if (audioFile != null) {
            try {
                // A SecurityException from the delete is ignored, and audioFile is cleared either
                // way.
                audioFile.delete();
            } catch(SecurityException ex) {}
            audioFile = null;
        }
    }

    /**
     * Updates the TextView with the remaining time.
     *
     * @param timeRemainingSeconds Time remaining in seconds.
     */
    private void updateRecordingTimer(final double timeRemainingSeconds) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Alert user if close to running out of time
                if (timeRemainingSeconds <= 10.0) {
                    lblTimeRemaining.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.danger));
                } else {
                    lblTimeRemaining.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
                }

                // Update labels and progress bar
                lblTimeRemaining.setText(Utilities.formatSeconds(timeRemainingSeconds));

                // With 120 s left of 150, progress is 80, so the bar is set to 20 and fills as
                // time runs out.
                final double progress = (timeRemainingSeconds / maxRecordingLengthS) * 100;

                barTimeRemaining.setProgress(100 - (int) progress);
            }
        });
    }

    /**
     * This method is called after a recording is stopped or re-attempted.
     * It clears the screen and resets the instance variables used for the recording.
     */
    private void resetUI() {
        // The dial is set to zero before it is made inactive.
        handleVolume(0.0);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewVolumeDial.makeInactive();
                imgRecLight.setVisibility(View.INVISIBLE);
                lblTimeRemainingHeader.setVisibility(View.INVISIBLE);
                lblTimeRemaining.setVisibility(View.INVISIBLE);
                barTimeRemaining.setVisibility(View.INVISIBLE);
                barTimeRemaining.setProgress(0);
                // This posts one more update with 0 s, which sets the bar to 100 and colours the
                // label while both stay hidden.
                updateRecordingTimer(0.0);
            }
        });
    }

    /**
     * Updates the VolumeDialCanvas object.
     *
     * @param volume the current volume.
     */
    private void handleVolume(final double volume) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                viewVolumeDial.setVolume((float) volume);
            }
        });
    }

    /**
     * Checks if external storage is available for read and write
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts as writable; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * @return The file object with initialized with the audio recording absolute path
     */
    public File getAudioStorageFile(String filename) {
        // Get the recordings directory inside the app's external music directory.
        File file = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), AUDIO_DIR);
        // Creates the recordings folder under the app's external music directory if needed; the
        // result of mkdirs is not checked.
        file.mkdirs();
        return new File(file, filename);
    }

    private void displayErrorMsg(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void backToTranscriptionsList() {
        // Opens the main screen and finishes this activity, which runs onDestroy and its cleanup.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // Listeners and receivers

    /**
     * Click listener for the btnTranscribe button.
     * When the button is pressed, the recording is started or stopped.
     */
    final View.OnClickListener transcribeAudio = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled on every press to block repeated taps; the countdown, the
            // countdown's cancel button and the completion dialog's buttons enable it again.
            btnRecord.setEnabled(false);
            if (isRecording) {
                stopRecording();
                if (!isFinishing()) {
                    // Stopping by hand shows the same completion dialog that the timer's onFinish
                    // shows.
                    showRecordCompleteDialog();
                }
            } else {
                showCountdownDialog();
            }
        }
    };

    private class MetronomeAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Starts the metronome on a thread-pool worker rather than on the UI thread.
            metronome.start();

            return null;
        }

        public void stop() {
            metronome.stop();
        }
    }

    /**
     * The metronome's UI callbacks are accepted but ignored; this screen shows no beat, tempo or
     * time-signature display.
     */
    @Override
    public void updateBeatCount(int beatNumber, MetronomeAttributes attributes) {

    }

    @Override
    public void updateTimeSignature(int beatsPerBar, int beatUnit) {

    }

    @Override
    public void updateTempo(int tempo) {

    }

    @Override
    public void startMetronome() {

    }

    @Override
    public void stopMetronome() {

    }

}
