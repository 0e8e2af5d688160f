/*
 * Renders a band's song transcriptions as list rows, each with a delete button that asks the
 * server to remove that transcription from the band. It builds on
 * CommunityTranscriptionListViewAdapter and uses that class's listItems, mActivity and
 * setOnClicks. On a successful reply the item is dropped from the shared list and the rows redraw.
 * Otherwise a server or connection error is shown.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.ErrorMessageResponse;
import com.brivovio.BrivovioAndroid.views.CommunityTranscription;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BandSongsListViewAdapter extends CommunityTranscriptionListViewAdapter
{
	private LayoutInflater mInflator;
    /**
     * Band whose ID goes with every removal request; it is set once in the constructor.
     */
    private Band band;

	public BandSongsListViewAdapter(Activity activity, List<InstrumentTranscription> songList, Band band)
	{
		super(activity, songList);
		this.band = band;
		mInflator = (LayoutInflater)this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() { return listItems.size(); }
	@Override
	public Object getItem(int position)
	{
		return listItems.get(position);
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// Rows are recycled, so the song view and delete listener below are rebound on every call
		// to the item at the current position.
		if (view == null) view = mInflator.inflate(R.layout.list_item_band_song, parent,false);
		CommunityTranscription song = view.findViewById(R.id.bit_transcription);
        // Captured by the callback, which removes the item by object rather than by position, so
        // the right entry goes even if the list shifted while the request was pending.
        final InstrumentTranscription instrumentTranscription = (InstrumentTranscription) getItem(position);
        song.setViews(instrumentTranscription);
        setOnClicks(position,song);
		ImageButton deleteButton = view.findViewById(R.id.bit_delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				User user = BrivovioApplication.getInstance().getUser_2();
                FretservAPI.getInstance().removeSongFromBand(user.getAuthToken(), band.bandID, instrumentTranscription.instrumentTranscriptionID, new Callback<ErrorMessageResponse>()
                {
                    @Override
                    public void onResponse(Call<ErrorMessageResponse> call, Response<ErrorMessageResponse> response)
                    {
                        if (response.isSuccessful())
                        {
                            Toast.makeText(mActivity, response.body().msg, Toast.LENGTH_LONG).show();
                            // listItems is the list getCount reads, so notifyDataSetChanged
                            // redraws without the removed row.
                            listItems.remove(instrumentTranscription);
                            notifyDataSetChanged();
                        } else Utilities.printErrorMessage(mActivity, response);
                    }
                    @Override
                    public void onFailure(Call<ErrorMessageResponse> call, Throwable t)
                    {
                        Toast.makeText(mActivity, R.string.conn_err, Toast.LENGTH_LONG).show();
                    }
                });
			}
		});
		return view;
	}
	@Override
	public long getItemId(int position)
	{
		// The ID is just the row position, not the transcription ID.
		return position;
	}
}
