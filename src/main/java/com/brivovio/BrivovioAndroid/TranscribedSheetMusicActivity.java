package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Renders one transcription as sheet music by filling the asset HTML template and loading it into
 * two web views. The on-screen one follows the user's layout choice. The other is always laid out
 * as pages at PRINT_RENDER_WIDTH, and it is the one sent to the printer.
 */
public class TranscribedSheetMusicActivity extends AppCompatActivity {

    private static final String HTML_TEMPLATE_RELATIVE_PATH = "alphatab/sheetmusic.html";
    private static final String FIREBASE_EDIT_EVENT_NAME = "edit_transcription";
    private static final String FIREBASE_PRINT_EVENT_NAME = "print_transcription";

    // The (max) rendered-width of the sheetmusic when printing. The height is scaled accordingly.
    private static final Integer PRINT_RENDER_WIDTH = 800;

    private WebView webView, printWebView;
    private InstrumentTranscription transcription;
    private String sheetMusicToShow;
    private User user;
    private String subType=null;
    private Boolean isSubscriber = false, premiumSheetView = false, hasPremiumSheet = false;
    private String staffSelection, layoutSelection;
    private Integer writtenPitchTransposition;

    private static final int SHEETMUSIC_SETTINGS_REQUEST = 1;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Semitones added to the displayed pitch for transposing instruments; instruments not listed
     * get 0. setupEngraver adds the user's written-pitch choice on top. Except for guitar,
     * playback is shifted by the negated value.
     */
    private static final Map<String, Integer> INSTRUMENT_TRANSPOSITIONS;
    static {
        Map<String, Integer> iTMap = new HashMap<String, Integer>();
        iTMap.put("clarinet", 2); // The clarinet is typically in the key of Bb
        iTMap.put("trumpet", 2); // The trumpet is typically in the key of Bb
        iTMap.put("english_horn", 7); // The english horn is typically in the key of F
        iTMap.put("french_horn", 7); // The french horn is typically in the key of F
        iTMap.put("saxophone", 9); //The saxophone is typically in the key of Eb
        iTMap.put("guitar", 12); // Guitar is written an octave above its sounding pitch
        INSTRUMENT_TRANSPOSITIONS = Collections.unmodifiableMap(iTMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transcribed_sheet_music);

        // Setup phone analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        // The intent must carry this extra, because the transcription and its instrument key are
        // dereferenced below without checks.
        transcription = (InstrumentTranscription) intent.getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);

        user = BrivovioApplication.getInstance().getUser_2();

        boolean isGuitar = transcription.getInstrumentKey().equals("guitar");

        // Guitarists can choose to see either "tab", "score", or "both" view on staff.
        // For other instruments, "score" is the only sensical option.
        staffSelection = isGuitar ? SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.Key.DEFAULT_STAFF_SELECTION,
                "both").toLowerCase()
                                  : "score";

        // Layout selection is always "page" by default, unless otherwise user selects
        layoutSelection = "page";

        // There are no written pitch transpositions to apply by default.
        writtenPitchTransposition = 0;

        // If the user has enabled premium sheet music in their settings, load the premium
        // sheet music template instead (if available)
        webView = findViewById(R.id.transcribed_sheet_webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        // assign another webview for printing tasks
        printWebView =findViewById(R.id.transcribed_sheet_printwebview);

        // Defaults to true, so a subscriber sees the premium source whenever the transcription has
        // one, until they turn it off.
        Boolean premium_default_pref = SharedPreferencesManager.getInstance().getBoolean(
                SharedPreferencesManager.Key.DEFAULT_PREMIUM_SHEET_MUSIC, true);

        // subType is only set for subscribers. The settings and print menu items treat a null
        // subType as "send to the storefront".
        isSubscriber = user != null ? user.isSubscriber() : false;
        if (isSubscriber) {
            subType = user.subscriptionType();
        }
        hasPremiumSheet = transcription.premiumSheetMusicSource != null;
        premiumSheetView = hasPremiumSheet && premium_default_pref && isSubscriber;

        sheetMusicToShow = premiumSheetView ? transcription.premiumSheetMusicSource : transcription.sheetMusicSource;


        // Both views are built up front, so the print view is already rendered when the print item
        // is chosen.
        setupEngraver(webView, false);
        setupEngraver(printWebView, true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, including the return from the settings screen. The
        // HAS_SEEN_TAB_DISCLAIMER flag keeps the sheet from being shown more than once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left in the meantime gets no disclaimer.
                if (isFinishing() || isDestroyed()) return;
                showTabDisclaimer();
            }
        }, 3000);

    }

    @Override
    public void onPause(){
        // Presses the page's own stop button so playback doesn't continue once the activity leaves
        // the foreground. This relies on the template having a #stop element and jQuery.
        stopAudio();
        super.onPause();
    }

    private void stopAudio(){    
        if(webView != null){
            webView.evaluateJavascript("$('#stop').click();", null);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        stopAudio();
        webView.destroy();
        printWebView.destroy();
        // Nulling the field turns any later stopAudio call into a no-op.
        webView = null;
        // allow screen to turn off after exiting activity
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Fills every placeholder of the template for the given view and loads the result. If the
     * title, artist, source or collaborators are null, it only shows a toast and leaves the view
     * as it was. Called again from onActivityResult whenever the settings change.
     */
    private void setupEngraver(WebView targetView, boolean forPrinting){
        if(transcription.title == null || transcription.artist == null ||
                transcription.sheetMusicSource == null ||
                transcription.collaborators == null){
            Toast.makeText(this, R.string.transcribed_sheet_load_err, Toast.LENGTH_LONG).show();
            return;
        }

        // set display mode of view port
        String currentDisplayMode = forPrinting ? "page" :
                                                  layoutSelection;

        targetView.getSettings().setJavaScriptEnabled(true);


        // Fit the page to the view
        targetView.getSettings().setLoadWithOverviewMode(true);
        targetView.getSettings().setUseWideViewPort(true);

        // Allow zooming only when not printing (i.e. when in viewport)
        if(!forPrinting) {
            targetView.getSettings().setSupportZoom(true);
            targetView.getSettings().setBuiltInZoomControls(true);
        }

        // If this is a print request, set the width in the viewport meta tag to the desired size.
        // Otherwise, just set the initial zoom liked desired.
        String viewportContent = forPrinting ? "width=" + PRINT_RENDER_WIDTH :
                                               "width=device-width, initial-scale=0.5";

        // Template lines are joined without line breaks, so nothing in the template may depend on
        // a newline, such as a // comment inside inline script.
        String bodyHTML = readTemplateHtml(HTML_TEMPLATE_RELATIVE_PATH);
        // replaceFirst fills only the first occurrence, so each of these placeholders must appear
        // once in the template. forPrint below uses replaceAll and may appear any number of times.
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ viewport_content \\}\\}", viewportContent);
        // User text is HTML-escaped and then quoted, since replaceFirst would otherwise read $ and
        // \ in it as group references.
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ title \\}\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(transcription.title)));
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ artist \\}\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(transcription.artist)));
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ collaborators \\}\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(transcription.collaborators)));
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ alphatex \\}\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(sheetMusicToShow)));

        // Non-subscribers get the watermark on both views, and "mobile" subscribers only on the
        // printed view. Every other subscription type gets none.
        String watermarkDiv = this.subType == null ? "<div id=\"watermark\"></div>" :
                              this.subType.equals("mobile") && forPrinting ?
                                      "<div id=\"watermark\"></div>" : "";
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ watermark \\}\\}", watermarkDiv);

        // Show the print header if this view is being rendered for printing
        String printHeaderStyle = !forPrinting ? "none" : "block";
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ print_header_style \\}\\}", printHeaderStyle);

        bodyHTML = bodyHTML.replaceFirst("\\{\\{ display_mode \\}\\}", currentDisplayMode);

        bodyHTML = bodyHTML.replaceAll("\\{\\{ forPrint \\}\\}", forPrinting ? "true" : "false");

        // Fill in the selected staves
        String staves = staffSelection.equals("tab") ? "tab-mixed" : staffSelection;
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ staves \\}\\}", staves);

        // If applicable, fill in the instrument tuning metadata
        String instrumentMetadata = transcription.getInstrumentKey().equals("guitar") ?
                String.format("<h3 class=\"metadata text-muted\">Tuning: %s</h3>",
                        TextUtils.htmlEncode(String.valueOf(transcription.instrumentTuning))) :
                "";
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ instrument_metadata \\}\\}", Matcher.quoteReplacement(instrumentMetadata));

        // Transcriptions are entered in "concert" pitches. If the instrument is transposing, we
        // will show the sheet music in the transposed pitches by default. If the instrument is
        // not transposing (e.g. piano), we will show the sheet music as-written without any pitch
        // transpositions.
        Integer instrumentTransposition = INSTRUMENT_TRANSPOSITIONS.containsKey(transcription.getInstrumentKey()) ?
                        INSTRUMENT_TRANSPOSITIONS.get(transcription.getInstrumentKey()) : 0;

        // Guitar playback keeps its pitches; other instruments are shifted back by their transposition
        int playbackTransposition = transcription.getInstrumentKey().equals("guitar") ? 0 : -instrumentTransposition;

        // Fill out the display and written pitch transpositions
        String displayTransposition = "displayTranspositionPitches: " +
                "[" + (instrumentTransposition + writtenPitchTransposition) + "],";
        displayTransposition += "transpositionPitches" + ": [" + playbackTransposition + "],";
        bodyHTML = bodyHTML.replaceFirst("\\{\\{ display_transpose \\}\\}", displayTransposition);
        // The base URL lets relative script and style references in the template resolve inside
        // the alphatab asset folder.
        targetView.loadDataWithBaseURL("file:///android_asset/alphatab/", bodyHTML, "text/HTML", "UTF-8", null);
    }

    // Read the path referenced and return the html as a string
    private String readTemplateHtml(String htmlPath){
        String fileContents = null;
        try{
            StringBuilder buf = new StringBuilder();
            InputStream htmlStream = getAssets().open(htmlPath);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));
            String line;

            // readLine strips line terminators, and they are not added back.
            while ((line=in.readLine()) != null) {
                buf.append(line);
            }

            in.close();
            fileContents = buf.toString();
        } catch (IOException e) {
            // Returns null after the toast.
            Toast.makeText(this, R.string.transcribed_sheet_load_err, Toast.LENGTH_LONG).show();
            return null;
        }
        return fileContents;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the settings menu
        getMenuInflater().inflate(R.menu.menu_transcribed_sheet, menu);

        if(BrivovioApplication.getInstance().isOfflineMode()){
            MenuItem editMenuItem = menu.findItem(R.id.transcribed_sheet_menu_edit);
            editMenuItem.setEnabled(false);
            Drawable menuIcon = editMenuItem.getIcon();
            // mutate() keeps the alpha change (50 of 255) from reaching other users of the same
            // drawable.
            menuIcon.mutate().setAlpha(50);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.transcribed_sheet_menu_edit:
                // && binds tighter than ||, so the last test is (subType != null &&
                // !subType.equals("web")).
                if (user == null || user.isSubscriber() == false || subType != null && !subType.equals("web")) {
                    // Everyone except subscribers without a subscription type or with a web
                    // subscription is sent to the storefront
                    Intent intentStorefront = new Intent(this, StorefrontActivity.class);
                    startActivity(intentStorefront);
                } else {
                    // This branch only shows an informational dialog. Outside touches are ignored,
                    // so it closes only through its button.
                    final Dialog d = new Dialog(this);
                    d.setCanceledOnTouchOutside(false);
                    d.setContentView(R.layout.dialog_okay);
                    d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView title = d.findViewById(R.id.dialog_title);
                    TextView message = d.findViewById(R.id.micsetup_tutorial_msg);
                    Button okay = d.findViewById(R.id.micsetup_tutorial_okay);

                    title.setText(getString(R.string.transcribed_sheet_download_dialog_title));
                    message.setText(getString(R.string.transcribed_sheet_download_dialog_message));
                    okay.setText(getString(R.string.transcribed_sheet_download_dialog_okay));
                    okay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    d.show();
                }
                return true;
            case R.id.transcribed_sheet_menu_settings:
                // subType is only set for subscribers in onCreate, so a null here covers every
                // non-subscriber.
                if (subType == null) {
                    // Non-subscribers cannot access printing or the settings menu. Instead, show
                    // the storefront
                    Intent intentStorefront = new Intent(this, StorefrontActivity.class);
                    startActivity(intentStorefront);
                } else {
                    Intent intentSheetMusicSettings = new Intent(this, SheetMusicSettingsActivity.class);
                    // The settings screen receives the current choices and answers in
                    // onActivityResult. The premium choice goes out as "premiumView" but is read
                    // back as "premium".
                    intentSheetMusicSettings.putExtra(InstrumentTranscription.SERIALIZE_KEY, transcription);
                    intentSheetMusicSettings.putExtra(SheetMusicSettingsActivity.STAFF_SELECTION_KEY, staffSelection);
                    intentSheetMusicSettings.putExtra(SheetMusicSettingsActivity.LAYOUT_SELECTION_KEY, layoutSelection);
                    intentSheetMusicSettings.putExtra(SheetMusicSettingsActivity.TRANSPOSITION_KEY, writtenPitchTransposition);
                    intentSheetMusicSettings.putExtra("premiumView", premiumSheetView);
                    intentSheetMusicSettings.putExtra("hasPremiumSheet", hasPremiumSheet);
                    startActivityForResult(intentSheetMusicSettings, SHEETMUSIC_SETTINGS_REQUEST);
                }
                return true;
            case R.id.transcribed_sheet_menu_print:
                // Logged before the subscription check, so redirects to the storefront are counted
                // as print events too.
                mFirebaseAnalytics.logEvent(FIREBASE_PRINT_EVENT_NAME, null);
                if (subType == null) {
                    // Non-subscribers cannot access printing or the settings menu. Instead, show
                    // the storefront
                    Intent intentStorefront = new Intent(this, StorefrontActivity.class);
                    startActivity(intentStorefront);
                } else {
                    PrintManager printMgr=(PrintManager)getSystemService(Context.PRINT_SERVICE);
                    // Prints the separate print view, laid out as pages at PRINT_RENDER_WIDTH, not
                    // what is on screen.
                    PrintDocumentAdapter printAdapter = printWebView.createPrintDocumentAdapter();
                    String jobName = String.format("Brivovio_%s_%s",
                            transcription.title, transcription.artist);
                    PrintAttributes printAttributes = new PrintAttributes.Builder().build();
                    printMgr.print(jobName, printAdapter, printAttributes);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK reply must carry data with staff_selection and layout_selection, because
        // setupEngraver calls equals on the staff selection.
        if(requestCode == SHEETMUSIC_SETTINGS_REQUEST && resultCode == Activity.RESULT_OK){
            // Update staff and layout selections, then refresh the webviews
            staffSelection = data.getStringExtra(SheetMusicSettingsActivity.STAFF_SELECTION_KEY);
            layoutSelection = data.getStringExtra(SheetMusicSettingsActivity.LAYOUT_SELECTION_KEY);
            writtenPitchTransposition = data.getIntExtra(SheetMusicSettingsActivity.TRANSPOSITION_KEY, 0);

            // Update the sheetMusicToShow and the premiumSheetView
            sheetMusicToShow = data.getBooleanExtra("premium", false) ?
                    transcription.premiumSheetMusicSource :
                    transcription.sheetMusicSource;
            premiumSheetView = data.getBooleanExtra("premium", false);

            // Reset the appropriate webviews
            setupEngraver(webView, false);
            setupEngraver(printWebView, true);
        }
    }

    private void showTabDisclaimer() {
        // If this is a guitar transcription that was transcribed by the current user and the
        // user has not seen the tab disclaimer yet, show the tab disclaimer now
        boolean isAuthor = transcription.username.equals(user != null ? user.getUsername() : "");
        boolean hideTabDisclaimerPref = SharedPreferencesManager.getInstance().getBoolean(
                SharedPreferencesManager.Key.HAS_SEEN_TAB_DISCLAIMER, false);
        if ((transcription.getInstrumentKey().equals("guitar")) && isAuthor && !hideTabDisclaimerPref) {
            // Show the bottomsheet
            new CFAlertDialog.Builder(this)
                    .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                    .setTitle(R.string.transcribed_sheet_tab_disclaimer_title)
                    .setMessage(R.string.transcribed_sheet_tab_disclaimer_msg)
                    .show();
            // Set a preference flag saying that the user has been shown the tab disclaimer,
            // so it won't be shown again in the future
            SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.HAS_SEEN_TAB_DISCLAIMER, true);
        }
    }
}
