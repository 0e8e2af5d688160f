/*
 * Lets the user set a tempo and time signature before recording and hear them through a Metronome
 * that runs on a background thread. The metronome reports back through the MetronomeUIListener
 * callbacks, each of which moves to the UI thread to update the button, label, slider and beat
 * LED. Playback is enabled only while a wired headphone or headset is connected. An
 * AudioDeviceCallback registered in onStart tracks this and calls checkForHeadphones, which stops
 * playback and shows a blocking prompt when none is present. The continue button and the prompt's
 * own button both open the recording screen; only the continue button also passes the metronome
 * attributes.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.OptionsPickerView;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.MetronomeAttributes;

import java.util.ArrayList;
import java.util.Arrays;

public class MetronomeSetupActivity extends AppCompatActivity implements Metronome.MetronomeUIListener {

    private static int DEFAULT_TEMPO_BPM = 120;
    private static int DEFAULT_TIMESIG_NUMERATOR = 4;
    private static int DEFAULT_TIMESIG_DENOMINATOR = 4;
    private TextView lblTempo;
    private SeekBar sliderTempo;
    private ImageButton btnPlayStop;
    private Button btnTimeSig;
    private ImageView ledBeat;
    private InstrumentTranscription it;
    private Metronome metronome;
    private Double microphoneGainRatio;
    private OptionsPickerView timeSigPicker;
    private ArrayList<String> timeSigNumerators;
    private ArrayList<String> timeSigDenominators;
    private TempoTapper tempoTapper;
    /**
     * Changed only by AudioDeviceChangedCallback; it starts false, so the prompt shows until a
     * wired output is reported.
     */
    private boolean headphonesPluggedIn = false;
    /**
     * Kept non-null while the prompt is up, so the null check in checkForHeadphones stops a second
     * dialog from stacking on the first.
     */
    private HeadphonePromptDialog headphonePromptDialog = null;

    // Let the user start and stop playback
    final View.OnClickListener playStopMetronome = new View.OnClickListener() {
        public void onClick(View v) {
            if (metronome.isPlaying) {
                // It was playing, now stops
                metronome.stop();
            } else {
                // start() blocks until stop, so each press while stopped runs it on a new thread
                // at urgent-audio priority, off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                        metronome.start();
                    }
                }.start();
            }
        }
    };

    // Opens the time signature picker
    final View.OnClickListener changeTimeSignature = new View.OnClickListener() {
        public void onClick(View v) {
            timeSigPicker.show();
        }
    };

    // Update the tempo based on taps
    final View.OnClickListener tapTempo = new View.OnClickListener() {
        public void onClick(View v) {
            // TempoTapper turns the tap timing into a tempo; setTempo clamps it to 20–350, and the
            // listener then updates the label and slider.
            Integer computedTempo = tempoTapper.tap();
            metronome.setTempo(computedTempo);
        }
    };

    // Gets updates from the slider about a new tempo
    final SeekBar.OnSeekBarChangeListener changeTempo = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The slider holds the tempo minus MIN_TEMPO, so progress 100 shows 120 bpm; while
            // dragging only the label changes, and the buffers are rebuilt once on release rather
            // than on every step.
            if (fromUser) {
                // Live UI updating as you drag (but not a setter on the metronome)
                lblTempo.setText(String.valueOf(progress + Metronome.MIN_TEMPO));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Updated the metronome with a setter upon finger release
            metronome.setTempo(seekBar.getProgress() + Metronome.MIN_TEMPO);
        }

    };

    // Returns the user to the recording studio
    final View.OnClickListener toRecordingStudio = new View.OnClickListener() {
        public void onClick(View v) {
            Intent studioIntent = new Intent(MetronomeSetupActivity.this, InstrumentTranscriptionActivity.class);
            studioIntent.putExtra(InstrumentTranscription.SERIALIZE_KEY, it);
            studioIntent.putExtra(MicrophoneSetupActivity.MIC_GAIN_RATIO_KEY, microphoneGainRatio);
            // Unlike continueWithoutMetronome, this path also passes the chosen tempo and time
            // signature.
            studioIntent.putExtra(MetronomeAttributes.SERIALIZE_KEY, metronome.mAttributes);
            startActivity(studioIntent);
        }
    };

    AudioDeviceChangedCallback adcCallback;
    AudioManager audioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metronome_setup);

        this.it = (InstrumentTranscription) getIntent().getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);
        // Falls back to a gain ratio of 1.0 when the previous screen sent none.
        this.microphoneGainRatio = getIntent().getDoubleExtra(MicrophoneSetupActivity.MIC_GAIN_RATIO_KEY, 1.0);
        timeSigNumerators = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.timesig_beats)));
        timeSigDenominators = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.timesig_beat_values)));

        MetronomeAttributes attributes = new MetronomeAttributes(DEFAULT_TEMPO_BPM, DEFAULT_TIMESIG_NUMERATOR, DEFAULT_TIMESIG_DENOMINATOR);
        this.metronome = new Metronome(attributes, this);
        this.tempoTapper = new TempoTapper(5);

        initUI();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        adcCallback = new AudioDeviceChangedCallback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a configuration change the open prompt is dismissed and its reference cleared, so
        // checkForHeadphones builds a fresh one if headphones are still absent.
        if(headphonePromptDialog != null) {
            headphonePromptDialog.dismiss();
            headphonePromptDialog = null;
            checkForHeadphones();
        }
    }

    private void initUI() {
        // Keeps the screen on while this screen is shown
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.btnPlayStop = (ImageButton) findViewById(R.id.metronome_play_stop_btn);
        this.btnTimeSig = (Button) findViewById(R.id.metronome_time_sig_btn);
        Button btnTapTempo = (Button) findViewById(R.id.metronome_tap_btn);
        this.ledBeat = (ImageView) findViewById(R.id.metronome_setup_led);
        this.lblTempo = (TextView) findViewById(R.id.metronome_setup_bpm_lbl);
        this.sliderTempo = (SeekBar) findViewById(R.id.metronome_setup_tempo_slider);
        Button btnContinue = (Button) findViewById(R.id.metronome_setup_studio_btn);


        this.btnPlayStop.setImageResource(R.drawable.btn_flat_square_play);
        this.btnPlayStop.setOnClickListener(this.playStopMetronome);

        // set time signature display
        this.btnTimeSig.setText(String.format("%d/%d", this.metronome.mAttributes.timeSigNumerator,
                this.metronome.mAttributes.timeSigDenominator));
        this.btnTimeSig.setOnClickListener(this.changeTimeSignature);

        btnTapTempo.setOnClickListener(this.tapTempo);

        // The range 0–330 maps to 20–350 bpm through the MIN_TEMPO offset used in the slider
        // listener and in updateTempo.
        this.sliderTempo.setMax(Metronome.MAX_TEMPO- Metronome.MIN_TEMPO);
        this.sliderTempo.setOnSeekBarChangeListener(this.changeTempo);

        this.ledBeat.setImageResource(R.drawable.circle_led_off);

        btnContinue.setOnClickListener(this.toRecordingStudio);


        // Time signature picker control
        timeSigPicker = new OptionsPickerView<>(this);
        // init param
        ArrayList<ArrayList<String>> denominators = new ArrayList<>();
        denominators.add(timeSigDenominators);
        // A single denominator list is wrapped once as the second column, so the second wheel
        // offers the same values for every numerator.
        timeSigPicker.setPicker(timeSigNumerators, denominators, false);

        timeSigPicker.setTitle(getResources().getString(R.string.metronome_timesig_picker_title));
        timeSigPicker.setCyclic(false, false, false);
        timeSigPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Apply the selected numerator and denominator
                metronome.setTimeSignature(Integer.valueOf(timeSigNumerators.get(options1)), Integer.valueOf(timeSigDenominators.get(option2)));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null Handler delivers device callbacks on the main thread, so headphonesPluggedIn and
        // the dialog are touched only from there.
        audioManager.registerAudioDeviceCallback(this.adcCallback, null);
        this.checkForHeadphones();
    }

    // Once the activity is no longer visible, stop keeping the screen on
    @Override
    protected void onStop() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
        // Unregistering and stopping here ends device updates and the playback thread's loop while
        // the screen is not visible.
        audioManager.unregisterAudioDeviceCallback(this.adcCallback);
        metronome.stop();
    }

    private void checkForHeadphones() {
        // Losing the headphones during playback stops the click at once.
        if (metronome.isPlaying && !headphonesPluggedIn) {
            metronome.stop();
        }

        // Play can be pressed only while headphones are connected.
        this.btnPlayStop.setEnabled(headphonesPluggedIn);

        if (!headphonesPluggedIn && headphonePromptDialog == null) {
            headphonePromptDialog = new HeadphonePromptDialog(this);
            headphonePromptDialog.setCanceledOnTouchOutside(false);
            // Back and outside touches cannot dismiss the prompt; its continue button is the only
            // way out, and it leaves for the recording screen without a metronome.
            headphonePromptDialog.setCancelable(false);
            headphonePromptDialog.btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headphonePromptDialog.dismiss();
                    continueWithoutMetronome();
                }
            });
            headphonePromptDialog.show();
        }
        // Once we know the headphones are in dismiss dialog if there is one
        else if(headphonesPluggedIn) {
            // Acts only when a prompt was up: plugging in then dismisses it and shows the toast.
            if(headphonePromptDialog != null) {
                headphonePromptDialog.dismiss();
                headphonePromptDialog = null;
                // If the dialog was showing then we want to let the user know that they need
                // to connect back a headphone if they want to use the metronome.
                Toast.makeText(this, R.string.metronome_headphones_prompt, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void continueWithoutMetronome() {
        // Clearing the reference lets a later checkForHeadphones show the prompt again.
        headphonePromptDialog = null;
        // Go directly to the recording screen
        Intent studioIntent = new Intent(MetronomeSetupActivity.this, InstrumentTranscriptionActivity.class);
        studioIntent.putExtra(InstrumentTranscription.SERIALIZE_KEY, it);
        studioIntent.putExtra(MicrophoneSetupActivity.MIC_GAIN_RATIO_KEY, microphoneGainRatio);
        startActivity(studioIntent);
    }

    @Override
    public void startMetronome() {
        // Listener callbacks arrive on the playback thread, so each one posts its view changes to
        // the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                btnPlayStop.setImageResource(R.drawable.btn_flat_square_stop);
            }
        });
    }

    @Override
    public void stopMetronome() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                btnPlayStop.setImageResource(R.drawable.btn_flat_square_play);
            }
        });
    }

    @Override
    public void updateTempo(final int newTempoBpm) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                lblTempo.setText(String.valueOf(newTempoBpm));
                sliderTempo.setProgress(newTempoBpm - Metronome.MIN_TEMPO);
            }
        });
    }

    @Override
    public void updateTimeSignature(final int newNumerator, final int newDenominator) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                btnTimeSig.setText(String.format("%d/%d", newNumerator, newDenominator));
            }
        });
    }

    @Override
    public void updateBeatCount(final int totalBeatCount, final MetronomeAttributes attributes) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                ledBeat.setImageResource(R.drawable.circle_led_on);
                int beatNumber = totalBeatCount % attributes.timeSigNumerator;
                System.out.println(beatNumber);
                // The LED is switched off after 0.02 × 2 × 1000 = 40 ms, twice the bip length.
                Handler handler = new Handler();
                // Delay is in milliseconds
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ledBeat.setImageResource(R.drawable.circle_led_off);
                    }
                }, (long) (Metronome.kBipDurationSeconds * 2 * 1000));
            }
        });
    }

    //region Inner Classes
    private class AudioDeviceChangedCallback extends AudioDeviceCallback {

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            for (AudioDeviceInfo deviceInfo : addedDevices) {
                // Any added wired headphone or headset that is an output sets the flag; other
                // device types leave it as it was, and checkForHeadphones runs afterwards either
                // way.
                if ((deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) && deviceInfo.isSink() == true) {
                    headphonesPluggedIn = true;
                }
            }
            checkForHeadphones();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo deviceInfo : removedDevices) {
                // Removing any wired headphone or headset output clears the flag, and
                // checkForHeadphones then stops playback and shows the prompt again.
                if ((deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) && deviceInfo.isSink() == true) {
                    headphonesPluggedIn = false;
                }
            }
            checkForHeadphones();
        }
    }
    //endregion Inner Classes

}
