/*
 * Lists a band's transcriptions in a paginated, refreshable list whose pages come from getData,
 * which requests songs by band ID. The floating add button is hidden because this list has no add
 * action. When a detail screen started with REQUEST_DETAIL_UPDATES returns RESULT_OK,
 * onActivityResult applies the returned vote and comment count to the item at the returned
 * position.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.UserVote;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BandSongsListFragment extends Fragment implements RefreshingPaginatedList.rpListHolder {

    RefreshingPaginatedList rpList;
    Band band;

    /**
     * Must match the request code used when the detail screen is started; onActivityResult ignores
     * any other code.
     */
    private static final int REQUEST_DETAIL_UPDATES = 1;

    public static BandSongsListFragment newInstance() {
        return new BandSongsListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The band is read before the adapter is built because both the adapter and getData use
        // its bandID.
        band = ((BandViewActivity)getActivity()).getBand();
        super.onViewCreated(view, savedInstanceState);

        // As in the member list, one list instance is shared by the adapter and rpList.
        rpList = view.findViewById(R.id.generic_list);
        ArrayList<InstrumentTranscription> transcriptions = new ArrayList<>();
        rpList.setupRPList(this, new BandSongsListViewAdapter(getActivity(), transcriptions, band), transcriptions, R.string.band_songs_empty);

        rpList.populateList(false);

        View fabNew = view.findViewById(R.id.generic_list_floating_btn);
        // The generic layout includes a floating button, but this list offers no add action, so it
        // is hidden.
        fabNew.setVisibility(View.GONE);
    }

    @Override
    public void getData(String authToken, Integer pageSize, Integer page, final boolean append) {
        FretservAPI service = FretservAPI.getInstance();
        service.getBandSongs(authToken, band.bandID, pageSize, page, new Callback<InstrumentTranscriptionListResponse>() {
            @Override
            public void onResponse(Call<InstrumentTranscriptionListResponse> call, Response<InstrumentTranscriptionListResponse> response) {
                // Paging state, append versus replace, and failures are all left to rpList.
                rpList.getDataResponse(call, response, append);
            }

            @Override
            public void onFailure(Call<InstrumentTranscriptionListResponse> call, Throwable t) {
                rpList.getDataFailure(call, t);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL_UPDATES && resultCode == Activity.RESULT_OK) {
            // Update the number of comments and user vote
            int pos = data.getIntExtra("position", -1);
            int vote = data.getIntExtra("vote", 0);
            int numComments = data.getIntExtra("numComments", 0);

            // A stale position after a refresh can fall outside the list; the catch below covers
            // that.
            if (pos > -1) {
                try {
                    InstrumentTranscription it = (InstrumentTranscription) rpList.get(pos);
                    UserVote.updateTranscription(vote, it);
                    // The comment count only goes up. For example, a stored 3 and a returned 5
                    // gives 5, while a returned 2 leaves 3.
                    if (numComments > it.numComments) {
                        it.numComments = numComments;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Position is no longer in the list; nothing to update
                }
            }
        }
    }
}
