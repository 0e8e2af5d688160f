/*
 * Shows one Band as a card inflated from view_band_card. The constructor inflates the layout into
 * this view and looks up the avatar and three text views once. Each setViews call then fills those
 * views from the given Band, handing the avatar to BandAvatarManager keyed by the band ID.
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

public class BandCard extends ConstraintLayout {
    CircleImageView imgAvatar;
    TextView name;
    TextView genre;
    TextView shortDesc;
    Context mContext;

    public BandCard(Context context) {
        this(context, null);
    }

    public BandCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children its own, so the findViewById calls
        // below resolve against them.
        inflater.inflate(R.layout.view_band_card, this, true);

        imgAvatar = findViewById(R.id.list_item_band_avatar);
        name = findViewById(R.id.list_item_band_name);
        genre = findViewById(R.id.list_item_band_genre);
        shortDesc = findViewById(R.id.list_item_band_short_desc);
    }

    public void setViews(Band band) {
        // bandID must be non-null, since its string form is the key passed to the avatar loader
        // and calling toString on null throws before any text is set.
        new BandAvatarManager(mContext, imgAvatar).loadAvatar(band.bandID.toString(), band.avatarMediumImageLink);
        this.name.setText(band.name);
        this.genre.setText(band.genre);
        this.shortDesc.setText(band.shortDesc);
    }
}
