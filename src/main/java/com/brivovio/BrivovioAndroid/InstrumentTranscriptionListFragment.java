/*
 * Shows the user's instrument transcriptions as a list built from locally stored entries, and
 * keeps that list in step with the server. onViewCreated builds the adapter and loads the stored
 * list. onStart starts a timer that polls entries still transcribing. A swipe refresh starts a
 * background thread that resubmits entries with no server ID, merges the server's list into the
 * local one and downloads missing recordings. Changes go through saveTranscriptions, which sorts
 * and stores the list, and then reloadTranscriptionList, which copies it into the adapter on the
 * UI thread. The iTranscriptions field is used by the UI, timer and refresh threads, and
 * stopRefreshingThread lets onStop halt the refresh thread at its next check.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstrumentTranscriptionListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the detail activity; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    private final static int REQUEST_DETAIL_UPDATES = 1;
    /**
     * Seconds during which another swipe refresh is refused after one starts; it also fills the {{
     * sec }} placeholder in the timeout message.
     */
    private final static int REFRESH_TIMEOUT_S = 3;
    /**
     * Polling period of autoUpdateTranscriptions, turned into 3000 ms when the timer is scheduled
     * in onStart.
     */
    private static final double AUTO_UPDATE_INTERVAL_S = 3.0;

    private ListView myTranscriptionListView;
    private TextView emptyListMsg;
    private ProgressBar loadingSpinner;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton btnTranscription;

    private InstrumentTranscriptionListViewAdapter itListAdapter;
    /**
     * loadTranscriptions replaces this field with a new list, so after onViewCreated it is no
     * longer the list handed to the adapter's constructor; the adapter's rows are refilled from
     * this field by reloadTranscriptionList.
     */
    private List<InstrumentTranscription> iTranscriptions;

    /**
     * Created in onStart and cancelled in onStop; a cancelled java.util.Timer cannot schedule
     * again, so each start makes a new one.
     */
    private Timer timer;
    /**
     * Set when a refresh thread is started and cleared by a CountDownTimer 3 s later; while it is
     * set, onRefresh only ends the spinner and shows a message.
     */
    private boolean refreshTimedOut;
    /**
     * Starts true and is cleared only when a refresh thread begins; onStop sets it again. The
     * refresh thread and downloadMissingAudio check it before each download, write and UI post, so
     * a stop ends the thread at its next check rather than at once.
     */
    private boolean stopRefreshingThread = true;

    /**
     * Stops any playing recording and resets the row audio controls before leaving the screen.
     */
    final View.OnClickListener newTranscriptionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            itListAdapter.resetAudioGUI();
            itListAdapter.audioPlayer.resetPlayer();

            // Subscribers go on to microphone setup; any other user is sent to the storefront
            // instead.
            if (BrivovioApplication.getInstance().getUser_2().isSubscriber()) {
                Intent intent = new Intent(getActivity(), MicrophoneSetupActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), StorefrontActivity.class);
                startActivity(intent);
            }
        }
    };

    public static InstrumentTranscriptionListFragment newInstance() {
        return new InstrumentTranscriptionListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the tooltip menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instrument_transcription_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears a timeout left over from an earlier view of this same fragment instance, so the
        // first swipe refresh of the new view is accepted.
        refreshTimedOut = false;
        myTranscriptionListView = (ListView) view.findViewById(R.id.my_transcription_list);
        emptyListMsg = (TextView) view.findViewById(R.id.my_transcription_list_empty_element);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.my_transcription_list_loading_spinner);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.my_transcription_list_refresh);
        btnTranscription = (ImageButton) view.findViewById(R.id.my_transcription_list_floating_btn);

        // The spinner stays visible until reloadTranscriptionList first runs on the UI thread and
        // hides it.
        emptyListMsg.setVisibility(View.INVISIBLE);
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setVisibility(View.VISIBLE);

        swipeRefreshLayout.setOnRefreshListener(this);
        btnTranscription.setOnClickListener(newTranscriptionClick);

        // Only a placeholder for building the adapter; loadTranscriptions below replaces the field
        // with the stored entries.
        iTranscriptions = new ArrayList<>();

        // The adapter reports row positions, and these index iTranscriptions directly; that holds
        // while the adapter rows are in the same order as the field, which reloadTranscriptionList
        // keeps by adding the whole list in order.
        itListAdapter = new InstrumentTranscriptionListViewAdapter(getActivity(),
                iTranscriptions, new InstrumentTranscriptionListViewAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                itemClick(position);
            }

            @Override
            public void onDeleteClick(int position) {
                deleteTranscription(position);
            }
        });

        myTranscriptionListView.setAdapter(itListAdapter);

        // Passing true pushes the loaded list to the adapter and may show the first-run tooltip.
        loadTranscriptions(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A delay of 0 polls at once, then every 3000 ms on the Timer's own background thread, not
        // on the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                autoUpdateTranscriptions();
            }
        }, 0, (long) (AUTO_UPDATE_INTERVAL_S * 1000));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The refresh thread is not interrupted; it returns when it next checks this flag.
        stopRefreshingThread = true;
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the adapter to redraw its rows each time the fragment comes back to the foreground.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                itListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Frees the adapter's audio player as the view is torn down; the next onViewCreated builds
        // a new adapter.
        itListAdapter.audioPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu before inflating this fragment's own menu.
        menu.clear();
        inflater.inflate(R.menu.menu_transcription_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // This item only shows a help tooltip below itself; returning true marks the selection
            // as handled.
            case R.id.btn_delete_transcription_tooltip: {
                View tooltipAnchorView = getActivity().findViewById(R.id.btn_delete_transcription_tooltip);
                SimpleTooltip tooltip = new SimpleTooltip.Builder(getActivity())
                        .anchorView(tooltipAnchorView)
                        .text(getString(R.string.delete_tooltip))
                        .arrowDirection(ArrowDrawable.TOP)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .gravity(Gravity.BOTTOM)
                        .contentView(R.layout.tooltip_custom, R.id.tv_text)
                        .animated(true)
                        .transparentOverlay(false)
                        .build();
                tooltip.show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only entries whose status is transcribed open the detail screen; taps on other statuses do
     * nothing.
     */
    public void itemClick(int position) {

        InstrumentTranscription iTranscription = iTranscriptions.get(position);

        if (iTranscription.status == InstrumentTranscription.Status.transcribed) {
            // opens new activity with transcription details
            Intent intent = new Intent(getActivity(), InstrumentTranscriptionDetailActivity.class);
            intent.putExtra(InstrumentTranscription.SERIALIZE_KEY, iTranscription);
            // The row position travels to the detail activity and comes back in its result, so
            // onActivityResult can find the same entry.
            intent.putExtra("position", position);

            // Playback is stopped before the detail screen opens.
            itListAdapter.resetAudioGUI();
            itListAdapter.audioPlayer.resetPlayer();

            // request allows us to get result data back from the called activity
            startActivityForResult(intent, REQUEST_DETAIL_UPDATES);
        }
    }

    /**
     * The entry is removed from local storage first whatever the network state; the server delete
     * is only attempted afterwards, and its response and any failure are ignored.
     */
    public void deleteTranscription(int position) {

        InstrumentTranscription iTranscription = iTranscriptions.get(position);

        // The result of the file delete is not checked.
        if (iTranscription.localRecordingPath != null) {
            File localRecording = new File(iTranscription.localRecordingPath);
            localRecording.delete();
        }

        iTranscriptions.remove(position);

        // Save then reload, so the stored list and the adapter rows both lose the entry.
        saveTranscriptions();
        reloadTranscriptionList();

        User user = BrivovioApplication.getInstance().getUser_2();

        // The server delete is only sent for entries whose username equals the signed-in user's,
        // and only when a network is available and offline mode is off.
        if (user != null &&
                iTranscription.username != null &&
                iTranscription.username.equals(user.getUsername()) &&
                Connection.isNetworkAvailable() &&
                !BrivovioApplication.getInstance().isOfflineMode()) {

            FretservAPI.getInstance().deleteInstrumentTranscription(user.getAuthToken(),
                    iTranscription.instrumentTranscriptionID, new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                        }
                    });
        }
    }

    /**
     * Runs on the Timer thread every 3 s. Only entries with a server ID that are still
     * transcribing are polled. Each success replaces the entry with the same server ID in
     * whatever list the field holds when the response arrives (the list may have been re-sorted
     * meanwhile), and carries over the old local recording path.
     */
    private void autoUpdateTranscriptions() {

        // Runs off the UI thread; each matching entry starts its own asynchronous request, and
        // those callbacks may finish in any order.
        for (int i = 0; i < iTranscriptions.size(); i++) {

            final InstrumentTranscription localTranscription = iTranscriptions.get(i);

            if (localTranscription.instrumentTranscriptionID != null &&
                    localTranscription.status == InstrumentTranscription.Status.transcribing) {

                // The auth token is read again for each entry that is polled.
                String authToken = BrivovioApplication.getInstance().getUser_2().getAuthToken();
                FretservAPI.getInstance().getInstrumentTranscriptionDetails(authToken,
                        localTranscription.instrumentTranscriptionID, new Callback<InstrumentTranscriptionResponse>() {
                            @Override
                            public void onResponse(Call<InstrumentTranscriptionResponse> call,
                                                   Response<InstrumentTranscriptionResponse> response) {
                                if (response.isSuccessful()) {
                                    InstrumentTranscription iTranscription = response.body().toInstrumentTranscription();
                                    iTranscription.localRecordingPath = localTranscription.localRecordingPath;
                                    // When no entry matches, for example because it was deleted
                                    // while the request was in flight, the response is dropped.
                                    int index = iTranscriptions.indexOf(iTranscription);
                                    if (index < 0) return;
                                    iTranscriptions.set(index, iTranscription);
                                    saveTranscriptions();
                                    reloadTranscriptionList();
                                }
                            }

                            @Override
                            public void onFailure(Call<InstrumentTranscriptionResponse> call, Throwable t) {
                            }
                        });
            }
        }
    }

    /**
     * With reload false, as on the refresh thread, only the field is replaced and nothing on
     * screen changes; with true the adapter is refilled and the first-run tooltip is considered.
     */
    private void loadTranscriptions(boolean reload) {
        // Copy-on-write, since the timer, the refresh thread and the UI thread all use it; a loop
        // over it is not broken by a sort or delete meanwhile.
        iTranscriptions = new CopyOnWriteArrayList<>(SharedPreferencesManager.getInstance().getInstrumentTranscriptions());
        // This is the reverse of InstrumentTranscription's natural ordering, the same sort
        // saveTranscriptions uses, so loaded and saved lists share one order.
        Collections.sort(iTranscriptions, Collections.reverseOrder());

        if (reload) {
            reloadTranscriptionList();
            // The tooltip appears only when the list is empty and the stored flag is not yet set;
            // dismissing it sets the flag, so it is shown at most until the first dismissal.
            boolean hasDismissedTooltip = SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.Key.HAS_SEEN_TRANSCRIBE_TOOLTIP);

            if (!hasDismissedTooltip &&
                    iTranscriptions.isEmpty()) {

                SimpleTooltip tooltip = new SimpleTooltip.Builder(getActivity())
                        .anchorView(btnTranscription)
                        .text(getString(R.string.no_transcriptions))
                        .arrowDirection(ArrowDrawable.BOTTOM)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .onDismissListener(new SimpleTooltip.OnDismissListener() {
                            @Override
                            public void onDismiss(SimpleTooltip tooltip) {
                                SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.HAS_SEEN_TRANSCRIBE_TOOLTIP, true);
                            }
                        })
                        .gravity(Gravity.TOP)
                        .contentView(R.layout.tooltip_custom, R.id.tv_text)
                        .animated(true)
                        .transparentOverlay(false)
                        .build();
                tooltip.show();
            }
        }
    }

    /**
     * Sorting before storing keeps the stored order equal to the list order that row positions
     * refer to.
     */
    private void saveTranscriptions() {
        Collections.sort(iTranscriptions, Collections.reverseOrder());
        SharedPreferencesManager.getInstance().put(iTranscriptions);
    }

    /**
     * Can be called from the timer and refresh threads because the adapter work is posted to the
     * UI thread; it does nothing when the fragment has no activity. The posted code reads
     * iTranscriptions when it runs, not when it is posted.
     */
    private void reloadTranscriptionList() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingSpinner.setVisibility(View.GONE);
                    itListAdapter.clear();
                    itListAdapter.addAll(iTranscriptions);
                    itListAdapter.notifyDataSetChanged();
                    if (!iTranscriptions.isEmpty()) {
                        emptyListMsg.setVisibility(View.INVISIBLE);
                    } else {
                        emptyListMsg.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // check if all is OK
        if (requestCode == REQUEST_DETAIL_UPDATES && resultCode == Activity.RESULT_OK) {

            // -1 is the default when the result carries no position, and such results are ignored.
            int position = data.getIntExtra("position", -1);

            if (position > -1) {
                // The list may have been reloaded or shortened while the detail screen was open,
                // so a position past its end is caught and skipped.
                try {
                    InstrumentTranscription iTranscription = iTranscriptions.get(position);
                    iTranscription.title = data.getStringExtra("title");
                    iTranscription.artist = data.getStringExtra("artist");

                    // Only the stored copy is written here; the rows are redrawn by onResume.
                    saveTranscriptions();

                } catch (IndexOutOfBoundsException e) {
                    // position is no longer in the list
                }
            }
        }
    }

    /**
     * Downloads the recording synchronously, so it must run off the UI thread. It sets
     * localRecordingPath on the object passed in and leaves saving to the caller. It returns false
     * when there is no remote path, the response fails, an IOException occurs or a stop was
     * requested; on a successful response it returns true even when no activity was available and
     * nothing was written.
     */
    private boolean downloadMissingAudio(InstrumentTranscription iTranscription) {

        if (iTranscription.remoteRecordingPath != null) {
            Call<ResponseBody> call = FretservAPI.getInstance().downloadFileSynchronous(iTranscription.remoteRecordingPath);
            try {
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {

                    // A random UUID name keeps each download from overwriting an earlier recording
                    // in the same folder.
                    String filename = String.format("%s.mp3", UUID.randomUUID().toString());
                    // Checked after the response arrives, so a stop during the download ends
                    // before anything is written.
                    if (stopRefreshingThread) {
                        response.body().close();
                        return false;
                    }

                    FragmentActivity context = getActivity();
                    if (context != null) {
                        // Recordings go into a recordings folder under the app's external music
                        // directory; mkdirs also succeeds quietly when the folder already exists.
                        File recordingDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recordings");
                        recordingDirectory.mkdirs();

                        File recordingFile = new File(recordingDirectory, filename);
                        // The write's outcome is not checked; the path below is set either way.
                        FretservAPI.writeResponseBodyToDisk(response.body(), recordingFile);

                        iTranscription.localRecordingPath = recordingFile.getAbsolutePath();
                    } else response.body().close();

                    return true;

                } else {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    // auto refreshes all failed instrument transcriptions and
    // updates existing old instrument transcriptions
    @Override
    public void onRefresh() {

        if (refreshTimedOut) {

            swipeRefreshLayout.setRefreshing(false);
            // Replaces the first {{ sec }} in the message with 3.
            String message = getString(R.string.refresh_timedout).replaceFirst("\\{\\{ sec \\}\\}", String.valueOf(REFRESH_TIMEOUT_S));
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        } else if (Connection.isNetworkAvailable() && !BrivovioApplication.getInstance().isOfflineMode()) {

            // The server calls below are synchronous, so they run on this separate thread rather
            // than on the UI thread.
            Thread thread = new Thread() {
                public void run() {

                    // Reset at thread start; onStop sets it back.
                    stopRefreshingThread = false;

                    User user = BrivovioApplication.getInstance().getUser_2();
                    InstrumentTranscription iTranscription;

                    // Reloads stored entries into the field without touching the screen, so the
                    // merge starts from the latest saved state.
                    loadTranscriptions(false);

                    // attempts to process instrument transcriptions that failed to be processed
                    for (final InstrumentTranscription localTranscription : iTranscriptions) {

                        // Entries with no server ID never reached the server and are submitted
                        // again: success copies the server ID and status, a failed response marks
                        // the entry error, and an IOException leaves it unchanged to be retried on
                        // the next refresh. These changes are stored by a later saveTranscriptions
                        // call.
                        if (localTranscription.instrumentTranscriptionID == null) {
                            Call<InstrumentTranscriptionResponse> call = FretservAPI.getInstance().transcribeInstrumentSynchronous(user.getAuthToken(), localTranscription);

                            try {
                                Response<InstrumentTranscriptionResponse> response = call.execute();
                                if (response.isSuccessful()) {
                                    iTranscription = response.body().toInstrumentTranscription();
                                    localTranscription.instrumentTranscriptionID = iTranscription.instrumentTranscriptionID;
                                    localTranscription.status = iTranscription.status;
                                } else {
                                    localTranscription.status = InstrumentTranscription.Status.error;
                                }
                            } catch (IOException e) {
                            }
                        }
                    }

                    // loads instrument transcriptions from server and merges with local database
                    Call<InstrumentTranscriptionListResponse> call = FretservAPI.getInstance().getMyInstrumentTranscriptionsSynchronous(user.getAuthToken());
                    try {
                        Response<InstrumentTranscriptionListResponse> response = call.execute();
                        if (response.isSuccessful()) {
                            // Both maps are keyed by server ID; local entries without an ID are
                            // left out of the local map.
                            Map<Integer, InstrumentTranscription> allRemoteTranscriptions = new HashMap<>();
                            Map<Integer, InstrumentTranscription> allLocalTranscriptions = new HashMap<>();

                            List<InstrumentTranscription> remoteItList = response.body().getInstrumentTranscriptions();
                            // This order decides the order in which new server entries are
                            // appended below.
                            Collections.sort(remoteItList, Collections.reverseOrder());

                            for (InstrumentTranscription remote : remoteItList) {
                                allRemoteTranscriptions.put(remote.instrumentTranscriptionID, remote);
                            }

                            for (InstrumentTranscription local : iTranscriptions) {
                                if (local.instrumentTranscriptionID != null) {
                                    allLocalTranscriptions.put(local.instrumentTranscriptionID, local);
                                }
                            }

                            // updates existing items in local database
                            for (int i = 0; i < iTranscriptions.size(); i++) {

                                Integer instrumentTranscriptionID = iTranscriptions.get(i).instrumentTranscriptionID;

                                if (instrumentTranscriptionID != null &&
                                        allRemoteTranscriptions.containsKey(instrumentTranscriptionID)) {

                                    iTranscription = allRemoteTranscriptions.get(instrumentTranscriptionID);
                                    iTranscription.localRecordingPath = iTranscriptions.get(i).localRecordingPath;
                                    iTranscriptions.set(i, iTranscription);
                                }
                            }

                            // downloads missing audio files
                            for (InstrumentTranscription localTranscription : iTranscriptions) {

                                // A path that is unset, or set to a file that no longer exists,
                                // triggers a download; each success is saved at once so finished
                                // downloads are kept if the thread stops later.
                                if (localTranscription.localRecordingPath == null ||
                                        !new File(localTranscription.localRecordingPath).exists()) {

                                    if (stopRefreshingThread) {
                                        return;
                                    }

                                    if (downloadMissingAudio(localTranscription)) {
                                        saveTranscriptions();
                                    }
                                }
                            }

                            // adds new items to local database
                            for (final InstrumentTranscription remoteTranscription : remoteItList) {

                                if (!allLocalTranscriptions.containsKey(remoteTranscription.instrumentTranscriptionID)) {

                                    if (stopRefreshingThread)
                                        return;


                                    if (downloadMissingAudio(remoteTranscription)) {
                                        // Appended here and re-sorted by saveTranscriptions; the
                                        // adapter gets it at the end of its rows until the reload
                                        // below restores the sorted order.
                                        iTranscriptions.add(remoteTranscription);
                                        saveTranscriptions();

                                        if (stopRefreshingThread)
                                            return;

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                itListAdapter.add(remoteTranscription);
                                                itListAdapter.notifyDataSetChanged();
                                                if (!iTranscriptions.isEmpty()) {
                                                    emptyListMsg.setVisibility(View.INVISIBLE);
                                                } else {
                                                    emptyListMsg.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            // A final save and full reload leave the adapter rows in the same
                            // sorted order as the list.
                            saveTranscriptions();
                            reloadTranscriptionList();
                        }
                    } catch (IOException e) {
                    }

                    // Also reached when fetching the server list failed, so the spinner still ends
                    // unless a stop was requested.
                    if (stopRefreshingThread)
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            };
            thread.start();

            // Set on the UI thread right after the thread starts; it blocks new refreshes for 3 s
            // whatever the thread is still doing.
            refreshTimedOut = true;

            // The 1000 ms tick does nothing; only onFinish matters, and it clears the block.
            new CountDownTimer(REFRESH_TIMEOUT_S * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    refreshTimedOut = false;
                }
            }.start();

        } else if (BrivovioApplication.getInstance().isOfflineMode()) {

            // Offline mode is checked before connectivity, so with it on this message shows even
            // when a network is available.
            Toast.makeText(getActivity(), getString(R.string.offline_mode), Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);

        } else {
            // Reached when no network is available and offline mode is off.
            Toast.makeText(getActivity(), getString(R.string.connection_required), Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
