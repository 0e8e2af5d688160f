/*
 * Drives the app's secondary screens under Robolectric against the test server: the notification
 * list, the navigation drawer, About, the contact mail, the rate-app prompt, Settings, and the
 * privacy and terms web pages. Helpers first build server state through direct API calls such as
 * creating a band, joining it and commenting. A user is then signed in with as(), and a screen is
 * launched and idled so that its asynchronous loads settle. Each test starts from a new process
 * and closes its activities afterwards. The rate-prompt checks reset SharedPreferencesManager to
 * one known baseline and then change a single value per case.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.BandJobsTest.join;
import static com.brivovio.BrivovioAndroid.BandJobsTest.newBand;
import static com.brivovio.BrivovioAndroid.TestSupport.api;
import static com.brivovio.BrivovioAndroid.TestSupport.app;
import static com.brivovio.BrivovioAndroid.TestSupport.as;
import static com.brivovio.BrivovioAndroid.TestSupport.buyThroughStorefront;
import static com.brivovio.BrivovioAndroid.TestSupport.call;
import static com.brivovio.BrivovioAndroid.TestSupport.closeAll;
import static com.brivovio.BrivovioAndroid.TestSupport.ok;
import static com.brivovio.BrivovioAndroid.TestSupport.row;
import static com.brivovio.BrivovioAndroid.TestSupport.serverUser;
import static com.brivovio.BrivovioAndroid.TestSupport.str;
import static com.brivovio.BrivovioAndroid.TestSupport.text;
import static com.brivovio.BrivovioAndroid.TestSupport.toast;
import static com.brivovio.BrivovioAndroid.TestSupport.logIn;
import static com.brivovio.BrivovioAndroid.TestSupport.idle;
import static com.brivovio.BrivovioAndroid.TestSupport.newUser;
import static com.brivovio.BrivovioAndroid.TestSupport.uniqueName;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.Device;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager.Key;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.CommentResponse;
import com.brivovio.BrivovioAndroid.responses.ErrorMessageResponse;
import com.crowdfire.cfalertdialog.CFAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.ResponseBody;
import retrofit2.Callback;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    @Before
    public void startProcess() {
        TestSupport.newProcess();
    }

    @After
    public void closeActivities() {
        closeAll();
    }

    /**
     * Starts the activity with an explicit intent for its own class, then runs idle(100) so that
     * its first loads and callbacks finish before the caller reads views.
     */
    static <T extends Activity> T launch(Class<T> type) {
        T a = TestSupport.launch(type, new Intent(app(), type));
        idle(100);
        return a;
    }

    /**
     * Reads the count from the server's record of the user rather than from any screen, so it
     * shows whether opening the list marked notifications as seen.
     */
    static int unread(User u) {
        return serverUser(u).num_notifications;
    }

    /** bob (admin of a new band with member w) adds the song, so w gets a type-3 notification. */
    static Band addedToBandOf(User w, User bob, InstrumentTranscription song) {
        Band band = newBand(bob, uniqueName("Band"));
        join(bob, band, w);
        // The join runs before the add, so the new member already belongs to the band when the
        // song is added.
        ok(call((Callback<ErrorMessageResponse> cb) -> api().addSongToBand(bob.getAuthToken(), band.bandID, song.instrumentTranscriptionID, cb)));
        return band;
    }

    static void comment(User bob, InstrumentTranscription song, String text) {
        ok(call((Callback<CommentResponse> cb) -> api().commentInstrumentTranscription(bob.getAuthToken(), song.instrumentTranscriptionID, text, cb)));
    }

    /**
     * Returns the ListView inside the screen's RefreshingPaginatedList. It waits for at least two
     * rows because every caller reads or taps rows 0 and 1.
     */
    static ListView notifications() {
        NotificationListActivity screen = launch(NotificationListActivity.class);
        ListView list = ((com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList) screen.findViewById(R.id.notification_list)).listView;
        waitUntil("notifications", () -> list.getAdapter().getCount() >= 2);
        return list;
    }

    /**
     * Passes i as both the position and the id.
     */
    static void tap(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

    // ---- J30

    @Test
    public void j30_notificationsListMarksSeenAndOpens() throws Exception {
        // The writer gets a notification for the band add and then a newer one for the comment;
        // the comment shows as row 0, so the list puts the newest first.
        InstrumentTranscription song = BandJobsTest.song(uniqueName("Tune"));
        User w = BandJobsTest.writer();
        User bob = newUser("bob");
        Band band = addedToBandOf(w, bob, song);
        comment(bob, song, "Nice riff");
        as(logIn(w.getUsername(), "secret123"));

        ListView list = notifications();
        View commentRow = row(list, 0);
        assertEquals(bob.getUsername() + " commented on " + song.title, text(commentRow, R.id.notification_msg));
        assertEquals("\"Nice riff\"", text(commentRow, R.id.notification_comment));
        assertEquals(Color.WHITE, ((ColorDrawable) commentRow.findViewById(R.id.layout_notification).getBackground()).getColor());
        assertEquals(bob.getUsername() + " added " + song.title + " to " + band.name, text(row(list, 1), R.id.notification_msg));
        // Merely loading the list drops the server's unread count to zero.
        assertEquals(0, unread(w));

        // The list's context is the hosting activity, whose started intents are read through its
        // shadow.
        Activity screen = (Activity) list.getContext();
        // The band row opens BandViewActivity with the Band as a serializable extra; the comment
        // row opens the transcription detail with the song.
        tap(list, 1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(BandViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(band.name, ((Band) open.getSerializableExtra("band")).name);
        tap(list, 0);
        open = shadowOf(screen).getNextStartedActivity();
        assertEquals(InstrumentTranscriptionDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(song.instrumentTranscriptionID, ((InstrumentTranscription) open.getSerializableExtra("instrumentTranscription")).instrumentTranscriptionID);
    }

    @Test
    public void j30_notificationsOfDeletedSongsAndLeftBands() throws Exception {
        InstrumentTranscription song = BandJobsTest.song(uniqueName("Tune"));
        User w = BandJobsTest.writer();
        User bob = newUser("bob");
        Band band = addedToBandOf(w, bob, song);
        // The writer is removed from the band before the comment, and the song is deleted after
        // it. Row 0 (the comment) therefore points at a deleted song, and row 1 (the band add)
        // points at a band the user has left.
        ok(call((Callback<Void> cb) -> api().deleteBandMember(bob.getAuthToken(), band.bandID, w.getUsername(), cb)));
        comment(bob, song, "Nice riff");
        ok(call((Callback<Void> cb) -> api().deleteInstrumentTranscription(w.getAuthToken(), song.instrumentTranscriptionID, cb)));
        as(logIn(w.getUsername(), "secret123"));

        ListView list = notifications();
        Activity screen = (Activity) list.getContext();
        tap(list, 0);
        assertEquals(str(R.string.err_it_deleted), toast());
        tap(list, 1);
        assertEquals(str(R.string.general_err), toast());
        // Neither tap may start any activity, only show its toast.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void j30_aPageThatFailedIsAskedForAgainOnTheNextScroll() throws Exception {
        // Twenty-one comments on a subscriber's published song make one notification more than the
        // first page of 20 holds.
        User owner = TestSupport.subscriber("owner");
        InstrumentTranscription song = TestSupport.published(owner, uniqueName("Tune"));
        User bob = newUser("bob");
        for (int i = 0; i < 21; i++) comment(bob, song, "Note " + i);
        as(owner);
        ListView list = notifications();
        waitUntil("the first page", () -> list.getAdapter().getCount() == 20);
        // The scroll listener is called directly with firstVisible 0, visibleCount 20 and total
        // 20, which puts the last loaded row on screen and asks for the next page.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        String token = owner.getAuthToken();
        // A bad token makes the next page request fail. ShadowToast.reset clears earlier toasts,
        // so the wait below sees only the failure toast.
        owner.setAuthToken("expired");
        as(owner);
        ShadowToast.reset();
        scroll.onScroll(list, 0, 20, 20);
        waitUntil("the failed page", () -> ShadowToast.getLatestToast() != null);
        owner.setAuthToken(token);
        as(owner);
        // With the real token back, the same scroll must request the failed page again and bring
        // the count from 20 to 21.
        scroll.onScroll(list, 0, 20, 20);
        waitUntil("the second page", () -> list.getAdapter().getCount() == 21);
    }

    // ---- the drawer, J33, J35 contact

    static ListView drawer(Activity a) {
        return a.findViewById(R.id.navList);
    }

    @Test
    public void drawer_itemsStartTheirScreensAndBadgeShowsUnread() throws Exception {
        // Being added to a band gives the user one unread notification, which the drawer badge
        // must show.
        User alice = newUser("alice");
        addedToBandOf(alice, newUser("bob"), BandJobsTest.song(uniqueName("Tune")));
        as(logIn(alice.getUsername(), "secret123"));

        AboutActivity about = launch(AboutActivity.class);
        ListView nav = drawer(about);
        // There are nine entries. Row 3 shows the badge with "1", while row 4's badge is INVISIBLE
        // rather than GONE.
        assertEquals(9, nav.getAdapter().getCount());
        View notificationsRow = row(nav, 3);
        assertEquals(View.VISIBLE, notificationsRow.findViewById(R.id.itemBadge).getVisibility());
        assertEquals("1", text(notificationsRow, R.id.itemBadge));
        assertEquals(View.INVISIBLE, row(nav, 4).findViewById(R.id.itemBadge).getVisibility());

        // The expected target for each drawer row, in order; rows 0 and 2 both open the
        // storefront. Row 6 is a chooser with no component, so the loop compares its action
        // instead.
        String[] expected = {StorefrontActivity.class.getName(), MainActivity.class.getName(), StorefrontActivity.class.getName(),
                NotificationListActivity.class.getName(), SettingsActivity.class.getName(), AboutActivity.class.getName(),
                Intent.ACTION_CHOOSER, PrivacyActivity.class.getName(), TermsActivity.class.getName()};
        for (int i = 0; i < expected.length; i++) {
            nav.performItemClick(row(nav, i), i, 0);
            Intent next = shadowOf(about).getNextStartedActivity();
            assertEquals("drawer item " + i, expected[i], i == 6 ? next.getAction() : next.getComponent().getClassName());
        }
        // Tapping the profile header opens the profile screen.
        about.findViewById(R.id.profileBox).performClick();
        assertEquals(ViewProfileActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j33_aboutShowsTheAppDescription() {
        as(newUser("alice"));
        AboutActivity about = launch(AboutActivity.class);
        View scroll = about.findViewById(R.id.about_scroll);
        assertEquals(View.VISIBLE, scroll.getVisibility());
        // The description is found by gathering all text under the scroll view.
        assertTrue(allText(scroll).contains("About this app"));
    }

    /**
     * Collects text depth first. A TextView, including subclasses such as Button, yields its own
     * text; a ViewGroup joins its children's text, each followed by a newline; any other view
     * yields an empty string.
     */
    static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i))).append('\n');
        return sb.toString();
    }

    @Test
    public void j35_contactUsOpensMailChooserWithFilledBody() {
        User alice = as(newUser("alice"));
        AboutActivity about = launch(AboutActivity.class);
        ListView nav = drawer(about);
        // Row 6 is the contact item; its chooser wraps the ACTION_SENDTO mail intent in
        // EXTRA_INTENT.
        nav.performItemClick(row(nav, 6), 6, 0);
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(str(R.string.contactus_email_intent_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{str(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(str(R.string.contactus_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with three blank lines for the user's message, followed by a separator
        // line and then the username, device name and OS taken from Device.
        assertEquals("\n\n\n----\nUsername: " + alice.getUsername() + "\nDevice: " + Device.getName() + "\nOS: " + Device.getOS(),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- J35 rate-app prompt

    static void rateConditionsMet() {
        // Clears every preference, then sets a baseline that passes every prompt rule: no feedback
        // given, 5 transcriptions, 5 logins, last prompt 15 days ago (15 × 24 × 3600 × 1000 =
        // 1,296,000,000 ms) and 3 earlier prompts.
        SharedPreferencesManager p = SharedPreferencesManager.getInstance();
        p.clear();
        p.put(Key.HAS_PROVIDED_APP_FEEDBACK_KEY, false);
        p.put(Key.STATS_NUM_TRANSCRIPTIONS_KEY, 5);
        p.put(Key.STATS_NUM_LOGINS_KEY, 5);
        p.put(Key.LAST_APP_FEEDBACK_PROMPT_KEY, System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
        p.put(Key.NUM_APP_FEEDBACK_PROMPTS_KEY, 3);
    }

    /**
     * Clears the dialog record, calls AppRateDialog.show directly and returns the latest dialog.
     * The result is null when the rules suppressed the prompt.
     */
    static CFAlertDialog shownPrompt(Activity a) {
        ShadowDialog.reset();
        new AppRateDialog(a).show();
        return (CFAlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds a button by its visible label anywhere in the dialog's view tree and clicks it, then
     * idles so a follow-up dialog or started activity can appear.
     */
    static void press(Dialog d, String label) {
        clickButton(d.getWindow().getDecorView(), label);
        idle(100);
    }

    /**
     * Depth-first search that returns true once a matching Button has been clicked. When
     * performClick on a match returns false, the loop keeps searching the remaining children.
     */
    static boolean clickButton(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickButton(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    @Test
    public void j35_rateAppPromptRules() {
        as(newUser("alice"));
        SharedPreferencesManager p = SharedPreferencesManager.getInstance();
        rateConditionsMet();
        // a Main left within the prompt's delay gets no prompt
        ShadowDialog.reset();
        // setup() creates, starts and resumes the activity. Tearing it down before idle(1600) puts
        // its exit inside the prompt's delay.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("fragment", "CommunityFragment")).setup();
        left.pause().stop().destroy();
        idle(1600);
        assertNull(ShadowDialog.getLatestDialog());
        // A MainActivity kept alive shows the prompt after the same idle. Showing it raises the
        // prompt count from 3 to 4 and stamps the last-prompt time within the last minute.
        MainActivity main = TestSupport.launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("fragment", "CommunityFragment"));
        idle(1600);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof CFAlertDialog && prompt.isShowing());
        assertTrue(allText(prompt.getWindow().getDecorView()).contains(str(R.string.app_rate_prompt_title)));
        assertEquals(4, p.getInt(Key.NUM_APP_FEEDBACK_PROMPTS_KEY));
        assertTrue(System.currentTimeMillis() - p.getLong(Key.LAST_APP_FEEDBACK_PROMPT_KEY) < 60_000);

        // Each entry breaks exactly one baseline rule: feedback already given, 4 transcriptions, 4
        // logins, last prompt 13 days ago, or 4 earlier prompts. Any one of these must suppress
        // the prompt, which places each limit between the broken value and the baseline value.
        Runnable[] breaks = {
                () -> p.put(Key.HAS_PROVIDED_APP_FEEDBACK_KEY, true),
                () -> p.put(Key.STATS_NUM_TRANSCRIPTIONS_KEY, 4),
                () -> p.put(Key.STATS_NUM_LOGINS_KEY, 4),
                () -> p.put(Key.LAST_APP_FEEDBACK_PROMPT_KEY, System.currentTimeMillis() - 13L * 24 * 3600 * 1000),
                () -> p.put(Key.NUM_APP_FEEDBACK_PROMPTS_KEY, 4)};
        for (int i = 0; i < breaks.length; i++) {
            rateConditionsMet();
            breaks[i].run();
            assertNull("rule " + i, shownPrompt(main));
        }

        // yes, then rate with no app store on the device: nothing opens and the flag stays unset
        rateConditionsMet();
        // checkActivities(true) makes startActivity throw when no installed activity resolves the
        // intent. It is turned off again before the next case.
        shadowOf(app()).checkActivities(true);
        press(shownPrompt(main), str(R.string.app_rate_prompt_yes));
        press(ShadowDialog.getLatestDialog(), str(R.string.app_rate_prompt_rate_yes));
        shadowOf(app()).checkActivities(false);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(p.getBoolean(Key.HAS_PROVIDED_APP_FEEDBACK_KEY));

        // yes, then rate: the store page opens and the prompt never returns
        rateConditionsMet();
        press(shownPrompt(main), str(R.string.app_rate_prompt_yes));
        press(ShadowDialog.getLatestDialog(), str(R.string.app_rate_prompt_rate_yes));
        // With resolution checks off, the rate button starts a market details intent for this
        // app's package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.brivovio.BrivovioAndroid", store.getDataString());
        assertTrue(p.getBoolean(Key.HAS_PROVIDED_APP_FEEDBACK_KEY));

        // no, then send feedback: the mail chooser opens and the flag is set
        rateConditionsMet();
        press(shownPrompt(main), str(R.string.app_rate_prompt_no));
        press(ShadowDialog.getLatestDialog(), str(R.string.app_rate_prompt_feedback_yes));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(p.getBoolean(Key.HAS_PROVIDED_APP_FEEDBACK_KEY));
    }

    // ---- J32

    @Test
    public void j32_settingsWritePrefsAndPremiumSwitchIsGated() {
        as(newUser("alice"));
        SharedPreferencesManager p = SharedPreferencesManager.getInstance();
        // Clearing the preferences first exposes the defaults: profanity filter on, staff "Both"
        // and premium off.
        p.clear();
        SettingsActivity settings = launch(SettingsActivity.class);
        SwitchCompat premium = settings.findViewById(R.id.switch_premium_sheet);
        SwitchCompat profanity = settings.findViewById(R.id.switch_profanity_filter);
        Spinner staff = settings.findViewById(R.id.option_staff_selection_spinner);
        assertTrue(profanity.isChecked());
        assertEquals("Both", staff.getSelectedItem().toString());
        assertFalse(premium.isChecked());

        profanity.performClick();
        // Reading with a default of true means the assertion passes only if false was actually
        // written.
        assertFalse(p.getBoolean(Key.PROFANITY_FILTER_ON, true));
        // Position 0 of the spinner is "Tab"; the idle lets the selection listener store it before
        // the preference is read.
        staff.setSelection(0);
        idle(100);
        assertEquals("Tab", p.getString(Key.DEFAULT_STAFF_SELECTION));

        // unpaid: the premium switch springs back and the storefront opens
        premium.performClick();
        assertFalse(premium.isChecked());
        // While the user is unpaid, no premium preference is written at all.
        assertNull(p.getString(Key.DEFAULT_PREMIUM_SHEET_MUSIC));
        Intent gate = shadowOf(settings).getNextStartedActivity();
        assertEquals(StorefrontActivity.class.getName(), gate.getComponent().getClassName());

        // After a purchase through the storefront intent, a fresh Settings screen shows premium
        // on. Turning it off writes false and opens nothing.
        buyThroughStorefront(gate);
        SettingsActivity paid = launch(SettingsActivity.class);
        SwitchCompat paidPremium = paid.findViewById(R.id.switch_premium_sheet);
        assertTrue(paidPremium.isChecked());
        paidPremium.performClick();
        assertFalse(paidPremium.isChecked());
        assertFalse(p.getBoolean(Key.DEFAULT_PREMIUM_SHEET_MUSIC, true));
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    // ---- J34

    static WebView web(Activity a) {
        return a.findViewById(R.id.basic_webview);
    }

    @Test
    public void j34_privacyAndTermsLoadServerPagesInApp() throws Exception {
        as(newUser("alice"));
        // Each screen loads server_root plus a fixed path into its WebView.
        String root = str(R.string.server_root);
        WebView privacy = web(launch(PrivacyActivity.class));
        assertEquals(root + "privacy", shadowOf(privacy).getLastLoadedUrl());
        WebView terms = web(launch(TermsActivity.class));
        assertEquals(root + "terms", shadowOf(terms).getLastLoadedUrl());

        // The terms page's WebViewClient handles a link to the privacy page itself, returning
        // true, and loads it in the same WebView.
        assertTrue(shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, root + "privacy"));
        assertEquals(root + "privacy", shadowOf(terms).getLastLoadedUrl());

        // Each page is also fetched through downloadFile to check that the server returns it with
        // its own heading.
        for (String page : new String[]{"privacy", "terms"}) {
            ResponseBody body = ok(call((Callback<ResponseBody> cb) -> api().downloadFile(root + page, cb)));
            assertTrue(body.string().contains(page.equals("privacy") ? "<h1>Privacy</h1>" : "<h1>Terms of Service</h1>"));
        }
    }
}
