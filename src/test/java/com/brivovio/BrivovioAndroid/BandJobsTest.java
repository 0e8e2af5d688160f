/*
 * Robolectric tests of the band features: the My Bands list with its invitation badge, creating
 * and editing a band, the band screen's songs, members and about tabs, adding songs from a
 * transcription's detail screen, inviting users from their profiles, and managing members. Setup
 * goes straight to the server through FretservAPI in the static helpers newBand, invite, join and
 * member, each passed through ok(call(...)). Assertions read the server back through bandsOf and
 * bandSongIds. The UI steps switch the acting user with as, open screens with launch, and wait on
 * asynchronous loads with waitUntil, waitToast and idle. One subscriber held in a static field
 * supplies published songs to the tests that need them.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.TestSupport.api;
import static com.brivovio.BrivovioAndroid.TestSupport.app;
import static com.brivovio.BrivovioAndroid.TestSupport.as;
import static com.brivovio.BrivovioAndroid.TestSupport.call;
import static com.brivovio.BrivovioAndroid.TestSupport.closeAll;
import static com.brivovio.BrivovioAndroid.TestSupport.launch;
import static com.brivovio.BrivovioAndroid.TestSupport.detail;
import static com.brivovio.BrivovioAndroid.TestSupport.ok;
import static com.brivovio.BrivovioAndroid.TestSupport.row;
import static com.brivovio.BrivovioAndroid.TestSupport.str;
import static com.brivovio.BrivovioAndroid.TestSupport.subscriber;
import static com.brivovio.BrivovioAndroid.TestSupport.text;
import static com.brivovio.BrivovioAndroid.TestSupport.toast;
import static com.brivovio.BrivovioAndroid.TestSupport.published;
import static com.brivovio.BrivovioAndroid.TestSupport.waitToast;
import static com.brivovio.BrivovioAndroid.TestSupport.idle;
import static com.brivovio.BrivovioAndroid.TestSupport.newUser;
import static com.brivovio.BrivovioAndroid.TestSupport.uniqueName;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandListResponse;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;
import com.brivovio.BrivovioAndroid.responses.BandResponse;
import com.brivovio.BrivovioAndroid.responses.ErrorMessageResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;
import com.brivovio.BrivovioAndroid.responses.UserNotificationListResponse;
import com.brivovio.BrivovioAndroid.responses.UserNotificationResponse;
import com.brivovio.BrivovioAndroid.views.CommunityTranscription;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Callback;

@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {

    @Before
    public void startProcess() {
        // Each test begins from the state TestSupport.newProcess establishes.
        TestSupport.newProcess();
    }

    @After
    public void closeActivities() {
        // Activities launched during a test are closed after it, so no screen carries over to the
        // next test.
        closeAll();
    }

    static Band newBand(User admin, String name) {
        // The creator is set as admin, and the pages address is derived from the name. The
        // location Town and the empty fields are what j26 checks on the about tab. toBand turns
        // the server's response into the model the screens take.
        Band b = new Band(name, "Rock", "Short " + name, "pages.example/" + name, "", "Town", "", BandMember.STATUS_ADMIN, null, null, null);
        return ok(call((Callback<BandResponse> cb) -> api().addBand(admin.getAuthToken(), b, cb))).toBand();
    }

    static void invite(User admin, Band b, User u) {
        // Sent with the admin's token, this only creates a pending membership. The user is not a
        // member until join changes the status.
        ok(call((Callback<BandMemberResponse> cb) -> api().addBandMember(admin.getAuthToken(), b.bandID, u.getUsername(), BandMember.STATUS_PENDING, cb)));
    }

    static void join(User admin, Band b, User u) {
        invite(admin, b, u);
        // The status change is sent with the invited user's own token, which means the user
        // accepts the invitation.
        ok(call((Callback<BandMemberResponse> cb) -> api().changeBandMemberStatus(u.getAuthToken(), b.bandID, u.getUsername(), BandMember.STATUS_MEMBER, cb)));
    }

    /** A new user who has joined the admin's band. */
    static User member(User admin, Band b, String prefix) {
        User u = newUser(prefix);
        join(admin, b, u);
        return u;
    }

    static void assertBandsListOpened(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Prompts to create a band and leaving a band are both expected to open the bands list
        // through Main with a fragment extra of BandsFragment.
        assertEquals("BandsFragment", next.getStringExtra("fragment"));
    }

    /** The bands of u as the server lists them, each with u's status. */
    static List<Band> bandsOf(User u) {
        List<Band> list = new ArrayList<>();
        // One request with page size 1000 on page 1, large enough for the few bands one test
        // creates, so no paging is needed.
        for (BandResponse b : ok(call((Callback<BandListResponse> cb) -> api().getBands(u.getAuthToken(), u.getUsername(), 1000, 1, cb))).getResults())
            list.add(b.toBand());
        return list;
    }

    static Band find(List<Band> bands, String name) {
        // Returns null when no band has the name, which tests use to assert that a user is no
        // longer in a band.
        for (Band b : bands) if (b.name.equals(name)) return b;
        return null;
    }

    // ---- a subscriber with transcriptions (granted once per class through validateReceipt)

    private static User writer;

    static User writer() {
        // Created on first use, so later calls reuse the same subscriber while the static field
        // holds it.
        if (writer == null) writer = subscriber("writer");
        return writer;
    }

    /** A finished public transcription of the writer, made through the app's transcribeInstrument. */
    static InstrumentTranscription song(String title) throws Exception {
        // The song belongs to the writer, so its owner differs from the users who add it to bands.
        return published(writer(), title);
    }

    // ---- J24

    @Test
    public void j24_myBandsBadgeAcceptAndDeclineInvitations() {
        User alice = newUser("alice");
        Band keep = newBand(alice, uniqueName("Keep"));
        Band drop = newBand(alice, uniqueName("Drop"));
        User bob = newUser("bob");
        invite(alice, keep, bob);
        invite(alice, drop, bob);

        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // The badge view exists only once the pending invitations have loaded. With two
        // invitations it must read 2.
        waitUntil("pending badge", () -> main.bandNotificationsBadge != null);
        assertEquals("2", main.bandNotificationsBadge.getText().toString());

        main.findViewById(R.id.navigation_bands).performClick();
        idle(200);
        // Opening the bands tab hides the badge.
        assertEquals(View.GONE, main.bandNotificationsBadge.getVisibility());
        assertEquals(main.getString(R.string.bands_list_title), main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.rplist);
        // The list is polled until both bands appear. Their order is not assumed, so keepRow is
        // chosen by name: 0 if the first item is keep, else 1.
        waitUntil("two bands", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        int keepRow = ((Band) list.getAdapter().getItem(0)).name.equals(keep.name) ? 0 : 1;
        View row = row(list, keepRow);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_band_pending_layout).getVisibility());
        // A pending band's card only shows a toast and starts nothing.
        row.findViewById(R.id.list_item_band_card).performClick();
        assertEquals(main.getString(R.string.bands_list_pending_band_msg), toast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        row.findViewById(R.id.list_item_band_accept_text).performClick();
        waitToast("You joined " + keep.name + ".");
        // The server confirms bob is now a member. The row is fetched again because the list
        // redraws after accepting, and the same card then opens BandViewActivity with the band as
        // extra.
        assertEquals(BandMember.STATUS_MEMBER, find(bandsOf(bob), keep.name).userStatus);
        row = row(list, keepRow);
        assertEquals(View.GONE, row.findViewById(R.id.list_item_band_pending_layout).getVisibility());
        row.findViewById(R.id.list_item_band_card).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BandViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(keep.name, ((Band) open.getSerializableExtra("band")).name);

        // 1 - keepRow is the other row, 1 when keep is at 0 and 0 when it is at 1. Declining
        // removes that band from the list and from bob's bands on the server.
        row(list, 1 - keepRow).findViewById(R.id.list_item_band_decline_text).performClick();
        waitUntil("declined row removed", () -> list.getAdapter().getCount() == 1);
        assertEquals(keep.name, ((Band) list.getAdapter().getItem(0)).name);
        assertEquals(null, find(bandsOf(bob), drop.name));
    }

    // ---- J25

    static BandEditActivity bandEdit(Intent extras) {
        return launch(BandEditActivity.class, new Intent(app(), BandEditActivity.class).putExtras(extras));
    }

    static void pickGenre(BandEditActivity edit, String genre) {
        // The genre field opens an alert dialog holding a NumberPicker. The wheel is set to the
        // genre's index in R.array.genres and confirmed, then idling lets the field update.
        edit.findViewById(R.id.edit_band_genre).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker wheel = (NumberPicker) shadowOf(picker).getView();
        wheel.setValue(Arrays.asList(edit.getResources().getStringArray(R.array.genres)).indexOf(genre));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void j25_createThenEditBand() {
        User alice = as(newUser("alice"));
        String name = uniqueName("Band");
        // requestCode 50 opens an empty form with the create title. Further down, 51 with a band
        // extra opens the edit form filled with that band.
        BandEditActivity create = bandEdit(new Intent().putExtra("requestCode", 50));
        assertEquals(create.getString(R.string.create_band_title), create.getTitle().toString());
        field(create, R.id.edit_band_name).setText(name);
        pickGenre(create, "Jazz");
        assertEquals("Jazz", field(create, R.id.edit_band_genre).getText().toString());
        field(create, R.id.edit_band_short_desc).setText("Late sets");
        field(create, R.id.edit_band_location).setText("Harbour");
        create.findViewById(R.id.edit_band_btn_save).performClick();
        waitUntil("band saved", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The new band returns in the result intent. Its id must match the server's copy, which
        // also lists the creator as admin with the entered fields.
        Band made = (Band) shadowOf(create).getResultIntent().getSerializableExtra("band");
        Band stored = find(bandsOf(alice), name);
        assertEquals(made.bandID, stored.bandID);
        assertEquals(BandMember.STATUS_ADMIN, stored.userStatus);
        assertEquals("Jazz", stored.genre);
        assertEquals("Late sets", stored.shortDesc);
        assertEquals("Harbour", stored.location);

        BandEditActivity edit = bandEdit(new Intent().putExtra("requestCode", 51).putExtra("band", stored));
        assertEquals(edit.getString(R.string.edit_band_title), edit.getTitle().toString());
        assertEquals(name, field(edit, R.id.edit_band_name).getText().toString());
        assertEquals("Jazz", field(edit, R.id.edit_band_genre).getText().toString());
        field(edit, R.id.edit_band_name).setText(name + "X");
        pickGenre(edit, "Blues");
        edit.findViewById(R.id.edit_band_btn_save).performClick();
        waitUntil("band edited", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(name + "X", ((Band) shadowOf(edit).getResultIntent().getSerializableExtra("band")).name);
        Band edited = find(bandsOf(alice), name + "X");
        // Editing keeps the band's id and leaves the untouched location as it was.
        assertEquals(stored.bandID, edited.bandID);
        assertEquals("Blues", edited.genre);
        assertEquals("Harbour", edited.location);
    }

    @Test
    public void j25_bandFormRulesAndServerRefusal() {
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));
        // bob is only a plain member, so the edit he saves later is refused by the server.
        User bob = as(member(alice, band, "bob"));

        BandEditActivity create = bandEdit(new Intent().putExtra("requestCode", 50));
        // An empty save marks name, genre and short description. The name's message is the
        // validator's text, while the other two use a string resource.
        create.findViewById(R.id.edit_band_btn_save).performClick();
        assertEquals("at least 1 characters", field(create, R.id.edit_band_name).getError().toString());
        String required = create.getString(R.string.it_options_field_not_empty);
        assertEquals(required, field(create, R.id.edit_band_genre).getError().toString());
        assertEquals(required, field(create, R.id.edit_band_short_desc).getError().toString());
        // 129 characters exceed the 128 limit, and the form stays open.
        char[] longName = new char[129];
        Arrays.fill(longName, 'a');
        field(create, R.id.edit_band_name).setText(new String(longName));
        create.findViewById(R.id.edit_band_btn_save).performClick();
        assertEquals("less than 128 characters", field(create, R.id.edit_band_name).getError().toString());
        assertTrue(!create.isFinishing());
        // The cancel menu item ends the form with RESULT_CANCELED.
        shadowOf(create).clickMenuItem(R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());

        // a member (not an admin) saving an edit: the server refuses and its message is shown
        BandEditActivity edit = bandEdit(new Intent().putExtra("requestCode", 51).putExtra("band", band));
        field(edit, R.id.edit_band_name).setText("Renamed");
        edit.findViewById(R.id.edit_band_btn_save).performClick();
        // The server's refusal is shown as a toast, and the form closes with RESULT_CANCELED. The
        // band's name on the server is unchanged.
        waitToast("Only an admin of the band can edit it.");
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(band.name, find(bandsOf(alice), band.name).name);
    }

    // ---- J26

    static BandViewActivity bandView(Band band) {
        // Idles briefly so the first tab has loaded before callers read it.
        BandViewActivity view = launch(BandViewActivity.class, new Intent(app(), BandViewActivity.class).putExtra("band", band));
        idle(100);
        return view;
    }

    /**
     * Selects the tab, idles, then returns the list inside band_frame, the container holding the
     * current tab's content.
     */
    static ListView tab(BandViewActivity view, int position) {
        ((TabLayout) view.findViewById(R.id.band_tabs)).getTabAt(position).select();
        idle(100);
        return view.findViewById(R.id.band_frame).findViewById(R.id.rplist);
    }

    /** The members tab once both members are listed. */
    static ListView members(BandViewActivity view) {
        ListView list = tab(view, BandViewActivity.MEMBERS_TAB_POSITION);
        // Waits for exactly two members, the number the callers set up; any other count times out.
        waitUntil("members", () -> list.getAdapter().getCount() == 2);
        return list;
    }

    static View fab(BandViewActivity view) {
        return view.findViewById(R.id.band_frame).findViewById(R.id.generic_list_floating_btn);
    }

    static String songTitle(View row) {
        return ((CommunityTranscription) row.findViewById(R.id.bit_transcription)).titleTextView.getText().toString();
    }

    @Test
    public void j26_viewBandSongsMembersAbout() throws Exception {
        // The writer owns the song, and alice adds it to her band through the API before any
        // screen opens.
        InstrumentTranscription song = song(uniqueName("Tune"));
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));
        User bob = member(alice, band, "bob");
        ok(call((Callback<ErrorMessageResponse> cb) -> api().addSongToBand(alice.getAuthToken(), band.bandID, song.instrumentTranscriptionID, cb)));

        as(alice);
        BandViewActivity view = bandView(band);
        assertEquals(band.name, view.getTitle().toString());
        // alice created the band, so she is its admin and sees the edit button.
        assertEquals(View.VISIBLE, view.findViewById(R.id.band_btn_edit_band_card).getVisibility());
        ListView songs = tab(view, 0);
        assertEquals(song.title, songTitle(row(songs, 0)));

        ListView members = members(view);
        assertEquals(alice.getUsername(), text(row(members, 0), R.id.list_item_member_name));
        // Rows are expected with the admin first and the member second. The status column shows
        // the raw status constants.
        assertEquals(BandMember.STATUS_ADMIN, text(row(members, 0), R.id.list_item_member_status));
        assertEquals(BandMember.STATUS_MEMBER, text(row(members, 1), R.id.list_item_member_status));

        tab(view, BandViewActivity.ABOUT_TAB_POSITION);
        assertEquals(band.pages, text(view, R.id.babout_pages_body));
        assertEquals("Town", text(view, R.id.babout_location_body));
        // Contact and description were left empty by newBand, so their sections are hidden.
        assertEquals(View.GONE, view.findViewById(R.id.babout_contact_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.babout_desc_layout).getVisibility());

        // the admin's edit button opens the edit screen; its result retitles the band screen
        view.findViewById(R.id.band_btn_edit_band_card).performClick();
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        assertEquals(BandEditActivity.class.getName(), editIntent.getComponent().getClassName());
        // The edit button starts BandEditActivity with request code 51, the edit mode. A renamed
        // band handed back as the result must retitle the band screen.
        assertEquals(51, editIntent.getIntExtra("requestCode", 0));
        Band renamed = find(bandsOf(alice), band.name);
        renamed.name = "Renamed";
        shadowOf(view).receiveResult(editIntent, Activity.RESULT_OK, new Intent().putExtra("band", renamed));
        assertEquals("Renamed", view.getTitle().toString());

        // a plain member sees no edit button
        as(bob);
        // bob's copy of the band carries his member status, so the edit button is hidden.
        BandViewActivity memberView = bandView(find(bandsOf(bob), band.name));
        assertEquals(View.GONE, memberView.findViewById(R.id.band_btn_edit_band_card).getVisibility());

        // after a rotation on the songs tab, going back still stops the song that plays
        ActivityController<BandViewActivity> turned = Robolectric.buildActivity(BandViewActivity.class,
                new Intent(app(), BandViewActivity.class).putExtra("band", find(bandsOf(bob), band.name))).setup().recreate();
        // After recreate, the rebuilt activity shows the songs tab. The song's address is
        // registered with ShadowMediaPlayer with a 5000 ms duration and no preparation delay so
        // playback can start, and back must stop it.
        ListView turnedSongs = turned.get().findViewById(R.id.band_frame).findViewById(R.id.rplist);
        View playRow = row(turnedSongs, 0);
        CommunityTranscriptionListViewAdapter songsAdapter = (CommunityTranscriptionListViewAdapter) turnedSongs.getAdapter();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((InstrumentTranscription) songsAdapter.getItem(0)).remoteRecordingPath), new ShadowMediaPlayer.MediaInfo(5000, 0));
        playRow.findViewById(R.id.community_its_play_record).performClick();
        idle(300);
        assertTrue(songsAdapter.audioPlayer.isPlaying());
        turned.get().onBackPressed();
        assertFalse(songsAdapter.audioPlayer.isPlaying());
        // This activity was built directly with Robolectric rather than through launch, so it is
        // torn down here.
        turned.pause().stop().destroy();
    }

    // ---- J27

    /** Opens the add-to-band dialog from the detail screen and waits until it has loaded. */
    static Dialog addSongDialog(InstrumentTranscription it) {
        InstrumentTranscriptionDetailActivity d = detail(it);
        d.findViewById(R.id.itdetail_btn_band).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BandAddSongDialog);
        // The progress view being gone marks the dialog's bands as loaded.
        waitUntil("bands loaded", () -> dialog.findViewById(R.id.dialog_song_band_progress).getVisibility() == View.GONE);
        return dialog;
    }

    static List<Integer> bandSongIds(User u, Band b) {
        List<Integer> ids = new ArrayList<>();
        // Ids of the band's songs as the server lists them, from the first page of up to 100.
        for (InstrumentTranscriptionResponse r : ok(call((Callback<InstrumentTranscriptionListResponse> cb) ->
                api().getBandSongs(u.getAuthToken(), b.bandID, 100, 1, cb))).getResults()) ids.add(r.id);
        return ids;
    }

    @Test
    public void j27_addSongFromDetailAndRemoveFromBand() throws Exception {
        InstrumentTranscription song = song(uniqueName("Tune"));
        User carol = newUser("carol");
        Band band = newBand(carol, uniqueName("Band"));
        // The writer joins carol's band so the song's owner and carol share it. carol is admin,
        // and bob is a plain member.
        join(carol, band, writer());
        User bob = member(carol, band, "bob");

        as(carol);
        Dialog dialog = addSongDialog(song);
        // With a shared band, the dialog offers its add button and a band spinner.
        assertEquals(str(R.string.dialog_add_song_to_band_cta), text(dialog, R.id.dialog_song_band_okay));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_song_band_spinner).getVisibility());
        dialog.findViewById(R.id.dialog_song_band_okay).performClick();
        waitToast("Added \"" + song.title + "\" to " + band.name);
        assertEquals(Arrays.asList(song.instrumentTranscriptionID), bandSongIds(carol, band));
        UserNotificationResponse n = ok(call((Callback<UserNotificationListResponse> cb) ->
                api().getUserNotifications(bob.getAuthToken(), 10, 1, cb))).getResults().get(0);
        // bob's newest notification must carry the type value this test expects, the band and
        // carol as the one who added the song.
        assertEquals(3, (int) n.notification_type);
        assertEquals(band.name, n.band.name);
        assertEquals(carol.getUsername(), n.user_added_username);

        BandViewActivity view = bandView(find(bandsOf(carol), band.name));
        ListView songs = tab(view, 0);
        // The admin's delete button removes the song from the list and from the server.
        row(songs, 0).findViewById(R.id.bit_delete_button).performClick();
        waitToast("Removed \"" + song.title + "\" from " + band.name);
        assertEquals(0, songs.getAdapter().getCount());
        assertEquals(Arrays.asList(), bandSongIds(carol, band));
    }

    @Test
    public void j27_bandSongRulesAndServerMessages() throws Exception {
        InstrumentTranscription song = song(uniqueName("Tune"));
        User carol = newUser("carol");
        Band band = newBand(carol, uniqueName("Band"));
        join(carol, band, writer());
        User bob = member(carol, band, "bob");
        // The song is already in the band before any screen opens.
        ok(call((Callback<ErrorMessageResponse> cb) -> api().addSongToBand(carol.getAuthToken(), band.bandID, song.instrumentTranscriptionID, cb)));

        // adding it again: the server's message is shown
        as(carol);
        // The second add is refused, and the server's own message is shown.
        addSongDialog(song).findViewById(R.id.dialog_song_band_okay).performClick();
        waitToast("\"" + song.title + "\" is already in " + band.name + ".");

        // a user who shares no band with the owner is offered to create one
        User dave = as(newUser("dave"));
        // dave shares no band with the song's owner, so the spinner is hidden and the button
        // creates a band. That start comes from the application context, so it is read from the
        // application's shadow.
        Dialog none = addSongDialog(song);
        assertEquals(str(R.string.dialog_add_song_to_band_diff_user_empty),
                text(none, R.id.dialog_song_band_msg));
        assertEquals(View.GONE, none.findViewById(R.id.dialog_song_band_spinner).getVisibility());
        assertEquals(str(R.string.dialog_create_band_cta),
                text(none, R.id.dialog_song_band_okay));
        none.findViewById(R.id.dialog_song_band_okay).performClick();
        assertBandsListOpened(shadowOf(app()).getNextStartedActivity());

        // a member who did not add the song cannot remove it; the row stays
        as(bob);
        BandViewActivity view = bandView(find(bandsOf(bob), band.name));
        ListView songs = tab(view, 0);
        // bob neither added the song nor is admin, so the server refuses and the row stays.
        row(songs, 0).findViewById(R.id.bit_delete_button).performClick();
        waitToast("Only an admin or the member who added it can remove this song.");
        assertEquals(1, songs.getAdapter().getCount());
        assertEquals(Arrays.asList(song.instrumentTranscriptionID), bandSongIds(bob, band));
    }

    // ---- J28

    static ViewPublicProfileActivity profile(User u) {
        // The cast to String selects the String overload of putExtra for the null avatar.
        return launch(ViewPublicProfileActivity.class, new Intent(app(), ViewPublicProfileActivity.class)
                .putExtra("user", u.getUsername()).putExtra("avatar", (String) null));
    }

    static Dialog inviteDialog(User whom) {
        ViewPublicProfileActivity p = profile(whom);
        // The invite button must be visible first. On one's own profile it is INVISIBLE, so this
        // helper suits only other users.
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_invite_band_btn).getVisibility());
        p.findViewById(R.id.profile_invite_band_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BandProfileInviteDialog);
        // Same loading check as the add-song dialog, which uses the same progress view id.
        waitUntil("bands loaded", () -> dialog.findViewById(R.id.dialog_song_band_progress).getVisibility() == View.GONE);
        return dialog;
    }

    @Test
    public void j28_inviteUserFromTheirProfile() {
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));
        User bob = newUser("bob");

        as(alice);
        Dialog dialog = inviteDialog(bob);
        assertEquals(str(R.string.dialog_invite_to_band_okay), text(dialog, R.id.dialog_song_band_okay));
        dialog.findViewById(R.id.dialog_song_band_okay).performClick();
        waitToast(str(R.string.dialog_invite_to_band_success));
        // bob is only invited, not joined, so his status on the server is pending.
        assertEquals(BandMember.STATUS_PENDING, find(bandsOf(bob), band.name).userStatus);
    }

    @Test
    public void j28_inviteRulesAndServerMessages() {
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));
        User bob = member(alice, band, "bob");

        // inviting someone already in the band: the server's message is shown
        as(alice);
        // bob is already a member, so the server refuses the invite and its message is shown.
        inviteDialog(bob).findViewById(R.id.dialog_song_band_okay).performClick();
        waitToast(bob.getUsername() + " is already in " + band.name + ".");

        // one's own profile has no invite button
        assertEquals(View.INVISIBLE, profile(alice).findViewById(R.id.profile_invite_band_btn).getVisibility());

        // a plain member (no admin band) is offered to create a band
        as(bob);
        // bob admins no band, so the dialog offers to create one and its button opens the bands
        // list.
        Dialog none = inviteDialog(alice);
        assertEquals(str(R.string.dialog_invite_to_band_empty), text(none, R.id.dialog_song_band_msg));
        assertEquals(str(R.string.dialog_create_band_cta), text(none, R.id.dialog_song_band_okay));
        none.findViewById(R.id.dialog_song_band_okay).performClick();
        assertBandsListOpened(shadowOf(app()).getNextStartedActivity());
    }

    // ---- J29

    static int rowOf(ListView list, String username) {
        // Index of the member's row by username; throws when the member is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BandMember) list.getAdapter().getItem(i)).username.equals(username)) return i;
        throw new AssertionError(username + " not listed");
    }

    static PopupMenu actions(ListView list, String username) {
        row(list, rowOf(list, username)).findViewById(R.id.list_item_member_btn_actions).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu menu, int id) {
        // Calls the popup's click listener directly with the item from its menu, the same path as
        // a tap on that item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    static String statusOn(User member, Band b) {
        Band found = find(bandsOf(member), b.name);
        return found == null ? null : found.userStatus;
    }

    @Test
    public void j29_inviteMemberPromoteRemoveAndLeave() {
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));
        User carol = member(alice, band, "carol");
        User bob = newUser("bob");

        as(alice);
        BandViewActivity view = bandView(band);
        ListView members = members(view);
        // As admin, alice sees the floating button. It opens a user search, and submitting a name
        // invites that user.
        assertEquals(View.VISIBLE, fab(view).getVisibility());
        fab(view).performClick();
        SearchUsersDialog search = (SearchUsersDialog) ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.search_user_search)).setQuery(bob.getUsername(), false);
        search.findViewById(R.id.search_user_btn_okay).performClick();
        // The dialog closes once the invite is sent. After idling, the new pending member is
        // expected as the first row.
        waitUntil("invite sent", () -> !search.isShowing());
        idle(100);
        assertEquals(bob.getUsername(), text(row(members, 0), R.id.list_item_member_name));
        assertEquals(BandMember.STATUS_PENDING, text(row(members, 0), R.id.list_item_member_status));
        assertEquals(BandMember.STATUS_PENDING, statusOn(bob, band));

        PopupMenu carolMenu = actions(members, carol.getUsername());
        // For a plain member the admin item reads make admin, and after the promotion it reads set
        // member.
        assertEquals(view.getString(R.string.band_member_make_admin), carolMenu.getMenu().findItem(R.id.menu_band_members_admin).getTitle().toString());
        choose(carolMenu, R.id.menu_band_members_admin);
        // Waits on the adapter's own status for carol's row, then confirms the promotion on the
        // server.
        waitUntil("carol promoted", () -> BandMember.STATUS_ADMIN.equals(((BandMember) members.getAdapter().getItem(rowOf(members, carol.getUsername()))).status));
        assertEquals(BandMember.STATUS_ADMIN, statusOn(carol, band));
        assertEquals(view.getString(R.string.band_member_set_member),
                actions(members, carol.getUsername()).getMenu().findItem(R.id.menu_band_members_admin).getTitle().toString());

        PopupMenu bobMenu = actions(members, bob.getUsername());
        // A pending member's menu hides the admin item. Removing bob brings the list back to two
        // rows.
        assertTrue(!bobMenu.getMenu().findItem(R.id.menu_band_members_admin).isVisible());
        choose(bobMenu, R.id.menu_band_members_remove);
        waitUntil("bob removed", () -> members.getAdapter().getCount() == 2);
        assertEquals(null, statusOn(bob, band));

        // carol leaves from her own row and lands on the bands list
        as(carol);
        BandViewActivity carolView = bandView(find(bandsOf(carol), band.name));
        ListView carolList = members(carolView);
        PopupMenu own = actions(carolList, carol.getUsername());
        // On her own row, carol sees no admin item and a leave label. Leaving sends her to the
        // bands list.
        assertTrue(!own.getMenu().findItem(R.id.menu_band_members_admin).isVisible());
        assertEquals(carolView.getString(R.string.band_member_leave), own.getMenu().findItem(R.id.menu_band_members_remove).getTitle().toString());
        choose(own, R.id.menu_band_members_remove);
        // peek leaves the intent in place, so assertBandsListOpened can still consume it.
        waitUntil("left", () -> shadowOf(carolView).peekNextStartedActivity() != null);
        assertBandsListOpened(shadowOf(carolView).getNextStartedActivity());
        assertEquals(null, statusOn(carol, band));
    }

    @Test
    public void j29_memberRulesAndServerMessages() {
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));
        User carol = member(alice, band, "carol");

        // a plain member: no invite button, actions only on the own row
        as(carol);
        BandViewActivity carolView = bandView(find(bandsOf(carol), band.name));
        ListView carolList = members(carolView);
        // A plain member has no invite button and an action button only on her own row.
        assertEquals(View.GONE, fab(carolView).getVisibility());
        assertEquals(View.INVISIBLE, row(carolList, rowOf(carolList, alice.getUsername())).findViewById(R.id.list_item_member_btn_actions).getVisibility());
        assertEquals(View.VISIBLE, row(carolList, rowOf(carolList, carol.getUsername())).findViewById(R.id.list_item_member_btn_actions).getVisibility());
        // a row view that hid the button shows it again when reused for the own row
        View reused = carolList.getAdapter().getView(rowOf(carolList, carol.getUsername()), row(carolList, rowOf(carolList, alice.getUsername())), carolList);
        // The adapter is asked for carol's row while given alice's row view, where the button was
        // hidden. The button must be made visible again rather than keep the old view's state.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.list_item_member_btn_actions).getVisibility());

        as(alice);
        BandViewActivity view = bandView(band);
        ListView members = members(view);
        fab(view).performClick();
        SearchUsersDialog search = (SearchUsersDialog) ShadowDialog.getLatestDialog();
        SearchView query = search.findViewById(R.id.search_user_search);
        View okay = search.findViewById(R.id.search_user_btn_okay);
        // The okay button is not clickable until the query has text. ab then fails the 3-character
        // minimum, shown on the SearchView's inner text field.
        assertTrue(!okay.isClickable());
        query.setQuery("ab", false);
        assertTrue(okay.isClickable());
        okay.performClick();
        assertEquals("at least 3 characters", ((EditText) query.findViewById(R.id.search_src_text)).getError().toString());
        String nobody = uniqueName("nobody");
        query.setQuery(nobody, false);
        okay.performClick();
        // An unknown name yields exactly one toast and leaves the dialog open. Dismissing it
        // leaves the member count at 2.
        waitToast("There is no user named " + nobody + ".");
        assertEquals(1, shadowOf(app()).getShownToasts().size());
        assertTrue(search.isShowing());
        search.dismiss();
        assertEquals(2, members.getAdapter().getCount());

        // the only admin cannot leave while others remain
        choose(actions(members, alice.getUsername()), R.id.menu_band_members_remove);
        // alice is the only admin and carol remains, so the server refuses the leave and alice
        // stays admin.
        waitToast("Make another member an admin before leaving " + band.name + ".");
        assertEquals(BandMember.STATUS_ADMIN, statusOn(alice, band));
    }
}
