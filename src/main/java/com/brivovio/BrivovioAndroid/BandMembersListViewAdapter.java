package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Backs the band members list with the List it is given, not a copy, so removals here also change
 * the list held by RefreshingPaginatedList.
 */
public class BandMembersListViewAdapter extends ArrayAdapter {
    public Band band;

    private LayoutInflater mInflator;
    private Activity mActivity;
    private List<BandMember> listItems;

    public BandMembersListViewAdapter(Activity activity, List<BandMember> members, Band band) {
        super(activity, 0, members);

        mActivity = activity;
        listItems = members;
        this.band = band;
        // band is public and is replaced by the fragment whenever privileges change. Rows use
        // whatever band is set at the time they are bound.
        mInflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int i) {
        return listItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift whenever a row is inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view is looked up and rebound on each call rather than only
        // when the view is first inflated.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.list_item_band_member, parent, false);
        }

        final BandMember member = listItems.get(i);

        CircleImageView avatar = convertView.findViewById(R.id.list_item_member_avatar);
        TextView name = convertView.findViewById(R.id.list_item_member_name);
        TextView status = convertView.findViewById(R.id.list_item_member_status);
        final ImageButton actions = convertView.findViewById(R.id.list_item_member_btn_actions);

        // Populate list items with data, using a UserAvatarManager to manage the avatar picture
        UserAvatarManager avatarManager = new UserAvatarManager(mActivity, avatar);
        avatarManager.loadAvatar(member.username, member.avatarlink);

        name.setText(member.username);
        status.setText(member.status);

        BrivovioApplication app = BrivovioApplication.getInstance();
        final User user = app.getUser_2();

        // Clicking the list item opens the user's public profile page
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPublicProfile(member.username, member.avatarlink);
            }
        });

        // Admins get actions on every row. Other users get actions only on their own row, where
        // the only choice is leaving the band.
        if (band.userStatus.equals(BandMember.STATUS_ADMIN) || member.username.equals(user.getUsername())) {
            // Popup menu for each member in the list
            actions.setVisibility(View.VISIBLE);
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.PopupMenuStyle);
                    PopupMenu popupMenu = new PopupMenu(ctw, v);
                    popupMenu.getMenuInflater().inflate(R.menu.band_members_actions, popupMenu.getMenu());

                    MenuItem btnAdmin = popupMenu.getMenu().findItem(R.id.menu_band_members_admin);
                    MenuItem btnRemove = popupMenu.getMenu().findItem(R.id.menu_band_members_remove);

                    // Menu rules: on your own row there is no admin toggle and remove becomes
                    // leave. On an admin row the toggle reads as set-member. On a pending row the
                    // toggle is hidden, leaving only remove.
                    if (member.username.equals(user.getUsername())) {
                        // User is leaving a band.  User can't make self admin for band
                        btnAdmin.setVisible(false);
                        btnRemove.setTitle(R.string.band_member_leave);
                    } else {
                        if (member.status.equals(BandMember.STATUS_ADMIN)) {
                            btnAdmin.setTitle(R.string.band_member_set_member);
                        } else if (member.status.equals(BandMember.STATUS_PENDING)) {
                            btnAdmin.setVisible(false);
                        }
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // With no network the click returns false and nothing is sent.
                            if (!Connection.isNetworkAvailable(mActivity)) {
                                // Network isn't available
                                return false;
                            }

                            switch (item.getItemId()) {
                                case R.id.menu_band_members_admin:
                                    changeMemberStatus(user, member);
                                    return true;
                                case R.id.menu_band_members_remove:
                                    removeMember(user, member);
                                    return true;
                            }
                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });
        } else {
            // User does not have edit privileges on this band - make the edit button invisible
            actions.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Change the status of an existing band member
     * @param user the current user
     * @param member the band member attributes to change
     */
    private void changeMemberStatus(User user, final BandMember member) {
        // Switch admin to member OR member to admin
        String newStatus = null;
        // Only ADMIN and MEMBER toggle into each other. Any other status, such as PENDING, leaves
        // newStatus null.
        if (member.status.equals(BandMember.STATUS_ADMIN)) {
            newStatus = BandMember.STATUS_MEMBER;
        } else if (member.status.equals(BandMember.STATUS_MEMBER)) {
            newStatus = BandMember.STATUS_ADMIN;
        }

        // Repeats the admin check using band.userStatus at click time. This also covers an
        // untoggleable status with the generic error.
        if (!band.userStatus.equals(BandMember.STATUS_ADMIN) || newStatus == null) {
            // User doesn't have permission to do this or band member status is not switchable
            Toast toast = Toast.makeText(mActivity, R.string.general_err, Toast.LENGTH_LONG);
            toast.show();
        } else {
            final String changeStatus = newStatus;
            FretservAPI service = FretservAPI.getInstance();
            service.changeBandMemberStatus(user.getAuthToken(), band.bandID, member.username, changeStatus, new Callback<BandMemberResponse>() {
                @Override
                public void onResponse(Call<BandMemberResponse> call, Response<BandMemberResponse> response) {
                    if (response.isSuccessful()) {
                        // Takes the status from the server's reply rather than changeStatus, so
                        // the row shows what was stored.
                        BandMember newMember = response.body().toBandMember();
                        member.status = newMember.status;
                        notifyDataSetChanged();
                    } else {
                        Utilities.printErrorMessage(mActivity, response);
                    }
                }

                @Override
                public void onFailure(Call<BandMemberResponse> call, Throwable t) {
                    Toast toast = Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Remove an existing member from a band <br>
     * Special case: if current user leaves the band, switch activity to band home
     * @param user current user
     * @param member band member to remove
     */
    private void removeMember(final User user, final BandMember member) {
        // Remove member
        FretservAPI service = FretservAPI.getInstance();
        // On success, a user removing themselves leaves this screen for the bands screen. Anyone
        // else is removed from the shared list in place.
        service.deleteBandMember(user.getAuthToken(), band.bandID, member.username, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (member.username.equals(user.getUsername())) {
                        // User is leaving the band - return to band home
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        // Same extra that BandProfileInviteDialog uses to open the bands screen.
                        intent.putExtra(MainActivity.FRAGMENT_EXTRA, MainActivity.BANDS_FRAGMENT_TAG);
                        mActivity.startActivity(intent);
                    } else {
                        // remove the member from the list
                        listItems.remove(member);
                        // Redraws after removal from the shared list.
                        notifyDataSetChanged();
                    }
                } else {
                    Utilities.printErrorMessage(mActivity, response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast toast = Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Open a public profile activity for a username
     * @param username the username of the profile to load
     */
    private void goToPublicProfile(String username, String avatarlink) {
        // The "user" and "avatar" extra keys are what this activity is opened with.
        Intent intent = new Intent(mActivity, ViewPublicProfileActivity.class);
        intent.putExtra("user", username);
        intent.putExtra("avatar", avatarlink);
        mActivity.startActivity(intent);
    }
}
