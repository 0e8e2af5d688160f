package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.views.BandCard;

import java.util.List;

/**
 * The adapter that is responsible for displaying a list of Band objects inside a Spinner.
 * This adapter is used exclusively for adding a song to a band that a user is
 * involved in.
 */
public class BandAddSongViewAdapter extends ArrayAdapter
{
    private Context mContext;
    private List<Band> listItems;
    private LayoutInflater mInflator;


    /**
     * Constructs a new adapter object that will display bands.
     *
     * @param context The context holding the view.
     * @param list The list of bands to be displayed in this view.
     */
    public BandAddSongViewAdapter(Context context, List<Band> list)
    {
        // Resource 0 is passed because getView inflates its own layout. Dropdown rows still use
        // ArrayAdapter's own dropdown resource, which the caller sets.
        super(context, 0, list);
        mContext = context;
        listItems = list;
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public int getCount()
    {
        // Counts the same list the superclass holds, so getItem and the count stay in step.
        return listItems.size();
    }

    @Override
    public Band getItem(int position)
    {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the row position, not the band's id.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A recycled row view is reused, and only its card contents are rebound.
        if (v == null)
        {
            v = mInflator.inflate(R.layout.list_item_simple_band_card, parent, false);
        }

        BandCard item = v.findViewById(R.id.add_song_band_card);
        item.setViews(getItem(position));

        return v;
    }
}
