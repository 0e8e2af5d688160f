/*
 * Tests recording a take and submitting it for transcription, collaborating on another user's
 * published song, and the refusals for unpaid uploads, denied microphone permission and unwritable
 * storage. recordTake drives the recording flow: microphone setup, the optional metronome setup,
 * the studio's record and stop, and the RecordCompleteDialog's playback and okay. It returns the
 * intent that opens the options screen. The tests build that screen and pass it to submit, which
 * waits for the upload and fetches the server's copy. Before each test a fresh process is made and
 * a microphone is plugged in, and recordTake relies on that for its take to grow.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.TestSupport.app;
import static com.brivovio.BrivovioAndroid.TestSupport.buyThroughStorefront;
import static com.brivovio.BrivovioAndroid.TestSupport.detail;
import static com.brivovio.BrivovioAndroid.TestSupport.mp3File;
import static com.brivovio.BrivovioAndroid.TestSupport.serverItem;
import static com.brivovio.BrivovioAndroid.TestSupport.text;
import static com.brivovio.BrivovioAndroid.TestSupport.newUser;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Recording and submitting a transcription (J9) and collaborating on another user's song (J10). */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    @Before
    public void microphone() {
        TestSupport.newProcess();
        // The recording tests wait for the MP3 file to grow, which needs an input device to read
        // from.
        TestSupport.plugInMicrophone();
    }

    /** Picks the given entries in the latest picker dialog (one NumberPicker per column) and confirms. */
    private static void pick(String... choices) {
        // Works on the newest alert dialog, so it must be called right after the click that opens
        // the picker.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = picker.findViewById(android.R.id.custom);
        for (int c = 0; c < choices.length; c++) {
            NumberPicker column = find(content, NumberPicker.class, c);
            // The value is the position of the choice in the displayed values, which assumes each
            // picker's values start at 0. Each choice must match a displayed value exactly.
            column.setValue(Arrays.asList(column.getDisplayedValues()).indexOf(choices[c]));
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
    }

    private static <T extends View> T find(View root, Class<T> type, int index) {
        // The root itself counts only for index 0.
        if (type.isInstance(root) && index == 0) return type.cast(root);
        if (root instanceof ViewGroup) {
            // The search is depth-first, and the index counts matching views among the children of
            // one parent. A matching view is not searched inside, a non-matching child is searched
            // with the same index, and null is returned when nothing fits. For example, with two
            // NumberPickers in one layout, index 1 returns the second.
            for (int i = 0, skipped = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (type.isInstance(child)) {
                    if (skipped++ == index) return type.cast(child);
                } else {
                    T found = find(child, type, index);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    /**
     * Microphone check, metronome (3/4, headphones in) when asked, a take of the test tone encoded
     * to MP3 by LAME, played back in the RecordCompleteDialog and accepted: returns the intent that
     * opens the options screen.
     */
    private static Intent recordTake(Intent toMicSetup, boolean metronome) throws Exception {
        MicrophoneSetupActivity mic = Robolectric.buildActivity(MicrophoneSetupActivity.class, toMicSetup).setup().get();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        // The tutorial is skipped only when it is showing, so the flow works whether or not it
        // appears.
        if (tutorial instanceof RecordTutorialDialog && tutorial.isShowing()) ((RecordTutorialDialog) tutorial).btnSkip.performClick();
        Intent next;
        if (metronome) {
            mic.findViewById(R.id.micsetup_metronome_btn).performClick();
            // Choosing the metronome changes the next-step button's label to the metronome action.
            assertEquals(app().getString(R.string.micsetup_btn_metronome), text(mic, R.id.micsetup_next_step));
            mic.findViewById(R.id.micsetup_next_step).performClick();
            // Wired headphones are registered before the metronome screen is created, so that
            // screen starts with a headphone output present.
            shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
                    AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
            MetronomeSetupActivity setup = Robolectric.buildActivity(MetronomeSetupActivity.class, shadowOf(mic).getNextStartedActivity()).setup().get();
            setup.findViewById(R.id.metronome_time_sig_btn).performClick();
            pick("3", "4");
            // The picked 3 and 4 come back as the 3/4 label. The server later reports 3 beats for
            // this take.
            assertEquals("3/4", text(setup, R.id.metronome_time_sig_btn));
            // taps faster than the clock's millisecond give the fastest tempo
            for (int i = 0; i < 10; i++) setup.findViewById(R.id.metronome_tap_btn).performClick();
            TestSupport.idle(100);
            assertEquals(String.valueOf(Metronome.MAX_TEMPO), text(setup, R.id.metronome_setup_bpm_lbl));
            setup.findViewById(R.id.metronome_setup_studio_btn).performClick();
            next = shadowOf(setup).getNextStartedActivity();
        } else {
            mic.findViewById(R.id.micsetup_next_step).performClick();
            next = shadowOf(mic).getNextStartedActivity();
        }
        InstrumentTranscriptionActivity studio = Robolectric.buildActivity(InstrumentTranscriptionActivity.class, next).setup().get();
        File dir = new File(app().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recordings");
        // Counts the files that already exist, so the wait below recognises only a new take.
        int before = dir.exists() ? dir.list().length : 0;
        studio.findViewById(R.id.it_btn_transcribe).performClick();
        waitUntil("the countdown", () -> studio.findViewById(R.id.it_record_light).getVisibility() == View.VISIBLE);
        // At 320 kbps one second of audio is 320,000 / 8 = 40,000 bytes, so a file over 40,000
        // bytes holds more than a second.
        waitUntil("a second of MP3", () -> dir.exists() && dir.list().length > before
                && Arrays.stream(dir.listFiles()).mapToLong(File::length).max().getAsLong() > 40_000);
        studio.findViewById(R.id.it_btn_transcribe).performClick();
        // Stop is confirmed only after more than 500 ms have passed since the microphone was last
        // read.
        waitUntil("the take to be closed", () -> System.currentTimeMillis() - TestSupport.lastMicrophoneRead > 500);
        RecordCompleteDialog done = (RecordCompleteDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        // The newest file by modification time is taken as the take just recorded.
        File take = Arrays.stream(dir.listFiles()).max((a, b) -> Long.compare(a.lastModified(), b.lastModified())).get();
        // The media player shadow needs info registered for this path (1000 ms long, no
        // preparation delay) before it can play the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageButton play = done.findViewById(R.id.it_record_complete_btn_play);
        play.performClick();
        TestSupport.idle(100);
        // A playing take turns the play button into a pause button.
        assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        done.btnRecordingOkay.performClick();
        Intent options = shadowOf(studio).getNextStartedActivity();
        byte[] mp3 = Files.readAllBytes(new File(options.getStringExtra("recordingPath")).toPath());
        // MPEG-1 Layer III frames at 320 kbps, 44.1 kHz
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xFB, mp3[1] & 0xFF);
        assertEquals(0xE0, mp3[2] & 0xFC);
        return options;
    }

    /** Submits the options screen and returns the item as the server holds it. */
    private static InstrumentTranscriptionResponse submit(InstrumentTranscriptionOptionsActivity options, User me) {
        options.findViewById(R.id.it_options_btn_transcribe).performClick();
        // The options screen finishing marks the end of the upload.
        waitUntil("the upload", options::isFinishing);
        // The first stored transcription is taken as the one just submitted.
        InstrumentTranscription saved = SharedPreferencesManager.getInstance().getInstrumentTranscriptions().get(0);
        return serverItem(me, saved.instrumentTranscriptionID);
    }

    @Test
    public void j9_recordAndSubmitNewTranscription() throws Exception {
        User me = newUser("player");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press from an unpaid user leads to the storefront. After buying through it,
        // the same button opens microphone setup.
        main.findViewById(R.id.my_transcription_list_floating_btn).performClick();
        buyThroughStorefront(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.my_transcription_list_floating_btn).performClick();
        Intent toMic = shadowOf(main).getNextStartedActivity();
        assertEquals(MicrophoneSetupActivity.class.getName(), toMic.getComponent().getClassName());

        InstrumentTranscriptionOptionsActivity options = Robolectric.buildActivity(InstrumentTranscriptionOptionsActivity.class, recordTake(toMic, true)).setup().get();
        options.findViewById(R.id.it_options_btn_transcribe).performClick();
        // An empty form is refused with a toast and an error on the instrument field.
        assertEquals(app().getString(R.string.it_options_invalid_form), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.it_options_field_not_empty), ((EditText) options.findViewById(R.id.it_options_instrument)).getError());
        options.findViewById(R.id.it_options_instrument).performClick();
        // Picks Piano and then the first entry of the Piano string array as its second column.
        pick("Piano", ((String[]) app().getResources().getStringArray(R.array.Piano))[0]);
        options.findViewById(R.id.it_options_genre).performClick();
        pick("Jazz");
        ((EditText) options.findViewById(R.id.it_options_title)).setText("First Light");
        InstrumentTranscriptionResponse onServer = submit(options, me);
        assertEquals("First Light", onServer.transcribed_sheet_music.title);
        // No artist was typed, so the server stores the username as the artist.
        assertEquals(me.getUsername(), onServer.transcribed_sheet_music.artist);
        assertEquals("piano", onServer.transcribed_sheet_music.instrument);
        assertEquals("Jazz", onServer.transcribed_sheet_music.genre);
        assertEquals(Integer.valueOf(3), onServer.transcribed_sheet_music.timesig_beats);
        // The duration is above half a second because the take ran for more than a second.
        assertTrue(onServer.recording_duration_s > 0.5);

        // back on "My transcriptions" the new item turns from transcribing to transcribed
        Intent back = shadowOf(options).getNextStartedActivity();
        MainActivity list = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        ListView rows = list.findViewById(R.id.my_transcription_list);
        // Polls the first row's status icon until it shows the finished-transcription drawable.
        waitUntil("the item to be transcribed", () -> rows.getAdapter().getCount() > 0 && shadowOf(((ImageButton) rows.getAdapter()
                .getView(0, null, rows).findViewById(R.id.it_status)).getDrawable()).getCreatedFromResId() == R.drawable.donetranscribing);
        // The 3/4 metronome setting is carried into the transcribed source's time signature.
        assertTrue(serverItem(me, onServer.id).transcribed_sheet_music.sheet_music_source.contains("\\ts 3 4"));
    }

    @Test
    public void j10_collaborateOnAnotherUsersSong() throws Exception {
        InstrumentTranscription parent = PaidJobsTest.publishedByAnotherUser();
        User me = newUser("bandmate");
        InstrumentTranscriptionDetailActivity detail = detail(parent);
        // As in the recording test, the first press from an unpaid user opens the storefront, and
        // the second press, after buying, opens microphone setup.
        detail.findViewById(R.id.itdetail_btn_collaborate).performClick();
        buyThroughStorefront(shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.itdetail_btn_collaborate).performClick();

        InstrumentTranscriptionOptionsActivity options = Robolectric.buildActivity(InstrumentTranscriptionOptionsActivity.class,
                recordTake(shadowOf(detail).getNextStartedActivity(), false)).setup().get();
        // The options screen marks the take as a collaboration and fills in the parent's title.
        assertEquals(View.VISIBLE, options.findViewById(R.id.it_options_collaborate_indicator).getVisibility());
        assertEquals(parent.title, text(options, R.id.it_options_title));
        InstrumentTranscriptionResponse onServer = submit(options, me);
        // The server links the new item to the parent song and stores it under the collaborator,
        // not the parent's owner.
        assertEquals(parent.instrumentTranscriptionID, onServer.parent);
        assertEquals(me.getUsername(), onServer.user);
        assertEquals(parent.title, onServer.transcribed_sheet_music.title);
    }

    @Test
    public void j9_unpaidUploadIsRefusedWithServerMessage() throws Exception {
        newUser("freeloader");
        File take = mp3File();
        InstrumentTranscription filledIn = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription,
                "Riff", "Me", "piano", "grand", "Rock", null);
        // The options screen is built straight from a filled-in item and a ready MP3, so that only
        // the server's subscription check stands in the way.
        InstrumentTranscriptionOptionsActivity options = Robolectric.buildActivity(InstrumentTranscriptionOptionsActivity.class,
                new Intent(app(), InstrumentTranscriptionOptionsActivity.class).putExtra("instrumentTranscription", filledIn)
                        .putExtra("recordingPath", take.getPath())).setup().get();
        options.findViewById(R.id.it_options_btn_transcribe).performClick();
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal is shown word for word as a toast.
        assertEquals("An active subscription is needed to transcribe recordings.", ShadowToast.getTextOfLatestToast());
        // After a refusal nothing is stored locally and no next screen is started.
        assertTrue(SharedPreferencesManager.getInstance().getInstrumentTranscriptions().isEmpty());
        assertNull(shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void j9_recordingNeedsMicrophoneAndStorage() {
        newUser("nomic");
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MicrophoneSetupActivity mic = Robolectric.buildActivity(MicrophoneSetupActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(mic).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered by hand, with the first entry denied, as if the user
        // had refused the system prompt.
        mic.onRequestPermissionsResult(1, shadowOf(mic).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app().getString(R.string.reset_mic_permissions), ShadowToast.getTextOfLatestToast());
        // A denied microphone shows the reset-permissions toast and keeps the setup content
        // hidden.
        assertEquals(View.INVISIBLE, mic.findViewById(R.id.micsetup_container).getVisibility());

        // With external storage unmounted, the recordings folder can't be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        InstrumentTranscriptionActivity studio = Robolectric.buildActivity(InstrumentTranscriptionActivity.class).setup().get();
        studio.findViewById(R.id.it_btn_transcribe).performClick();
        // Idling 3.5 s lets any countdown run out before the check. Recording must not start, so
        // the record light stays hidden.
        TestSupport.idle(3500);
        assertEquals(app().getString(R.string.it_err_storage_not_writable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, studio.findViewById(R.id.it_record_light).getVisibility());
    }
}
