/*
 * Holds a band's profile strings, a user status and avatar links in small, medium and large sizes,
 * and is Serializable so the whole object can be passed along. Two Band objects are equal only
 * when their bandID values match, and hashCode follows that same field.
 */
package com.brivovio.BrivovioAndroid.models;

import java.io.Serializable;
import java.util.Objects;

public class Band implements Serializable {

    public static final String SERIALIZE_KEY = "band";

    /**
     * Bounds on a band name's length in characters, from 1 to 128.
     */
    public static final int MIN_BANDNAME_LENGTH = 1;
    public static final int MAX_BANDNAME_LENGTH = 128;

    /**
     * Null for bands built with the constructor that takes no ID.
     */
    public Integer bandID;
    public String name;
    public String genre;
    public String shortDesc;
    public String longDesc;
    public String location;
    public String contact;
    public String pages;
    public String userStatus;
    public String avatarSmallImageLink;
    public String avatarMediumImageLink;
    public String avatarLargeImageLink;

    /**
     * The argument order differs from the field order: pages, contact and location come before
     * longDesc, so check positions when calling.
     */
    public Band(Integer bandID, String name, String genre, String shortDesc, String pages, String contact, String location, String longDesc, String userStatus, String avatarSmallImageLink, String avatarMediumImageLink, String avatarLargeImageLink) {
        this.bandID = bandID;
        this.name = name;
        this.genre = genre;
        this.shortDesc = shortDesc;
        this.pages = pages;
        this.contact = contact;
        this.location = location;
        this.longDesc = longDesc;
        this.userStatus = userStatus;
        this.avatarSmallImageLink = avatarSmallImageLink;
        this.avatarMediumImageLink = avatarMediumImageLink;
        this.avatarLargeImageLink = avatarLargeImageLink;
    }

    /**
     * Builds a band with a null bandID. Every such band equals every other one, since
     * Objects.equals(null, null) is true, and they all share one hash.
     */
    public Band(String name, String genre, String shortDesc, String pages, String contact, String location, String longDesc, String userStatus, String avatarSmallImageLink, String avatarMediumImageLink, String avatarLargeImageLink) {
        this(null , name, genre, shortDesc, pages, contact, location, longDesc, userStatus, avatarSmallImageLink, avatarMediumImageLink, avatarLargeImageLink);
    }

    @Override
    public String toString() {
        // Returns the raw name, so this is null when no name was given.
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Band))
            return false;

        final Band that = (Band) o;
        // Compares only the IDs, so two bands with different names but the same bandID are equal.
        return Objects.equals(this.bandID, that.bandID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bandID);
    }

}
