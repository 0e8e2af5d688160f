package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.TestSupport.MP3;
import static com.brivovio.BrivovioAndroid.TestSupport.call;
import static com.brivovio.BrivovioAndroid.TestSupport.closeAll;
import static com.brivovio.BrivovioAndroid.TestSupport.detail;
import static com.brivovio.BrivovioAndroid.TestSupport.fetch;
import static com.brivovio.BrivovioAndroid.TestSupport.finished;
import static com.brivovio.BrivovioAndroid.TestSupport.launch;
import static com.brivovio.BrivovioAndroid.TestSupport.mp3File;
import static com.brivovio.BrivovioAndroid.TestSupport.str;
import static com.brivovio.BrivovioAndroid.TestSupport.subscriber;
import static com.brivovio.BrivovioAndroid.TestSupport.text;
import static com.brivovio.BrivovioAndroid.TestSupport.upload;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;
import retrofit2.Callback;

/** J11, J12, J16, J17, J21 through the real screens against the server stand-in; list-row helpers for CommunityJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionJobsTest {

    /**
     * Static, so the account made once on the server lasts across test methods, each of which
     * JUnit runs on a new instance.
     */
    private static User owner;

    /** Once per class: a subscriber made by the server's own grant path (validatereceipt/android/). */
    @Before
    public void owner() {
        // The reset drops the preferences singleton, so the owner must be stored again each test
        // even when it already exists.
        TestSupport.newProcess();
        if (owner == null) owner = subscriber("owner");
        owner.storeUser();
    }

    @After
    public void closeActivities() {
        // Closes every activity opened through TestSupport.launch, including the detail screens
        // opened by detail().
        closeAll();
    }

    /** The laid-out list row of the transcription with this title, scrolled into view; null while there is none. */
    static View row(ListView list, String title) {
        // Searches adapter items by position rather than child views, so items scrolled out of
        // view are found too; only the first item with the title counts.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof InstrumentTranscription && title.equals(((InstrumentTranscription) item).title)) {
                // Up to 20 rounds of selecting the item and running 100 ms of the clock, about 2 s
                // in all, stopping once layout is done and p lies between the first and last
                // visible positions.
                for (int tries = 0; tries < 20 && (list.isLayoutRequested() || p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()); tries++) {
                    list.setSelection(p);
                    TestSupport.idle(100);
                }
                // Children are indexed from the first visible position: with p = 7 and first
                // visible 5, the row is child 2.
                View row = list.getChildAt(p - list.getFirstVisiblePosition());
                // Yields null rather than a stale view when layout is still pending, the list
                // shrank or changed its item during the idles, or the child shows no TextView with
                // the title yet; callers retry.
                return row != null && !list.isLayoutRequested() && p < list.getAdapter().getCount()
                        && list.getAdapter().getItem(p) == item && find(row, title) != null ? row : null;
            }
        }
        // No item has this title, as after the row is deleted.
        return null;
    }

    /** Waits until the row of this title is shown and returns it. */
    static View shown(ListView list, String title) {
        AtomicReference<View> row = new AtomicReference<>();
        // A null result leaves row at null and the wait goes on; the first non-null row is kept,
        // and the condition then holds.
        waitUntil("the row " + title, () -> row.compareAndSet(null, row(list, title)) && row.get() != null);
        return row.get();
    }

    /**
     * Returns null instead of throwing while the row is absent, so wait conditions written as
     * expected.equals(rowText(...)) simply stay false.
     */
    static String rowText(ListView list, String title, int id) {
        View row = row(list, title);
        return row == null ? null : text(row, id);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text exactly.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * The server ids of the locally stored transcriptions, in stored order; items not yet uploaded
     * give null.
     */
    static List<Integer> stored() {
        return SharedPreferencesManager.getInstance().getInstrumentTranscriptions().stream()
                .map(t -> t.instrumentTranscriptionID).collect(Collectors.toList());
    }

    @Test
    public void j11_myTranscriptionsSyncPollPreviewAndDelete() throws Exception {
        // Only the upload's local object got an MP3, so the returned server copy is given its own
        // file before it is stored.
        InstrumentTranscription kept = upload(owner, "Alpha", "piano", "grand", "Jazz", true, null);
        kept.localRecordingPath = mp3File().getPath();
        // Never stored locally, so it exists only on the server and the refresh is expected to
        // bring it in.
        InstrumentTranscription remoteOnly = upload(owner, "Beta", "vocals", "alto", "Pop", false, null);
        // No server id yet: this item lives only in the local store until a sync uploads it.
        InstrumentTranscription queued = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription,
                "Queued", "Me", "guitar", "electric", "Rock", null);
        queued.username = owner.getUsername();
        queued.localRecordingPath = mp3File().getPath();
        InstrumentTranscription gamma = upload(owner, "Gamma", "piano", "grand", "Jazz", false, null);
        InstrumentTranscription delta = upload(owner, "Delta", "piano", "grand", "Jazz", false, null);
        // The paths point to files that are never written, so gamma and delta start with their
        // recordings absent.
        gamma.localRecordingPath = new File(TestSupport.app().getCacheDir(), "lost-gamma.mp3").getPath();
        delta.localRecordingPath = new File(TestSupport.app().getCacheDir(), "lost-delta.mp3").getPath();
        // Seeding the store before MainActivity launches makes these items the list's first
        // content.
        SharedPreferencesManager.getInstance().put(Arrays.asList(kept, queued, gamma, delta));

        MainActivity main = launch(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.my_transcription_list);
        // Queued shows username, separator and the awaiting shorthand before any sync.
        assertEquals(owner.getUsername() + str(R.string.dot_separator) + str(R.string.awaiting_transcription_shorthand),
                text(shown(list, "Queued"), R.id.it_userinfo));

        // pull-to-refresh: the queued item is sent, the server-only one is added with its audio
        ((InstrumentTranscriptionListFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TRANSCRIPTIONS_FRAGMENT_TAG)).onRefresh();
        String transcribing = owner.getUsername() + str(R.string.dot_separator) + str(R.string.transcribing_shorthand);
        // Both halves are needed: Beta showing proves the server-only item was added, and Queued
        // turning to transcribing proves it was uploaded.
        waitUntil("the synced list", () -> row(list, "Beta") != null && transcribing.equals(rowText(list, "Queued", R.id.it_userinfo)));
        // The queued item has a server id only after the sync; get() throws if no stored item has
        // the title.
        Integer queuedId = SharedPreferencesManager.getInstance().getInstrumentTranscriptions().stream()
                .filter(t -> "Queued".equals(t.title)).findFirst().get().instrumentTranscriptionID;
        // The server answers for that id with the same title, so the upload really reached it.
        assertEquals("Queued", fetch(owner, queuedId).title);
        InstrumentTranscription beta = SharedPreferencesManager.getInstance().getInstrumentTranscriptions().stream()
                .filter(t -> t.instrumentTranscriptionID.equals(remoteOnly.instrumentTranscriptionID)).findFirst().get();
        // The added item's local file matches the uploaded MP3 byte for byte, so its audio was
        // downloaded.
        assertArrayEquals(MP3, Files.readAllBytes(new File(beta.localRecordingPath).toPath()));
        // every stored item whose recording is gone gets it again
        waitUntil("the lost recordings", () -> SharedPreferencesManager.getInstance().getInstrumentTranscriptions().stream()
                .filter(t -> t.title.equals("Gamma") || t.title.equals("Delta")).allMatch(t -> new File(t.localRecordingPath).exists()));

        // polling turns the transcribing item into a finished one
        String done = owner.getUsername() + str(R.string.dot_separator) + "Now";
        // The wait advances the clock 100 ms per round, letting the app's polling run until the
        // row shows the finished text.
        waitUntil("the poll", () -> done.equals(rowText(list, "Queued", R.id.it_userinfo)));

        // preview plays the local copy
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beta.localRecordingPath), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // This data source was registered with a 5000 ms duration and no preparation delay, so the
        // player can start at once.
        shown(list, "Beta").findViewById(R.id.my_its_play_record).performClick();
        // 300 ms of the clock lets the preparation and start callbacks on the main looper run.
        TestSupport.idle(300);
        InstrumentTranscriptionListViewAdapter adapter = (InstrumentTranscriptionListViewAdapter) list.getAdapter();
        assertTrue(adapter.audioPlayer.isPlaying());
        assertEquals(beta.localRecordingPath, adapter.audioPlayer.currentAudioPath);

        // a second row tapped while the first still loads plays alone, and the first player is let go
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.localRecordingPath), new ShadowMediaPlayer.MediaInfo(5000, -1));
        // Queued's source takes 5000 ms to prepare, so after the 300 ms idle below it is still
        // loading.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(queued.localRecordingPath), new ShadowMediaPlayer.MediaInfo(60000, 5000));
        shown(list, "Alpha").findViewById(R.id.my_its_play_record).performClick();
        // Kept before the second tap, which replaces the adapter's player, so its fate can be
        // checked afterwards.
        MediaPlayer abandoned = adapter.audioPlayer.getMediaPlayer();
        shown(list, "Queued").findViewById(R.id.my_its_play_record).performClick();
        TestSupport.idle(300);
        // END is the state a released player reaches, so the first player was let go, not left
        // loading alongside.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(abandoned).getState());
        // Only 300 ms of Queued's 5000 ms preparation have passed, so the player is not ready yet.
        assertFalse(adapter.audioPlayer.playerReady);
        // 6000 ms runs past the 5000 ms preparation, so Queued's playback starts.
        TestSupport.idle(6000);
        assertTrue(adapter.audioPlayer.isPlaying());
        assertEquals(queued.localRecordingPath, adapter.audioPlayer.currentAudioPath);

        // swipe delete removes the row, the file and the server copy
        shown(list, "Alpha").findViewById(R.id.it_delete_button).performClick();
        // row returns null once no adapter item has the title.
        waitUntil("the row to go", () -> row(list, "Alpha") == null);
        assertFalse(stored().contains(kept.instrumentTranscriptionID));
        assertFalse(new File(kept.localRecordingPath).exists());
        // The server keeps the deleted item but marks it hidden, so fetching it by id still
        // succeeds.
        waitUntil("the server delete", () -> fetch(owner, kept.instrumentTranscriptionID).isHidden);
        // The owner's own list from the server must keep the uploaded Queued and server-only Beta
        // items and leave out the deleted one.
        List<Integer> mine = call((Callback<InstrumentTranscriptionListResponse> cb) -> FretservAPI.getInstance().getMyInstrumentTranscriptions(owner.getAuthToken(), cb))
                .body().getInstrumentTranscriptions().stream().map(t -> t.instrumentTranscriptionID).collect(Collectors.toList());
        assertTrue(mine.containsAll(Arrays.asList(queuedId, remoteOnly.instrumentTranscriptionID)));
        assertFalse(mine.contains(kept.instrumentTranscriptionID));
    }

    @Test
    public void j11_pollShowsTheErrorOfARecordingTheServerCannotRead() throws Exception {
        InstrumentTranscription noise = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription,
                "Noise", "Me", "piano", "grand", "Rock", null);
        noise.isPublic = false;
        File wav = mp3File();
        // Replaces the MP3 bytes with a short RIFF/WAVE header text under the same .mp3 name; the
        // test expects the server to end this item in the error status.
        Files.write(wav.toPath(), "RIFF\0\0\0\0WAVEfmt data".getBytes());
        noise.localRecordingPath = wav.getPath();
        // Sent straight through the API, so the app learns its outcome only by polling.
        InstrumentTranscription sent = TestSupport.ok(call((Callback<InstrumentTranscriptionResponse> cb) ->
                FretservAPI.getInstance().transcribeInstrument(owner.getAuthToken(), noise, cb))).toInstrumentTranscription();
        // The only stored item, so get(0) below is this one.
        SharedPreferencesManager.getInstance().put(Arrays.asList(sent));

        MainActivity main = launch(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.my_transcription_list);
        String failed = owner.getUsername() + str(R.string.dot_separator) + str(R.string.error_shorthand);
        waitUntil("the poll", () -> failed.equals(rowText(list, "Noise", R.id.it_userinfo)));
        assertEquals(InstrumentTranscription.Status.error, SharedPreferencesManager.getInstance().getInstrumentTranscriptions().get(0).status);
        // The server produced no sheet music for the item that failed.
        assertNull(fetch(owner, sent.instrumentTranscriptionID).sheetMusicSource);
    }

    @Test
    public void j11_refreshIsRefusedWhileCoolingDownOfflineOrWithoutNetwork() {
        MainActivity main = launch(MainActivity.class, new Intent());
        InstrumentTranscriptionListFragment fragment = (InstrumentTranscriptionListFragment)
                main.getSupportFragmentManager().findFragmentByTag(MainActivity.TRANSCRIPTIONS_FRAGMENT_TAG);
        // The second refresh comes right after the first, with no clock time passed, and is
        // expected to be refused with 3 seconds left.
        fragment.onRefresh();
        fragment.onRefresh();
        assertEquals(str(R.string.refresh_timedout).replace("{{ sec }}", "3"), ShadowToast.getTextOfLatestToast());
        // the first refresh's sync ends by stopping the spinner that the pull gesture started
        SwipeRefreshLayout spinner = main.findViewById(R.id.my_transcription_list_refresh);
        // Calling onRefresh directly does not start the spinner as a pull would, so it is set
        // here; the first sync ending must clear it.
        spinner.setRefreshing(true);
        waitUntil("the first refresh's sync", () -> !spinner.isRefreshing());

        // 3100 ms runs past the 3 s cooldown, so the next refusal must come from offline mode
        // alone.
        TestSupport.idle(3100);
        BrivovioApplication.getInstance().setOfflineMode(true);
        fragment.onRefresh();
        assertEquals(str(R.string.offline_mode), ShadowToast.getTextOfLatestToast());

        // Offline mode is switched off first, so the missing network is the only reason left for
        // refusing.
        BrivovioApplication.getInstance().setOfflineMode(false);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        fragment.onRefresh();
        assertEquals(str(R.string.connection_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j12_detailShowsThePlayableRecordingAndCountsTheView() throws Exception {
        InstrumentTranscription uploaded = upload(owner, "Nightfall", "guitar", "acoustic", "Blues", true, null);
        // newUser stores the viewer as the app's current user, so the detail screen below is
        // opened as someone other than the owner.
        User viewer = TestSupport.newUser("viewer");
        // Polls the server as the viewer, in real time, until the item is transcribed.
        InstrumentTranscription it = finished(viewer, uploaded.instrumentTranscriptionID);
        // Registers the server recording with a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.remoteRecordingPath), new ShadowMediaPlayer.MediaInfo(5000, 0));

        InstrumentTranscriptionDetailActivity detail = detail(it);
        assertEquals("Nightfall", text(detail, R.id.itdetail_title));
        assertEquals("Band Nightfall", text(detail, R.id.itdetail_artist));
        assertEquals(owner.getUsername(), text(detail, R.id.itdetail_username));
        // The item has no parent, so the view-parent button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.itdetail_view_parent).getVisibility());

        detail.findViewById(R.id.itdetail_btn_play).performClick();
        // 1200 ms of the clock gives one whole elapsed second, shown as "0:01".
        TestSupport.idle(1200);
        assertTrue(detail.findViewById(R.id.itdetail_scrubber).isEnabled());
        assertEquals("0:01", text(detail, R.id.itdetail_scrublocation));

        // The screen's open is expected to raise the server's view count to exactly one.
        waitUntil("the view count", () -> fetch(viewer, it.instrumentTranscriptionID).views == 1);
    }

    @Test
    public void j16_downloadSavesTheRecordingToMyTranscriptionsOnce() throws Exception {
        InstrumentTranscription uploaded = upload(owner, "Keeper", "piano", "grand", "Folk", true, null);
        User viewer = TestSupport.newUser("saver");
        InstrumentTranscription it = finished(viewer, uploaded.instrumentTranscriptionID);
        InstrumentTranscriptionDetailActivity detail = detail(it);

        detail.findViewById(R.id.itdetail_btn_download).performClick();
        // The download button opens a DownloadDialog, whose confirm button has the
        // micsetup_tutorial_okay id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        dialog.findViewById(R.id.micsetup_tutorial_okay).performClick();
        // The dialog closing marks the end of the download.
        waitUntil("the download", () -> !dialog.isShowing());
        // The reset gave this test an empty store, so the first stored item is the download.
        InstrumentTranscription saved = SharedPreferencesManager.getInstance().getInstrumentTranscriptions().get(0);
        assertEquals(it.instrumentTranscriptionID, saved.instrumentTranscriptionID);
        assertArrayEquals(MP3, Files.readAllBytes(new File(saved.localRecordingPath).toPath()));

        // A second download of the same item is refused with a toast and adds no second entry.
        detail.findViewById(R.id.itdetail_btn_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.micsetup_tutorial_okay).performClick();
        assertEquals(str(R.string.dialog_download_repeat), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
    }

    @Test
    public void j17_shareSendsTheServerLinkOfTheTranscription() throws Exception {
        InstrumentTranscription uploaded = upload(owner, "Shared", "vocals", "alto", "Soul", true, null);
        User viewer = TestSupport.newUser("sharer");
        InstrumentTranscription it = finished(viewer, uploaded.instrumentTranscriptionID);
        InstrumentTranscriptionDetailActivity detail = detail(it);

        detail.findViewById(R.id.itdetail_btn_share).performClick();
        // Sharing is expected to start a plain ACTION_SEND intent directly, not wrapped in a
        // chooser.
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String link = "http://127.0.0.1:8642/instrumenttranscription/" + it.instrumentTranscriptionID + "/";
        assertEquals(str(R.string.itdetail_share_msg) + "\n" + link, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Fetching the shared link from the server proves it serves a page naming the
        // transcription.
        String page = call((Callback<ResponseBody> cb) -> FretservAPI.getInstance().downloadFile(link, cb)).body().string();
        assertTrue(page.contains("Shared"));
    }

    @Test
    public void j21_viewParentOpensTheOriginalOfACollaboration() throws Exception {
        InstrumentTranscription parent = upload(owner, "Original", "piano", "grand", "Jazz", true, null);
        // Passing the first upload's id as parent makes this item a collaboration on it.
        InstrumentTranscription child = upload(owner, "Second part", "piano", "grand", "Jazz", true, parent.instrumentTranscriptionID);
        User viewer = TestSupport.newUser("follower");
        InstrumentTranscriptionDetailActivity detail = detail(finished(viewer, child.instrumentTranscriptionID));

        View viewParent = detail.findViewById(R.id.itdetail_view_parent);
        assertEquals(View.VISIBLE, viewParent.getVisibility());
        viewParent.performClick();
        AtomicReference<Intent> next = new AtomicReference<>();
        // The new screen's intent may appear only after the looper runs, so it is polled; once
        // found it is kept, since the call consumes it.
        waitUntil("the parent screen", () -> next.get() != null || next.compareAndSet(null, shadowOf(detail).getNextStartedActivity()) && next.get() != null);
        assertEquals(InstrumentTranscriptionDetailActivity.class.getName(), next.get().getComponent().getClassName());
        // The extra uses the same key that open() sets when it launches a detail screen.
        InstrumentTranscription shown = (InstrumentTranscription) next.get().getSerializableExtra("instrumentTranscription");
        assertEquals(parent.instrumentTranscriptionID, shown.instrumentTranscriptionID);
        assertEquals("Original", shown.title);
    }

    @Test
    public void serverDatesParseAsUtcAndOtherFormsGiveNull() {
        // Fraction digits beyond milliseconds are dropped and Z is read as UTC: .123456 gives 123
        // ms.
        assertEquals(Instant.parse("2019-04-02T17:05:09.123Z").toEpochMilli(),
                Utilities.dateFromISO8601String("2019-04-02T17:05:09.123456Z").getTime());
        assertNull(Utilities.dateFromISO8601String(null));
        assertNull(Utilities.dateFromISO8601String(""));
        // A numeric offset such as +00:00 is not accepted and gives null, like null and the empty
        // string.
        assertNull(Utilities.dateFromISO8601String("2019-04-02T17:05:09+00:00"));
    }
}
