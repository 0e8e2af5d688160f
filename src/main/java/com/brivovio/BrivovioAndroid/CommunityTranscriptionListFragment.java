/*
 * A fragment listing community transcriptions in a refreshing, paginated list, with a spinner
 * choosing Hot, New or Top sorting and a button opening a filter dialog for a search term and
 * field filters. Choosing a spinner entry or applying the dialog both end in performFilter, which
 * stops audio, resets paging, stores the filter state and reloads; the list then calls getData to
 * fetch each page with that state. The sort, search, day window and field filters are saved to and
 * restored from instance state, the field filters as two parallel string arrays. When built for
 * one username, the filter bar is hidden, Top is selected, and requests are limited to that user.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.TranscriptionFilter;
import com.brivovio.BrivovioAndroid.models.UserVote;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class CommunityTranscriptionListFragment extends Fragment
        implements FilterDialog.FilterTranscriptionsListener, RefreshingPaginatedList.rpListHolder {

    /**
     * Owns the paginator, the adapter and the data list; pages arrive through getData and are
     * handed back to it.
     */
    private RefreshingPaginatedList rpList;

    // Saved state values
    private String searchTerm;
    /**
     * Created fresh in onViewCreated; performFilter replaces it with the map supplied by the
     * caller.
     */
    private Map<String, String> fieldFilters;
    private String sortField;
    private String sortDirection;
    /**
     * Null means no day limit; Hot sets 14 days, New 7, and Top none.
     */
    private Integer daysBack;

    private Spinner filterSpinner;
    private ImageButton btnFilter;
    private ConstraintLayout filterBar;


    /**
     * Set only by newInstance(String); non-null means the list shows one user's transcriptions and
     * the filter bar is hidden.
     */
    private String user = null;


    // Saved state keys
    private static final String SEARCH_TERM_STATE_KEY = "arg_search_term";
    private static final String SORT_DIR_STATE_KEY = "arg_sort_dir";
    private static final String SORT_FIELD_STATE_KEY = "arg_sort_field";
    private static final String DAYS_BACK_STATE_KEY = "arg_days_back";
    private static final String FIELD_FILTERS_KEYS_STATE_KEY = "arg_field_filters_keys";
    private static final String FIELD_FILTERS_VALS_STATE_KEY = "arg_field_filters_vals";
    private static final String SELECTED_FILTER_STATE_KEY = "arg_selected_filter";

    // Constants
    private static final int NEW_DAYS_BACK = 7;
    private static final int HOT_DAYS_BACK = 14;
    private static final int DEFAULT_FILTER_INDEX = 0;
    /**
     * Must match the case index of Top in onItemSelected and the order of entries in the spinner
     * string arrays.
     */
    private static final int TOP_FILTER_INDEX = 2;

    /**
     * Request code whose results are handled in onActivityResult to copy edits from the detail
     * screen into the list.
     */
    private static final int REQUEST_DETAIL_UPDATES = 1;

    public CommunityTranscriptionListFragment() {
    }

    public static CommunityTranscriptionListFragment newInstance() {
        return new CommunityTranscriptionListFragment();
    }

    public static CommunityTranscriptionListFragment newInstance(String username) {
        CommunityTranscriptionListFragment ctlf = new CommunityTranscriptionListFragment();
        ctlf.user = username;

        return ctlf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so the spinner and the field filters map already exist here.
        if (savedInstanceState != null) {
            // If there is a saved selected filter, set it
            int selectedFilter = savedInstanceState.getInt(SELECTED_FILTER_STATE_KEY, DEFAULT_FILTER_INDEX);

            // Triggers the onItemSelected method
            filterSpinner.setSelection(selectedFilter);

            searchTerm = savedInstanceState.getString(SEARCH_TERM_STATE_KEY);
            sortDirection = savedInstanceState.getString(SORT_DIR_STATE_KEY);
            sortField = savedInstanceState.getString(SORT_FIELD_STATE_KEY);

            // The day window is saved only when non-null, so a missing key keeps daysBack from the
            // spinner selection.
            if(savedInstanceState.containsKey(DAYS_BACK_STATE_KEY)) {
                daysBack = savedInstanceState.getInt(DAYS_BACK_STATE_KEY);
            }

            // Restore the search field filters
            String[] state_keys = savedInstanceState.getStringArray(FIELD_FILTERS_KEYS_STATE_KEY);
            String[] state_vals = savedInstanceState.getStringArray(FIELD_FILTERS_VALS_STATE_KEY);

            // Both arrays were written in one pass over the map, so index i of each belongs to the
            // same filter.
            if (state_keys != null && state_vals != null) {
                fieldFilters.clear();
                for (int i = 0; i < state_keys.length; i++) {
                    fieldFilters.put(state_keys[i], state_vals[i]);
                }
            }
        } else if (user != null) {
            // A per-user list starts on Top, meaning popularity over all time.
            filterSpinner.setSelection(TOP_FILTER_INDEX);
        } else {
            // Default to hot (for fresh first start)
            filterSpinner.setSelection(DEFAULT_FILTER_INDEX);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes menu items added by the host so none show while this fragment is active.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_FILTER_STATE_KEY, filterSpinner.getSelectedItemPosition());

        outState.putString(SEARCH_TERM_STATE_KEY, searchTerm);
        outState.putString(SORT_DIR_STATE_KEY, sortDirection);
        outState.putString(SORT_FIELD_STATE_KEY, sortField);

        if(daysBack != null) {
            outState.putInt(DAYS_BACK_STATE_KEY, daysBack);
        }

        // Save the search field filters
        String [] state_keys = new String[fieldFilters.size()];
        String [] state_vals = new String[fieldFilters.size()];

        int i = 0;
        for (Map.Entry<String, String> filter : fieldFilters.entrySet()) {
            state_keys[i] = filter.getKey();
            state_vals[i] = filter.getValue();
            i++;
        }

        outState.putStringArray(FIELD_FILTERS_KEYS_STATE_KEY, state_keys);
        outState.putStringArray(FIELD_FILTERS_VALS_STATE_KEY, state_vals);
    }

    /* Applies the sort settings of the selected filter and reloads the list */
    final AdapterView.OnItemSelectedListener onFilterSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // For example, position 1 (New) sets date descending over the last 7 days before
            // reloading.
            switch(position) {
                // Hot
                case 0:
                    sortDirection = "desc";
                    sortField = "heat";
                    daysBack = HOT_DAYS_BACK;
                    break;

                // New
                case 1:
                    sortDirection = "desc";
                    sortField = "date";
                    daysBack = NEW_DAYS_BACK;
                    break;

                // Top
                case TOP_FILTER_INDEX:
                    sortDirection = "desc";
                    sortField = "popularity";
                    daysBack = null;
                    break;

                // Anything else defaults to hot over all time
                default:
                    sortDirection = "desc";
                    sortField = "heat";
                    daysBack = null;
                    break;
            }
            // Reloads with the current search term and field filters, so only the sort settings
            // change.
            performFilter(searchTerm, fieldFilters);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community_transcription_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Allocated before the spinner gets a listener, so no selection callback can reach a null
        // map.
        fieldFilters = new HashMap<>();

        super.onViewCreated(view, savedInstanceState);

        filterBar = (ConstraintLayout) view.findViewById(R.id.constraintLayout);
        btnFilter = (ImageButton) view.findViewById(R.id.btn_filter);

        filterSpinner = (Spinner) view.findViewById(R.id.filter_spinner);
        filterSpinner.setOnItemSelectedListener(onFilterSelected);

        // The bar is made invisible and collapsed to zero height, removing both the spinner and
        // the filter button from view.
        if (user != null) {
            filterBar.setVisibility(View.INVISIBLE);
            filterBar.setMaxHeight(0);
        }

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // icon and text for spinner
        ArrayList<TranscriptionFilter> transcriptionFilters = new ArrayList<>();

        List<String> texts = Arrays.asList(getResources().getStringArray(R.array.transcriptionFiltersText));
        List<String> imgs = Arrays.asList(getResources().getStringArray(R.array.transcriptionFiltersImg));

        // Text and image arrays are read in parallel and must be the same length; each image name
        // is resolved to a drawable id, which is 0 if no such drawable exists.
        for(int i = 0; i < texts.size(); i++) {
            int id = getContext().getResources().getIdentifier(imgs.get(i), "drawable", getContext().getPackageName());
            TranscriptionFilter transcriptionFilter = new TranscriptionFilter(texts.get(i), id);
            transcriptionFilters.add(transcriptionFilter);
        }

        FilterSpinnerAdapter filterSpinnerAdapter = new FilterSpinnerAdapter(getActivity(), R.layout.filter_spinner_item,
                R.id.spinner_txt, transcriptionFilters);
        filterSpinner.setAdapter(filterSpinnerAdapter);

        rpList = (RefreshingPaginatedList) view.findViewById(R.id.community_transcription_list);

        ArrayList<InstrumentTranscription> data = new ArrayList<>();

        // The adapter and the list share the same data list instance, so items loaded by rpList
        // show in the adapter.
        rpList.setupRPList(this,
                new CommunityTranscriptionListViewAdapter(getActivity(), data),
                data,
                R.string.community_no_transcriptions);
    }
    @Override
    public void onDestroyView() {
        // Resets the adapter's audio player and releases its media player, so playback does not
        // outlive the view.
        CommunityTranscriptionListViewAdapter adapter = (CommunityTranscriptionListViewAdapter)rpList.listAdapter;
        adapter.audioPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws rows on return to the fragment so changes made to items while away
                // become visible.
                rpList.listAdapter.notifyDataSetChanged();
            }
        });
        

    }

    /**
     * Reads the current search, sort, field filters and day limit at call time. scrollUpdate is
     * passed through to getDataResponse unchanged.
     */
    @Override
    public void getData(String authToken, Integer pageSize, Integer page, final boolean scrollUpdate) {

        FretservAPI.getInstance().getCommunityInstrumentTranscriptions(authToken, pageSize,
                searchTerm, sortDirection, sortField, fieldFilters, daysBack, page, user,
                new retrofit2.Callback<InstrumentTranscriptionListResponse>() {
                    @Override
                    public void onResponse(Call<InstrumentTranscriptionListResponse> call,
                                           Response<InstrumentTranscriptionListResponse> response) {
                        // Both outcomes are handed back to the list, which decides how to merge or
                        // report the page.
                        rpList.getDataResponse(call, response, scrollUpdate);
                    }

                    @Override
                    public void onFailure(Call<InstrumentTranscriptionListResponse> call, Throwable t) {
                        rpList.getDataFailure(call, t);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_DETAIL_UPDATES) {
            if (resultCode == Activity.RESULT_OK) {
                // Extras default to no position, no vote and zero comments when the detail screen
                // omits them.
                int pos = intent.getIntExtra("position", -1);
                int vote = intent.getIntExtra("vote", UserVote.NO_VOTE);
                int numComments = intent.getIntExtra("numComments", 0);

                // A position of -1 means no position was returned, so nothing is updated.
                if (pos > -1) {
                    try {
                        InstrumentTranscription item = (InstrumentTranscription)rpList.get(pos);

                        item.title = intent.getStringExtra("title");
                        item.artist = intent.getStringExtra("artist");
                        UserVote.updateTranscription(vote, item);
                        // The comment count only grows here; for example a list count of 5 and a
                        // returned 3 keeps 5.
                        if (numComments > item.numComments) {
                            item.numComments = numComments;
                        }

                    } catch (IndexOutOfBoundsException e) {
                        // In case the new item doesn't exist in the default filter selection
                        // Currently defaults to Hot
                    }
                }
            }
        }
    }


    public void showFilterDialog() {
        // The dialog is seeded with the current filter state and calls back through
        // onFilterTranscriptions.
        FilterDialog dialog = new FilterDialog(getActivity(), this, searchTerm, sortDirection, sortField, fieldFilters);

        dialog.show();

    }

    @Override
    public void onFilterTranscriptions(FilterDialog dialog) {
        // The dialog's search term and field filters replace the current ones; sort settings stay
        // unchanged.
        performFilter(dialog.searchTerm, dialog.fieldFilters);
    }

    private void performFilter(String searchTerm, Map<String, String> fieldFilters) {

        ((CommunityTranscriptionListViewAdapter) rpList.listAdapter).audioPlayer.stop();
        rpList.paginator.reset();

        // Only a null search term counts as no search, so an empty string still tints the button
        // as active.
        if( (searchTerm == null) && (fieldFilters.isEmpty()) ) {

            btnFilter.getDrawable().setTint(ContextCompat.getColor(getContext(), R.color.typhoon));
        } else {
            btnFilter.getDrawable().setTint(ContextCompat.getColor(getContext(), R.color.primary));
        }

        this.searchTerm = searchTerm;
        // The map is stored as given, not copied, so later changes to the caller's map affect this
        // fragment's filters.
        this.fieldFilters = fieldFilters;

        rpList.clear();

        // Starts the first fetch, which reaches the server through getData with the state just
        // stored.
        rpList.populateList(false);

    }


}
