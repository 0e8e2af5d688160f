/*
 * Lets the user set microphone gain before recording. Once RECORD_AUDIO and WRITE_EXTERNAL_STORAGE
 * are granted, it either runs a chain of tooltips or goes straight to monitoring. Monitoring
 * starts a background thread that reads audio, applies the knob-derived gain ratio and posts each
 * result to the UI thread. There the result is shown in dB on MicrophoneGainView, and a clip light
 * turns on when it reaches 1. The volatile isRecording flag is shared between that thread and the
 * UI, and stopMonitoring clears it and releases the recorder. The next-step button forwards the
 * intent's transcription extra and the gain ratio to metronome setup or transcription, depending
 * on the metronome toggle.
 */
package com.brivovio.BrivovioAndroid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import audio.AudioBuffer;
import audio.AudioDevice;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import it.beppi.knoblibrary.Knob;

public class MicrophoneSetupActivity extends AppCompatActivity {

    /**
     * Requested buffer size passed to autoConfigureAudioRecord; the reading thread sizes its own
     * buffer from audioDevice.getBufferLen() instead.
     */
    private static final int PREF_AUDIO_BUFFER_LEN = 4096;
    //bounds for gain in dB
    private static final double dB_UPPER_BOUND = 20;
    private static final double dB_LOWER_BOUND = -20;
    //bounds for knob state
    private static final double GAIN_KNOB_BOUND_UPPER = 99;
    private static final double GAIN_KNOB_BOUND_LOWER = 0;

    // string key to send microphone ratio from mic setup to instrument transcription
    public static final String MIC_GAIN_RATIO_KEY = "micGainRatio";

    private static final int MIC_SETUP_PERMISSIONS = 1;

    // view elements
    private ConstraintLayout viewContainer;
    private ImageView imgClipLight;
    private Button btnNextStep;
    private ImageButton btnMetronome;
    private View gainMeterAnchor;
    private MicrophoneGainView micGainView;
    private Knob gainKnob;

    /**
     * Kept in a field so initUI can restore the knob after the layout is reloaded.
     */
    private int gainKnobState = 49;
    /**
     * Starts at 1, which leaves samples unchanged until the knob listener first fires.
     */
    private Double microphoneGainRatio = 1d;
    /**
     * Written on the UI thread and read by the monitoring thread; volatile makes a cleared flag
     * visible to the loop.
     */
    private volatile boolean isRecording = false;
    private boolean useMetronome = false;

    // audio elements
    private AudioRecord audioRecorder;
    private AudioDevice audioDevice;

    private InstrumentTranscription it;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone_setup);

        // Read once here and passed on unchanged by btnToNextStep.
        it = (InstrumentTranscription)getIntent().getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);

        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cancel,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Only the cancel item acts, but returning true marks every selection as handled.
        if (id == R.id.cancel){
            backToTranscriptionsList();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to this screen after onStop shows the tutorial prompt
        // or restarts monitoring again.
        if(checkPermission()){
            toggleUI(View.VISIBLE);
            promptTutorial();
        } else{
            requestPermission();
        }
    }

    @Override
    protected void onStop() {
        // Clear FLAG_KEEP_SCREEN_ON
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stopping first makes handleVolume runnables still queued by the thread skip their
        // update, so resetUI's cleared meter is not overwritten afterwards.
        if(isRecording) {
            stopMonitoring();
        }
        resetUI();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the layout, so every view field must be rebound by initUI. Monitoring is not
        // restarted here, but a running thread keeps posting to the newly bound micGainView.
        super.onConfigurationChanged(newConfig);

        // Checks for landscape or portrait to load correct layout xml.
        setContentView(R.layout.activity_microphone_setup);

        // Reinitialize the UI
        initUI();

        // Check for permissions
        if(checkPermission()){
            toggleUI(View.VISIBLE);
        } else{
            Toast.makeText(this, getString(R.string.reset_mic_permissions), Toast.LENGTH_LONG).show();
            toggleUI(View.INVISIBLE);
        }
    }

    /**
     * Rebinds every view field and listener. The knob state and metronome choice come from fields,
     * so both survive a layout reload.
     */
    private void initUI() {
        // Set FLAG_KEEP_SCREEN_ON
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize the UI elements
        imgClipLight = (ImageView) findViewById(R.id.micsetup_faceplate_clip);
        btnNextStep = (Button) findViewById(R.id.micsetup_next_step);
        btnMetronome = (ImageButton) findViewById(R.id.micsetup_metronome_btn);
        micGainView = (MicrophoneGainView) findViewById(R.id.micsetup_meter);
        viewContainer = (ConstraintLayout) findViewById(R.id.micsetup_container);
        gainMeterAnchor = findViewById(R.id.gain_meter_anchor);

        // initial setup for the metronome button
        btnMetronome.setImageResource(useMetronome ? R.drawable.micsetup_btn_metronome_on : R.drawable.micsetup_btn_metronome_off);
        btnMetronome.setOnClickListener(btnToggleMetronome);

        // initial setup for the step button
        btnNextStep.setText(useMetronome ? R.string.micsetup_btn_metronome : R.string.micsetup_btn_studio);
        btnNextStep.setOnClickListener(btnToNextStep);

        // setup for gain knob
        gainKnob = (Knob) findViewById(R.id.micsetup_gain_knob);
        gainKnob.setState(gainKnobState);

        gainKnob.setOnStateChanged(new Knob.OnStateChanged() {
            @Override
            public void onState(int state) {
                gainKnobState = state;
                // linearly extrapolate dB value based on knob state, then convert to ratio
                microphoneGainRatio = Math.pow(10d, ((dB_UPPER_BOUND - dB_LOWER_BOUND)*(state-GAIN_KNOB_BOUND_LOWER)/(GAIN_KNOB_BOUND_UPPER-GAIN_KNOB_BOUND_LOWER)+ dB_LOWER_BOUND)/10d);
            }
        });

        // Initialize some UI values
        micGainView.reset();
    }

    private void toggleUI(int visibility) {
        viewContainer.setVisibility(visibility);
    }

    private void promptTutorial() {
        // When the preference is not set, monitoring starts only after the user chooses Okay or
        // Skip.
        boolean hideTutorialPopUp = SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.Key.HIDE_RECORDING_TUTORIAL_KEY, false);
        if (!hideTutorialPopUp) {
            final RecordTutorialDialog dialog = new RecordTutorialDialog(MicrophoneSetupActivity.this);
            dialog.btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordingTutorial();
                    dialog.dismiss();
                }
            });

            // set click listener for skip button to skip tutorial
            dialog.btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startMonitoring();
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            // Tutorial is hidden; start monitoring right away
            startMonitoring();
        }
    }

    /**
     * Shows four tooltips in sequence, each opened from the previous one's dismiss listener. After
     * the first, it forces the meter to full with the clip light on; after the second, it starts
     * monitoring. The last tooltip has no listener, so the chain ends there.
     */
    private void recordingTutorial() {
        generateTooltip(
                gainKnob,
                Gravity.BOTTOM,
                R.string.micsetup_tut_step1,
                new SimpleTooltip.OnDismissListener() {
               @Override
               public void onDismiss(SimpleTooltip tooltip) {
                   // A volume of 1 gives 10·log10(1) = 0 dB, the top of the meter, and lights the
                   // clip indicator. forceUpdate is needed because isRecording is still false at
                   // this point.
                   handleVolume(1d, true);
                   generateTooltip(
                           gainMeterAnchor,
                           Gravity.BOTTOM,
                           R.string.micsetup_tut_step2,
                           new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        startMonitoring();
                                        generateTooltip(
                                                gainMeterAnchor,
                                                Gravity.BOTTOM,
                                                R.string.micsetup_tut_step3,
                                                new SimpleTooltip.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(SimpleTooltip tooltip) {
                                                        generateTooltip(
                                                                btnMetronome,
                                                                Gravity.BOTTOM,
                                                                R.string.micsetup_tut_step4,
                                                                null
                                                        ).show();
                                                    }
                                                }
                                        ).show();
                                    }
                                }
                        ).show();
                    }
                }
                ).show();
    }

    /**
     * Builds an unshown tooltip anchored to targetView. Gravity.TOP gets a bottom arrow and every
     * other gravity gets a top arrow; all callers here pass Gravity.BOTTOM.
     */
    private SimpleTooltip generateTooltip(View targetView, int gravity, int text, SimpleTooltip.OnDismissListener listener) {
        return new SimpleTooltip.Builder(this)
                .anchorView(targetView) //view to anchor
                .text(getString(text)) //text to display
                .arrowDirection(gravity == Gravity.TOP ? ArrowDrawable.BOTTOM : ArrowDrawable.TOP) //bottom arrow for tooltips above the anchor, top arrow otherwise
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .onDismissListener(listener)
                .gravity(gravity)
                .contentView(R.layout.tooltip_custom, R.id.tv_text) //layout to add text to
                .animated(true) //enables/disables animation
                .transparentOverlay(false) //disable overlay
                .highlightShape(gravity == Gravity.TOP ? 1 : 0)
                .build();
    }

    /**
     * Instantiates the AudioRecord and starts a thread to read from it
     */
    private void startMonitoring() {
        // Check to make sure audio device exists.
        audioDevice = new AudioDevice(this);
        // A fresh AudioDevice is created on each call. Either failure hides the whole UI and
        // returns with isRecording still false, so no thread runs.
        if (!audioDevice.isAvailable()) {
            Toast.makeText(this, R.string.micsetup_no_audio_device, Toast.LENGTH_LONG).show();
            toggleUI(View.INVISIBLE);
            return;
        }

        audioRecorder = audioDevice.autoConfigureAudioRecord(PREF_AUDIO_BUFFER_LEN);

        if (audioRecorder == null) {
            Toast.makeText(this, R.string.micsetup_err_config_audio_device, Toast.LENGTH_LONG).show();
            toggleUI(View.INVISIBLE);
            return;
        }

        // isRecording becomes true before the thread starts, so a stop right after this sees it;
        // stopMonitoring clears it, and the loop exits after its current read.
        Thread monitoringThread = new Thread() {
            public void run() {
                // Raises this thread to audio priority so reads keep pace with the recorder.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                int readBufferLen = audioDevice.getBufferLen();
                AudioBuffer inputBuffer = new AudioBuffer(readBufferLen);

                try {
                    audioRecorder.startRecording();
                } catch (IllegalStateException e) {
                    // Stopped and released before this thread ran.
                    return;
                }
                // Each pass reads into the buffer, applies the current gain ratio and posts the
                // value applyGain returns. A knob change takes effect on the next pass.
                while (isRecording)  {
                    // Load the audio buffer
                    inputBuffer.readData(audioRecorder, audioDevice.getEncodingFlag());
                    double maxSample = inputBuffer.applyGain(microphoneGainRatio);
                    handleVolume(maxSample);
                }
            }
        };
        isRecording = true;
        monitoringThread.start();
    }

    /**
     * Fires update of micGainView with a new input volume
     * @param vol the new input volume
     */
    private void handleVolume(final double vol) {
        handleVolume(vol, false);
    }

    /**
     * Views may only be touched on the UI thread, so the work is posted there. isRecording is
     * checked again when the runnable runs, so updates queued before a stop are dropped unless
     * forced.
     */
    private void handleVolume(final double vol, final boolean forceUpdate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording || forceUpdate) {
                    // Converts the value to dB with 10·log10, e.g. 0.5 → about -3 dB and 0.001 →
                    // -30 dB. Zero gives negative infinity, which setVolume pins to the meter's
                    // lower bound.
                    double dB = Math.log10(vol) * 10d;
                    micGainView.setVolume(dB);
                    if (vol >= 1d) {
                        imgClipLight.setVisibility(View.VISIBLE);
                    } else {
                        imgClipLight.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Stops the microphone input monitoring thread
     */
    private void stopMonitoring() {
        // The flag is cleared first so the thread's loop ends after its current read. Any
        // IllegalStateException from stop or release is swallowed.
        isRecording = false;
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
                audioRecorder.release();
            } catch (IllegalStateException ex) {
                // We've tried our best; just proceed with what we've got
            }
        }
    }

    /**
     * Sets the UI elements back to their defaults (only use when monitoring is stopped)
     */
    private void resetUI() {
        imgClipLight.setVisibility(View.INVISIBLE);
        micGainView.reset();
    }


    /* Begin View Handler Section */

    final View.OnClickListener btnToNextStep = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            stopMonitoring();
            Class destinationClass = useMetronome ? MetronomeSetupActivity.class : InstrumentTranscriptionActivity.class;
            Intent instrumentTranscriptionIntent = new Intent(MicrophoneSetupActivity.this, destinationClass);
            instrumentTranscriptionIntent.putExtra(InstrumentTranscription.SERIALIZE_KEY, it);

            //assign gainknob's corresponding double value of amplitude
            instrumentTranscriptionIntent.putExtra(MIC_GAIN_RATIO_KEY, microphoneGainRatio);
            startActivity(instrumentTranscriptionIntent);
        }
    };

    final View.OnClickListener btnToggleMetronome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the flag and button visuals change here; the destination is chosen when the
            // next-step button is clicked.
            useMetronome = !useMetronome;
            btnMetronome.setImageResource(useMetronome ? R.drawable.micsetup_btn_metronome_on : R.drawable.micsetup_btn_metronome_off);
            btnNextStep.setText(useMetronome ? R.string.micsetup_btn_metronome : R.string.micsetup_btn_studio);
        }
    };

    /* End View Handler Section */

    /* Begin Permission Handling */
    @Override
    public void onRequestPermissionsResult(int permissionsRequestCode, String[] permissions, int[] grantResults) {
        switch(permissionsRequestCode) {
            case MIC_SETUP_PERMISSIONS: {
                // Android delivers empty arrays when the request is interrupted, in which case
                // nothing changes. Indices 0 and 1 follow the order used in requestPermission, and
                // both must be granted to show the UI.
                if (grantResults.length > 0) {
                    boolean recordAudioAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (!recordAudioAccepted || !writeAccepted) {
                        Toast.makeText(this, getString(R.string.reset_mic_permissions), Toast.LENGTH_LONG).show();
                        toggleUI(View.INVISIBLE);
                    } else {
                        toggleUI(View.VISIBLE);
                        promptTutorial();
                    }
                }
            }
        }
    }

    private void requestPermission() {
        // The order of this array determines which index of grantResults each permission lands at.
        ActivityCompat.requestPermissions(MicrophoneSetupActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MIC_SETUP_PERMISSIONS);
    }

    public boolean checkPermission() {
        int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        return writePermission == PackageManager.PERMISSION_GRANTED &&
                recordPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void backToTranscriptionsList() {
        // Finishing removes this screen from the back stack; its onStop then stops any monitoring.
        Intent instrumentTranscriptionListIntent = new Intent(MicrophoneSetupActivity.this, MainActivity.class);
        startActivity(instrumentTranscriptionListIntent);
        finish();
    }

}
