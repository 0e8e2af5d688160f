/*
 * Holds one account's profile, credentials, subscription and notification state, and turns it into
 * a Base64 string and back with Java serialization. storeUser writes the object through
 * SharedPreferencesManager and makes it the application's current user, while readUser reads it
 * back from preferences only. isSubscriber gates both subscriptionType and subscriptionOrigin, so
 * a lapsed subscription yields null from each. The static validators return a short error message,
 * or null when the input passes.
 */
package com.brivovio.BrivovioAndroid.models;

import android.util.Base64;
import android.util.Patterns;

import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.Utilities;
import com.brivovio.BrivovioAndroid.billing.BillingConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {
    private String username;
    private String email;
    /**
     * Password and authToken are ordinary fields, so both are part of the serialize output.
     */
    private String password;
    private String authToken;
    /**
     * Only a stored flag; isSubscriber also requires an unexpired subscription before it reports
     * true.
     */
    private Boolean subscriber;
    private Subscription subscription;
    private Boolean usedTrial;
    private Integer numNotifications;
    private Date notificationsCheckedDate;

    private String avatarSmallImageLink;
    private String avatarMediumImageLink;
    private String avatarLargeImageLink;

    /**
     * Bounds are inclusive: usernames of 3 to 30 characters and passwords of 5 to 128 characters
     * pass the length checks below.
     */
    private static final int MIN_USERNAME_LENGTH = 3, MAX_USERNAME_LENGTH = 30;
    private static final int MIN_PASSWORD_LENGTH = 5, MAX_PASSWORD_LENGTH = 128;

    public User(String username, String email, String password, String authToken,
                Boolean subscriber, Subscription subscription, Boolean usedTrial,
                Integer numNotifications, Date notificationsCheckedDate, String avatarSmallImageLink,
                String avatarMediumImageLink, String avatarLargeImageLink) {
        this.username = username;
        this.email = email;
        this.password = password;
        this.authToken = authToken;
        this.subscriber = subscriber;
        this.subscription = subscription;
        this.usedTrial = usedTrial;
        this.numNotifications = numNotifications;
        this.notificationsCheckedDate = notificationsCheckedDate;
        this.avatarSmallImageLink = avatarSmallImageLink;
        this.avatarMediumImageLink = avatarMediumImageLink;
        this.avatarLargeImageLink = avatarLargeImageLink;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * True only when the flag is set, a subscription exists and its expirationDate lies strictly
     * after the current time; a subscription that expired a second ago gives false even with
     * subscriber true. Never returns null, and renewalDate plays no part.
     */
    public Boolean isSubscriber() {
        return subscriber != null && subscriber && subscription != null &&
                subscription.expirationDate != null &&
                subscription.expirationDate.after(new Date());
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public Boolean getUsedTrial() {
        return usedTrial;
    }

    public void setSubscriber(Boolean subscriber) {
        this.subscriber = subscriber;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public void setUsedTrial(Boolean usedTrial) {
        this.usedTrial = usedTrial;
    }

    public void setNumNotifications(Integer numNotifications) {
        this.numNotifications = numNotifications;
    }

    public Integer getNumNotifications() {
        return Utilities.intZeroIfNull(numNotifications);
    }

    public void setNotificationsCheckedDate(Date notificationsCheckedDate) {
        this.notificationsCheckedDate = notificationsCheckedDate;
    }

    public Date getNotificationsCheckedDate() {
        return notificationsCheckedDate;
    }

    public String getAvatarSmallImageLink() {
        return avatarSmallImageLink;
    }

    public void setAvatarSmallImageLink(String avatarSmallImageLink) {
        this.avatarSmallImageLink = avatarSmallImageLink;
    }

    public String getAvatarMediumImageLink() {
        return avatarMediumImageLink;
    }

    public void setAvatarMediumImageLink(String avatarMediumImageLink) {
        this.avatarMediumImageLink = avatarMediumImageLink;
    }

    public String getAvatarLargeImageLink() {
        return avatarLargeImageLink;
    }

    public void setAvatarLargeImageLink(String avatarLargeImageLink) {
        this.avatarLargeImageLink = avatarLargeImageLink;
    }

    @Override
    public String toString() {
        return username;
    }

    /**
     * Every field, including password and authToken, goes into the string, encoded with
     * Base64.DEFAULT, the mode deserialize() decodes with. If writing fails, the result is an
     * empty string, not null.
     */
    public String serialize() {
        String data = "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            data = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
        }

        return data;
    }

    /**
     * Reverses serialize with the same Base64.DEFAULT mode. Null or empty input, a stream error or
     * an unknown class all give null, while a stream holding some other type throws
     * ClassCastException at the cast.
     */
    public static User deserialize(String serializedStr) {
        if (serializedStr == null || serializedStr.isEmpty())
            return null;
        try {
            byte[] data = Base64.decode(serializedStr, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream in = new ObjectInputStream(bis);
            return (User) in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks run in order and the first failing one wins: "ab" gets the length message, "abc!"
     * passes length but fails the letters-and-digits pattern, and "abc1" returns null. A null
     * argument throws NullPointerException.
     */
    public static String validateUsername(String username) {
        String errorMessage = null;
        if (username.isEmpty() || username.length() < MIN_USERNAME_LENGTH)
            errorMessage = String.format("at least %d characters", MIN_USERNAME_LENGTH);
        else if (username.length() > MAX_USERNAME_LENGTH)
            errorMessage = String.format("less than %d characters", MAX_USERNAME_LENGTH);
        else if (!username.matches("[A-Za-z0-9]+"))
            errorMessage = "can not contain special characters";

        return errorMessage;
    }

    /**
     * Only length is checked, so any characters are allowed: "1234" fails and "12345" returns
     * null. A null argument throws NullPointerException.
     */
    public static String validatePassword(String password) {
        String errorMessage = null;
        if (password.isEmpty() || password.length() < MIN_PASSWORD_LENGTH)
            errorMessage = String.format("at least %d characters", MIN_PASSWORD_LENGTH);
        else if (password.length() > MAX_PASSWORD_LENGTH)
            errorMessage = String.format("less than %d characters", MAX_PASSWORD_LENGTH);

        return errorMessage;
    }

    public static String validateEmail(String email) {
        String errorMessage = null;
        // String.matches requires the entire string to fit Android's email pattern, not just some
        // part of it.
        if (email.isEmpty() || !email.matches(Patterns.EMAIL_ADDRESS.pattern()))
            errorMessage = "enter a valid email address";

        return errorMessage;
    }

    /**
     * Writes to preferences first, then makes this object the application's current user.
     */
    public void storeUser() {
        BrivovioApplication app = BrivovioApplication.getInstance();
        SharedPreferencesManager.getInstance().put(this);
        app.setUser(this);
    }

    /**
     * Reads only from preferences and does not set the application's current user.
     */
    public static User readUser() {
        return SharedPreferencesManager.getInstance().getUser();
    }

    /**
     * isSubscriber has already ensured sub is non-null before sub.sku is read. Desktop SKUs are
     * tested first, so a sku in both lists gives "web"; an active sku in neither list, or no
     * active subscription, gives null.
     */
    public String subscriptionType() {
        Subscription sub = getSubscription();
        if (isSubscriber()) {
            if (BillingConstants.DESKTOP_SKUS.contains(sub.sku))
                return "web";
            else if (BillingConstants.MOBILE_SKUS.contains(sub.sku))
                return "mobile";
        }
        return null;
    }

    /**
     * Returns "android" only for an active subscriber whose sku appears in the list
     * BillingConstants.getSkuList gives for that same sku; otherwise null.
     */
    public String subscriptionOrigin() {
        Subscription sub = getSubscription();
        if (isSubscriber())
            if (BillingConstants.getSkuList(sub.sku).contains(sub.sku))
                if (BillingConstants.getSkuList(sub.sku).contains(sub.sku))
                    return "android";
        return null;
    }
}
