/*
 * Collects a free-text search and optional instrument and genre filters for a transcription list,
 * and reports them to the fragment that opened the dialog. The constructor fills both spinners
 * with the resource entries plus a leading "All", and preselects the current query and filters.
 * The filter button copies a non-empty query into searchTerm and the chosen spinner values,
 * lowercased, into fieldFilters; a key is left out when "All" is chosen. The clear button empties
 * both. Both buttons then pass this dialog, whose public fields hold the result, to the listener
 * and dismiss it.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterDialog extends Dialog {

    private Context mContext;
    private FilterTranscriptionsListener mListener;
    private SearchView searchView;
    public String searchTerm;
    private Spinner instrumentSpinner;
    private Spinner genreSpinner;

    public Map<String,String> fieldFilters;
    private static final String INSTRUMENT_KEY = "instrument";
    private static final String GENRE_KEY = "genre";

    public FilterDialog(@NonNull final Context context, @NonNull final Fragment fragment, String searchQuery,
                        String sortDirection, String sortField,  Map<String,String> defaultFilters) {
        super(context);
        this.mContext = context;
        // The fragment must implement FilterTranscriptionsListener; otherwise this cast throws
        // ClassCastException.
        this.mListener = (FilterTranscriptionsListener) fragment;
        // The map starts empty rather than as a copy of defaultFilters, so a filter click rebuilds
        // it from the spinners alone.
        this.fieldFilters = new HashMap<>();

        setContentView(R.layout.dialog_community_list_filter);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        searchView = (SearchView) findViewById(R.id.community_filter_search);
        instrumentSpinner = (Spinner) findViewById(R.id.community_filter_field_instrument_spinner);
        genreSpinner = (Spinner) findViewById(R.id.community_filter_field_genre_spinner);
        Button filterSongs = (Button) findViewById(R.id.community_filter_btn_filter);
        Button clearFilters = (Button) findViewById(R.id.community_filter_btn_clear);

        // SearchView's inner text field is found by the library id search_src_text so that its
        // text and hint can be made black.
        EditText txtSearch = ((EditText)searchView.findViewById(R.id.search_src_text));
        txtSearch.setTextColor(Color.BLACK);
        txtSearch.setHintTextColor(Color.BLACK);

        final List<String> instruments = new ArrayList<String>(
                Arrays.asList(mContext.getResources().getStringArray(R.array.instruments)));
        // "All" at index 0 means no filter, and it shifts each resource entry up by one index. The
        // position > 0 checks in the filter button rely on this.
        instruments.add(0, "All");
        final ArrayAdapter<String> instrumentAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, instruments);
        instrumentAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        instrumentSpinner.setAdapter(instrumentAdapter);

        final List<String> genres = new ArrayList<String>(
                Arrays.asList(mContext.getResources().getStringArray(R.array.genres)));
        genres.add(0, "All");
        final ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, genres);
        genreAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        genreSpinner.setAdapter(genreAdapter);

        if (searchQuery != null && !searchQuery.isEmpty())
            searchView.setQuery(searchQuery, false);

        if (defaultFilters.containsKey(INSTRUMENT_KEY)) {
            // Stored filters are lowercase (see the filter button), so the value goes through
            // Utilities.toDisplayCase before it is looked up among the spinner entries.
            int instrumentIndex = instruments.indexOf(Utilities.toDisplayCase(defaultFilters.get(INSTRUMENT_KEY)));
            instrumentSpinner.setSelection(instrumentIndex);
        } else {
            instrumentSpinner.setSelection(0);
        }

        if (defaultFilters.containsKey(GENRE_KEY)) {
            int genreIndex = genres.indexOf(Utilities.toDisplayCase(defaultFilters.get(GENRE_KEY)));
            genreSpinner.setSelection(genreIndex);
        } else {
            genreSpinner.setSelection(0);
        }

        filterSongs.setOnClickListener(filterTranscriptions);
        clearFilters.setOnClickListener(clearFilterTranscriptions);

    }

    final View.OnClickListener filterTranscriptions = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String query = searchView.getQuery().toString();
            // An empty query leaves searchTerm as it was, which is null unless an earlier click on
            // this dialog set it.
            if (!query.isEmpty())
                searchTerm = query;

            // Position 0 is "All", so choosing it removes the key instead of storing a value.
            if (instrumentSpinner.getSelectedItemPosition() > 0) {
                String instrumentString = instrumentSpinner.getSelectedItem().toString();
                fieldFilters.put(INSTRUMENT_KEY, instrumentString.toLowerCase());
            } else {
                fieldFilters.remove(INSTRUMENT_KEY);
            }

            if (genreSpinner.getSelectedItemPosition() > 0) {
                String genreString = genreSpinner.getSelectedItem().toString();
                fieldFilters.put(GENRE_KEY, genreString.toLowerCase());
            } else {
                fieldFilters.remove(GENRE_KEY);
            }

            // The listener reads searchTerm and fieldFilters from this dialog before dismiss runs.
            mListener.onFilterTranscriptions(FilterDialog.this);
            dismiss();
        }
    };

    final View.OnClickListener clearFilterTranscriptions = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing passes a null searchTerm and an empty map to the listener.
            searchTerm = null;
            fieldFilters.clear();
            mListener.onFilterTranscriptions(FilterDialog.this);
            dismiss();
        }
    };

    /**
     * Implemented by the fragment passed to the constructor, and called once for each filter or
     * clear click.
     */
    public interface FilterTranscriptionsListener {
        void onFilterTranscriptions(FilterDialog dialog);
    }
}
