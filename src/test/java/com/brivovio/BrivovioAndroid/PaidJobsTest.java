/*
 * Tests the paid features against a test server and a test billing client: buying a subscription
 * in the storefront, editing one's own song's metadata, the sheet-music page and its settings, and
 * the token-authorised MIDI page. Every test starts from a fresh process created in the @Before
 * method and makes its own users, so tests share no login or purchase. Most of them reach a
 * feature first as an unpaid user, check that they are sent to the storefront, buy through that
 * same intent and then retry. Results are checked both on screen and against the server's copy of
 * the user or item.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.TestSupport.app;
import static com.brivovio.BrivovioAndroid.TestSupport.buyThroughStorefront;
import static com.brivovio.BrivovioAndroid.TestSupport.detail;
import static com.brivovio.BrivovioAndroid.TestSupport.idle;
import static com.brivovio.BrivovioAndroid.TestSupport.open;
import static com.brivovio.BrivovioAndroid.TestSupport.openStorefront;
import static com.brivovio.BrivovioAndroid.TestSupport.pay;
import static com.brivovio.BrivovioAndroid.TestSupport.serverItem;
import static com.brivovio.BrivovioAndroid.TestSupport.serverUser;
import static com.brivovio.BrivovioAndroid.TestSupport.text;
import static com.brivovio.BrivovioAndroid.TestSupport.published;
import static com.brivovio.BrivovioAndroid.TestSupport.newUser;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.brivovio.BrivovioAndroid.billing.IAPManager;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Paid jobs: buying a subscription (J31), editing metadata (J15), sheet music (J13) and MIDI (J14). */
@RunWith(RobolectricTestRunner.class)
public class PaidJobsTest {

    @Before
    public void startProcess() {
        // Runs before each test so that users, purchases and stored data from an earlier test
        // can't leak into the next one.
        TestSupport.newProcess();
    }

    /** A public, transcribed song of another subscriber (who bought on their own device). */
    static InstrumentTranscription publishedByAnotherUser() throws Exception {
        // The owner must hold a subscription before publishing, because uploads need one.
        User owner = newUser("owner");
        buyThroughStorefront(new Intent(app(), StorefrontActivity.class));
        InstrumentTranscription song = published(owner, TestSupport.uniqueName("Song"));
        // Clears billing's purchases so the owner's purchase is not left on the device for the
        // user the caller creates next. That user starts unpaid.
        BillingClient.clearPurchases();
        return song;
    }

    @Test
    public void j31_buySubscriptionInStorefront() {
        User me = newUser("buyer");
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        // A new user's profile shows the inactive text before any purchase.
        assertEquals(app().getString(R.string.profile_subscription_inactive), text(profile, R.id.profile_subscription));
        profile.findViewById(R.id.profile_btn_subscribe).performClick();
        // The subscribe button's intent is kept so the same gate can be opened twice below: once
        // to back out and once to buy.
        Intent gate = shadowOf(profile).getNextStartedActivity();

        // billing's default user backs out of the purchase sheet: nothing is bought
        StorefrontActivity store = openStorefront(gate);
        // The yearly plan is shown as a total and as a per-month figure. For example, 47.88 / 12 =
        // 3.99.
        assertEquals("$47.88", text(store, R.id.storefront_yearly_total_price));
        assertEquals("$3.99", text(store, R.id.storefront_yearly_monthly_price));
        store.findViewById(R.id.storefront_btn_subscribe).performClick();
        // Gives the billing flow time to answer. Both the server and the local user must still
        // show no subscription afterwards.
        idle(1000);
        assertFalse(serverUser(me).subscriber);
        assertFalse(me.isSubscriber());

        // After buying, a second press on subscribe in the returned storefront is turned away with
        // the already-subscriber toast instead of starting another purchase.
        buyThroughStorefront(gate).findViewById(R.id.storefront_btn_subscribe).performClick();
        assertEquals(app().getString(R.string.already_subscriber), ShadowToast.getTextOfLatestToast());
        UserDetailsResponse onServer = serverUser(me);
        assertTrue(onServer.subscriber);
        // The server records which product was bought, and the app reports the subscription type
        // as mobile for it.
        assertEquals("suby1_0", onServer.getSubscription().sku);
        assertEquals("mobile", BrivovioApplication.getInstance().getUser_2().subscriptionType());

        // A new profile screen is built so it reads the subscription state after the purchase.
        ViewProfileActivity after = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        assertEquals(onServer.getSubscription().type, text(after, R.id.profile_subscription));
        assertEquals(app().getString(R.string.profile_unsubscribe_action), text(after, R.id.profile_btn_subscribe));
        after.findViewById(R.id.profile_btn_subscribe).performClick();
        // For a subscriber the same button becomes an unsubscribe action that opens the app's
        // store listing.
        assertEquals("market://details?id=com.brivovio.BrivovioAndroid", shadowOf(after).getNextStartedActivity().getDataString());
    }

    @Test
    public void j31_chosenPlanIsTheOneBought() {
        User me = newUser("webbuyer");
        // Picks the second entry of the plan selector and the monthly option, and checks that the
        // shown price and the legal text agree before paying.
        StorefrontActivity store = openStorefront(new Intent(app(), StorefrontActivity.class));
        ((ViewGroup) store.findViewById(R.id.storefront_selector_plan)).getChildAt(1).performClick();
        store.findViewById(R.id.storefront_btn_monthly).performClick();
        assertEquals("$9.99", text(store, R.id.storefront_monthly_total_price));
        assertTrue(text(store, R.id.storefront_txt_subscription_legal).contains("$9.99"));
        pay(store);
        // The sku on the server must be the one for the chosen plan, and this plan reports the
        // type web rather than mobile.
        assertEquals("androidsubdeskm1_0", serverUser(me).getSubscription().sku);
        assertEquals("web", BrivovioApplication.getInstance().getUser_2().subscriptionType());
    }

    /** The Storefront after Play answered its query with what billing's catalogue has left. */
    static StorefrontActivity storeAnswered() {
        // Resets toasts first, so that a toast left by an earlier storefront can't end the wait
        // below before this one has answered.
        ShadowToast.reset();
        StorefrontActivity store = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
        // Either outcome ends the wait: a toast when products are missing, or the product
        // container becoming visible when they are all found.
        waitUntil("the store's answer", () -> ShadowToast.getLatestToast() != null
                || store.findViewById(R.id.storefront_container).getVisibility() == View.VISIBLE);
        return store;
    }

    @Test
    public void j31_storeShowsAnErrorWhenProductsAreMissing() throws Exception {
        newUser("shopper");
        // Creates the IAPManager singleton and lets the looper run before the catalogue is
        // changed, so the change comes after its startup.
        IAPManager.getInstance();
        idle(100);
        // Reaches the billing client's private static catalogue by reflection, so the test can
        // change which products a query finds.
        Field field = BillingClient.class.getDeclaredField("CATALOGUE");
        field.setAccessible(true);
        String[][] catalogue = (String[][]) field.get(null);
        String[][] saved = new String[catalogue.length][];
        // Each row is cloned, not just the outer array, because the test overwrites strings inside
        // the rows. A shallow copy would share those rows and restore nothing.
        for (int i = 0; i < catalogue.length; i++) saved[i] = catalogue[i].clone();
        try {
            // Renaming the first row's id makes that product unfindable. One missing product is
            // enough to keep the store hidden and show the unavailable toast.
            catalogue[0][0] = "gone";
            StorefrontActivity noMonthly = storeAnswered();
            assertEquals(View.INVISIBLE, noMonthly.findViewById(R.id.storefront_container).getVisibility());
            assertEquals(app().getString(R.string.iab_unavailable), ShadowToast.getTextOfLatestToast());

            for (String[] item : catalogue) item[0] = "gone";
            StorefrontActivity nothing = storeAnswered();
            // With every product gone, the spinner is hidden as well, so the screen doesn't keep
            // loading forever.
            assertEquals(View.INVISIBLE, nothing.findViewById(R.id.storefront_spinner).getVisibility());
            assertEquals(app().getString(R.string.iab_unavailable), ShadowToast.getTextOfLatestToast());
        } finally {
            // Puts the saved rows back even if an assertion failed, so later tests see the full
            // catalogue.
            for (int i = 0; i < catalogue.length; i++) catalogue[i] = saved[i];
        }
    }

    @Test
    public void j15_editMetadataOfOwnTranscription() throws Exception {
        InstrumentTranscription others = publishedByAnotherUser();
        User me = newUser("editor");
        // Edit is offered on one's own songs only; an unpaid user has none (uploads need a subscription)
        assertEquals(View.GONE, detail(others).findViewById(R.id.itdetail_btn_edit).getVisibility());
        buyThroughStorefront(new Intent(app(), StorefrontActivity.class));
        InstrumentTranscription mine = published(me, TestSupport.uniqueName("Song"));

        InstrumentTranscriptionDetailActivity detail = detail(mine);
        detail.findViewById(R.id.itdetail_btn_edit).performClick();
        EditMetadataDialog dialog = (EditMetadataDialog) ShadowDialog.getLatestDialog();
        assertEquals(mine.title, dialog.title.getText().toString());
        dialog.title.setText("");
        dialog.findViewById(R.id.dialog_edit_metadata_okay).performClick();
        // An empty title is refused with an error on the field, and the dialog stays open.
        assertEquals(app().getString(R.string.dialog_edit_metadata_empty_field), dialog.title.getError());

        dialog.title.setText("Night Drive");
        ((EditText) dialog.findViewById(R.id.dialog_edit_metadata_song_artist)).setText("The Movers");
        dialog.genreSpinner.setSelection(3); // Jazz
        dialog.isPublic.setChecked(false);
        dialog.findViewById(R.id.dialog_edit_metadata_okay).performClick();
        // The dialog closing marks the end of the save. The screen and server checks below depend
        // on this wait.
        waitUntil("the edit to be saved", () -> !dialog.isShowing());
        assertEquals("Night Drive", text(detail, R.id.itdetail_title));
        assertEquals("The Movers", text(detail, R.id.itdetail_artist));
        // Reads the item back from the server, to prove the edit was stored there and not only
        // shown on screen.
        InstrumentTranscriptionResponse onServer = serverItem(me, mine.instrumentTranscriptionID);
        assertEquals("Night Drive", onServer.transcribed_sheet_music.title);
        assertEquals("The Movers", onServer.transcribed_sheet_music.artist);
        assertEquals("Jazz", onServer.transcribed_sheet_music.genre);
        assertFalse(onServer.is_public);
    }

    @Test
    public void j13_sheetMusicViewSettingsAndPrint() throws Exception {
        InstrumentTranscription song = publishedByAnotherUser();
        User reader = newUser("reader");
        TranscribedSheetMusicActivity sheet = open(TranscribedSheetMusicActivity.class, song);
        // Checks the HTML the sheet view was loaded with, as it was handed to the WebView, with
        // alphaTab's asset folder as its base URL.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) sheet.findViewById(R.id.transcribed_sheet_webview)).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/alphatab/", page.baseUrl);
        // Sources and title are embedded HTML-escaped, so the expected strings are escaped the
        // same way. A non-subscriber gets only the basic source.
        assertTrue(page.data.contains(TextUtils.htmlEncode(song.sheetMusicSource)));
        assertFalse(page.data.contains(TextUtils.htmlEncode(song.premiumSheetMusicSource)));
        assertTrue(page.data.contains(TextUtils.htmlEncode(song.title)));
        // No "{{" may remain, which shows that every template placeholder was filled in.
        assertFalse(page.data.contains("{{"));
        assertTrue(page.data.contains("<div id=\"watermark\"></div>"));
        // settings and print are behind the gate
        shadowOf(sheet).clickMenuItem(R.id.transcribed_sheet_menu_settings);
        // For a non-subscriber the settings menu opens the storefront instead of the settings
        // screen.
        assertEquals(StorefrontActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
        shadowOf(sheet).clickMenuItem(R.id.transcribed_sheet_menu_print);
        // The print menu leads to the storefront too, and buying through that intent makes the
        // reader a subscriber.
        buyThroughStorefront(shadowOf(sheet).getNextStartedActivity());

        // The sheet is opened again so the page is built for a subscriber, and the watermark
        // element is gone.
        sheet = open(TranscribedSheetMusicActivity.class, song);
        WebView screen = sheet.findViewById(R.id.transcribed_sheet_webview);
        assertFalse(shadowOf(screen).getLastLoadDataWithBaseURL().data.contains("id=\"watermark\""));
        // a subscriber sees the premium score (the upload's key signature and quantization) by default
        assertTrue(shadowOf(screen).getLastLoadDataWithBaseURL().data.contains(TextUtils.htmlEncode(song.premiumSheetMusicSource)));
        shadowOf(sheet).clickMenuItem(R.id.transcribed_sheet_menu_settings);
        Intent toSettings = shadowOf(sheet).getNextStartedActivity();
        SheetMusicSettingsActivity settings = Robolectric.buildActivity(SheetMusicSettingsActivity.class, toSettings).setup().get();
        ((ViewGroup) settings.findViewById(R.id.sheetsettings_layout_selector)).getChildAt(1).performClick();
        SwitchCompat premium = settings.findViewById(R.id.premium_sheet_switch);
        assertTrue(premium.isChecked());
        // The premium switch starts on for a subscriber. Turning it off here should bring back the
        // basic source once the result is applied.
        premium.performClick();
        settings.findViewById(R.id.sheetsettings_btn_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals("horizontal", result.getStringExtra("layout_selection"));
        // Hands the settings result to the sheet activity, which must reload the page with the
        // chosen layout and source.
        shadowOf(sheet).receiveResult(toSettings, Activity.RESULT_OK, result);
        String shown = shadowOf(screen).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("horizontal"));
        assertTrue(shown.contains(TextUtils.htmlEncode(song.sheetMusicSource)));

        // with the app setting turned off, the next opening shows the basic score
        SwitchCompat appSetting = TestSupport.launch(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).findViewById(R.id.switch_premium_sheet);
        assertTrue(appSetting.isChecked());
        // Turns the app-wide premium setting off. Only the next sheet opened is checked, and it
        // gets the basic source.
        appSetting.performClick();
        TranscribedSheetMusicActivity again = open(TranscribedSheetMusicActivity.class, song);
        assertTrue(shadowOf((WebView) again.findViewById(R.id.transcribed_sheet_webview)).getLastLoadDataWithBaseURL().data
                .contains(TextUtils.htmlEncode(song.sheetMusicSource)));

        shadowOf(sheet).clickMenuItem(R.id.transcribed_sheet_menu_print);
        // For a subscriber, print starts no activity, unlike the gate at the start of this test.
        assertEquals(null, shadowOf(sheet).getNextStartedActivity());

        // the tab disclaimer of an own guitar song comes after three seconds, and not to a sheet already left
        InstrumentTranscription riff = TestSupport.finished(reader, TestSupport.upload(reader, "Riff", "guitar", "electric", "Rock", true, null).instrumentTranscriptionID);
        ShadowDialog.reset();
        Intent toRiff = new Intent(app(), TranscribedSheetMusicActivity.class).putExtra("instrumentTranscription", riff);
        // This sheet is taken through pause, stop and destroy before the three-second delay has
        // run out. Waiting 3.1 s then shows that no disclaimer reaches a sheet that has already
        // been left.
        Robolectric.buildActivity(TranscribedSheetMusicActivity.class, toRiff).setup().pause().stop().destroy();
        idle(3100);
        assertEquals(null, ShadowDialog.getLatestDialog());
        open(TranscribedSheetMusicActivity.class, riff);
        idle(3100);
        // When the same guitar song is opened and left open, the disclaimer dialog is showing
        // after the delay.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j14_viewMidiPageWithToken() throws Exception {
        InstrumentTranscription song = publishedByAnotherUser();
        User me = newUser("listener");
        InstrumentTranscriptionDetailActivity detail = detail(song);
        detail.findViewById(R.id.itdetail_btn_midi).performClick();
        Intent toMidi = shadowOf(detail).getNextStartedActivity();
        TranscribedMIDIActivity midi = Robolectric.buildActivity(TranscribedMIDIActivity.class, toMidi).setup().get();
        ShadowWebView web = shadowOf((WebView) midi.findViewById(R.id.transcribed_midi_web));
        // The MIDI page is loaded from the server root plus the sheet's HID, not from local data.
        String url = app().getString(R.string.server_root) + "transcribedmidi/" + song.transcribedSheetMusicHID + "/";
        assertEquals(url, web.getLastLoadedUrl());
        String auth = web.getLastAdditionalHttpHeaders().get("Authorization");
        // The WebView sends the user's auth token as an Authorization header on the page load.
        assertEquals("Token " + me.getAuthToken(), auth);

        // Fetches the same URL with the same header outside the WebView. The server must answer
        // 200 with a page that names the song and refers to a .mid file.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Authorization", auth);
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains(song.title));
            assertNotEquals(-1, html.indexOf(".mid"));
        }
    }
}
