/*
 * A list adapter that renders comments as rows with avatar, username, collapsible body, date and a
 * flag button. On construction it runs every comment's text through the profanity filter once,
 * changing the Comment objects in the supplied list. Each row reuses a recycled view when
 * available and rebinds all fields and click handlers for the comment at that position. The flag
 * button opens a report dialog, and tapping the username or the avatar opens that user's public
 * profile.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovio.BrivovioAndroid.models.Comment;
import com.brivovio.BrivovioAndroid.models.UserAvatarManager;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CommentListViewAdapter extends ArrayAdapter {

    private Context mContext;
    /**
     * The same list passed to the superclass; counts and lookups read from it directly.
     */
    private List<Comment> listItems;
    private LayoutInflater mInflator;
    /**
     * Remembers per row position whether the comment body is collapsed, so the expanded state
     * survives view recycling.
     */
    private final SparseBooleanArray mCollapsedStatus;

    public CommentListViewAdapter(Context c, List<Comment> objects){
        super(c, 0, objects);

        mContext = c;
        listItems = objects;
        mCollapsedStatus = new SparseBooleanArray();

        mInflator = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Censoring edits the comment text in place, so the original text is replaced for every
        // other holder of these objects; comments added to the list after construction are not
        // censored here.
        for (int i=0; i<listItems.size(); i++) {
            Comment cmt = listItems.get(i);
            cmt.comment = Utilities.censorProfanity(cmt.comment);
        }
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int i) {
        return listItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids are not stable if the list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A new row is inflated only when no recycled view is supplied; otherwise every field
            // below is overwritten.
            view = mInflator.inflate(R.layout.list_item_comment, viewGroup, false);
        }

        final Comment comment = listItems.get(position);

        ImageView avatar = (ImageView) view.findViewById(R.id.comment_avatar);
        TextView username = (TextView) view.findViewById(R.id.comment_username);
        ExpandableTextView commentBodyExpand = (ExpandableTextView) view.findViewById(R.id.comment_comment);
        ImageButton flagButton = (ImageButton) view.findViewById(R.id.comment_flag);
        TextView date = (TextView) view.findViewById(R.id.comment_date_human_readable);

        // Load the avatar
        Picasso.with(mContext).cancelRequest(avatar);
        // Cancelling first stops an earlier avatar load for a recycled row from landing on this
        // row's image view.
        new UserAvatarManager(mContext, avatar).loadAvatar(comment.username, comment.avatarLink);

        username.setText(comment.username);
        // Keyed by position so the expandable view looks up and stores this row's collapsed state
        // in the shared array.
        commentBodyExpand.setText(comment.comment, mCollapsedStatus, position);
        date.setText(Utilities.dateToDescriptiveString(comment.date));

        // Make this button report comments.
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportCommentDialog dialog = new ReportCommentDialog(mContext, comment);
                dialog.show();
            }
        });

        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Username and avatar taps launch the same profile screen with identical "user"
                // and "avatar" extras.
                Intent intent = new Intent(mContext, ViewPublicProfileActivity.class);
                intent.putExtra("user", comment.username);
                intent.putExtra("avatar", comment.avatarLink);
                mContext.startActivity(intent);
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ViewPublicProfileActivity.class);
                intent.putExtra("user", comment.username);
                intent.putExtra("avatar", comment.avatarLink);
                mContext.startActivity(intent);
            }
        });

        return view;
    }
}
