/*
 * Hosts the main screen, where a bottom navigation bar switches the main_frame container between
 * three list fragments: own transcriptions, community transcriptions and bands. In online mode,
 * onCreate asks the server for bands with pending membership so it can badge the bands tab. It
 * then registers the navigation listener and picks the starting tab from the intent extra, else
 * from saved state, else transcriptions. Selecting that tab drives the listener into
 * getOrCreateFragmentAndShow and then replaceFragment. In offline mode the bar is hidden and only
 * the transcriptions fragment is shown; mSelectedItem is kept across rotation, and currentFragment
 * receives forwarded activity results.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.Paginator;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandListResponse;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends StandardSettingsActivity {
    /**
     * Intent extra key that another activity sets to one of the three tag constants below to open
     * this screen on that tab; it takes priority over the tab saved in the instance state.
     */
    public static final String FRAGMENT_EXTRA = "fragment";
    public static final String BANDS_FRAGMENT_TAG = "BandsFragment";
    public static final String COMMUNITY_FRAGMENT_TAG = "CommunityFragment";
    public static final String TRANSCRIPTIONS_FRAGMENT_TAG = "MyTranscriptionsFragment";
    private static final String SELECTED_ITEM = "arg_selected_item";
    /**
     * Set only once the pending-bands request returns a positive count and stays null otherwise,
     * which is why getOrCreateFragmentAndShow checks it before hiding it.
     */
    TextView bandNotificationsBadge = null;
    private BottomNavigationView navigation;
    /**
     * Fragment last committed by replaceFragment; it lets a repeat commit of the same fragment be
     * skipped and is the target for forwarded activity results.
     */
    private Fragment currentFragment;
    /**
     * Tag of the selected tab; it starts at transcriptions and is written to the saved state
     * bundle under SELECTED_ITEM.
     */
    private String mSelectedItem = TRANSCRIPTIONS_FRAGMENT_TAG;

    /**
     * Maps each fragment tag to the action bar title shown when that fragment is committed.
     */
    private Map<String, String> fragmentTagToTitle;

    @Override
    public int getLayoutResourceId() { return R.layout.activity_main; }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigation = findViewById(R.id.navigation);
        BottomNavigationItemView bandNavItemView = navigation.findViewById(R.id.navigation_bands);

        fragmentTagToTitle = new HashMap<String, String>();
        fragmentTagToTitle.put(TRANSCRIPTIONS_FRAGMENT_TAG, getString(R.string.instrument_transcription_view_title));
        fragmentTagToTitle.put(BANDS_FRAGMENT_TAG, getString(R.string.bands_list_title));
        fragmentTagToTitle.put(COMMUNITY_FRAGMENT_TAG, getString(R.string.community_view_title));

        // Everything that needs the server or the navigation bar sits inside this branch; the
        // offline branch below shows only the transcriptions list.
        if (!(BrivovioApplication.getInstance().isOfflineMode())) {
            // Get the number of pending bands the user has so that we can badge the icon.
            User user = BrivovioApplication.getInstance().getUser_2();
            ArrayList<String> statuses = new ArrayList<String>();
            statuses.add(BandMember.STATUS_PENDING);
            // Requests the user's bands with pending status, one page of MAX_PAGE_SIZE from the
            // default page; only the count is used, so a user with 3 pending bands sees a badge
            // reading 3 on the bands tab.
            FretservAPI.getInstance().getBandsWithStatus(user.getAuthToken(), user.getUsername(), statuses, FretservAPI.MAX_PAGE_SIZE, Paginator.DEFAULT_PAGE,
                    new Callback<BandListResponse>() {
                        @Override
                        public void onResponse(Call<BandListResponse> call, Response<BandListResponse> response) {
                            if (response.isSuccessful()) {
                                if (response.body().count > 0) {
                                    // The badge is inflated against navigation only for its layout
                                    // params, with attachToRoot false, and is then added to the
                                    // bands item view so it sits on that icon.
                                    View badge = LayoutInflater.from(MainActivity.this)
                                            .inflate(R.layout.view_badge, navigation, false);
                                    bandNavItemView.addView(badge);
                                    bandNotificationsBadge = badge.findViewById(R.id.itemBadge);
                                    bandNotificationsBadge.setText(String.valueOf(response.body().count));
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BandListResponse> call, Throwable t) {

                        }
                    });

            // Registered before setSelectedItemId below, because selecting an item fires this
            // listener, and that is what shows the first fragment.
            navigation.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                            // Unknown item ids fall back to the transcriptions tab.
                            switch (item.getItemId()) {
                                case R.id.navigation_my_transcriptions:
                                    mSelectedItem = TRANSCRIPTIONS_FRAGMENT_TAG;
                                    break;
                                case R.id.navigation_community_transcriptions:
                                    mSelectedItem = COMMUNITY_FRAGMENT_TAG;
                                    break;
                                case R.id.navigation_bands:
                                    mSelectedItem = BANDS_FRAGMENT_TAG;
                                    break;
                                default:
                                    mSelectedItem = TRANSCRIPTIONS_FRAGMENT_TAG;
                            }

                            getOrCreateFragmentAndShow(mSelectedItem);
                            return true;
                        }
                    });

            // Determine what was clicked before rotation (or default if not);
            if (getIntent().getStringExtra(FRAGMENT_EXTRA) != null) {
                // If we came from another activity call then use fragment specified in intent.
                mSelectedItem = getIntent().getStringExtra(FRAGMENT_EXTRA);
            }
            else if (savedInstanceState != null) {
                // Otherwise if we're rotating we'll find the last selected item in the bundle.
                mSelectedItem = savedInstanceState.getString(SELECTED_ITEM, TRANSCRIPTIONS_FRAGMENT_TAG);
            }

            // Translates the chosen tag back to its menu item id; any tag other than bands or
            // community, including an unrecognised extra, lands on the transcriptions item.
            Integer navigationItemId = R.id.navigation_my_transcriptions;
            if (mSelectedItem.equals(BANDS_FRAGMENT_TAG)) {
                navigationItemId = R.id.navigation_bands;
            }
            else if (mSelectedItem.equals(COMMUNITY_FRAGMENT_TAG)) {
                navigationItemId = R.id.navigation_community_transcriptions;
            }

            navigation.setSelectedItemId(navigationItemId);
        }
        else {
            // Otherwise NAVIGATION VIEW should be removed and INSTRUMENT TRANSCRIPTIONS appear
            navigation.setVisibility(View.GONE);
            // Offline, any tab named by the intent or saved state is ignored, and mSelectedItem
            // keeps its default.
            getOrCreateFragmentAndShow(TRANSCRIPTIONS_FRAGMENT_TAG);
        }

    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background rather than finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the currently selected fragment.
        outState.putString(SELECTED_ITEM, mSelectedItem);

        super.onSaveInstanceState(outState);
    }


    /**
     * Retrieves or creates the Fragment with the given tag and shows it in the main_frame container.
     *
     * @param tag fragment tag to find or create and replace
     * @return the shown fragment
     */
    private Fragment getOrCreateFragmentAndShow(String tag) {
        // Looks for a fragment already attached under this tag and creates one only when none is
        // found, so reselecting the current tab reuses the instance and replaceFragment then does
        // nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if(fragment == null) {
            switch (tag){
                case TRANSCRIPTIONS_FRAGMENT_TAG:
                    fragment = InstrumentTranscriptionListFragment.newInstance();
                    break;
                case BANDS_FRAGMENT_TAG:
                    // The pending-bands badge is hidden whenever a new bands fragment has to be
                    // created.
                    if (bandNotificationsBadge != null) {
                        bandNotificationsBadge.setVisibility(View.GONE);
                    }

                    fragment = BandsListFragment.newInstance();
                    break;
                case COMMUNITY_FRAGMENT_TAG:
                    fragment = CommunityTranscriptionListFragment.newInstance();
                    break;
                default:
                    break;
            }
        }

        // now replace the current or add the newly created fragment with the given tag
        replaceFragment(fragment, tag);

        return fragment;
    }

    private void replaceFragment(@NonNull Fragment fragment, @NonNull String tag) {
        // Comparing against currentFragment stops a repeat selection from committing the same
        // transaction again, resetting the title or reopening the rating dialog.
        if (!fragment.equals(currentFragment)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_frame, fragment, tag)
                    .commit();
            currentFragment = fragment;
            // Set the activity title based on the given tag
            updateActivityTitle(fragmentTagToTitle.get(tag));
            // prompt for rating if this is community
            if (tag.equals(COMMUNITY_FRAGMENT_TAG)) {
                // The Handler is built inside runOnUiThread so it binds to the main thread's
                // looper; the rating dialog then appears 1500 ms after the community list is
                // committed.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A screen left in the meantime gets no dialog.
                                if (isFinishing() || isDestroyed()) return;
                                AppRateDialog rateDialog = new AppRateDialog(MainActivity.this);
                                rateDialog.show();
                            }
                        }, 1500);
                    }
                });
            }
        }
    }

    /**
     * Does nothing when the theme provides no action bar.
     */
    private void updateActivityTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the fragment shown now before the default handling, so a fragment that
        // started another activity for a result receives it here.
        currentFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
