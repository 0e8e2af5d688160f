/*
 * Robolectric tests that drive four screens with simulated touches and clicks and check the
 * outcome: the microphone-setup tutorial tooltips and gain knob, the storefront header carousel,
 * swiping a row of the main list to delete it, and hiding the keyboard and logging analytics at
 * login. The @Before hook calls TestSupport.newProcess ahead of every test. The shared helper drag
 * feeds a whole gesture into a view's dispatchTouchEvent, and shownTooltip returns the popup that
 * is currently on screen. Results are read through Robolectric shadows: started intents, popup
 * windows, the input method state and ShadowLog.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.TestSupport.app;
import static com.brivovio.BrivovioAndroid.TestSupport.idle;
import static com.brivovio.BrivovioAndroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivovio.BrivovioAndroid.billing.IAPManager;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;
import java.util.stream.Collectors;


/** The library stand-ins at work in the screens that use them: tooltips and knob (J9), carousel (J31), swipe row (J11), analytics and HideKey (J1). */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    /** A drag of the given view from one local point to another, as the touch pipeline delivers it. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events of the gesture share this down time, so the view treats them as one gesture;
        // event times then step 10 ms apart up to the UP at 60 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            // The i-th move lies i/5 of the way along, e.g. from x0=0 to x1=100 the moves fall at
            // 20, 40, 60, 80 and 100; with equal start and end points every move stays in place,
            // so the drag acts as a tap.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static PopupWindow shownTooltip() {
        idle(100);
        // The latest popup is returned even after it has been dismissed, so the isShowing check
        // turns a dismissed tooltip into null.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    @Test
    public void j9_microphoneTutorialTooltipsAndGainKnob() {
        TestSupport.plugInMicrophone();
        TestSupport.subscriber("knob");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_transcription_list_floating_btn).performClick();
        // The activity is built from the intent the floating button started, so it receives the
        // same extras the app sent.
        MicrophoneSetupActivity setup = Robolectric.buildActivity(MicrophoneSetupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((RecordTutorialDialog) ShadowDialog.getLatestDialog()).btnOkay.performClick();
        int[] steps = {R.string.micsetup_tut_step1, R.string.micsetup_tut_step2, R.string.micsetup_tut_step3, R.string.micsetup_tut_step4};
        // The four tutorial texts must appear one at a time in this order, and each tap must
        // dismiss the current tooltip before the next is looked up.
        for (int step : steps) {
            PopupWindow tip = shownTooltip();
            assertEquals(app().getString(step), ((TextView) tip.getContentView().findViewById(R.id.tv_text)).getText().toString());
            View decor = tip.getContentView().getRootView();
            // The tap lands at point (1, 1) of the tooltip's root view.
            drag(decor, 1, 1, 1, 1); // a tap on the tooltip
            assertFalse(tip.isShowing());
        }
        assertNull(shownTooltip());

        // turned from 12 o'clock to 3 o'clock: 90° of the 300° dial past its middle, state 79 of 0..99
        View knob = setup.findViewById(R.id.micsetup_gain_knob);
        // The drag runs from the knob's top centre to the middle of its right edge.
        drag(knob, knob.getWidth() / 2f, 0, knob.getWidth(), knob.getHeight() / 2f);
        setup.findViewById(R.id.micsetup_next_step).performClick();
        // The default of 1 is returned if the extra is missing, so the next assertion also catches
        // an unset ratio.
        double ratio = shadowOf(setup).getNextStartedActivity().getDoubleExtra(MicrophoneSetupActivity.MIC_GAIN_RATIO_KEY, 1d);
        assertNotEquals(1d, ratio, 1e-6);
        // The expected value maps state 0..99 linearly onto -20..+20 and converts it with
        // 10^(x/10): state 79 gives 40*79/99-20 ≈ 11.92, so the ratio is about 15.56.
        assertEquals(Math.pow(10d, (40d * 79 / 99 - 20) / 10d), ratio, 1e-9);
    }

    @Test
    public void j31_storefrontHeaderCarouselOpensPremiumPage() {
        TestSupport.newUser("carousel");
        IAPManager.getInstance();
        idle(100);
        StorefrontActivity store = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
        // The pager is taken as the first child of the header view.
        ViewGroup pager = (ViewGroup) ((ViewGroup) store.findViewById(R.id.storefront_img_header)).getChildAt(0);
        ImageView[] pages = new ImageView[3];
        int[] images = {R.drawable.storefront_header1, R.drawable.storefront_header2, R.drawable.storefront_header3};
        // Pages are matched by the resource id of their drawable, not by position, so the order of
        // the pager's children does not matter; if two children show the same image, the later one
        // is kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            for (int p = 0; p < 3; p++) if (images[p] == shadowOf(page.getDrawable()).getCreatedFromResId()) pages[p] = page;
        }
        // Activities started earlier are cleared, so the next reads see only what the clicks
        // start.
        shadowOf(store).clearNextStartedActivities();
        // A click on the first image must start nothing, while the second opens the premium page
        // in a VIEW intent.
        pages[0].performClick();
        assertNull(shadowOf(store).getNextStartedActivity());
        pages[1].performClick();
        Intent view = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://store.example/premium/"), view.getData());
    }

    @Test
    public void j11_swipeRevealsDeleteOfMyTranscription() throws Exception {
        User me = TestSupport.newUser("swiper");
        InstrumentTranscription take = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription,
                "Swiped", "Me", "guitar", "electric", "Rock", null);
        take.username = me.getUsername();
        // A real temporary file serves as the recording, so the test can check on disk that
        // deleting the row also removes it.
        File audio = File.createTempFile("take", ".mp3");
        take.localRecordingPath = audio.getPath();
        SharedPreferencesManager.getInstance().put(Collections.singletonList(take));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.my_transcription_list);
        waitUntil("the row", () -> list.getChildCount() == 1);
        ViewGroup row = (ViewGroup) list.getChildAt(0).findViewById(R.id.it_item);
        // The last child of the row is taken as the sliding surface and is expected to sit at rest
        // (translation 0) before the swipe.
        View surface = row.getChildAt(row.getChildCount() - 1);
        View delete = row.findViewById(R.id.it_delete_button);
        assertEquals(0f, surface.getTranslationX(), 0f);
        // The swipe moves 200 px to the left at mid-height, starting 10 px inside the row's right
        // edge.
        drag(row, row.getWidth() - 10, row.getHeight() / 2f, row.getWidth() - 210, row.getHeight() / 2f);
        assertTrue(delete.getWidth() > 0);
        // After the swipe, the surface must be shifted left by the width of the delete button's
        // parent, to within half a pixel.
        assertEquals(-((View) delete.getParent()).getWidth(), surface.getTranslationX(), 0.5f);
        delete.performClick();
        waitUntil("the row to go", () -> list.getAdapter().getCount() == 0);
        assertTrue(SharedPreferencesManager.getInstance().getInstrumentTranscriptions().isEmpty());
        assertFalse(audio.exists());
    }

    @Test
    public void j1_loginLogsAnalyticsAndHideKeyHidesKeyboard() {
        String name = TestSupport.uniqueName("logger");
        TestSupport.register(name, "secret123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = login.findViewById(R.id.input_username);
        InputMethodManager imm = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is shown first, so its hiding can be observed.
        imm.showSoftInput(username, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        View content = login.findViewById(android.R.id.content);
        // A tap at the horizontal middle, 2 px above the bottom of the content view, must hide the
        // keyboard.
        drag(content, content.getWidth() / 2f, content.getHeight() - 2, content.getWidth() / 2f, content.getHeight() - 2);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        username.setText(name);
        ((EditText) login.findViewById(R.id.input_password)).setText("secret123");
        // Older log lines are dropped, so only what this login writes is compared.
        ShadowLog.clear();
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login", login::isFinishing);
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        // The FirebaseAnalytics tag must hold exactly these two messages in this order, the login
        // event and then the user id; any extra entry fails the test.
        assertEquals("event login\nuser id " + name, log);
    }
}
