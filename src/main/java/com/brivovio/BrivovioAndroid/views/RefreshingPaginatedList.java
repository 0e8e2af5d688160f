package com.brivovio.BrivovioAndroid.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivovio.BrivovioAndroid.Connection;
import com.brivovio.BrivovioAndroid.BrivovioApplication;
import com.brivovio.BrivovioAndroid.R;
import com.brivovio.BrivovioAndroid.models.Paginator;
import com.brivovio.BrivovioAndroid.responses.BrivovioListResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RefreshingPaginatedList extends ConstraintLayout implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Layout to display a list that allows pull-to-refresh and paginates as the user scrolls.
     * Class must be initialized using  setupRPList(rpListHolder, ArrayAdapter, List, int)
     */
    public interface rpListHolder {

        /**
         * Interface to signal to the calling class when to populate the list and get the appropriate data.
         * @param authToken User authorization token.
         * @param pageSize Size of the pages to get from the server.
         * @param page Page to get.
         * @param scrollUpdate Whether the data is requested by endless scroll rather than a list reset.
         */
        void getData(String authToken, Integer pageSize, Integer page, boolean scrollUpdate);
    }

    /**
     * Minimum seconds between accepted pull-to-refresh requests. It is also substituted into the
     * refresh_timedout message.
     */
    private static final int REFRESH_TIMEOUT_S = 3;
    public ListView listView;
    public ProgressBar loadingSpinner;
    public TextView emptyListMsg;
    public SwipeRefreshLayout swipeRefreshLayout;
    private boolean refreshTimedOut;
    public Paginator paginator;
    public rpListHolder creator;
    private boolean scrollUpdateInProgress = false; // Blocks scroll updates while a page request is in progress.
    public ArrayAdapter listAdapter;

    // Track these on the object so we can add / remove elements as needed.
    private List dataList;

    public Context mContext;
    public RefreshingPaginatedList(Context context) {
        this(context, null);
    }

    public RefreshingPaginatedList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_refreshing_paginated_list, this, true);

        // Page size comes from the serverPageSize integer resource and is sent with every getData
        // call.
        paginator = new Paginator(this.getResources().getInteger(R.integer.serverPageSize));
        listView = findViewById(R.id.rplist);
        loadingSpinner = findViewById(R.id.rplist_loading_spinner);
        emptyListMsg = findViewById(R.id.rplist_empty_element);
        swipeRefreshLayout = findViewById(R.id.rplist_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        refreshTimedOut = false;

        loadingSpinner.setIndeterminate(true);
        // The centre spinner shows from construction until the first response or failure hides it.
        loadingSpinner.setVisibility(View.VISIBLE);
        emptyListMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Until this runs, creator, dataList and listAdapter are null. populateList, isEmpty, size,
     * get, clear and add all throw if called earlier.
     */
    public void setupRPList(rpListHolder creator, ArrayAdapter listAdapter, List dataList, int emptyListResId) {
        /**
         * Calling class should always call this first to set up the list
         * and its pagination.
         * @param creator Calling class, this needs to override rpListHolder and implement
         *                getData and we will call that to populate the list.
         * @param listAdapter List adapter that is set to the listView.
         * @param dataList Underlying data list that is used by the array adapter.
         * @param emptyListResId Integer corresponding to resource file string ID. This is displayed if the list is empty.
         */

        this.creator = creator;
        this.dataList = dataList;
        this.listAdapter = listAdapter;

        listView.setAdapter(listAdapter);
        emptyListMsg.setText(emptyListResId);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Integer nextPage = paginator.getNextPage();
                // The last row is visible when first + visible == total. For example, 15 + 5 ==
                // 20. The flag check keeps one page request in flight at a time.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) &&
                        (nextPage != null) &&
                        (scrollUpdateInProgress == false)) {
                    // User has scrolled down to the end of the listview and we
                    // haven't reached the end of the list.
                    paginator.currentPage = nextPage;
                    // currentPage is advanced before the request, so populateList asks for the new
                    // page; a failure steps it back.
                    populateList(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { /* Not needed */ }
        });
    }

    public boolean isEmpty() {
        return dataList.isEmpty();
    }
    public int size() {
        return dataList.size();
    }
    public Object get(int index) {
        return dataList.get(index);
    }
    public void clear() {
        dataList.clear();
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }

    public Boolean add(int index, Object obj) {
        /**
         * Add a single item to the underlying data array and return true.
         * If the item is NULL, this is a no-op and we return false.
         */
        Boolean added = false;
        if (obj != null) {
            // index must be within 0..size, or List.add throws IndexOutOfBoundsException.
            dataList.add(index, obj);
            listAdapter.notifyDataSetChanged();
            // totalResults is bumped so the paginator's count includes locally added items.
            paginator.totalResults++;
            setEmptyListMsgVisibility();
            added = true;
        }
        return added;
    }

    public Boolean add(Object obj) {
        // Appends at the end of the list.
        return add(dataList.size(), obj);
    }


    private void setEmptyListMsgVisibility() {
        /**
         * Sets the visibility of the empty list message depending on whether or not dataList is
         * empty.
         */
        if (dataList.isEmpty()) {
            emptyListMsg.setVisibility(View.VISIBLE);
        }
        else {
            emptyListMsg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        /**
         * Called by the SwipeRefreshLayout when a refresh occurs. Re-populate the list.
         * This sets a refresh timeout so that the user can only refresh the list every
         * REFRESH_TIMEOUT_S seconds.
         */
        if (refreshTimedOut) {
            // The swipe gesture has already started the refresh spinner, so it is stopped at once
            // when the refresh is refused.
            swipeRefreshLayout.setRefreshing(false);
            // The braces are escaped because { is a regex metacharacter. Only the first "{{ sec
            // }}" is replaced, e.g. "wait {{ sec }} s" becomes "wait 3 s".
            String msg = mContext.getString(R.string.refresh_timedout).replaceFirst("\\{\\{ sec \\}\\}", String.valueOf(REFRESH_TIMEOUT_S));
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
        else {
            // Set before populateList so its isRefreshing check skips the centre spinner.
            swipeRefreshLayout.setRefreshing(true);
            populateList(false);

            // Set up a timer for refreshing
            refreshTimedOut = true;
            // 3 * 1000 = 3000 ms. Only onFinish matters. The timer starts whether or not the
            // request succeeds.
            new CountDownTimer(REFRESH_TIMEOUT_S * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Not needed
                }

                public void onFinish() {
                    refreshTimedOut = false;
                }
            }.start();
        }
    }

    public void populateList(boolean scrollUpdate) {
        /**
         * Populate the list from the web API using the creator methods.
         * @param scrollUpdate Boolean refering to whether or not the method is being called
         *                     as a result of endless scroll (i.e. we've scrolled to the bottom
         *                     of the list view and need to walk the pages) or whether we are
         *                     resetting the list view.
         */
        // Only show the loading spinner if we are not doing a pull-to-refresh
        if (!swipeRefreshLayout.isRefreshing()) {
            this.loadingSpinner.setVisibility(View.VISIBLE);
        }

        if (Connection.isNetworkAvailable()) {
            if (!scrollUpdate) {
                // Clear the existing list...
                this.dataList.clear();
                this.listAdapter.notifyDataSetChanged();
                // Pages are numbered from 1.
                this.paginator.currentPage = Paginator.DEFAULT_PAGE;
            }
            // Set before getData so scroll events arriving during the request don't ask for the
            // same page again.
            scrollUpdateInProgress = true;
            String authToken = BrivovioApplication.getInstance().getUser_2().getAuthToken();
            // The creator must call back getDataResponse or getDataFailure. Both clear
            // scrollUpdateInProgress; without either, scroll paging stays blocked.
            this.creator.getData(authToken, this.paginator.pageSize, this.paginator.currentPage, scrollUpdate);
        }
        else {
            // If not connected to network... the page the scroll advanced to is asked for again later
            if (scrollUpdate && paginator.getPreviousPage() != null) paginator.currentPage = paginator.getPreviousPage();
            Toast.makeText(mContext, R.string.connection_required, Toast.LENGTH_LONG).show();
            this.loadingSpinner.setVisibility(View.GONE);
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    public <T extends BrivovioListResponse> Boolean getDataResponse(Call<T> call, Response<T> response, boolean scrollUpdate) {
        /**
         * Handle response returned from populateList / getData.
         */
        if (response.isSuccessful()) {
            // response.body() is assumed non-null on success. count is the server's total, passed
            // to the paginator.
            paginator.setTotalResults(response.body().count);
            // On success, add the items in the return json to the dataList and update the
            // adapter.
            dataList.addAll(response.body().getModels());
            listAdapter.notifyDataSetChanged();

            swipeRefreshLayout.setRefreshing(false);
            loadingSpinner.setVisibility(View.GONE);
            setEmptyListMsgVisibility();
            scrollUpdateInProgress = false;
        }
        else {
            // 403 gets the permission message and any other error code gets the generic one. An
            // empty Throwable is passed because there is no exception here.
            if(response.code() == 403) {
                // Permission error.
                this.getDataFailure(call, new Throwable(), mContext.getString(R.string.permission_err));
            }
            else {
                this.getDataFailure(call, new Throwable());
            }
        }
        // Return if the response was successful.
        return response.isSuccessful();
    }

    /**
     * Both failure paths clear scrollUpdateInProgress and step back from the failed page, so scroll
     * paging can ask for it again.
     */
    public <T extends BrivovioListResponse> void getDataFailure(Call<T> call, Throwable t) {
        if (paginator.getPreviousPage() != null) paginator.currentPage = paginator.getPreviousPage();
        Toast.makeText(mContext, R.string.conn_err, Toast.LENGTH_LONG).show();
        loadingSpinner.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        scrollUpdateInProgress = false;
    }

    public <T extends BrivovioListResponse> void getDataFailure(Call<T> call, Throwable t, String errMsg) {
        if (paginator.getPreviousPage() != null) paginator.currentPage = paginator.getPreviousPage();
        Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
        loadingSpinner.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        scrollUpdateInProgress = false;

    }
}
