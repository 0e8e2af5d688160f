/*
 * Shows one band, received as a serialized Band extra, with a header card and three tabs (songs,
 * members, about) whose fragment fills the band_frame container. Choosing a different tab builds a
 * fresh fragment and replaces the current one. currentFragment records what is shown so songs-tab
 * audio can be stopped before it leaves the screen, and so activity results reach it. Admins see
 * an edit button that opens BandEditActivity, and an OK result carries the updated Band back to
 * refresh the title and card. The selected tab index is kept across recreation in the saved-state
 * bundle.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.views.BandCard;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class BandViewActivity extends StandardSettingsActivity
{
	/**
	 * Positions must match both the order tabs are added in onCreate (0 to NUM_TABS-1) and the
	 * cases in getOrCreateFragmentAndShow.
	 */
	public static final int SONGS_TAB_POSITION = 0;
	public static final int MEMBERS_TAB_POSITION = 1;
	public static final int ABOUT_TAB_POSITION = 2;
	public static final int NUM_TABS = 3;
	private static final String SELECTED_ITEM = "arg_selected_item";
	/**
	 * Index of the tab whose fragment is shown, compared in onTabSelected to skip rebuilding the
	 * same tab.
	 */
	private Integer selectedItem = 0;
	private Band band;
	private TabLayout tabs;
	private BandCard bandCard;
	private CircleImageView btnEditBandCard;
	private Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The intent must carry a Band, or the band.name read below throws.
        band = (Band) getIntent().getSerializableExtra(Band.SERIALIZE_KEY);
        bandCard = findViewById(R.id.band_band_card);
		btnEditBandCard = findViewById(R.id.band_btn_edit_band_card);
        setTitle(band.name);
        bandCard.setViews(band);
        setCurrentUserPrivileges();
        btnEditBandCard.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				stopPlaying();
				Integer requestCode = BandEditActivity.REQUEST_EDIT_BAND;
				Intent intent = new Intent(BandViewActivity.this, BandEditActivity.class);
				intent.putExtra(Band.SERIALIZE_KEY, band);
				intent.putExtra(BandEditActivity.REQUEST_CODE_KEY, requestCode);
				startActivityForResult(intent, requestCode);
			}
        });
		tabs = findViewById(R.id.band_tabs);
		// Tabs are added blank and labelled afterwards by their fixed positions.
		for(int i = 0; i < NUM_TABS; ++i) tabs.addTab(tabs.newTab());
		tabs.getTabAt(SONGS_TAB_POSITION).setText(R.string.bits_songs_tab);
		tabs.getTabAt(MEMBERS_TAB_POSITION).setText(R.string.bits_members_tab);
		tabs.getTabAt(ABOUT_TAB_POSITION).setText(R.string.bits_about_tab);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				int position = tab.getPosition();
				if (selectedItem != position) getOrCreateFragmentAndShow(position);
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}
		});
		// selectedItem is set before select(), so the listener sees no change and does not replace
		// the restored tab's fragment, which becomes the current one again.
		if (savedInstanceState != null)
		{
			selectedItem = savedInstanceState.getInt(SELECTED_ITEM, 0);
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.band_frame);
			TabLayout.Tab tab = tabs.getTabAt(selectedItem);
			tab.select();
		}
		else getOrCreateFragmentAndShow(tabs.getSelectedTabPosition());
	}

	public void setCurrentUserPrivileges()
    {
		// Only admins get the edit button; any other status hides it without keeping its space.
		if (band.userStatus.equals(BandMember.STATUS_ADMIN)) btnEditBandCard.setVisibility(View.VISIBLE);
		else btnEditBandCard.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		super.onActivityResult(requestCode, resultCode, result);
		// The shown fragment receives every result, including the edit-band one, before the
		// activity acts on it.
		if (currentFragment != null) currentFragment.onActivityResult(requestCode, resultCode, result);
		if (requestCode == BandEditActivity.REQUEST_EDIT_BAND && resultCode == RESULT_OK)
		{
			// An OK edit result must carry the new Band, which replaces the local copy that
			// getBand returns.
			band = (Band) result.getSerializableExtra(Band.SERIALIZE_KEY);
			setTitle(band.name);
			bandCard.setViews(band);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the visible tab for onCreate to restore, and stops audio before the activity may
		// be torn down.
		outState.putInt(SELECTED_ITEM, tabs.getSelectedTabPosition());
		stopPlaying();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		stopPlaying();
		super.onBackPressed();
	}

	private void stopPlaying()
	{
		// Exact class comparison, so only the songs fragment matches.
		if (currentFragment != null && currentFragment.getClass() == BandSongsListFragment.class)
		{
			BandSongsListFragment songsFragment = (BandSongsListFragment) currentFragment;
			((CommunityTranscriptionListViewAdapter) songsFragment.rpList.listAdapter).audioPlayer.stop();
			((CommunityTranscriptionListViewAdapter) songsFragment.rpList.listAdapter).resetAudioGUI();
		}
	}

	/**
	 * Maps a tab index to a new fragment. An index outside 0 to 2 leaves fragment null and changes
	 * nothing.
	 */
	private void getOrCreateFragmentAndShow(int index)
	{
		Fragment fragment = null;

		switch(index)
		{
			case SONGS_TAB_POSITION:
				fragment = BandSongsListFragment.newInstance();
				break;
			case MEMBERS_TAB_POSITION:
				fragment = BandMembersListFragment.newInstance();
				break;
			case ABOUT_TAB_POSITION:
				fragment = BandAboutFragment.newInstance();
				break;
		}

		if(fragment != null) {
			selectedItem = index;
			replaceFragment(fragment);
		}
	}

	private void replaceFragment(@NonNull Fragment fragment)
	{
		// newInstance always returns a new object, so this check only skips re-showing the very
		// same instance.
		if(!fragment.equals(currentFragment))
		{
			// Audio is stopped before the songs fragment is replaced, so its player does not keep
			// going off screen.
			stopPlaying();
			getSupportFragmentManager().beginTransaction().replace(R.id.band_frame, fragment).commit();
			currentFragment = fragment;
		}
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.activity_band_view;
	}

	/**
	 * Returns the band as last updated by an edit result.
	 */
	public Band getBand()
	{
		return band;
	}
}
