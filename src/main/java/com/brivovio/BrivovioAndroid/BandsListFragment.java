/*
 * Lists the current user's bands in a RefreshingPaginatedList, which calls getData for each page
 * it needs and is refilled every time the fragment resumes. A floating button opens
 * BandEditActivity to create a band. When a page arrives and the list is still empty, a tooltip
 * anchored on that button points at it. A shared-preference flag, set when the user dismisses the
 * tooltip, stops it from showing again.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.responses.BandListResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BandsListFragment extends Fragment implements RefreshingPaginatedList.rpListHolder
{
	private RefreshingPaginatedList rpList;
	private ImageButton btnNew;

	public static BandsListFragment newInstance()
	{
		return new BandsListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// Lets the fragment take part in the options menu, so onCreateOptionsMenu can clear it.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_generic_list, container, false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		rpList = v.findViewById(R.id.generic_list);
		// The same list instance goes to both the adapter and rpList, so pages rpList adds show
		// through the adapter.
		ArrayList<Band> bandsList = new ArrayList<>();
		rpList.setupRPList(this, new BandsListViewAdapter(getActivity(),bandsList), bandsList, R.string.bands_list_empty);
		btnNew = v.findViewById(R.id.generic_list_floating_btn);
		btnNew.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_new_other));
		rpList.emptyListMsg.setText(R.string.bands_list_empty);
		btnNew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Kept disabled until onResume, which runs on return from BandEditActivity, so
				// repeated taps start only one screen.
				btnNew.setEnabled(false);
				Integer requestCode = BandEditActivity.REQUEST_NEW_BAND;
				Intent intent = new Intent(getActivity(), BandEditActivity.class);
				intent.putExtra(BandEditActivity.REQUEST_CODE_KEY, requestCode);
				startActivityForResult(intent, requestCode);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		btnNew.setEnabled(true);
		// Reloads on every resume, so a band created or changed in another screen shows on return.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				rpList.populateList(false);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears all menu entries, so this fragment shows no options-menu items.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void getData(String authToken, Integer pageSize, Integer page, final boolean addToExistingList)
	{
		// Fetches one page of the logged-in user's bands. pageSize and page come from rpList, and
		// the flag says whether to append or replace.
		FretservAPI.getInstance().getBands(authToken, BrivovioApplication.getInstance().getUser_2().getUsername(), pageSize, page,new Callback<BandListResponse>()
		{
			@Override
			public void onResponse(Call<BandListResponse> call, Response<BandListResponse> response)
			{
				// rpList takes in the page first, so the isEmpty check below sees this response.
				rpList.getDataResponse(call, response, addToExistingList);
				// Show a one-time hint pointing at the "new band" button while the list is empty
				SharedPreferencesManager preferencesManager = SharedPreferencesManager.getInstance();
				if(!preferencesManager.getBoolean(SharedPreferencesManager.Key.HAS_SEEN_BANDS_TOOLTIP)
						&& rpList.isEmpty()
						&& getActivity() != null)
				{
					new SimpleTooltip.Builder(getActivity())
							.anchorView(btnNew)
							.text(getString(R.string.no_bands))
							.arrowDirection(ArrowDrawable.BOTTOM)
							.dismissOnOutsideTouch(true)
							.dismissOnInsideTouch(true)
							.onDismissListener(new SimpleTooltip.OnDismissListener() {
								@Override
								public void onDismiss(SimpleTooltip tooltip)
								{
									SharedPreferencesManager preferencesManager = SharedPreferencesManager.getInstance();
									// The flag is written only on dismissal, so a tooltip never
									// dismissed appears again on the next empty load.
									preferencesManager.put(SharedPreferencesManager.Key.HAS_SEEN_BANDS_TOOLTIP, true);
								}
							})
							.gravity(Gravity.TOP)
							.contentView(R.layout.tooltip_custom, R.id.tv_text)
							.animated(true)
							.transparentOverlay(false)
							.build()
							.show();
				}
			}
			@Override
			public void onFailure(Call<BandListResponse> call, Throwable t)
			{
				rpList.getDataFailure(call, t);
			}
		});
	}
}
