/*
 * Robolectric tests that drive the account screens (login, sign-up, password reset and change,
 * profile, sign-out and onboarding) by clicking their views. Each test then checks what the
 * screens show and what the server reports through FretservAPI or TestSupport. Asynchronous work
 * is awaited with waitUntil, waitToast or idle rather than assumed done. Moves between screens are
 * checked by reading the next started intent from the launching activity's shadow. Where a
 * screen's result matters, that result is handed back with receiveResult. The private helpers at
 * the end fill fields, read field errors, close a screen in mid-request and reach into FretServ's
 * mailing list by reflection.
 */
package com.brivovio.BrivovioAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.LoginResponse;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import fretserv.FretServ;

/** J1-J8: the account and session jobs, through the real screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The password every account in these tests is registered with; at nine characters it passes
     * the five-character minimum that abcd fails in formsShowTheUserValidatorMessages.
     */
    private static final String PW = "secret123";

    @Before
    public void startProcess() {
        // Runs before each test, so every test begins from whatever state TestSupport.newProcess
        // establishes rather than from the previous test's leftovers.
        TestSupport.newProcess();
    }

    @Test
    public void j1_logInGoesToOnboardingFirstThenAutoLogsInToMain() throws Exception {
        String name = TestSupport.uniqueName("login");
        TestSupport.register(name, PW);
        // The first login is expected to finish the login screen and start onboarding, not Main.
        LoginActivity login = submitLogin(name, PW);
        TestSupport.waitUntil("login", login::isFinishing);
        assertStarted(OnboardingActivity.class, login);
        // The stored user is checked through TestSupport.serverUser, which ties the saved session
        // to the account registered above.
        User stored = User.readUser();
        assertEquals(name, TestSupport.serverUser(stored).username);

        // A second login screen, built after the first login, finds the saved username already
        // filled in and finishes by itself, this time starting Main.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(name, TestSupport.text(again, R.id.input_username));
        TestSupport.waitUntil("auto-login", again::isFinishing);
        assertStarted(MainActivity.class, again);

        // a screen closed while its auto-login waits out the delay: the login goes with it, and its dialog
        ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class).setup();
        // closeWhileWaiting destroys the screen while its progress dialog still shows. Afterwards
        // the screen must neither finish nor start anything, which shows the pending auto-login
        // was dropped with it.
        closeWhileWaiting(closed);
        assertFalse(closed.get().isFinishing());
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    @Test
    public void j2_workOfflineOnlyAfterSubscribingInTheStorefront() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so connectivity can be restored after offline is simulated
        // by setting it to null.
        NetworkInfo online = cm.getActiveNetworkInfo();
        User user = TestSupport.newUser("offline");

        // With no active network, the login button is disabled and the offline dialog appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.dialog_offline_title), TestSupport.text(dialog, R.id.dialog_title));
        // Clicking micsetup_tutorial_cancel on the offline dialog is the step repeated after
        // subscribing. Here, without a subscription, it only shows a toast and starts nothing.
        dialog.findViewById(R.id.micsetup_tutorial_cancel).performClick();
        assertEquals(login.getString(R.string.login_offline_no_subscribe), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The purchase happens while online. The server must then report the user as a subscriber
        // before the offline attempt is repeated.
        TestSupport.buyThroughStorefront(new Intent(RuntimeEnvironment.getApplication(), StorefrontActivity.class));
        assertTrue(TestSupport.serverUser(user).subscriber);

        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.micsetup_tutorial_cancel).performClick();
        // After subscribing, the same click starts Main and the application reports offline mode.
        assertStarted(MainActivity.class, offline);
        assertTrue(BrivovioApplication.getInstance().isOfflineMode());

        // back online, the auto-login leaves offline mode: Main has its navigation and a refresh syncs
        shadowOf(cm).setActiveNetworkInfo(online);
        // Onboarding is marked as seen, so the auto-login below is expected to land on Main, as
        // asserted.
        SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.HAS_SEEN_ONBOARDING_SLIDES, true);
        // Uploaded straight to the server, bypassing the app. Its id is what the later refresh
        // must bring into local storage.
        Integer onServer = TestSupport.upload(user, "Online", "piano", "grand", "Rock", false, null).instrumentTranscriptionID;
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitUntil("auto-login", again::isFinishing);
        // launch turns the started intent into a running Main whose views can be read. Visible
        // navigation shows offline mode was left.
        MainActivity main = TestSupport.launch(MainActivity.class, assertStarted(MainActivity.class, again));
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation).getVisibility());
        ((InstrumentTranscriptionListFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TRANSCRIPTIONS_FRAGMENT_TAG)).onRefresh();
        // The refresh is asynchronous, so local storage is polled until a transcription with the
        // uploaded id appears.
        TestSupport.waitUntil("the sync", () -> SharedPreferencesManager.getInstance().getInstrumentTranscriptions().stream()
                .anyMatch(t -> onServer.equals(t.instrumentTranscriptionID)));
        // This class has no @After hook, so the activities launched in this test are closed here.
        TestSupport.closeAll();
    }

    @Test
    public void j3_signUpCreatesAccountJoinsMailingListAndLogsIn() throws Exception {
        ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginCtl.get();
        // The sign-up link must start SignupActivity. Its intent is reused to build the sign-up
        // screen and later to return a result to login.
        login.findViewById(R.id.link_signup).performClick();
        Intent toSignup = assertStarted(SignupActivity.class, login);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();
        String name = TestSupport.uniqueName("signup");
        String email = name.toLowerCase() + "@example.com";
        type(signup, R.id.input_username, name);
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_password, PW);
        type(signup, R.id.input_password_repeat, PW);
        ((Switch) signup.findViewById(R.id.signup_switch_subscribe_mailinglist)).setChecked(true);
        ((Switch) signup.findViewById(R.id.signup_switch_agree_tos_pp)).setChecked(true);
        // The terms switch must be on for the request to go out, as the no-terms case below shows.
        // The mailing-list switch is why the map entry must be true.
        signup.findViewById(R.id.btn_signup).performClick();
        TestSupport.waitUntil("sign-up", signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The map is FretServ's live one, so it is polled until the sign-up's mailing-list entry
        // arrives.
        Map<String, Boolean> mailingList = mailingList();
        TestSupport.waitUntil("mailing list", () -> mailingList.containsKey(email));
        assertEquals(Boolean.TRUE, mailingList.get(email));
        FretservAPI api = FretservAPI.getInstance();
        // A direct API login proves the account exists on the server, independently of the
        // screens.
        assertTrue(TestSupport.<LoginResponse>call(cb -> api.loginUser(name, PW, cb)).isSuccessful());

        // The sign-up's RESULT_OK is delivered to the login screen, and the screen is paused and
        // resumed. After that, login must finish by itself and start onboarding, as a first login
        // does.
        shadowOf(login).receiveResult(toSignup, Activity.RESULT_OK, null);
        loginCtl.pause().resume();
        TestSupport.waitUntil("login after sign-up", login::isFinishing);
        assertStarted(OnboardingActivity.class, login);

        // a sign-up screen closed while its request waits out the delay sends nothing, and its dialog goes
        ActivityController<SignupActivity> closed = Robolectric.buildActivity(SignupActivity.class, toSignup).setup();
        // A second fresh name, so the final API check fails only if this abandoned sign-up reached
        // the server.
        String late = TestSupport.uniqueName("late");
        type(closed.get(), R.id.input_username, late);
        type(closed.get(), R.id.input_email, late.toLowerCase() + "@example.com");
        type(closed.get(), R.id.input_password, PW);
        type(closed.get(), R.id.input_password_repeat, PW);
        ((Switch) closed.get().findViewById(R.id.signup_switch_agree_tos_pp)).setChecked(true);
        closed.get().findViewById(R.id.btn_signup).performClick();
        closeWhileWaiting(closed);
        // The login for the abandoned name must fail, which shows no sign-up request was sent
        // after the screen closed.
        assertFalse(TestSupport.<LoginResponse>call(cb -> api.loginUser(late, PW, cb)).isSuccessful());
    }

    @Test
    public void j4_resetForgottenPasswordIsConfirmedOnLogin() {
        String name = TestSupport.uniqueName("reset");
        // The reset form is later filled with this name plus @example.com, the address this test
        // expects register to have used.
        TestSupport.register(name, PW);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password_link).performClick();
        Intent toReset = assertStarted(ResetPasswordActivity.class, login);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
        type(reset, R.id.reset_password_email_input, name + "@example.com");
        reset.findViewById(R.id.reset_password_btn).performClick();
        TestSupport.waitUntil("reset", reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // The login screen shows the success toast only once the reset screen's RESULT_OK is
        // passed back to it.
        shadowOf(login).receiveResult(toReset, Activity.RESULT_OK, null);
        assertEquals(login.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j5_changePasswordRefusesWrongOldPasswordThenChangesIt() {
        User user = TestSupport.newUser("chpw");
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_view_reset_pwd_link).performClick();
        Intent toChange = assertStarted(ChangePasswordActivity.class, profile);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, toChange).setup().get();
        type(change, R.id.reset_old_password, "wrong-old");
        type(change, R.id.reset_new_password1, "newsecret1");
        type(change, R.id.reset_new_password2, "newsecret1");
        change.findViewById(R.id.btn_reset_password).performClick();
        // A wrong old password keeps the screen open and shows a toast. The same screen is then
        // retried with only the old password corrected, since the new fields keep their text.
        TestSupport.waitToast(change.getString(R.string.old_password_incorrect));
        assertFalse(change.isFinishing());

        type(change, R.id.reset_old_password, PW);
        change.findViewById(R.id.btn_reset_password).performClick();
        TestSupport.waitUntil("change", change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The locally stored password changes too. The server is then asked directly, and the new
        // password must work while the old one is refused.
        assertEquals("newsecret1", User.readUser().getPassword());
        FretservAPI api = FretservAPI.getInstance();
        assertTrue(TestSupport.<LoginResponse>call(cb -> api.loginUser(user.getUsername(), "newsecret1", cb)).isSuccessful());
        assertFalse(TestSupport.<LoginResponse>call(cb -> api.loginUser(user.getUsername(), PW, cb)).isSuccessful());
        // Passing the change screen's result back to the profile screen produces the success
        // toast.
        shadowOf(profile).receiveResult(toChange, Activity.RESULT_OK, null);
        assertEquals(profile.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j6_profileShowsAccountAndChangesAvatar() throws Exception {
        User user = TestSupport.newUser("avatar");
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        // A fresh user has no subscription, so the profile shows the inactive text.
        assertEquals(user.getUsername(), TestSupport.text(profile, R.id.profile_username));
        assertEquals(user.getEmail(), TestSupport.text(profile, R.id.profile_email));
        assertEquals(profile.getString(R.string.profile_subscription_inactive), TestSupport.text(profile, R.id.profile_subscription));

        profile.findViewById(R.id.profile_btn_edit_avatar).performClick();
        // The first tap requests READ_EXTERNAL_STORAGE. A denial is simulated through
        // onRequestPermissionsResult and must produce the explanation toast.
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(profile.getString(R.string.reset_img_permissions), ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, the same button starts an ACTION_PICK intent instead of
        // asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.profile_btn_edit_avatar).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The bytes are written to the cache directory and returned as the picker's result by file
        // URI. The upload is asynchronous, so the test waits until the stored user has a large
        // avatar link.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        File image = new File(profile.getCacheDir(), "me.png");
        Files.write(image.toPath(), png);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestSupport.waitUntil("new avatar", () -> User.readUser().getAvatarLargeImageLink() != null);

        String large = User.readUser().getAvatarLargeImageLink();
        // The stored link must equal the server's avatar_large. Downloading it must give back
        // exactly the bytes that were picked.
        assertEquals(large, TestSupport.serverUser(user).avatar.avatar_large);
        try (InputStream in = new URL(large).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void j7_signOutForgetsTheUserAndReturnsToLogin() {
        TestSupport.newUser("signout");
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_view_sign_out_btn).performClick();
        // Sign-out finishes the profile screen, starts login and clears the locally stored user.
        assertTrue(profile.isFinishing());
        Intent toLogin = assertStarted(LoginActivity.class, profile);
        assertNull(User.readUser());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // Two seconds of idling give any auto-login the chance to run. With no stored user, the
        // screen must stay open with an empty username.
        TestSupport.idle(2000);
        assertFalse(login.isFinishing());
        assertEquals("", TestSupport.text(login, R.id.input_username));
    }

    @Test
    public void j8_onboardingTourEndsInMainFromTheLastPage() {
        OnboardingActivity tour = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.onboarding_viewpager);
        // Three dots mean three pages, and the step button is hidden on the first page.
        assertEquals(3, ((TabLayout) tour.findViewById(R.id.onboarding_dots)).getTabCount());
        assertEquals(View.GONE, page(tour, R.string.onboarding_slide_1_msg).findViewById(R.id.onboarding_step_btn).getVisibility());

        // Jumps to the last page without animation and idles so its view exists. The page helper
        // finds it by message text because the pager holds several page fragments at once.
        pager.setCurrentItem(2, false);
        TestSupport.idle(200);
        View done = page(tour, R.string.onboarding_slide_3_msg).findViewById(R.id.onboarding_step_btn);
        assertEquals(View.VISIBLE, done.getVisibility());
        // The button starts Main, and the tour itself is expected to stay unfinished.
        done.performClick();
        assertStarted(MainActivity.class, tour);
        assertFalse(tour.isFinishing());
    }

    @Test
    public void formsShowTheUserValidatorMessages() {
        // ab and abcd fail the 3- and 5-character minimums. The expected messages are the
        // validator's own literal text, not string resources.
        LoginActivity login = submitLogin("ab", "abcd");
        assertEquals("at least 3 characters", error(login, R.id.input_username));
        assertEquals("at least 5 characters", error(login, R.id.input_password));
        assertEquals(login.getString(R.string.login_validation_err), ShadowToast.getTextOfLatestToast());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.input_username, "a_b");
        type(signup, R.id.input_email, "not-an-email");
        // a_b breaks the special-character rule, the address has no @ form, 129 characters exceed
        // the 128 limit and the repeat differs, so all four fields carry errors at once.
        type(signup, R.id.input_password, "p".repeat(129));
        type(signup, R.id.input_password_repeat, "other");
        ((Switch) signup.findViewById(R.id.signup_switch_agree_tos_pp)).setChecked(true);
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals("can not contain special characters", error(signup, R.id.input_username));
        assertEquals("enter a valid email address", error(signup, R.id.input_email));
        assertEquals("less than 128 characters", error(signup, R.id.input_password));
        assertEquals(signup.getString(R.string.password_mismatch), error(signup, R.id.input_password_repeat));
        assertEquals(signup.getString(R.string.registration_validation_err), ShadowToast.getTextOfLatestToast());

        // 31 characters are refused with the 30-character message.
        type(signup, R.id.input_username, "u".repeat(31));
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals("less than 30 characters", error(signup, R.id.input_username));

        // every field valid but the terms not accepted: still refused, nothing sent
        String name = TestSupport.uniqueName("notos");
        type(signup, R.id.input_username, name);
        type(signup, R.id.input_email, name + "@example.com");
        type(signup, R.id.input_password, PW);
        type(signup, R.id.input_password_repeat, PW);
        ((Switch) signup.findViewById(R.id.signup_switch_agree_tos_pp)).setChecked(false);
        // The toast history is cleared so the assertion sees a toast from this click, not the
        // earlier refusal with the same text.
        ShadowToast.reset();
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals(signup.getString(R.string.registration_validation_err), ShadowToast.getTextOfLatestToast());
        // After idling, the screen is still open and a direct login with the name fails, so no
        // account was created.
        TestSupport.idle(2000);
        assertFalse(signup.isFinishing());
        FretservAPI api = FretservAPI.getInstance();
        assertFalse(TestSupport.<LoginResponse>call(cb -> api.loginUser(name, PW, cb)).isSuccessful());
    }

    @Test
    public void serverRefusalsAreShownToTheUser() {
        String name = TestSupport.uniqueName("taken");
        TestSupport.register(name, PW);

        // A wrong password for an existing user shows the error toast, leaves the screen open with
        // the button enabled again and stores no user locally.
        LoginActivity login = submitLogin(name, "wrong-pass");
        TestSupport.waitToast(login.getString(R.string.login_auth_err));
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertNull(User.readUser());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.input_username, name);
        type(signup, R.id.input_email, "other" + name + "@example.com");
        type(signup, R.id.input_password, PW);
        type(signup, R.id.input_password_repeat, PW);
        ((Switch) signup.findViewById(R.id.signup_switch_agree_tos_pp)).setChecked(true);
        signup.findViewById(R.id.btn_signup).performClick();
        TestSupport.waitToast(signup.getString(R.string.registration_err));
        // The server's message for the taken username is put on the username field, next to the
        // generic registration toast.
        assertEquals("A user with that username already exists.", error(signup, R.id.input_username));
        assertFalse(signup.isFinishing());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.reset_password_email_input, "nobody" + name + "@example.com");
        reset.findViewById(R.id.reset_password_btn).performClick();
        TestSupport.waitToast(reset.getString(R.string.reset_password_failed));
        // As with sign-up, the server's reason lands on the email field while the screen stays
        // open.
        assertEquals("There is no account with this e-mail address.", error(reset, R.id.reset_password_email_input));
        assertFalse(reset.isFinishing());
    }

    /**
     * Fills a field with setText; no key events are sent.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The login form, filled in and sent. */
    private static LoginActivity submitLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_username, username);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * The field's error as a String, or null when the field has none.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Closes a screen whose progress dialog shows, lets its delay and any request run out, and sees the dialog gone. */
    private static void closeWhileWaiting(ActivityController<?> screen) throws InterruptedException {
        // The latest dialog is taken to be the screen's progress dialog, and it must be showing
        // before the close.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // After the full pause, stop and destroy sequence, 30 rounds of TestSupport.idle(100) plus
        // a real 50 ms sleep let posted delays and work on other threads come due before the
        // dialog is checked.
        screen.pause().stop().destroy();
        for (int i = 0; i < 30; i++) {
            TestSupport.idle(100);
            Thread.sleep(50);
        }
        assertFalse(progress.isShowing());
    }

    private static Intent assertStarted(Class<? extends Activity> expected, Activity from) {
        // Consumes the next started intent. When there is none, null is compared with the expected
        // class name, so the failure message still names what was expected.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** The onboarding page now showing the given message. */
    private static View page(OnboardingActivity tour, int messageId) {
        // Goes through every fragment of the tour, skipping those without a view, and throws when
        // no page shows the message.
        for (Fragment f : tour.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            if (v != null && tour.getString(messageId).equals(TestSupport.text(v, R.id.onboarding_step_msg))) return v;
        }
        throw new AssertionError("no page shows " + tour.getString(messageId));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> mailingList() throws Exception {
        // Field.get on the static field returns the map itself, so reads made later see entries
        // added after this call. The cast is unchecked, hence the suppression.
        Field f = FretServ.class.getDeclaredField("mailingList");
        f.setAccessible(true);
        return (Map<String, Boolean>) f.get(null);
    }
}
