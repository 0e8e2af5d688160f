/*
 * Binds UserNotification items to rows inflated from list_item_notification. A row whose date is
 * after the date given at construction gets a white background; all others are transparent. The
 * icon, message line count and visibility of the comment line depend on the notification type.
 * Count and items are read straight from the list object passed in, which the activity shares with
 * the paginated list.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivovio.BrivovioAndroid.models.UserNotification;

import java.util.Date;
import java.util.List;

/**
 * adapter for Notifications ListView
 * sets layout resource for each item
 */

public class NotificationListViewAdapter extends ArrayAdapter {
    private List<UserNotification> listItems;
    private Context mContext;
    private LayoutInflater mInflator;
    private Date lastCheckedDate;

    public NotificationListViewAdapter(Context context, List<UserNotification> list, Date date) {
        // Resource id 0 is passed because getView inflates its own row layout. The same list
        // instance is kept for count and item lookups.
        super(context, 0, list);
        mContext = context;
        listItems = list;
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lastCheckedDate = date;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Check to see if our view is empty.
        if (null == convertView) {
            // Recycled rows are reused as they are, so each branch below resets the fields that
            // differ between types.
            convertView = mInflator.inflate(R.layout.list_item_notification, parent, false);
        }

        // Get the data item for this position
        final UserNotification notification = listItems.get(position);

        // Set up the container
        ConstraintLayout container = (ConstraintLayout) convertView.findViewById(R.id.layout_notification);

        ImageView notificationImage = (ImageView) convertView.findViewById(R.id.notification_img);
        TextView notificationMessage = (TextView) convertView.findViewById(R.id.notification_msg);
        TextView notificationComment = (TextView) convertView.findViewById(R.id.notification_comment);
        TextView notificationDate = (TextView) convertView.findViewById(R.id.notification_date);

        //Notification not yet read
        if(notification.getDate().after(lastCheckedDate)){
            container.setBackgroundColor(Color.WHITE);
        }
        //Notification has been read
        else{
            container.setBackgroundColor(Color.TRANSPARENT);
        }

        //Comment Notification
        if(notification.getNotificationType() == UserNotification.COMMENT_TYPE){
            notificationImage.setImageResource(R.drawable.notification_comment);
            notificationMessage.setSingleLine(true);
            notificationMessage.setText(notification.getNotificationString(mContext));
            notificationComment.setVisibility(View.VISIBLE);
            notificationComment.setText(notification.getCommentString());
            notificationDate.setText(Utilities.dateToDescriptiveString(notification.getDate()));
        }

        //Collaboration notification
        else if(notification.getNotificationType() == UserNotification.COLLABORATION_TYPE){
            notificationImage.setImageResource(R.drawable.notification_collaborate);
            notificationMessage.setSingleLine(false);
            notificationMessage.setMaxLines(2);
            notificationMessage.setText(notification.getNotificationString(mContext));
            notificationComment.setVisibility(View.GONE);
            notificationDate.setText(Utilities.dateToDescriptiveString(notification.getDate()));
        }

        //New band song notification
        else if(notification.getNotificationType() == UserNotification.NEW_BAND_SONG_TYPE){
            notificationImage.setImageResource(R.drawable.band_avatar_default);
            notificationMessage.setSingleLine(false);
            notificationMessage.setMaxLines(2);
            notificationMessage.setText(notification.getNotificationString(mContext));
            notificationComment.setVisibility(View.GONE);
            notificationDate.setText(Utilities.dateToDescriptiveString(notification.getDate()));
        }


        return convertView;

    }
}
