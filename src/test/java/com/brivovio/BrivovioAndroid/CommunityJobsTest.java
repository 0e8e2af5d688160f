/*
 * Drives the community features end to end through Robolectric-launched screens: voting,
 * commenting, reporting, browsing with sort and filter, public profiles, and results handed back
 * from the detail screen. Each outcome is checked on screen and again through direct API calls or
 * through the report list that FretServ keeps in this process. The @Before hook gives every test a
 * new process state and stores one shared subscriber as the current user, and the @After hook
 * closes the launched activities. Static helpers open the community tab, apply the filter dialog,
 * find rows and fill text dialogs, and several are package-visible so other tests can reuse them.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.TestSupport.call;
import static com.brivovio.BrivovioAndroid.TestSupport.closeAll;
import static com.brivovio.BrivovioAndroid.TestSupport.detail;
import static com.brivovio.BrivovioAndroid.TestSupport.fetch;
import static com.brivovio.BrivovioAndroid.TestSupport.finished;
import static com.brivovio.BrivovioAndroid.TestSupport.launch;
import static com.brivovio.BrivovioAndroid.TestSupport.str;
import static com.brivovio.BrivovioAndroid.TestSupport.subscriber;
import static com.brivovio.BrivovioAndroid.TestSupport.text;
import static com.brivovio.BrivovioAndroid.TestSupport.upload;
import static com.brivovio.BrivovioAndroid.TestSupport.waitToast;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static com.brivovio.BrivovioAndroid.TranscriptionJobsTest.find;
import static com.brivovio.BrivovioAndroid.TranscriptionJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.TranscriptionFilter;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserVote;
import com.brivovio.BrivovioAndroid.responses.CommentListResponse;
import com.brivovio.BrivovioAndroid.responses.CommentResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.responses.UserNotificationListResponse;
import com.brivovio.BrivovioAndroid.responses.UserNotificationResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import fretserv.FretServ;
import retrofit2.Callback;

/** J18, J19, J20, J22, J23 and the rules they rest on, through the real screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    private static User owner;

    /** Once per class: a subscriber made by the server's own grant path (validatereceipt/android/). */
    @Before
    public void owner() {
        // Runs on every test, before the null check, and storeUser below also runs every time, so
        // the reused owner is stored again into each new process state rather than only on the
        // first run.
        TestSupport.newProcess();
        if (owner == null) owner = subscriber("artist");
        owner.storeUser();
    }

    @After
    public void closeActivities() {
        // Runs after each test so activities launched by one test are not still open in the next.
        closeAll();
    }

    /**
     * Used for both MainActivity and ViewPublicProfileActivity, so it relies on both layouts
     * holding a RefreshingPaginatedList under the community_transcription_list id.
     */
    static ListView list(Activity host) {
        return ((RefreshingPaginatedList) host.findViewById(R.id.community_transcription_list)).listView;
    }

    /**
     * Reads from the adapter rather than from child views, so titles of rows not laid out on
     * screen are included too; an empty adapter gives an empty list.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((InstrumentTranscription) list.getAdapter().getItem(i)).title);
        return titles;
    }

    static MainActivity community() {
        // The fragment extra opens MainActivity directly on the community tab.
        MainActivity main = launch(MainActivity.class, new Intent().putExtra(MainActivity.FRAGMENT_EXTRA, MainActivity.COMMUNITY_FRAGMENT_TAG));
        RefreshingPaginatedList list = main.findViewById(R.id.community_transcription_list);
        // Spinner GONE is taken as the first page having arrived; callers read rows straight after
        // this returns.
        waitUntil("the first page", () -> list.loadingSpinner.getVisibility() == View.GONE);
        return main;
    }

    /** Fills in and applies the FilterDialog; spinner positions count "All" as 0. */
    static void filter(Activity host, String search, int instrument, int genre) {
        // The dialog is taken as the latest one shown, so nothing else may open a dialog between
        // this click and the next line.
        host.findViewById(R.id.btn_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.community_filter_search)).setQuery(search, false);
        ((Spinner) dialog.findViewById(R.id.community_filter_field_instrument_spinner)).setSelection(instrument);
        ((Spinner) dialog.findViewById(R.id.community_filter_field_genre_spinner)).setSelection(genre);
        // The idle gives the filtered request time to start; callers still waitUntil on the
        // expected titles, because 200 ms is not a guarantee that the new page has landed.
        dialog.findViewById(R.id.community_filter_btn_filter).performClick();
        TestSupport.idle(200);
    }

    /**
     * Scans only laid-out child rows, not the adapter, so a comment that is not rendered yet
     * returns null; callers poll with waitUntil until it appears.
     */
    static View commentRow(InstrumentTranscriptionDetailActivity detail, String comment) {
        ListView comments = ((RefreshingPaginatedList) detail.findViewById(R.id.itdetail_comment_list)).listView;
        for (int i = 0; i < comments.getChildCount(); i++) {
            if (find(comments.getChildAt(i), comment) != null) return comments.getChildAt(i);
        }
        return null;
    }

    /**
     * Shared by the comment and report dialogs: click the opener, type into the field, press okay.
     * The dialog is returned so callers can check whether it closed or kept a field error, and
     * empty text is allowed on purpose for the refusal test.
     */
    static Dialog fillDialog(View button, int field, String text, int okay) {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(okay).performClick();
        return dialog;
    }

    static Integer postComment(User user, InstrumentTranscription it, String text) {
        // Goes straight through the API, bypassing the screens, and returns the new comment's id
        // from the response body, so a test can arrange a comment before opening Detail.
        return call((Callback<CommentResponse> cb) -> FretservAPI.getInstance().commentInstrumentTranscription(user.getAuthToken(), it.instrumentTranscriptionID, text, cb)).body().id;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> serverReports() throws Exception {
        // FretServ's private static reports field is read by reflection; get(null) works only
        // because the field is static. Entries are maps read by the keys user, target_type,
        // target_id and comment.
        Field reports = FretServ.class.getDeclaredField("reports");
        reports.setAccessible(true);
        return (List<Map<String, Object>>) reports.get(null);
    }

    @Test
    public void j18_voteOnDetailAndCommunityRowAndWithdrawByRepeating() throws Exception {
        // A unique title lets the later title search match this upload alone.
        String title = TestSupport.uniqueName("Vote");
        InstrumentTranscription uploaded = upload(owner, title, "brass", "trumpet", "Funk", true, null);
        User voter = TestSupport.newUser("voter");
        // Detail is opened with the transcription as the voter sees it, as returned by finished.
        InstrumentTranscription it = finished(voter, uploaded.instrumentTranscriptionID);

        InstrumentTranscriptionDetailActivity detail = detail(it);
        detail.findViewById(R.id.itdetail_btn_upvote).performClick();
        // The label shows the vote at once, before the server answers; the waitUntil then polls
        // the server until the vote is stored.
        assertEquals("1", text(detail, R.id.itdetail_lbl_vote_score));
        waitUntil("the upvote", () -> fetch(voter, it.instrumentTranscriptionID).userVote == 1);
        assertEquals(1, (int) fetch(voter, it.instrumentTranscriptionID).voteScore);
        // Tapping upvote a second time withdraws the vote: score 0 on screen and numVotes 0 on the
        // server, the same as the {0, 0, 0} step in voteArithmeticAndProfanityFilter.
        detail.findViewById(R.id.itdetail_btn_upvote).performClick();
        assertEquals("0", text(detail, R.id.itdetail_lbl_vote_score));
        waitUntil("the withdrawn vote", () -> fetch(voter, it.instrumentTranscriptionID).userVote == 0);
        assertEquals(0, (int) fetch(voter, it.instrumentTranscriptionID).numVotes);

        MainActivity main = community();
        // Instrument and genre 0 mean "All", so only the unique title narrows the list.
        filter(main, title, 0, 0);
        ListView list = list(main);
        // After the withdrawal the voter has no vote, so a downvote from the row takes the score
        // from 0 to -1.
        shown(list, title).findViewById(R.id.community_its_btn_downvote).performClick();
        assertEquals("-1", text(shown(list, title), R.id.community_its_lbl_vote_score));
        waitUntil("the downvote", () -> fetch(voter, it.instrumentTranscriptionID).voteScore == -1);
    }

    @Test
    public void j19_commentIsPostedListedAndNotifiesTheOwner() throws Exception {
        InstrumentTranscription uploaded = upload(owner, "Talked about", "piano", "grand", "Jazz", true, null);
        User commenter = TestSupport.newUser("commenter");
        InstrumentTranscriptionDetailActivity detail = detail(finished(commenter, uploaded.instrumentTranscriptionID));
        // Waiting for "0 Comments" makes sure the comment list has loaded before a post could race
        // with it.
        waitUntil("the empty comment list", () -> "0 Comments".equals(text(detail, R.id.itdetail_comment_count)));

        Dialog dialog = fillDialog(detail.findViewById(R.id.itdetail_btn_comment), R.id.dialog_comment_song_comment, "Lovely tone", R.id.dialog_comment_song_okay);
        // The dialog closing is the sign that the post went through.
        waitUntil("the comment to post", () -> !dialog.isShowing());
        // The count label is already updated when the dialog closes, but the row itself may arrive
        // later, hence the separate wait.
        assertEquals("1 Comments", text(detail, R.id.itdetail_comment_count));
        waitUntil("the comment row", () -> commentRow(detail, "Lovely tone") != null);
        assertEquals(commenter.getUsername(), text(commentRow(detail, "Lovely tone"), R.id.comment_username));

        // Page size 20, page 1; the fresh upload has only this one comment.
        CommentListResponse comments = call((Callback<CommentListResponse> cb) ->
                FretservAPI.getInstance().getInstrumentTranscriptionComments(uploaded.instrumentTranscriptionID, 20, 1, cb)).body();
        assertEquals(1, (int) comments.count);
        assertEquals("Lovely tone", comments.getResults().get(0).comment);
        List<UserNotificationResponse> notes = call((Callback<UserNotificationListResponse> cb) ->
                FretservAPI.getInstance().getUserNotifications(owner.getAuthToken(), 100, 1, cb)).body().getResults();
        // anyMatch rather than a count, because the shared owner also gets notifications from
        // other tests; the comment text and transcription id pin down this one.
        assertTrue(notes.stream().anyMatch(n -> n.notification_type == 1 && n.comment != null
                && "Lovely tone".equals(n.comment.comment) && n.it.id.equals(uploaded.instrumentTranscriptionID)));
    }

    @Test
    public void j20_reportTranscriptionAndCommentReachTheServer() throws Exception {
        InstrumentTranscription uploaded = upload(owner, "Reported", "vocals", "soprano", "Punk", true, null);
        // Posted by another user, so the reporter flags a comment that is not their own.
        Integer commentId = postComment(TestSupport.newUser("troll"), uploaded, "Rude words here");
        User reporter = TestSupport.newUser("reporter");
        InstrumentTranscriptionDetailActivity detail = detail(finished(reporter, uploaded.instrumentTranscriptionID));

        fillDialog(detail.findViewById(R.id.itdetail_flag_it), R.id.dialog_flag_song_comment, "Not music", R.id.dialog_flag_song_okay);
        // The toast arrives only after the report's reply, so the server list is read only once
        // the report has landed.
        waitToast(str(R.string.itdetail_report_received));
        assertTrue(serverReports().stream().anyMatch(r -> reporter.getUsername().equals(r.get("user"))
                && "InstrumentTranscription".equals(r.get("target_type")) && uploaded.instrumentTranscriptionID.equals(r.get("target_id"))
                && "Not music".equals(r.get("comment"))));

        // Clears toasts so the wait on the comment report cannot be met by the toast left over
        // from the transcription report.
        ShadowToast.reset();
        waitUntil("the comment row", () -> commentRow(detail, "Rude words here") != null);
        fillDialog(commentRow(detail, "Rude words here").findViewById(R.id.comment_flag), R.id.dialog_flag_comment_comment, "Insulting", R.id.dialog_flag_comment_okay);
        waitToast(str(R.string.itdetail_report_received));
        assertTrue(serverReports().stream().anyMatch(r -> reporter.getUsername().equals(r.get("user"))
                && "UserComment".equals(r.get("target_type")) && commentId.equals(r.get("target_id")) && "Insulting".equals(r.get("comment"))));
    }

    @Test
    public void j22_browseSortAndFilterCommunityTranscriptions() throws Exception {
        // All four titles share this unique tag, so the search returns only this test's uploads.
        String tag = TestSupport.uniqueName("Q");
        InstrumentTranscription a = upload(owner, tag + " riff", "guitar", "electric", "Rock", true, null);
        InstrumentTranscription b = upload(owner, tag + " ballad", "piano", "grand", "Jazz", true, null);
        InstrumentTranscription c = upload(owner, tag + " hook", "piano", "electric", "Pop", true, null);
        // Private upload with the same tag; it must never show up in the community results below.
        upload(owner, tag + " secret", "piano", "grand", "Jazz", false, null);
        // Two separate users upvote b, giving it a score of 2; c gets one vote from the browser
        // below and a none, which sets the Top order b, c, a.
        for (int i = 0; i < 2; i++) {
            User fan = TestSupport.newUser("fan");
            call((Callback<Void> cb) -> FretservAPI.getInstance().voteInstrumentTranscription(fan.getAuthToken(), b.instrumentTranscriptionID, 1, cb));
        }
        User u = TestSupport.newUser("browser");
        call((Callback<Void> cb) -> FretservAPI.getInstance().voteInstrumentTranscription(u.getAuthToken(), c.instrumentTranscriptionID, 1, cb));
        finished(u, c.instrumentTranscriptionID);

        MainActivity main = community();
        // The sort spinner starts on "Hot".
        assertEquals("Hot", ((TranscriptionFilter) ((Spinner) main.findViewById(R.id.filter_spinner)).getSelectedItem()).getText());
        filter(main, tag, 0, 0);
        ListView list = list(main);
        // Under Hot only the set of titles is checked: sorting "ballad", "hook" and "riff" gives
        // b, c, a, and the Hot order itself is not asserted.
        waitUntil("the search result (alphabetical)", () -> titles(list).stream().sorted().collect(Collectors.toList()).equals(Arrays.asList(b.title, c.title, a.title)));

        Spinner sort = main.findViewById(R.id.filter_spinner);
        sort.setSelection(1);
        // Position 1 orders newest first: c was uploaded last, then b, then a.
        waitUntil("New", () -> titles(list).equals(Arrays.asList(c.title, b.title, a.title)));
        sort.setSelection(2);
        // Position 2 orders by score: b with 2, c with 1, a with 0.
        waitUntil("Top", () -> titles(list).equals(Arrays.asList(b.title, c.title, a.title)));

        // a pull-to-refresh empties the list and tells the list view at once, before the page comes back
        ((RefreshingPaginatedList) main.findViewById(R.id.community_transcription_list)).onRefresh();
        // Growing the bounds by one pixel makes this layout a real size change, so the list view
        // lays out again while the refreshed adapter is still empty.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        waitUntil("Top again", () -> titles(list).equals(Arrays.asList(b.title, c.title, a.title)));

        // a second preview tapped while the first still loads plays alone, and the first player is let go
        CommunityTranscriptionListViewAdapter adapter = (CommunityTranscriptionListViewAdapter) list.getAdapter();
        // After the Top sort, item 0 is b and item 1 is c.
        String second = ((InstrumentTranscription) adapter.getItem(1)).remoteRecordingPath;
        // MediaInfo takes duration and preparation delay: the first preview gets 5000 ms and -1;
        // the second gets 60000 ms and a 5000 ms delay, which is why the test idles past 5000 ms
        // before expecting playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((InstrumentTranscription) adapter.getItem(0)).remoteRecordingPath), new ShadowMediaPlayer.MediaInfo(5000, -1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(60000, 5000));
        TestSupport.row(list, 0).findViewById(R.id.community_its_play_record).performClick();
        // The first player is captured before the second tap, since the second tap replaces what
        // getMediaPlayer returns.
        MediaPlayer abandoned = adapter.audioPlayer.getMediaPlayer();
        TestSupport.row(list, 1).findViewById(R.id.community_its_play_record).performClick();
        TestSupport.idle(300);
        // END is the state a released player reaches, so the first player has been let go.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(abandoned).getState());
        // After only 300 ms the second player is still inside its 5000 ms preparation delay.
        assertFalse(adapter.audioPlayer.playerReady);
        TestSupport.idle(6000);
        // 300 plus 6000 ms is past the preparation delay, so the second preview now plays and is
        // the current path.
        assertTrue(adapter.audioPlayer.isPlaying());
        assertEquals(second, adapter.audioPlayer.currentAudioPath);

        // Instrument position 2 keeps only the piano uploads, still in Top order, b before c.
        filter(main, tag, 2, 0);
        waitUntil("piano only", () -> titles(list).equals(Arrays.asList(b.title, c.title)));
        // Genre position 4 on top of piano keeps only b, the Jazz one.
        filter(main, tag, 2, 4);
        waitUntil("piano jazz only", () -> titles(list).equals(Arrays.asList(b.title)));
    }

    @Test
    public void j23_publicProfileShowsOnlyThatUsersPublicTranscriptions() throws Exception {
        InstrumentTranscription shown = upload(owner, "On my profile", "woodwind", "flute", "Classical", true, null);
        InstrumentTranscription hidden = upload(owner, "Just for me", "woodwind", "flute", "Classical", false, null);
        User visitor = TestSupport.newUser("visitor");
        // finished is called on the hidden upload for the owner before the expected list is built.
        finished(owner, hidden.instrumentTranscriptionID);
        // The expected titles come from the owner's full list, kept to public and transcribed
        // ones, because the shared owner also has uploads from other tests.
        List<String> expected = call((Callback<InstrumentTranscriptionListResponse> cb) -> FretservAPI.getInstance().getMyInstrumentTranscriptions(owner.getAuthToken(), cb))
                .body().getInstrumentTranscriptions().stream().filter(t -> t.isPublic && t.status == InstrumentTranscription.Status.transcribed)
                .map(t -> t.title).sorted().collect(Collectors.toList());

        ViewPublicProfileActivity profile = profile(owner);
        assertEquals(owner.getUsername(), text(profile, R.id.list_item_profile_name));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_invite_band_btn).getVisibility());
        ListView list = list(profile);
        // Waits on the count first, then compares sorted titles, so the list's own order is not
        // asserted.
        waitUntil("the profile list", () -> list.getAdapter().getCount() == expected.size());
        assertEquals(expected, titles(list).stream().sorted().collect(Collectors.toList()));
        assertTrue(titles(list).contains(shown.title));
        assertFalse(titles(list).contains(hidden.title));

        // the visitor's own profile: none of the owner's songs, no invite button
        ViewPublicProfileActivity own = profile(visitor);
        RefreshingPaginatedList ownList = own.findViewById(R.id.community_transcription_list);
        // The empty-list message turning visible is the sign that the load finished with no rows.
        waitUntil("the empty list", () -> ownList.emptyListMsg.getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.community_no_transcriptions), ownList.emptyListMsg.getText().toString());
        assertEquals(0, ownList.listView.getAdapter().getCount());
        assertEquals(View.INVISIBLE, own.findViewById(R.id.profile_invite_band_btn).getVisibility());
    }

    static ViewPublicProfileActivity profile(User user) {
        // The profile screen gets the username and small avatar link as the "user" and "avatar"
        // extras.
        return launch(ViewPublicProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewPublicProfileActivity.class)
                .putExtra("user", user.getUsername()).putExtra("avatar", user.getAvatarSmallImageLink()));
    }

    @Test
    public void detailResultsMergeBackIntoCommunityAndProfileRows() throws Exception {
        // Each upload gets its own screen below, so the merge checked on one does not touch the
        // other's row.
        String tag = TestSupport.uniqueName("M");
        InstrumentTranscription inMain = upload(owner, tag + " main", "piano", "grand", "Jazz", true, null);
        InstrumentTranscription onProfile = upload(owner, tag + " profile", "piano", "grand", "Jazz", true, null);
        User fan = TestSupport.newUser("merger");
        finished(fan, onProfile.instrumentTranscriptionID);
        finished(fan, inMain.instrumentTranscriptionID);

        MainActivity main = community();
        // Searching the full "tag main" title leaves only that row in the community list.
        filter(main, tag + " main", 0, 0);
        assertMerged(main, list(main), inMain, fan);

        ViewPublicProfileActivity profile = profile(owner);
        assertMerged(profile, list(profile), onProfile, fan);
    }

    /** Opens the row's Detail, upvotes there while a comment arrives, goes back, and sees the row updated. */
    private static void assertMerged(Activity host, ListView list, InstrumentTranscription it, User fan) {
        assertEquals(str(R.string.no_votes), text(shown(list, it.title), R.id.community_its_lbl_vote_score));
        assertEquals(str(R.string.no_comments), text(shown(list, it.title), R.id.community_its_lbl_comments));
        // The comment is posted after the row was drawn, so the row still reads "no comments"
        // until the result from Detail is merged.
        postComment(fan, it, "Nice");
        shown(list, it.title).findViewById(R.id.list_item_community_transcription).performClick();
        // Robolectric records the started intent instead of starting Detail; the test launches
        // Detail itself below.
        ShadowActivity.IntentForResult opened = shadowOf(host).getNextStartedActivityForResult();
        // get() throws if the host was not launched through TestSupport.launch, since only those
        // controllers are in the list.
        ActivityController<?> hostController = TestSupport.launched.stream().filter(c -> c.get() == host).findFirst().get();
        // Pause and stop put the host into the background, as it would be while Detail is in
        // front.
        hostController.pause().stop();

        // across activities Android hands Detail a parceled copy, not the row's own object
        Parcel parcel = Parcel.obtain();
        // Writing the intent through a Parcel and reading it back gives Detail a copy, so changes
        // made there can reach the row only through the result intent.
        opened.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InstrumentTranscriptionDetailActivity detail = launch(InstrumentTranscriptionDetailActivity.class, Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // Detail reads the comment count from the server, so it shows the comment posted above.
        waitUntil("the comment count", () -> "1 Comments".equals(text(detail, R.id.itdetail_comment_count)));
        detail.findViewById(R.id.itdetail_btn_upvote).performClick();
        // Back press finishes Detail and leaves its result code and result intent for the host.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        // The result is handed to the host by hand, with Detail's own code and intent, before the
        // host resumes.
        shadowOf(host).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // Restart then resume completes the lifecycle the host would go through on returning to
        // the front.
        hostController.restart().resume();
        TestSupport.idle(200);
        // Both the vote made in Detail and the comment counted there now show on the row.
        assertEquals("1", text(shown(list, it.title), R.id.community_its_lbl_vote_score));
        assertEquals("1", text(shown(list, it.title), R.id.community_its_lbl_comments));
    }

    @Test
    public void voteArithmeticAndProfanityFilter() {
        // Starts with no vote recorded, score and count at zero.
        InstrumentTranscription it = new InstrumentTranscription(InstrumentTranscription.Status.transcribed);
        // Traced: 1 gives score 1 with 1 vote; switching to -1 replaces that vote, score -1 still
        // 1 vote; repeating -1 changes nothing; 0 withdraws to 0 and 0; a second 0 stays put; then
        // -1 and 1 again each leave 1 vote.
        int[][] steps = {
                // vote, score after, count after
                {1, 1, 1}, {-1, -1, 1}, {-1, -1, 1}, {0, 0, 0}, {0, 0, 0}, {-1, -1, 1}, {1, 1, 1}};
        for (int[] step : steps) {
            UserVote.updateTranscription(step[0], it);
            assertEquals("score after " + step[0], step[1], (int) it.voteScore);
            assertEquals("count after " + step[0], step[2], (int) it.numVotes);
            assertEquals(step[0], (int) it.userVote);
        }

        // "HELL" is matched regardless of case and replaced by four stars, while "Shellac hello"
        // is unchanged.
        assertEquals("What the **** is this", Utilities.censorProfanity("What the HELL is this"));
        assertEquals("Shellac hello", Utilities.censorProfanity("Shellac hello"));
        // The finally turns the filter back on even if the assertion fails, so later tests still
        // see it on.
        try {
            SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.PROFANITY_FILTER_ON, false);
            assertEquals("What the HELL is this", Utilities.censorProfanity("What the HELL is this"));
        } finally {
            SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.PROFANITY_FILTER_ON, true);
        }
    }

    @Test
    public void emptyCommentOrReportIsRefusedAndARefusedVoteIsRolledBack() throws Exception {
        InstrumentTranscription uploaded = upload(owner, "Soon gone", "piano", "grand", "Jazz", true, null);
        User user = TestSupport.newUser("critic");
        InstrumentTranscriptionDetailActivity detail = detail(finished(user, uploaded.instrumentTranscriptionID));

        Dialog comment = fillDialog(detail.findViewById(R.id.itdetail_btn_comment), R.id.dialog_comment_song_comment, "", R.id.dialog_comment_song_okay);
        // The empty comment is refused with a field error rather than posted.
        assertEquals("What is your comment?", ((EditText) comment.findViewById(R.id.dialog_comment_song_comment)).getError().toString());
        Dialog report = fillDialog(detail.findViewById(R.id.itdetail_flag_it), R.id.dialog_flag_song_comment, "", R.id.dialog_flag_song_okay);
        assertEquals("Why are you reporting this song?", ((EditText) report.findViewById(R.id.dialog_flag_song_comment)).getError().toString());
        // The idle gives any stray request time to land; both dialogs staying open and zero
        // comments on the server show nothing was sent.
        TestSupport.idle(2000);
        assertTrue(comment.isShowing() && report.isShowing());
        assertEquals(0, (int) fetch(user, uploaded.instrumentTranscriptionID).numComments);

        // the owner deletes it meanwhile: the server refuses the vote, the screen rolls it back
        call((Callback<Void> cb) -> FretservAPI.getInstance().deleteInstrumentTranscription(owner.getAuthToken(), uploaded.instrumentTranscriptionID, cb));
        detail.findViewById(R.id.itdetail_btn_upvote).performClick();
        // The screen counts the vote at once; the wait then sees it rolled back to 0 when the
        // refusal arrives, followed by the connection error toast.
        assertEquals("1", text(detail, R.id.itdetail_lbl_vote_score));
        waitUntil("the rollback", () -> "0".equals(text(detail, R.id.itdetail_lbl_vote_score)));
        assertEquals(str(R.string.conn_err), ShadowToast.getTextOfLatestToast());
    }
}
