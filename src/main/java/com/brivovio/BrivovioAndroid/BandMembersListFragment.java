/*
 * Shows a band's members in a paginated, refreshable list and shows the "new member" button only
 * when the current user is an admin of that band. The band comes from the hosting BandViewActivity
 * and is shared by the adapter, the page fetch in getData and the privilege logic. After each page
 * response, the loaded members are scanned for the current user's entry, and its status is copied
 * onto band.userStatus. setCurrentUserPrivileges then reapplies that status to the floating
 * button, to the activity and to the adapter. An admin's add action opens a user search dialog and
 * puts its result at the top of the list when the dialog closes.
 */
package com.brivovio.BrivovioAndroid;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandMembersListResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BandMembersListFragment extends Fragment implements RefreshingPaginatedList.rpListHolder {

    private ImageButton btnNew;
    private RefreshingPaginatedList rpList;
    private Band band;

    public static BandMembersListFragment newInstance() {
        return new BandMembersListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The host must be a BandViewActivity, or this cast throws. The band is read before the
        // list is set up because the adapter and getData both use it.
        band = ((BandViewActivity)getActivity()).getBand();
        super.onViewCreated(view, savedInstanceState);

        btnNew = view.findViewById(R.id.generic_list_floating_btn);
        rpList = view.findViewById(R.id.generic_list);
        // The same list instance goes to both the adapter and rpList, so items that rpList adds or
        // removes are the ones the adapter draws.
        ArrayList<BandMember> members = new ArrayList<>();
        rpList.setupRPList(this, new BandMembersListViewAdapter(getActivity(), members, band), members, R.string.band_members_empty);

        // Applies the band's status as it is known now, before any member data has loaded, so the
        // button is already right for that status.
        setCurrentUserPrivileges();

        rpList.populateList(false);
    }

    @Override
    public void getData(String authToken, Integer pageSize, Integer page, final boolean append) {
        FretservAPI service = FretservAPI.getInstance();
        service.getBandMembers(authToken, band.bandID, pageSize, page, new Callback<BandMembersListResponse>() {
            @Override
            public void onResponse(Call<BandMembersListResponse> call, Response<BandMembersListResponse> response) {
                // The response is passed to rpList first, so the search below sees the page that
                // just arrived.
                rpList.getDataResponse(call, response, append);

                BrivovioApplication app = BrivovioApplication.getInstance();
                User user = app.getUser_2();

                // Search for the current user
                for (int i = 0; i < rpList.size(); i++) {
                    // The loop scans every loaded item, not only the new page, and stops at the
                    // first username match. If nothing matches, band.userStatus keeps its previous
                    // value.
                    BandMember member = (BandMember) rpList.get(i);
                    if (member.username.equals(user.getUsername())) {
                        // Found the current user
                        band.userStatus = member.status;
                        // This runs inside a network callback, which is why
                        // setCurrentUserPrivileges posts its view changes through runOnUiThread.
                        setCurrentUserPrivileges();

                        break;
                    }
                }
            }

            @Override
            public void onFailure(Call<BandMembersListResponse> call, Throwable t) {
                rpList.getDataFailure(call, t);
            }
        });
    }

    /**
     * This listener is attached to btnNew only in the admin branch of setCurrentUserPrivileges.
     */
    final View.OnClickListener addNewMember = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final SearchUsersDialog dialog = new SearchUsersDialog(getContext(), band.bandID);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs on every dismissal of the dialog and inserts whatever the dialog holds
                    // in newMember at index 0.
                    rpList.add(0, dialog.newMember);
                }
            });
            dialog.show();
        }
    };

    /**
     * Shows or hides the add button based on band.userStatus, asks the activity to refresh its own
     * privilege UI, and gives the adapter the current band so row action buttons follow the same
     * status.
     */
    public void setCurrentUserPrivileges() {
        BandViewActivity activity = (BandViewActivity)getActivity();
        // getActivity() returns null once the fragment is detached, for example when a response
        // arrives after the user has left; nothing is updated then.
        if (activity != null) {
            // Band member list
            if (band.userStatus.equals(BandMember.STATUS_ADMIN)) {
                // View changes are posted to the UI thread because callers include the Retrofit
                // callback in getData.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNew.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_new_other));
                        btnNew.setOnClickListener(addNewMember);
                        btnNew.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNew.setVisibility(View.GONE);
                    }
                });
            }

            activity.setCurrentUserPrivileges();

            // Pass-through set privileges to the adapter
            ((BandMembersListViewAdapter) rpList.listAdapter).band = band;
        }
    }
}
