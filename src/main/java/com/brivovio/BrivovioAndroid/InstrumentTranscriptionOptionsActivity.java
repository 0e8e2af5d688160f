/*
 * Collects the options for a recorded instrument transcription and then either posts it to the
 * backend or stores it locally to be transcribed later. onCreate reads the transcription (which
 * may be absent), the recording path and the metronome attributes from the launching Intent,
 * builds wheel pickers from resource arrays, and fills the form. Each picker's select listener
 * writes its value straight into the shared `it` object and puts a label in the matching read-only
 * field; validate only checks that the required fields are not empty. The transcribe button runs
 * transcribeInstrument, which either saves offline or calls uploadTranscription. The success,
 * generic-error, failure and offline paths save to SharedPreferencesManager and return to
 * MainActivity, while 400, 402 and 408 responses leave the user on the form.
 */
package com.brivovio.BrivovioAndroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.bigkoo.pickerview.OptionsPickerView;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.MetronomeAttributes;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;
import com.brivovio.BrivovioAndroid.responses.TranscriptionErrorResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.irozon.library.HideKey;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

public class InstrumentTranscriptionOptionsActivity extends AppCompatActivity {
    /**
     * The transcription being edited, shared by every listener in this activity. Picker callbacks
     * write into it, and a successful upload replaces it with the backend's copy. It is non-null
     * once onCreate has run, and the listeners rely on that.
     */
    private InstrumentTranscription it;
    private String localRecordingPath;
    private EditText titleField, artistField, instrumentText, tuningText, capoText, genreText, quantizationText, keysigText;
    private TextInputLayout tuningTextContainer, capoTextContainer;
    private Button btnTranscribe;
    private ImageButton btnInstrumentInfo;
    private ImageView imgAdvancedOptionsChevron;
    private Switch isPublicSwitch;
    /**
     * titleEdited stops selectInstrument from replacing the title with a generated one. canGoBack
     * is cleared for the duration of an upload and is read by onBackPressed.
     */
    private boolean titleEdited = false, canGoBack = true;
    /**
     * Highest fret the capo picker offers. The picker lists frets 0 to this value inclusive, so it
     * has maxCapoFret + 1 entries.
     */
    private Integer maxCapoFret;
    private ProgressDialog progressDialog;

    private ArrayList<String> instruments;
    /**
     * Parallel to `instruments`: entry i is the list of settings for instruments[i], and it feeds
     * the second column of the instrument picker.
     */
    private ArrayList<ArrayList<String>> instrumentSettings;
    /**
     * The *Keys lists hold the labels shown in a picker, and the *Vals list at the same index
     * holds the value stored on `it`. Each pair must have the same length and order.
     */
    private ArrayList<String> genres, tuningKeys, tuningVals, quantizationKeys, quantizationVals, keysigKeys, keysigVals;
    private OptionsPickerView instrumentPicker;
    private MyOptionsPickerView genrePicker, quantizationPicker, keysigPicker;
    private ConstraintLayout containerAdvancedOptionsHeader, containerAdvancedOptions;

    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String FIREBASE_TRANSCRIPTION_EVENT_NAME = "new_transcription";

    private MetronomeAttributes mAttributes;

    final CompoundButton.OnCheckedChangeListener isPublicSwitchHandler = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            // The switch feeds `it.isPublic` directly; nothing else reads the switch state.
            it.isPublic = isChecked;
        }
    };

    final View.OnClickListener btnTranscribeClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // The button is made unclickable before validating so a second tap cannot start
            // another transcription. It is re-enabled here when the form is invalid, and later
            // only by the 400 and 408 response branches.
            btnTranscribe.setClickable(false);
            if (!validate()) {
                btnTranscribe.setClickable(true);
                Toast.makeText(InstrumentTranscriptionOptionsActivity.this, R.string.it_options_invalid_form, Toast.LENGTH_SHORT).show();
                return;
            }
            // The button stays unclickable from here on; on the offline and success paths the
            // activity finishes anyway.
            transcribeInstrument();
        }
    };

    final View.OnClickListener btnInstrumentInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses a case-sensitive equals, so only the exact key "guitar" gets the guitar text; a
            // null or any other instrument gets the generic text.
            int text_id = (it.instrument == null || !(it.instrument.equals("guitar"))) ? R.string.it_options_instrument_info : R.string.it_options_instrument_info_guitar;

            new SimpleTooltip.Builder(InstrumentTranscriptionOptionsActivity.this)
                    .anchorView(btnInstrumentInfo)
                    .text(getString(text_id))
                    .arrowDirection(ArrowDrawable.BOTTOM)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .gravity(Gravity.TOP)
                    .contentView(R.layout.tooltip_custom, R.id.tv_text)
                    .animated(false)
                    .transparentOverlay(false)
                    .build()
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrument_transcription_options);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // These extras may be missing. A null `it` means a new transcription and is handled
        // further down, after the pickers exist.
        it = (InstrumentTranscription) getIntent().getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);
        localRecordingPath = getIntent().getStringExtra(InstrumentTranscriptionActivity.RECORDING_PATH_KEY);
        mAttributes = (MetronomeAttributes) getIntent().getSerializableExtra(MetronomeAttributes.SERIALIZE_KEY);

        titleField = (EditText) findViewById(R.id.it_options_title);
        artistField = (EditText) findViewById(R.id.it_options_artist);
        instrumentText = (EditText) findViewById(R.id.it_options_instrument);
        tuningTextContainer = findViewById(R.id.tuning_input_layout);
        tuningText = (EditText) findViewById(R.id.it_options_tuning);
        capoTextContainer = findViewById(R.id.capo_input_layout);
        capoText = (EditText) findViewById(R.id.it_options_capo);
        genreText = (EditText) findViewById(R.id.it_options_genre);
        quantizationText = (EditText) findViewById(R.id.it_options_quantization);
        keysigText = (EditText) findViewById(R.id.it_options_keysig);
        ImageView collaboratingIndicator = findViewById(R.id.it_options_collaborate_indicator);
        TextView labelCollaborating = findViewById(R.id.it_options_lbl_collaboration);
        isPublicSwitch = (Switch) findViewById(R.id.it_options_is_public);
        btnTranscribe = (Button) findViewById(R.id.it_options_btn_transcribe);
        btnInstrumentInfo = (ImageButton) findViewById(R.id.it_options_btn_instrument_info);
        containerAdvancedOptionsHeader = findViewById(R.id.it_options_advanced_options_header_container);
        containerAdvancedOptions = findViewById(R.id.it_options_advanced_options_container);
        imgAdvancedOptionsChevron = findViewById(R.id.it_options_advanced_options_chevron);

        HideKey.initialize(this);
        // An indeterminate dialog shared by the upload path and the offline-save path; both make
        // it non-cancelable before showing it.
        progressDialog = new ProgressDialog(InstrumentTranscriptionOptionsActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        // Get a different text based on whether the app is in offline mode or not:
        int spin_text_id = (Connection.isNetworkAvailable()
                && !BrivovioApplication.getInstance().isOfflineMode())
                ? R.string.it_options_transcribing_dialog : R.string.it_options_transcribing_offline_dialog;
        progressDialog.setMessage(getString(spin_text_id));

        btnTranscribe.setOnClickListener(btnTranscribeClick);
        btnInstrumentInfo.setOnClickListener(btnInstrumentInfoClick);
        isPublicSwitch.setOnCheckedChangeListener(isPublicSwitchHandler);

        // Display names of the instruments; their order sets the first-column indices of the
        // instrument picker.
        instruments = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.instruments)));
        instrumentSettings = new ArrayList<>();
        for (String instrument : instruments) {
            // Looks up an array resource whose name is the instrument string itself. Every entry
            // of R.array.instruments therefore needs an array resource of that name, since
            // getStringArray cannot resolve the 0 identifier returned when no such resource
            // exists.
            int instrumentID = getResources().getIdentifier(instrument, "array", getPackageName());
            ArrayList<String> instrumentSettingsList = new ArrayList<>(Arrays.asList(getResources().
                    getStringArray(instrumentID)));
            instrumentSettings.add(instrumentSettingsList);
        }
        maxCapoFret = getResources().getInteger(R.integer.max_capo_fret);
        genres = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.genres)));

        // The pickers must be built before the later selectInstrument and selectGenre calls, which
        // move these pickers to the stored values. TYPE_NULL keeps the soft keyboard from editing
        // the fields, so their text comes only from the pickers.
        populateInstrumentPicker();
        instrumentText.setInputType(InputType.TYPE_NULL);
        populateTuningPicker();
        tuningText.setInputType(InputType.TYPE_NULL);
        populateCapoPicker();
        capoText.setInputType(InputType.TYPE_NULL);
        populateGenrePicker();
        genreText.setInputType(InputType.TYPE_NULL);
        // The advanced section (quantization and key signature) starts collapsed, with the expand
        // chevron shown.
        imgAdvancedOptionsChevron.setImageResource(R.drawable.ic_expand_large_holo_light);
        containerAdvancedOptions.setVisibility(View.GONE);

        containerAdvancedOptionsHeader.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v){
               // Toggles on each tap of the header: GONE becomes VISIBLE with the collapse icon,
               // and anything else becomes GONE with the expand icon.
               boolean aoContainerWasGone = (containerAdvancedOptions.getVisibility() == View.GONE);
               containerAdvancedOptions.setVisibility(aoContainerWasGone ? View.VISIBLE : View.GONE);
               imgAdvancedOptionsChevron.setImageResource(aoContainerWasGone ? R.drawable.ic_collapse_large_holo_light : R.drawable.ic_expand_large_holo_light);
           }
        });

        // Quantization and key signature pickers always start at index 0; they are not moved to an
        // existing transcription's values.
        populateQuantizationPicker();
        quantizationText.setInputType(InputType.TYPE_NULL);
        populateKeysigPicker();
        keysigText.setInputType(InputType.TYPE_NULL);

        // New transcription: these setText calls run before the TextWatcher is attached, so
        // titleEdited stays false and later instrument picks can still regenerate the title.
        if (it == null) {
            it = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription);
            collaboratingIndicator.setVisibility(View.GONE);
            labelCollaborating.setVisibility(View.GONE);

            titleField.setText(it.generateTitle());
            artistField.setText(it.generateArtist());
        } else {
            // Existing transcription: titleEdited is set to true, so selectInstrument below keeps
            // the stored title unless it is empty. selectInstrument assumes that both
            // it.instrument and it.instrumentSetting are non-null.
            titleField.setText(it.title);
            titleEdited = true;
            artistField.setText(it.artist);
            selectInstrument(it.instrument, it.instrumentSetting);
            selectGenre(it.genre);

            collaboratingIndicator.setVisibility(View.VISIBLE);
            labelCollaborating.setVisibility(View.VISIBLE);
        }

        // Applied in both branches, so the path and metronome attributes from this Intent replace
        // any that the passed transcription carried.
        it.localRecordingPath = localRecordingPath;
        it.mAttributes = mAttributes;

        // The title field is auto set based on your parameters unless you change it. This will let
        // you change the text in the title field and set subsequent parameter changes not to
        // overwrite it.
        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any change counts, including programmatic setText calls made after this listener
                // is attached; selectInstrument relies on this and resets the flag itself.
                titleEdited = true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Adds the single cancel action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.cancel) {
            // Go back to the activity where the user can view or change transcriptions.
            backToTranscriptionsList();
        }
        // Returns true for every item, so the event is consumed even for IDs other than cancel.
        return true;
    }

    @Override public void onBackPressed(){
        // Do nothing if the activity is in the middle of uploading a transcription.
        if(!canGoBack)
           return;
        super.onBackPressed();
    }

    private void selectInstrument(String instrumentName, String instrumentSettingName) {
        // Server keys such as "french_horn" are compared as "french horn".
        instrumentName = instrumentName.replace('_', ' ');
        instrumentSettingName = instrumentSettingName.replace('_', ' ');
        // The lookup only succeeds if toDisplayCase turns the space-separated key into exactly the
        // string listed in R.array.instruments.
        int instrumentIndex = instruments.indexOf(Utilities.toDisplayCase(instrumentName));

        // The setting is matched the same way, against the display-case list for that instrument.
        if (instrumentSettings.get(instrumentIndex).contains(Utilities.toDisplayCase(instrumentSettingName))) {
            int selectedSettingIndex = instrumentSettings.get(instrumentIndex).indexOf(Utilities.toDisplayCase(instrumentSettingName));
            instrumentPicker.setSelectOptions(instrumentIndex, selectedSettingIndex);
            // `it` is updated through its own name-based setters, from the space-separated names
            // rather than the display strings.
            it.setInstrumentFromName(instrumentName);
            it.setInstrumentSettingFromName(instrumentSettingName);
        } else {
            // Unknown setting for this instrument: fall back to its first setting
            instrumentPicker.setSelectOptions(instrumentIndex, 0);
            it.setInstrumentFromName(instrumentName);
            // The fallback passes the display-case first setting from the list, not a lowercased
            // one.
            it.setInstrumentSettingFromName(instrumentSettings.get(instrumentIndex).get(0));
        }

        // Tuning and capo apply only to guitar; validate makes the same case-insensitive check
        // when it decides whether those two fields are required.
        if (it.instrument.equalsIgnoreCase("guitar")) {
            tuningTextContainer.setVisibility(View.VISIBLE);
            capoTextContainer.setVisibility(View.VISIBLE);
        } else {
            tuningTextContainer.setVisibility(View.GONE);
            capoTextContainer.setVisibility(View.GONE);
        }

        // The label is rebuilt from `it`'s own key-to-name conversions, so it shows what `it`
        // actually stored rather than the raw picker strings.
        instrumentText.setText(it.instrumentKeyToName() + " (" + it.instrumentSettingKeyToName() + ")");
        instrumentText.setError(null);
        // An empty title counts as not edited, so clearing the title lets the next instrument pick
        // fill it again.
        if (!titleEdited || titleField.getText().toString().isEmpty()) {
            titleField.setText(it.generateTitle());
            titleEdited = false;
        }
    }

    /**
     * Converts the stored genre to display case to find it in R.array.genres. it.genre is not
     * written here, only the picker position and the field.
     */
    private void selectGenre(String genre) {
        genre = Utilities.toDisplayCase(genre);
        int selectedGenreIndex = genres.indexOf(genre);
        genrePicker.setSelectOptions(selectedGenreIndex);
        genreText.setText(genre);
        genreText.setError(null);
    }

    private void populateInstrumentPicker() {
        // Two linked columns: the instrument at option1, and instrumentSettings.get(option1) for
        // the second column.
        instrumentPicker = new OptionsPickerView(this);
        instrumentPicker.setPicker(instruments, instrumentSettings, true);
        instrumentPicker.setTitle("Instrument");
        instrumentPicker.setCyclic(false, false, false);
        instrumentPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                // The display strings are lowercased so that this path and the
                // stored-transcription path from onCreate give selectInstrument keys in the same
                // form.
                selectInstrument(instruments.get(option1).toLowerCase(), instrumentSettings.get(option1).get(option2).toLowerCase());
            }
        });

        instrumentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not stay open over the picker.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                instrumentPicker.show();
            }
        });
    }

    private void populateTuningPicker() {
        tuningKeys = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.tuning_keys)));
        tuningVals = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.tuning_vals)));

        final MyOptionsPickerView tuningPicker = new MyOptionsPickerView(this);
        tuningPicker.setPicker(tuningKeys);
        tuningPicker.setTitle("Tuning");
        tuningPicker.setCyclic(false);
        // Only positions the wheel; it.instrumentTuning and the field change only when the user
        // confirms a choice in the listener below.
        tuningPicker.setSelectOptions(0);
        tuningPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                // Stores the value at the chosen index and shows the label at the same index,
                // which relies on tuning_keys and tuning_vals being aligned.
                it.instrumentTuning = tuningVals.get(option1);
                tuningText.setText(tuningKeys.get(option1));
                tuningText.setError(null);
            }
        });

        tuningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                tuningPicker.show();
            }
        });
    }

    private void populateCapoPicker() {
        ArrayList<String> capoVals = new ArrayList<>();
        // With maxCapoFret = 3 this builds ["None", "Fret 1", "Fret 2", "Fret 3"], so each index
        // equals its fret number.
        for (int c = 0; c <= maxCapoFret; c++)
            if (c == 0)
                capoVals.add("None");
            else
                capoVals.add("Fret " + String.valueOf(c));

        final MyOptionsPickerView capoPicker = new MyOptionsPickerView(this);
        capoPicker.setPicker(capoVals);
        capoPicker.setTitle("Capo");
        capoPicker.setCyclic(false);
        capoPicker.setSelectOptions(0);
        capoPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                // Because index equals fret, the picker index is stored as the capo directly.
                // Index 0 is shown in the field as "No Capo", even though the wheel reads "None".
                it.capo = option1;
                if(option1 == 0)
                    capoText.setText("No Capo");
                else
                    capoText.setText("Fret " + String.valueOf(option1));
                capoText.setError(null);
            }
        });

        capoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                capoPicker.show();
            }
        });
    }

    private void populateGenrePicker() {
        genrePicker = new MyOptionsPickerView(this);
        genrePicker.setPicker(genres);
        genrePicker.setTitle("Genre");
        genrePicker.setCyclic(false);
        genrePicker.setSelectOptions(0);
        genrePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                // Unlike tuning and quantization, the genre keeps the display string itself as its
                // value, and that string is what selectGenre later looks up.
                it.genre = genres.get(option1);
                genreText.setText(it.genre);
                genreText.setError(null);
            }
        });

        genreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                genrePicker.show();
            }
        });
    }

    private void populateQuantizationPicker() {
        quantizationKeys = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.quantization_keys)));
        quantizationVals = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.quantization_vals)));

        quantizationPicker = new MyOptionsPickerView(this);
        quantizationPicker.setPicker(quantizationKeys);
        quantizationPicker.setTitle("Quantization");
        quantizationPicker.setCyclic(false);
        quantizationPicker.setSelectOptions(0);
        quantizationPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                // Every entry of quantization_vals must parse as an integer, or Integer.valueOf
                // throws NumberFormatException. No error is cleared here because validate never
                // marks this field.
                it.quantizationLevel = Integer.valueOf(quantizationVals.get(option1));
                quantizationText.setText(quantizationKeys.get(option1));
            }
        });

        quantizationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                quantizationPicker.show();
            }
        });
    }

    private void populateKeysigPicker() {
        keysigKeys = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.keysig_keys)));
        keysigVals = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.keysig_values)));

        keysigPicker = new MyOptionsPickerView(this);
        keysigPicker.setPicker(keysigKeys);
        keysigPicker.setTitle("Key Signatures");
        keysigPicker.setCyclic(false);
        keysigPicker.setSelectOptions(0);
        keysigPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                // Stores the value string at the chosen index and shows the matching label from
                // keysig_keys.
                it.keySig = keysigVals.get(option1);
                keysigText.setText(keysigKeys.get(option1));
            }
        });

        keysigText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                keysigPicker.show();
            }
        });
    }

    public boolean validate() {
        // Errors from a previous attempt are cleared first, so only fields that are still empty
        // get marked.
        clearFieldErrors();
        boolean valid = true;

        List<EditText> requiredFields = new ArrayList<>();
        requiredFields.add(titleField);
        requiredFields.add(artistField);

        requiredFields.add(instrumentText);
        requiredFields.add(genreText);
        // Tuning and capo become required only when the chosen instrument is guitar; with no
        // instrument chosen yet, only the four base fields are checked.
        if(it.instrument != null) {
            if(it.instrument.equalsIgnoreCase("guitar")) {
                requiredFields.add(tuningText);
                requiredFields.add(capoText);
            }
        }
        // Checks every required field instead of stopping at the first empty one, so all empty
        // fields get an error. Each one calls requestFocus, so focus ends on the last empty field
        // in list order.
        for (EditText requiredField : requiredFields) {
            String stringfield = requiredField.getText().toString();
            if (stringfield.isEmpty()) {
                requiredField.requestFocus();
                requiredField.setError(getResources().getString(R.string.it_options_field_not_empty));
                valid = false;
            }
        }
        return valid;
    }

    private void clearFieldErrors() {
        // Includes tuning and capo even when they are hidden, so errors left over from a guitar
        // selection are cleared as well. Quantization and key signature are left out because they
        // never get errors.
        EditText[] fields = {titleField, artistField, instrumentText, tuningText, capoText,
                genreText};
        for (EditText field : fields)
            field.setError(null);
    }

    // Set the given status and transcription ID on "it" and save it. Pass null as the ID when
    // the POST to the backend has not gone through.
    private void saveTranscription(InstrumentTranscription.Status finalStatus, Integer finalInstrumentTranscriptionID) {
        // Get user info if possible
        final User user = BrivovioApplication.getInstance().getUser_2();
        // If we have a user, associate its username with the InstrumentTranscription object
        if (user != null)
            it.username = user.getUsername();
        // The status and ID are always overwritten. The username is set only when a user exists;
        // otherwise it keeps whatever value `it` already had.
        it.status = finalStatus;
        it.instrumentTranscriptionID = finalInstrumentTranscriptionID;
        saveTranscription();
    }
    // Store the current transcription at the front of the saved list
    private void saveTranscription() {
        // Reads the whole stored list, puts `it` at index 0 and writes the list back, so the
        // newest entry comes first.
        ArrayList<InstrumentTranscription> transcriptions = SharedPreferencesManager.getInstance()
                .getInstrumentTranscriptions();
        transcriptions.add(0, it);
        SharedPreferencesManager.getInstance().put(transcriptions);
    }
    private void uploadTranscription() {

        // Get user info if possible
        final User user = BrivovioApplication.getInstance().getUser_2();
        // Together, the non-cancelable dialog and canGoBack = false keep the user on this screen
        // until one of the callbacks below runs.
        progressDialog.show();
        progressDialog.setCancelable(false);
        // No more back navigation during upload
        canGoBack = false;

        // POST transcription request to backend
        FretservAPI.getInstance().transcribeInstrument(user.getAuthToken(), it, new retrofit2.Callback<InstrumentTranscriptionResponse>() {
            @Override
            public void onResponse(Call<InstrumentTranscriptionResponse> call, Response<InstrumentTranscriptionResponse> response) {
                if (response.isSuccessful()) {
                    // The backend's copy becomes the saved transcription. The recording path is
                    // copied onto it from this activity because the new object is built only from
                    // the response.
                    InstrumentTranscription newlyCreatedIT = response.body().toInstrumentTranscription();
                    newlyCreatedIT.localRecordingPath = localRecordingPath;
                    // Replace the local transcription with the one returned by the backend and save it
                    it = newlyCreatedIT;
                    saveTranscription();
                    progressDialog.dismiss();
                    backToTranscriptionsList();
                }
                else if (response.code() == 400) {
                    // Parameter errors: the dialog is closed, and back navigation and the button
                    // are restored so the user can fix the form and retry; nothing is saved.
                    progressDialog.dismiss();
                    canGoBack = true;
                    btnTranscribe.setClickable(true);
                    try {
                        Converter<ResponseBody, TranscriptionErrorResponse> conv = FretservAPI.getRetrofitInstance()
                                .responseBodyConverter(TranscriptionErrorResponse.class, TranscriptionErrorResponse.class.getAnnotations());
                        // Retrofit's converter reads the error body into
                        // TranscriptionErrorResponse. Each key of the errors map has its
                        // underscores replaced with spaces and goes through toDisplayCase, and the
                        // results are joined with ", " ahead of the invalid-parameters message.
                        TranscriptionErrorResponse error = conv.convert(response.errorBody());
                        List<String> errorList = new ArrayList<>();
                        for (String key : error.errors.keySet()) {
                            errorList.add(Utilities.toDisplayCase(key.replace('_', ' ')));
                        }
                        String errorText = TextUtils.join(", ", errorList) + " " + getString(R.string.it_options_invalid_params);
                        Toast.makeText(InstrumentTranscriptionOptionsActivity.this, errorText, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        // Shown when the error body cannot be read, in place of the per-field
                        // list.
                        Toast.makeText(InstrumentTranscriptionOptionsActivity.this, R.string.it_options_invalid_params_general, Toast.LENGTH_LONG).show();
                    }
                }
                else if (response.code() == 402) {
                    progressDialog.dismiss();
                    canGoBack = true;
                    try {
                        Converter<ResponseBody, TranscriptionErrorResponse> conv = FretservAPI.getRetrofitInstance()
                                .responseBodyConverter(TranscriptionErrorResponse.class, TranscriptionErrorResponse.class.getAnnotations());
                        TranscriptionErrorResponse error = conv.convert(response.errorBody());
                        // Shows the backend's "general" message; the local transcription-cap
                        // string is used only if converting the error body throws IOException.
                        Toast.makeText(InstrumentTranscriptionOptionsActivity.this, error.errors.get("general"), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Toast.makeText(InstrumentTranscriptionOptionsActivity.this, R.string.it_options_transcription_cap, Toast.LENGTH_LONG).show();
                    }
                }
                else if(response.code() == 408) {
                    // Shows a message and restores back navigation and the button; the
                    // transcription is not saved.
                    progressDialog.dismiss();
                    canGoBack = true;
                    Toast.makeText(InstrumentTranscriptionOptionsActivity.this, R.string.it_options_unreadable_post_toast, Toast.LENGTH_LONG).show();
                    btnTranscribe.setClickable(true);
                }
                else {
                    // Any other status code: save the transcription as failed
                    saveTranscription(InstrumentTranscription.Status.error, null);
                    // Unlike 400, 402 and 408, this branch saves the transcription with status
                    // error and leaves the screen.
                    progressDialog.dismiss();
                    backToTranscriptionsList();
                }
            }

            @Override
            public void onFailure(Call<InstrumentTranscriptionResponse> call, Throwable t) {
                // There was e.g. a networking issue or a JSON deserialization error
                saveTranscription(InstrumentTranscription.Status.error, null);
                // Handled like the generic status branch: saved as error with no ID, then back to
                // the list.
                progressDialog.dismiss();
                backToTranscriptionsList();
            }
        });
    }

    private void transcribeInstrument() {
        // Logged with no parameters, before the online or offline choice, so each attempt that
        // passes validation is counted.
        mFirebaseAnalytics.logEvent(FIREBASE_TRANSCRIPTION_EVENT_NAME, null);

        // Title and artist are copied into `it` only here, just before the save or upload, because
        // no listener writes them earlier.
        it.title = titleField.getText().toString();
        it.artist = artistField.getText().toString();
        BrivovioApplication app = BrivovioApplication.getInstance();
        // The transcription counter goes up before the branch, so offline saves and failed uploads
        // are counted too.
        SharedPreferencesManager.getInstance().incrementInt(SharedPreferencesManager.Key.STATS_NUM_TRANSCRIPTIONS_KEY);
        // Upload when online, otherwise save locally for later transcription
        if(!Connection.isNetworkAvailable() || app.isOfflineMode()){
            // Offline path: the transcription is saved right away as awaitingTranscription with no
            // ID.
            progressDialog.show();
            progressDialog.setCancelable(false);
            saveTranscription(InstrumentTranscription.Status.awaitingTranscription, null);
            // Keep the progress message up briefly before returning
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1500 ms later on the thread that created the Handler, which here is the
                    // UI thread.
                    progressDialog.dismiss();
                    backToTranscriptionsList();
                }
            }, 1500);
        } else
            uploadTranscription();

    }

    private void backToTranscriptionsList() {
        // Starts MainActivity and finishes this activity, so pressing back from the list does not
        // return to this form.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
