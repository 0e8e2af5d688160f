/*
 * Shows the user's notifications in a paging, refreshable list and marks them as seen. The adapter
 * receives the previous checked date before the user's count is zeroed and the checked date set to
 * now. If the server call to mark them seen fails or returns an error status, the old count and
 * date are restored. The list calls getData for each page it needs. Tapping an item opens its band
 * or its transcription, unless a guard shows an error instead.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.models.UserNotification;
import com.brivovio.BrivovioAndroid.responses.UserNotificationListResponse;
import com.brivovio.BrivovioAndroid.views.RefreshingPaginatedList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class NotificationListActivity extends StandardSettingsActivity implements RefreshingPaginatedList.rpListHolder {

    private RefreshingPaginatedList notificationsList;
    private int oldNumNotifications;
    private Date oldCheckedDate;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_notification_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final User user = BrivovioApplication.getInstance().getUser_2();
        notificationsList = (RefreshingPaginatedList)findViewById(R.id.notification_list);

        ArrayList<UserNotification> listItems = new ArrayList<UserNotification>();
        // The adapter gets the checked date before it is overwritten below, so items newer than
        // the previous visit still show as unread.
        notificationsList.setupRPList(this, new NotificationListViewAdapter(this,listItems,user.getNotificationsCheckedDate()), listItems, R.string.notifications_none);
        notificationsList.populateList(true);
        // Old values are saved so the failure callback can roll back the local changes made next.
        oldNumNotifications = user.getNumNotifications();
        oldCheckedDate = user.getNotificationsCheckedDate();
        user.setNumNotifications(0);
        user.setNotificationsCheckedDate(Calendar.getInstance().getTime());

        FretservAPI.getInstance().seenUserNotifications(user.getAuthToken(), new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Non-success responses are routed into onFailure with a bare Throwable, so both
                // failure paths roll back the same way.
                if(!response.isSuccessful()){
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                user.setNumNotifications(oldNumNotifications);
                user.setNotificationsCheckedDate(oldCheckedDate);
            }
        });

        notificationsList.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final UserNotification selectedNotification = (UserNotification)notificationsList.get(position);

                // new band song notification
                if(selectedNotification.getNotificationType() == UserNotification.NEW_BAND_SONG_TYPE){
                    final Band band = selectedNotification.getBand();
                    if(band != null) {
                        // A missing or pending membership status blocks opening the band and shows
                        // a general error.
                        if(band.userStatus == null || band.userStatus.equals(BandMember.STATUS_PENDING)){
                            Toast.makeText(NotificationListActivity.this, R.string.general_err, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(NotificationListActivity.this, BandViewActivity.class);
                        intent.putExtra(Band.SERIALIZE_KEY, band);
                        startActivity(intent);
                    }
                } else {
                    final InstrumentTranscription transcription = selectedNotification.getIt();
                    if (transcription != null) {
                        // Hidden transcriptions are reported as deleted instead of being opened.
                        if(transcription.isHidden){
                            Toast.makeText(NotificationListActivity.this, R.string.err_it_deleted, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent instrumentTranscriptionDetailIntent = new Intent(NotificationListActivity.this, InstrumentTranscriptionDetailActivity.class);
                        instrumentTranscriptionDetailIntent.putExtra(InstrumentTranscription.SERIALIZE_KEY, transcription);
                        startActivity(instrumentTranscriptionDetailIntent);
                    }

                }

            }
        });
    }

    /**
     * Fetches one page and hands the result or failure back to the list, passing scrollUpdate
     * through unchanged.
     */
    @Override
    public void getData(String authToken, Integer pageSize, Integer page, final boolean scrollUpdate) {
        //Do API call
        FretservAPI.getInstance().getUserNotifications(authToken, pageSize, page, new retrofit2.Callback<UserNotificationListResponse>() {
            @Override
            public void onResponse(Call<UserNotificationListResponse> call, Response<UserNotificationListResponse> response) {
                notificationsList.getDataResponse(call, response, scrollUpdate);
            }

            @Override
            public void onFailure(Call<UserNotificationListResponse> call, Throwable t) {
                notificationsList.getDataFailure(call, t);
            }
        });
    }
}
