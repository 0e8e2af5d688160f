package com.brivovio.BrivovioAndroid.navbars;

/**
 * A row of the navigation drawer: title, subtitle, icon drawable and the count its badge shows.
 */
public class NavItem {

    public String mTitle;
    public String mSubtitle;
    public int mIcon;
    public int numForBadge;

    public NavItem(String title, String subtitle, int icon) {
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon;
    }
}
