package com.brivovio.BrivovioAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brivovio.BrivovioAndroid.billing.IAPManager;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;
import com.brivovio.BrivovioAndroid.responses.LoginResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import fretserv.FretServ;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared test helpers: the server stand-in, users made through the app's own FretservAPI, and waits
 * that let the main looper (and Robolectric's clock) run until something has happened.
 */
public final class TestSupport {

    private static final AtomicInteger counter = new AtomicInteger();
    static final List<ActivityController<?>> launched = new ArrayList<>();
    static final byte[] MP3 = new byte[4000];

    static {
        FretServ.start();
        MP3[0] = (byte) 0xFF;
        MP3[1] = (byte) 0xFB;
        MP3[3999] = 7;
    }

    private TestSupport() {
    }

    /**
     * What a new process starts with: Robolectric keeps the app's static singletons between tests, while
     * the Application and its preferences are new, so the singletons that hold them are dropped.
     */
    public static void newProcess() {
        launched.clear();
        // and a Play account that has bought nothing, on which billing answers unpaid
        BillingClient.setBillingFlowHandler(null);
        BillingClient.clearPurchases();
        for (Class<?> c : new Class<?>[]{SharedPreferencesManager.class, IAPManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** A username no other test has used in this JVM. */
    public static String uniqueName(String prefix) {
        return prefix + counter.incrementAndGet() + (System.nanoTime() % 100000);
    }

    /** Runs the main looper, advancing the clock in small steps, until the condition holds (15 s real time at most). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper run for the given time of Robolectric's clock. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Makes one call of the app's FretservAPI and waits for its response. */
    public static <T> Response<T> call(Consumer<Callback<T>> request) {
        AtomicReference<Response<T>> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                result.set(response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                failure.set(t);
            }
        });
        waitUntil("a server response", () -> result.get() != null || failure.get() != null);
        if (failure.get() != null) throw new AssertionError(failure.get());
        return result.get();
    }

    /** Registers a new account on the server stand-in; returns its token. */
    public static String register(String username, String password) {
        FretservAPI api = FretservAPI.getInstance();
        return call((Callback<com.brivovio.BrivovioAndroid.responses.RegistrationResponse> cb) ->
                api.registerUser(username, username + "@example.com", password, cb)).body().key;
    }

    /** Logs in as LoginActivity does and returns the stored User (as LoginActivity builds it). */
    public static User logIn(String username, String password) {
        FretservAPI api = FretservAPI.getInstance();
        String token = call((Callback<LoginResponse> cb) -> api.loginUser(username, password, cb)).body().key;
        UserDetailsResponse details = call((Callback<UserDetailsResponse> cb) -> api.getUserDetails(token, cb)).body();
        User user = new User(details.username, details.email, password, token, details.subscriber,
                details.getSubscription(), details.used_trial, details.num_notifications,
                Utilities.dateFromISO8601String(details.notifications_checked_date),
                details.avatar.avatar_small, details.avatar.avatar_medium, details.avatar.avatar_large);
        user.storeUser();
        return user;
    }

    /** A new account, registered and logged in; it is the app's current user. */
    public static User newUser(String prefix) {
        String username = uniqueName(prefix);
        register(username, "secret123");
        return logIn(username, "secret123");
    }

    /** Makes u the app's current user, as a stored login does. */
    static User as(User u) {
        u.storeUser();
        return u;
    }

    static FretservAPI api() {
        return FretservAPI.getInstance();
    }

    static <T> T ok(Response<T> r) {
        assertTrue("HTTP " + r.code(), r.isSuccessful());
        return r.body();
    }

    static UserDetailsResponse serverUser(User u) {
        return ok(call((Callback<UserDetailsResponse> cb) -> api().getUserDetails(u.getAuthToken(), cb)));
    }

    // ---- subscriptions

    /** The purchase Play billing reports for the product. */
    static String purchase(String sku, String token) {
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"com.brivovio.BrivovioAndroid\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseToken\":\"" + token + "\"}";
    }

    /** A subscriber made by the server's own grant path (validatereceipt/android/), logged in. */
    static User subscriber(String prefix) {
        User u = newUser(prefix);
        assertTrue(ok(call((Callback<UserDetailsResponse> cb) ->
                api().validateReceipt(u.getAuthToken(), purchase("subm1_0", "tok-" + u.getUsername()), "sig", cb))).subscriber);
        User subscriber = logIn(u.getUsername(), "secret123");
        assertTrue(subscriber.isSubscriber());
        return subscriber;
    }

    /** The Storefront that a gate (or the drawer) opened, once its prices are shown. */
    static StorefrontActivity openStorefront(Intent storefront) {
        assertEquals(StorefrontActivity.class.getName(), storefront.getComponent().getClassName());
        IAPManager.getInstance(); // LoginActivity connects billing at login
        idle(100);
        StorefrontActivity store = Robolectric.buildActivity(StorefrontActivity.class, storefront).setup().get();
        waitUntil("the store's prices", () -> store.findViewById(R.id.storefront_container).getVisibility() == View.VISIBLE);
        return store;
    }

    /** Subscribes to the chosen plan with Play billing answering as a user who pays. */
    static StorefrontActivity pay(StorefrontActivity store) {
        BillingClient.setBillingFlowHandler((activity, params) -> new Purchase(purchase(params.getSku(), "tok-" + params.getAccountId()), "sig"));
        ShadowToast.reset();
        store.findViewById(R.id.storefront_btn_subscribe).performClick();
        waitToast(str(R.string.subscribe_success));
        BillingClient.setBillingFlowHandler(null);
        return store;
    }

    /** The one way a test user becomes a subscriber through the app: the preselected plan (mobile, yearly), paid. */
    static StorefrontActivity buyThroughStorefront(Intent storefront) {
        return pay(openStorefront(storefront));
    }

    // ---- transcriptions

    static File mp3File() throws Exception {
        File mp3 = new File(app().getCacheDir(), UUID.randomUUID() + ".mp3");
        Files.write(mp3.toPath(), MP3);
        return mp3;
    }

    /** Uploads a small MP3 as the given user through FretservAPI.transcribeInstrument; returns the server copy. */
    static InstrumentTranscription upload(User user, String title, String instrument, String setting, String genre, boolean isPublic, Integer parent) throws Exception {
        InstrumentTranscription it = new InstrumentTranscription(InstrumentTranscription.Status.awaitingTranscription,
                title, "Band " + title, instrument, setting, genre, parent);
        it.isPublic = isPublic;
        it.keySig = "D";
        it.quantizationLevel = 8;
        it.localRecordingPath = mp3File().getPath();
        return ok(call((Callback<InstrumentTranscriptionResponse> cb) -> api().transcribeInstrument(user.getAuthToken(), it, cb))).toInstrumentTranscription();
    }

    /** A public transcription of the owner, uploaded and finished by the server. */
    static InstrumentTranscription published(User owner, String title) throws Exception {
        return finished(owner, upload(owner, title, "piano", "grand", "Rock", true, null).instrumentTranscriptionID);
    }

    static InstrumentTranscriptionResponse serverItem(User viewer, int id) {
        return ok(call((Callback<InstrumentTranscriptionResponse> cb) -> api().getInstrumentTranscriptionDetails(viewer.getAuthToken(), id, cb)));
    }

    /** The transcription as the viewer reads it from the server. */
    static InstrumentTranscription fetch(User viewer, int id) {
        return serverItem(viewer, id).toInstrumentTranscription();
    }

    /** Waits (real time) until the server stand-in has finished the transcription. */
    static InstrumentTranscription finished(User viewer, int id) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            InstrumentTranscription it = fetch(viewer, id);
            if (it.status == InstrumentTranscription.Status.transcribed) return it;
            Thread.sleep(200);
        }
        throw new AssertionError("not transcribed: " + id);
    }

    // ---- screens

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String str(int id) {
        return app().getString(id);
    }

    static <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        launched.add(c);
        return c.get();
    }

    /** Pauses, stops and destroys what this test launched. */
    static void closeAll() {
        for (ActivityController<?> c : launched) c.pause().stop().destroy();
        launched.clear();
    }

    static <A extends Activity> A open(Class<A> screen, InstrumentTranscription it) {
        return launch(screen, new Intent(app(), screen).putExtra("instrumentTranscription", it));
    }

    static InstrumentTranscriptionDetailActivity detail(InstrumentTranscription it) {
        return open(InstrumentTranscriptionDetailActivity.class, it);
    }

    /** Row i of the list, laid out. */
    static View row(ListView list, int i) {
        waitUntil("row " + i, () -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        shadowOf(list).populateItems();
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static void waitToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    /** The time the microphone was last read by the app. */
    public static volatile long lastMicrophoneRead;

    /**
     * Permissions granted, storage mounted and a built-in microphone to which a player holds a 440 Hz tone,
     * delivered at about real speed.
     */
    public static void plugInMicrophone() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        // AudioDeviceInfoBuilder leaves the port's rates, masks and formats null; a device reports arrays
        Object port = ReflectionHelpers.getField(mic, "mPort");
        ReflectionHelpers.setField(port, "mSamplingRates", new int[]{44100});
        ReflectionHelpers.setField(port, "mChannelMasks", new int[]{AudioFormat.CHANNEL_IN_MONO});
        ReflectionHelpers.setField(port, "mFormats", new int[]{AudioFormat.ENCODING_PCM_FLOAT});
        shadowOf(audio).setInputDevices(Collections.singletonList(mic));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) data[offset + i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                lastMicrophoneRead = System.currentTimeMillis();
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
