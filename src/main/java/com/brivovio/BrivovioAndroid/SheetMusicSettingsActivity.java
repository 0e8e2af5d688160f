/*
 * Shows a sheet-music settings screen that receives the current choices as intent extras, lets the
 * user change them, and hands them back to the caller through setResult. onCreate reads the
 * instrument transcription, staff, layout, transposition and premium flags from the intent and
 * fills the controls. The listeners then update member fields as the user taps. Apply packs those
 * fields into a result intent with RESULT_OK, while Cancel and the dismiss menu item finish with
 * RESULT_CANCELED and no data. The premium switch is gated by the subscriber flag and the
 * hasPremiumSheet flag.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sevenheaven.segmentcontrol.SegmentControl;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;

public class SheetMusicSettingsActivity extends AppCompatActivity {

    // Constants, exposed
    public static final String TRANSPOSITION_KEY = "transposition_selection";
    /**
     * These keys are used both to read the incoming choices in onCreate and to write the result in
     * applySettings, so the caller must use the same keys both ways.
     */
    public static final String STAFF_SELECTION_KEY = "staff_selection";
    public static final String LAYOUT_SELECTION_KEY = "layout_selection";
    public static final String PREMIUM_SHEET_KEY = "premium";

    // Firebase user property  name
    private static final String FIREBASE_STAFF_PREF_PROPERTY_NAME = "staff_preference";

    // Members
    private Group transpositionGroup;
    /**
     * Its checked state at Apply time is what gets returned under PREMIUM_SHEET_KEY.
     */
    private SwitchCompat premium_sheet;
    /**
     * Holds the lowercase form of a segment label once the user taps one; the value "tab" hides
     * the transposition controls.
     */
    private String staffSelection;
    private String layoutSelection;
    /**
     * Signed semitone offset, boxed as an Integer; it defaults to 0 when the intent has no
     * transposition extra.
     */
    private Integer writtenPitchTransposition;
    private InstrumentTranscription it;
    private List<String> staffSelectionSettings;
    private List<String> scoreLayoutSettings;
    private TextView lblSemitones;
    /**
     * Initial checked state of the premium switch, taken from the "premiumView" extra.
     */
    private boolean premiumView;
    /**
     * False when the application has no user.
     */
    private boolean isSubscriber;
    private boolean hasPremiumSheet;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Listener for checked change of premium sheet switch
     */
    final CompoundButton.OnCheckedChangeListener premium_sheetChangeHandler = new CompoundButton.OnCheckedChangeListener() {
        // Decides from the two flags whether a new switch state may stand.
        @Override
        public void onCheckedChanged(CompoundButton view, boolean b) {
            // Toggle the swicth if the user is subscriber
            if (isSubscriber && hasPremiumSheet) {
                // For a subscriber whose sheet has a premium version, the switch keeps the state
                // the user gave it.
                premium_sheet.setChecked(b);
            } else if (isSubscriber && !hasPremiumSheet) {
                // A subscriber whose sheet has no premium version cannot turn the switch on; it is
                // forced off and a message is shown.
                premium_sheet.setChecked(false);
                Toast tooltip = Toast.makeText(SheetMusicSettingsActivity.this, getResources().getString(R.string.no_premium_sheet_message),  Toast.LENGTH_LONG);
                tooltip.show();
            } else {
                // If not a subscriber, prevent them from switching on the premium sheet music, and display a notification that
                // they don't have a Premium subscription yet.
                premium_sheet.setChecked(false);
                // A non-subscriber is sent to the storefront when online; offline, only a toast is
                // shown, since the store cannot be reached.
                if (!BrivovioApplication.getInstance().isOfflineMode()) {
                    Intent intent = new Intent(SheetMusicSettingsActivity.this, StorefrontActivity.class);
                    startActivity(intent);
                } else {
                    Toast tooltip = Toast.makeText(SheetMusicSettingsActivity.this, getResources().getString(R.string.options_no_premium_toast),  Toast.LENGTH_LONG);
                    tooltip.show();
                }
            }
        }
    };

    /**
     * Listener for tooltip request of transposition option
     */
    final View.OnClickListener showTranspositionTooltip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tooltip is placed above the info button and closes on any touch, inside or
            // outside it.
            new SimpleTooltip.Builder(SheetMusicSettingsActivity.this)
                    .anchorView(v)
                    .text(SheetMusicSettingsActivity.this.getString(R.string.sheetsettings_transposition_tooltip))
                    .arrowDirection(ArrowDrawable.BOTTOM)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .gravity(Gravity.TOP)
                    .contentView(R.layout.tooltip_custom, R.id.tv_text)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()
                    .show();
        }
    };

    /**
     * Listener for the selection if the staff type (tab, score, both)
     */
    final SegmentControl.OnSegmentControlClickListener onStaffSelection = new SegmentControl.OnSegmentControlClickListener() {
        @Override
        public void onSegmentControlClick(int i) {
            // The index follows the insertion order in onCreate: 0 for tab, 1 for score, 2 for
            // both. The lowercased label is also what applySettings returns.
            staffSelection = staffSelectionSettings.get(i).toLowerCase();

            // Disable transposition options if tab is selected, enabled otherwise.
            transpositionGroup.setVisibility(staffSelection.equals("tab") ? View.GONE : View.VISIBLE);

            // Log staff selection
            mFirebaseAnalytics.setUserProperty(FIREBASE_STAFF_PREF_PROPERTY_NAME, staffSelection);
        }
    };

    /**
     * Listener for the selection of the layout (one page, multiple horizontal pages)
     */
    final SegmentControl.OnSegmentControlClickListener onLayoutSelection = new SegmentControl.OnSegmentControlClickListener() {
        @Override
        public void onSegmentControlClick(int i) {
            // Index 0 maps to "page" and any other index maps to "horizontal", matching the
            // reverse mapping in onCreate.
            layoutSelection = i == 0 ? "page" : "horizontal";
        }
    };

    /**
     * Maps the slider position to a signed semitone offset centred on the slider's midpoint.
     */
    final SeekBar.OnSeekBarChangeListener onTranspositionChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // With a max of 24, progress 12 gives 0, progress 17 gives +5 and progress 0 gives
            // -12. Integer division means an odd max is not split evenly.
            writtenPitchTransposition = i - seekBar.getMax() / 2;
            updatePitchTranspositionUI();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    /**
     * Finishes without data, so the caller keeps its previous settings.
     */
    final View.OnClickListener exitSettingsView = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    };

    final View.OnClickListener applySettings = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Carries every current field back to the caller, including values the user never
            // touched, which are still the ones read from the intent.
            Intent intent = new Intent();
            intent.putExtra(STAFF_SELECTION_KEY, staffSelection);
            intent.putExtra(LAYOUT_SELECTION_KEY, layoutSelection);
            intent.putExtra(TRANSPOSITION_KEY, writtenPitchTransposition);
            // The switch state is read here rather than premiumView, so any change made on this
            // screen is returned.
            intent.putExtra(PREMIUM_SHEET_KEY, premium_sheet.isChecked());

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * General overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content comes from the sheetmusicsettings layout
        setContentView(R.layout.activity_sheetmusicsettings);

        // Obtain the Firebase Analytics instance.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Setup references to main UI components
        Group staffSelectGroup = findViewById(R.id.sheetsettings_staffselect_group);
        transpositionGroup = findViewById(R.id.sheetsettings_transposition_group);
        SegmentControl staffSelector = findViewById(R.id.sheetsettings_staff_selector);
        SegmentControl layoutSelector = findViewById(R.id.sheetsettings_layout_selector);
        SeekBar transpositionSlider = findViewById(R.id.sheetsettings_transposition_slider);
        lblSemitones = findViewById(R.id.sheetsettings_transposition_semitones_lbl);
        premium_sheet = findViewById(R.id.premium_sheet_switch);
        ImageButton transpositionInfoButton = findViewById(R.id.sheetsettings_transposition_info_btn);
        Button cancelButton = findViewById(R.id.sheetsettings_btn_cancel);
        Button applyButton = findViewById(R.id.sheetsettings_btn_apply);

        // Obtain instrument transcription
        it = (InstrumentTranscription) getIntent().getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);

        // Retrieve staff selection & transposition information from the intent
        staffSelection = getIntent().getStringExtra(STAFF_SELECTION_KEY);
        // Neither this nor staffSelection has a default. A missing extra leaves it null, and the
        // equals calls below would then throw.
        layoutSelection = getIntent().getStringExtra(LAYOUT_SELECTION_KEY);
        writtenPitchTransposition = getIntent().getIntExtra(TRANSPOSITION_KEY, 0);
        premiumView = getIntent().getBooleanExtra("premiumView", false);

        User user = BrivovioApplication.getInstance().getUser_2();
        // Without a user, the screen behaves as it does for a non-subscriber.
        isSubscriber = user != null ? user.isSubscriber() : false;
        hasPremiumSheet = getIntent().getBooleanExtra("hasPremiumSheet", false);

        // UI Settings based on selected instrument
        staffSelectionSettings = new ArrayList<String>();
        // The order of these adds sets the segment indices that onStaffSelection relies on.
        staffSelectionSettings.add(getResources().getString(R.string.transcribed_sheet_tab));
        staffSelectionSettings.add(getResources().getString(R.string.transcribed_sheet_score));
        staffSelectionSettings.add(getResources().getString(R.string.transcribed_sheet_both));

        // Staff selection group is only visible for guitar
        staffSelectGroup.setVisibility(it.instrument.equals("guitar") ? View.VISIBLE : View.GONE);
        staffSelector.setText(staffSelectionSettings.toArray(new String[staffSelectionSettings.size()]));
        // The stored selection is passed through Utilities.toDisplayCase and looked up among the
        // labels; indexOf gives -1 when no label matches.
        staffSelector.setSelectedIndex(staffSelectionSettings.indexOf(Utilities.toDisplayCase(staffSelection)));
        staffSelector.setOnSegmentControlClickListener(onStaffSelection);

        scoreLayoutSettings = new ArrayList<String>();
        scoreLayoutSettings.add(getResources().getString(R.string.transcribed_sheet_page));
        scoreLayoutSettings.add(getResources().getString(R.string.transcribed_sheet_line));
        layoutSelector.setText(scoreLayoutSettings.toArray(new String[scoreLayoutSettings.size()]));
        // Any stored layout other than "page" selects the second segment.
        layoutSelector.setSelectedIndex(layoutSelection.equals("page") ? 0 : 1);
        layoutSelector.setOnSegmentControlClickListener(onLayoutSelection);

        // Transposition group is only visible if staff selection is score or both
        transpositionGroup.setVisibility(staffSelection.equals("tab") ? View.GONE : View.VISIBLE);
        // The label is set directly here because the slider listener is attached only after
        // setProgress, so that call does not reach onTranspositionChange.
        updatePitchTranspositionUI();
        // This is the inverse of the mapping in onProgressChanged: with a max of 24, a
        // transposition of -3 gives progress 9.
        transpositionSlider.setProgress(writtenPitchTransposition + transpositionSlider.getMax() / 2);
        transpositionSlider.setOnSeekBarChangeListener(onTranspositionChange);

        // General buttons and switch
        transpositionInfoButton.setOnClickListener(showTranspositionTooltip);
        cancelButton.setOnClickListener(exitSettingsView);
        applyButton.setOnClickListener(applySettings);
        // The switch is set before its listener is attached, so the initial state neither opens
        // the storefront nor shows a toast.
        premium_sheet.setChecked(premiumView);
        premium_sheet.setOnCheckedChangeListener(premium_sheetChangeHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dismiss, menu);

        // Recolor the icon in the dismiss menu Item
        Drawable icon = menu.findItem(R.id.menu_btn_dismiss).getIcon();
        // The icon is wrapped so that the tint can be applied, and the wrapped drawable is then
        // set back on the item.
        Drawable wrapped = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.white));
        menu.findItem(R.id.menu_btn_dismiss).setIcon(wrapped);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        if (item.getItemId() == R.id.menu_btn_dismiss) {
            // Close the activity
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }

        // Returns true for every item, so all menu clicks are treated as handled, not just
        // dismiss.
        return true;
    }

    public void updatePitchTranspositionUI() {
        // Only positive values get a "+"; negative values already carry a minus from toString, and
        // zero shows as "0". For example, 5 becomes "+5" followed by the suffix string.
        String signPrefix = writtenPitchTransposition > 0 ? "+" : "";
        lblSemitones.setText(signPrefix + writtenPitchTransposition.toString() + " " + getString(R.string.sheetsettings_transpositionsuffix_lbl));
    }


}
