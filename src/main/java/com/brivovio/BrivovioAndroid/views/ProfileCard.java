/*
 * Same pattern as BandCard but with the view_profile_card layout: the constructor inflates it and
 * caches the avatar and text views, and setViews(Band) fills them, loading the avatar through
 * BandAvatarManager with the band ID as key.
 */
package com.brivovio.BrivovioAndroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivovio.BrivovioAndroid.R;
import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandAvatarManager;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileCard extends ConstraintLayout {
    CircleImageView imgAvatar;
    TextView name;
    TextView genre;
    TextView shortDesc;
    Context mContext;

    public ProfileCard(Context context) {
        this(context, null);
    }

    public ProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the views found below are descendants of this layout
        // and exist before setViews runs.
        inflater.inflate(R.layout.view_profile_card, this, true);

        imgAvatar = findViewById(R.id.list_item_public_profile_avatar);
        name = findViewById(R.id.list_item_profile_name);
        genre = findViewById(R.id.list_item_band_genre);
        shortDesc = findViewById(R.id.list_item_band_short_desc);
    }

    public void setViews(Band band) {
        // A null bandID throws here, before any of the text fields are set, because its string
        // form is the avatar key.
        new BandAvatarManager(mContext, imgAvatar).loadAvatar(band.bandID.toString(), band.avatarMediumImageLink);
        this.name.setText(band.name);
        this.genre.setText(band.genre);
        this.shortDesc.setText(band.shortDesc);
    }
}
