package com.brivovio.BrivovioAndroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivovio.BrivovioAndroid.billing.IAPManager;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.LoginResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;

import java.time.Duration;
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

    static {
        FretServ.start();
    }

    private TestSupport() {
    }

    /**
     * What a new process starts with: Robolectric keeps the app's static singletons between tests, while
     * the Application and its preferences are new, so the singletons that hold them are dropped.
     */
    public static void newProcess() {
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
}
