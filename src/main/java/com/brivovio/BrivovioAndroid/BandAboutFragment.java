/*
 * Shows a band's about page as four sections: pages, contact, location and long description. Views
 * are looked up once the layout is inflated. On every resume the band is read again from the
 * hosting activity, and each section is filled or hidden. A section whose text is missing or empty
 * is removed from the layout.
 */
package com.brivovio.BrivovioAndroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.Band;

public class BandAboutFragment extends Fragment {
    ConstraintLayout pagesLayout;
    TextView pagesBody;
    ConstraintLayout contactLayout;
    TextView contactBody;
    ConstraintLayout locationLayout;
    TextView locationBody;
    ConstraintLayout longDescLayout;
    TextView longDescBody;
    Band band;

    public static BandAboutFragment newInstance() {
        return new BandAboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_band_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps each section's container and text view so setBody can hide the container or fill
        // the text.
        pagesLayout = (ConstraintLayout) view.findViewById(R.id.babout_pages_layout);
        pagesBody = (TextView) view.findViewById(R.id.babout_pages_body);
        contactLayout = (ConstraintLayout) view.findViewById(R.id.babout_contact_layout);
        contactBody = (TextView) view.findViewById(R.id.babout_contact_body);
        locationLayout = (ConstraintLayout) view.findViewById(R.id.babout_location_layout);
        locationBody = (TextView) view.findViewById(R.id.babout_location_body);
        longDescLayout = (ConstraintLayout) view.findViewById(R.id.babout_desc_layout);
        longDescBody = (TextView) view.findViewById(R.id.babout_desc_body);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires a BandViewActivity host. The band is fetched on each resume, so the
        // sections follow whatever band the activity holds at that moment.
        BandViewActivity activity = (BandViewActivity) getActivity();
        band = activity.getBand();

        setBody(band.pages, pagesLayout, pagesBody);
        setBody(band.contact, contactLayout, contactBody);
        setBody(band.location, locationLayout, locationBody);
        setBody(band.longDesc, longDescLayout, longDescBody);
    }

    /**
     * Null or empty text sets the whole section to GONE so it takes no space. Otherwise the text
     * is set and the section made visible, which undoes an earlier hide.
     */
    private void setBody(String text, ConstraintLayout layout, TextView body) {
        if (text == null || text.isEmpty()) {
            layout.setVisibility(View.GONE);
        } else {
            body.setText(text);
            layout.setVisibility(View.VISIBLE);
        }
    }
}
