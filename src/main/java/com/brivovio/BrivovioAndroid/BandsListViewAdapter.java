/*
 * Shows the user's bands as cards. Bands where the user's status is pending get an accept/decline
 * row: accept asks the server to make the user a member and stores the returned status on the
 * Band, while decline deletes the membership and drops the band from the list. Tapping a card
 * opens BandViewActivity unless the band is still pending, in which case a message explains why it
 * cannot open. Accept and decline do nothing when no network is available.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;
import com.brivovio.BrivovioAndroid.views.BandCard;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BandsListViewAdapter extends ArrayAdapter
{
	private Activity mActivity;
	/**
	 * The same list given to ArrayAdapter's constructor, so removals here show after
	 * notifyDataSetChanged.
	 */
	private List<Band> listItems;
	private LayoutInflater mInflator;

	public BandsListViewAdapter(Activity activity, List<Band> bandsList)
	{
		super(activity,0,bandsList);
		mActivity = activity;
		listItems = bandsList;
		mInflator = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() { return listItems.size(); }
	@Override
	public Band getItem(int position)
	{
		return listItems.get(position);
	}
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Recycled rows are reused, so visibility and listeners are set again on every bind.
		if (view == null) view = mInflator.inflate(R.layout.list_item_band, parent,false);
        final BandCard bandCard = view.findViewById(R.id.list_item_band_card);
		ConstraintLayout pendingLayout = view.findViewById(R.id.list_item_band_pending_layout);
		final Band band = getItem(position);
        bandCard.setViews(band);
		// A null status counts as not pending, and the row's invite area is hidden.
		if (band.userStatus != null && band.userStatus.equals(BandMember.STATUS_PENDING))
		{
			TextView accept = view.findViewById(R.id.list_item_band_accept_text);
			TextView decline = view.findViewById(R.id.list_item_band_decline_text);
			accept.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					acceptInvite(band);
				}
			});
			decline.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					declineInvite(band);
				}
			});
			pendingLayout.setVisibility(View.VISIBLE);
		}
		else pendingLayout.setVisibility(View.GONE);
		bandCard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goToBand(band);
			}
		});
		return view;
	}

	private void acceptInvite(final Band band)
	{
		// Without a network the tap is ignored with no message.
		if (Connection.isNetworkAvailable(mActivity))
		{
			User user = BrivovioApplication.getInstance().getUser_2();
			FretservAPI.getInstance().changeBandMemberStatus(user.getAuthToken(), band.bandID, user.getUsername(), BandMember.STATUS_MEMBER, new Callback<BandMemberResponse>()
			{
				@Override
				public void onResponse(Call<BandMemberResponse> call, Response<BandMemberResponse> response)
				{
					if (response.isSuccessful())
					{
						// The server's status replaces the local one, so on redraw the pending row
						// hides if it is no longer pending.
						band.userStatus = response.body().status;
						notifyDataSetChanged();
						Resources res = mActivity.getResources();
						Toast.makeText(mActivity, String.format(res.getString(R.string.bands_list_accepted_msg), band.name), Toast.LENGTH_LONG).show();
					} else Utilities.printErrorMessage(mActivity, response);
				}
				@Override
				public void onFailure(Call<BandMemberResponse> call, Throwable t)
				{
					Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void declineInvite(final Band band)
	{
		if (Connection.isNetworkAvailable(mActivity))
		{
			User user = BrivovioApplication.getInstance().getUser_2();
			FretservAPI.getInstance().deleteBandMember(user.getAuthToken(), band.bandID, user.getUsername(), new Callback<Void>()
			{
				@Override
				public void onResponse(Call<Void> call, Response<Void> response)
				{
                    if (response.isSuccessful())
                    {
						// Removes by object, so the right band goes even if positions changed
						// while the request was pending.
						listItems.remove(band);
						notifyDataSetChanged();
                    } else Utilities.printErrorMessage(mActivity, response);
				}
				@Override
				public void onFailure(Call<Void> call, Throwable t)
				{
					Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void goToBand(Band band)
	{
		// Pending bands cannot be opened. Any other status opens the band screen with the Band
		// serialized into the intent.
		if (!band.userStatus.equals(BandMember.STATUS_PENDING))
        {
            Intent intent = new Intent(mActivity, BandViewActivity.class);
	        intent.putExtra(Band.SERIALIZE_KEY, band);
            mActivity.startActivity(intent);
        } else Toast.makeText(mActivity, R.string.bands_list_pending_band_msg, Toast.LENGTH_LONG).show();
    }

	@Override
	public long getItemId(int position)
	{
		// The ID is the row position, not the band ID.
		return position;
	}
}
