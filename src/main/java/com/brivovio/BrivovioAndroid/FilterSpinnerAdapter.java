package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovio.BrivovioAndroid.models.TranscriptionFilter;

import java.util.ArrayList;

/**
 * Spinner adapter that shows an image and text for each TranscriptionFilter. itemLayoutId is the row
 * layout and must contain spinner_img and spinner_txt.
 */
public class FilterSpinnerAdapter extends ArrayAdapter<TranscriptionFilter>{
    Activity context;
    ArrayList<TranscriptionFilter> list;
    LayoutInflater inflater;
    int itemLayoutId;

    public FilterSpinnerAdapter(Activity context, int itemLayoutId, int id, ArrayList<TranscriptionFilter> filterList){
        // id only serves ArrayAdapter's own default rendering, which the getView override replaces
        // with the itemLayoutId layout.
        super(context,id,filterList);
        list=filterList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutId=itemLayoutId;

    }

    public View getView(int position, View convertView, ViewGroup parent ){
        // convertView is not reused; every call inflates a new row.
        View itemView= inflater.inflate(itemLayoutId, parent, false);
        ImageView imageView=(ImageView) itemView.findViewById(R.id.spinner_img);
        imageView.setImageResource(list.get(position).getImageId());
        TextView textView=(TextView) itemView.findViewById(R.id.spinner_txt);
        textView.setText(list.get(position).getText());
        return itemView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Dropdown rows use the same layout and content as the closed spinner.
        return getView(position,convertView,parent);
    }
}
