/*
 * Serves as an abstract base for settings screens: subclasses supply the layout, and when the app
 * is not in offline mode onCreate fills a navigation drawer with nine items whose list positions
 * drive the click switch. The drawer toggle shows the user's notification count as a badge, set in
 * onPostCreate and whenever the drawer closes, and hidden when it opens; onResume reloads the
 * drawer avatar. In offline mode none of the drawer fields are set, which is why every lifecycle
 * method checks offline mode first and onOptionsItemSelected checks the toggle for null.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.brivovio.BrivovioAndroid.navbars.BadgeDrawerToggle;
import com.brivovio.BrivovioAndroid.navbars.DrawerListAdapter;
import com.brivovio.BrivovioAndroid.navbars.NavItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Base class for settings activities
 */
public abstract class StandardSettingsActivity extends AppCompatActivity {

    /**
     * Drawer fields stay null in offline mode.
     */
    private DrawerLayout mDrawerLayout;
    private BadgeDrawerToggle mDrawerToggle;

    ListView mDrawerList;
    RelativeLayout mDrawerPane;
    /**
     * Order of insertion matters: the click handler maps positions 0 to 8 to screens by this
     * order.
     */
    ArrayList<NavItem> mNavItems = new ArrayList<>();
    DrawerListAdapter adapter;

    /**
     * Filled with the medium avatar image on every resume.
     */
    CircleImageView hamburgerAvatar;

    /**
     * Kept so its badge count can be updated in updateNumNotifications.
     */
    NavItem notificationsNavItem;

    /**
     * The returned layout must contain the drawer, list, pane, avatar, username and profile box
     * views looked up in onCreate when online.
     */
    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());

        BrivovioApplication application = BrivovioApplication.getInstance();

        if (!application.isOfflineMode()) {
            // Get the fonts for our textviews
            final Typeface secondaryFont = application.getSecondaryFont();

            // Captured for the click handler, so position 0 checks isSubscriber on this User
            // object when tapped.
            final User user = application.getUser_2();

            // Setup the drawer
            hamburgerAvatar = (CircleImageView) findViewById(R.id.settings_drawer_avatar);

            TextView txt = (TextView) findViewById(R.id.settings_drawer_username);
            txt.setText(application.getUser_2().getUsername());

            txt = (TextView) findViewById(R.id.settings_drawer_username_subtext);
            txt.setTypeface(secondaryFont);

            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_record),
                    getResources().getString(R.string.settings_drawer_record_subtext),
                    R.drawable.microphone));

            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_transcriptions),
                    getResources().getString(R.string.settings_drawer_transcriptions_subtext),
                    R.drawable.catalog_dark));
            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_storefront),
                    getResources().getString(R.string.settings_drawer_storefront_subtext),
                    R.drawable.shop));
            // Held in a field as well as added to the list so its badge can be changed later.
            notificationsNavItem = new NavItem(getResources().getString(R.string.settings_drawer_notifications),
                    getResources().getString(R.string.settings_drawer_notifications_subtext),
                    R.drawable.googlealerts);
            mNavItems.add(notificationsNavItem);
            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_settings),
                    getResources().getString(R.string.settings_drawer_settings_subtext),
                    R.drawable.gear));
            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_about),
                    getResources().getString(R.string.settings_drawer_about_subtext),
                    R.drawable.user));
            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_contactus),
                    getResources().getString(R.string.settings_drawer_contactus_subtext),
                    R.drawable.feedback));
            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_privacy_policy),
                    getResources().getString(R.string.settings_drawer_privacy_policy_subtext),
                    R.drawable.about_dark));
            mNavItems.add(new NavItem(getResources().getString(R.string.settings_drawer_terms),
                    getResources().getString(R.string.settings_drawer_terms_subtext),
                    R.drawable.about_dark));

            // Setup the action bar to have the hamburger icon
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mDrawerLayout = findViewById(R.id.settings_drawer_layout);
            mDrawerPane = findViewById(R.id.settings_drawer_pane);
            mDrawerList = findViewById(R.id.navList);


            adapter = new DrawerListAdapter(this, mNavItems);
            mDrawerList.setAdapter(adapter);

            // Overrides the drawer callbacks to refresh the options menu and manage the
            // notification badge.
            mDrawerToggle = new BadgeDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                    // Update notification count
                    updateNumNotifications();
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                    // Reset notification badge count
                    setBadgeEnabled(false);
                }
            };

            mDrawerLayout.setDrawerListener(mDrawerToggle);

            mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Marks the tapped row as checked in the list before navigating.
                    mDrawerList.setItemChecked(position, true);

                    Intent intent = null;

                    // Position 0 sends subscribers to microphone setup and others to the
                    // storefront; position 6 opens the feedback dialog and leaves intent null, so
                    // no activity is started for it.
                    switch(position) {
                        case 0:
                            if (user.isSubscriber()) {
                                intent = new Intent(StandardSettingsActivity.this, MicrophoneSetupActivity.class);
                            } else {
                                intent = new Intent(StandardSettingsActivity.this, StorefrontActivity.class);
                            }
                            break;
                        case 1:
                            intent = new Intent(StandardSettingsActivity.this, MainActivity.class);
                            break;
                        case 2:
                            intent = new Intent(StandardSettingsActivity.this, StorefrontActivity.class);
                            break;
                        case 3:
                            intent = new Intent(StandardSettingsActivity.this, NotificationListActivity.class);
                            break;
                        case 4:
                            intent = new Intent(StandardSettingsActivity.this, SettingsActivity.class);
                            break;
                        case 5:
                            intent = new Intent(StandardSettingsActivity.this, AboutActivity.class);
                            break;
                        case 6:
                            sendFeedbackEmail();
                            break;
                        case 7:
                            intent = new Intent(StandardSettingsActivity.this, PrivacyActivity.class);
                            break;
                        case 8:
                            intent = new Intent(StandardSettingsActivity.this, TermsActivity.class);
                            break;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    // Close the drawer
                    mDrawerLayout.closeDrawer(mDrawerPane);
                }
            });

            /*
             * Setup the listener for the hamburger profile 'box'
             */
            RelativeLayout profileBox = (RelativeLayout) findViewById(R.id.profileBox);
            profileBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(StandardSettingsActivity.this, ViewProfileActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!BrivovioApplication.getInstance().isOfflineMode()) {
            /*
             * Refresh the hamburger avatar
             */
            User user = BrivovioApplication.getInstance().getUser_2();

            // A new manager is made on each resume and loads without cache, so the drawer shows
            // the image at the current link, e.g. after returning from the profile screen.
            UserAvatarManager avatarMgr = new UserAvatarManager(this, hamburgerAvatar);
            avatarMgr.loadAvatarWithoutCache(user.getAvatarMediumImageLink());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false in offline mode keeps the menu from being displayed.
        if (!BrivovioApplication.getInstance().isOfflineMode()) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        } else {
            super.onCreateOptionsMenu(menu);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the hamburger icon; it is null in offline mode, so the item
        // falls through to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds nothing to the default; invalidateOptionsMenu in the drawer callbacks leads here.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!BrivovioApplication.getInstance().isOfflineMode()) {
            // syncState runs after onCreate has finished and state has been restored, so the
            // hamburger icon matches whether the drawer is open.
            mDrawerToggle.syncState();

            updateNumNotifications();
        }
    }

    /**
     * Reads the count from the stored user, puts the same number on the toggle's badge and the
     * notifications row, then notifies the adapter so the rows redraw.
     */
    private void updateNumNotifications() {
        final User user = BrivovioApplication.getInstance().getUser_2();
        mDrawerToggle.setBadge(user.getNumNotifications());
        notificationsNavItem.numForBadge = user.getNumNotifications();
        adapter.notifyDataSetChanged();
    }

    /**
     * The feedback dialog replaces an activity launch for the contact item.
     */
    private void sendFeedbackEmail() {
        FeedbackDialog fbDialog = new FeedbackDialog(StandardSettingsActivity.this);
        fbDialog.show();
    }

}
