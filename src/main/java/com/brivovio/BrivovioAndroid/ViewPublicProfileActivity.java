package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.brivovio.BrivovioAndroid.views.ProfileCard;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Activity Controller for viewing the public profile of a target user.
 */
public class ViewPublicProfileActivity extends AppCompatActivity{

    // The tab state maintained by the TabLayout
    private Integer selectedItem = SONGS_TAB_POSITION;

    // Tabs
    private TabLayout tabs;

    // Keep track of the current list fragment loaded inside the frame
    private Fragment currentFragment;

    // UI
    private ImageButton inviteBtn;
    private ProfileCard profileCard;

    // class state variables
    private String avatar;
    private String username;

    /**
     * Tab positions run from 0 to NUM_TABS - 1, and each position needs a case in
     * getOrCreateFragmentAndShow.
     */
    public static final int SONGS_TAB_POSITION  = 0;
    public static final int NUM_TABS            = 1;

    /**
     * View creation method
     *
     * This method constructs the view from the intent bundle. This includes
     * gathering the intent username and avatar and loading the avatar.
     *
     * This method sets up the tabs and shows the fragment of the selected tab.
     *
     * Intent Args:
     *      user    String      The username of the user profile
     *      avatar  String      The avatar link to load for the user
     *
     * @param savedInstanceState Previous instance data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_public_profile);

        // Read the intent extras
        Intent intent = getIntent();
        // The "user" extra is required: if it is missing, username is null and the equals check
        // below throws.
        this.username = intent.getStringExtra("user");
        this.avatar = intent.getStringExtra("avatar");

        // Set the title to the username of the profile
        setTitle(this.username);

        // Get ref to the profile card
        this.profileCard = findViewById(R.id.band_band_card);

        // Get ref the avatar image view
        CircleImageView imgAvatar = (CircleImageView)findViewById(R.id.list_item_public_profile_avatar);
        this.inviteBtn = findViewById(R.id.profile_invite_band_btn);

        // Username
        TextView txtUsername = (TextView)findViewById(R.id.list_item_profile_name);
        txtUsername.setText(this.username);

        // Hide the invite button if we're viewing our own profile
        if (this.username.equals(BrivovioApplication.getInstance().getUser_2().getUsername())) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on
            // one's own profile.
            this.inviteBtn.setVisibility(View.INVISIBLE);
        }

        // Load the avatar
        UserAvatarManager avatarMgr = new UserAvatarManager(this, imgAvatar);
        avatarMgr.loadAvatar(this.username, this.avatar);

        // Load the tabs
        this.tabs = findViewById(R.id.band_tabs);
        for (int i=0; i<NUM_TABS; i++) {
            // Adding the first tab selects it, so getSelectedTabPosition below returns
            // SONGS_TAB_POSITION.
            this.tabs.addTab(this.tabs.newTab());
        }

        // Set initial strings
        this.tabs.getTabAt(SONGS_TAB_POSITION).setText(R.string.transcription_tab);

        // Get the first tab
        getOrCreateFragmentAndShow(tabs.getSelectedTabPosition());

        // Bind the invite button
        this.inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the invite dialog
                if (Connection.isNetworkAvailable(ViewPublicProfileActivity.this)) {
                    BandProfileInviteDialog dialog = new BandProfileInviteDialog(ViewPublicProfileActivity.this, ViewPublicProfileActivity.this.username);
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lookup and assign a fragment for the position
     *
     * Save the position as tab state.
     *
     * @param position integer identifying the tab which was selected
     */
    private void getOrCreateFragmentAndShow(int position) {

        Fragment fragmentToShow = null;
        switch (position) {
            case SONGS_TAB_POSITION:
                fragmentToShow = CommunityTranscriptionListFragment.newInstance(this.username);
                break;
        }

        // A position with no case leaves both the current fragment and selectedItem unchanged.
        if (fragmentToShow != null) {
            // Finally replace the current fragment with the new one
            this.selectedItem = position;
            replaceFragment(fragmentToShow);
        }
    }

    /**
     * Replace the currently loaded fragment with the new parameter
     *
     * @param nextFragment The fragment we wish to replace the current one with
     */
    private void replaceFragment(@NonNull Fragment nextFragment) {
        // Fragment.equals is identity, and newInstance builds a new fragment on every call, so
        // this replace always runs for fragments from getOrCreateFragmentAndShow.
        if (!nextFragment.equals(this.currentFragment)) {
            // commit() is applied asynchronously, not before this method returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.song_frame, nextFragment).commit();

            // Latch the current frame
            this.currentFragment = nextFragment;
        }
    }
}
