/*
 * Supplies the navigation drawer's rows from a list of NavItem objects. It inflates the
 * drawer_item layout only when the ListView passes no recycled row, then fills the title,
 * subtitle, icon and badge from the item at that position.
 */
package com.brivovio.BrivovioAndroid.navbars;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.R;

import java.util.ArrayList;

/**
 * An Adapter for the ListView in the navigation drawer
 */
public class DrawerListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Stored as given, so later changes the caller makes to this list change what getCount and
     * getView report.
     */
    ArrayList<NavItem> mNavItems;
    /**
     * Looked up once from the application singleton and applied to every subtitle in getView.
     */
    Typeface secondaryFont;

    public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
        mContext = context;
        mNavItems = navItems;
        secondaryFont = BrivovioApplication.getInstance().getSecondaryFont();
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row of this same layout, so inflation happens only
        // for the first rows; every field below is refilled on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_item, null);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        TextView subtitleView = (TextView) convertView.findViewById(R.id.subTitle);
        subtitleView.setTypeface(secondaryFont);
        ImageView iconView = (ImageView) convertView
                .findViewById(R.id.icon);
        TextView itemBadge = (TextView) convertView.findViewById(R.id.itemBadge);

        NavItem curItem = mNavItems.get(position);
        titleView.setText(curItem.mTitle);
        subtitleView.setText(curItem.mSubtitle);
        iconView.setImageResource(curItem.mIcon);
        // Zero or negative counts hide the badge; INVISIBLE keeps its space, so titles stay
        // aligned.
        itemBadge.setVisibility(curItem.numForBadge > 0 ? View.VISIBLE : View.INVISIBLE);
        // Counts above 99 are capped, e.g. 150 shows "99+" while 42 shows "42"; the text is set
        // even when the badge is hidden.
        itemBadge.setText(curItem.numForBadge > 99 ? "99+" : String.valueOf(curItem.numForBadge));

        return convertView;
    }
}
