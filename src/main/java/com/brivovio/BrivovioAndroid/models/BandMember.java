/*
 * Plain holder for one band member's username, avatar link and status, where the status is meant
 * to be one of the three string constants.
 */
package com.brivovio.BrivovioAndroid.models;

public class BandMember {

    public static String STATUS_ADMIN = "Admin";
    public static String STATUS_MEMBER = "Member";
    public static String STATUS_PENDING = "Pending";

    public String username;
    public String avatarlink;
    public String status;

    public BandMember(String username, String avatarlink, String status) {
        this.username = username;
        this.avatarlink = avatarlink;
        this.status = status;
    }

}
