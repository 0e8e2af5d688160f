/*
 * Draws a filled rectangle from the top of the view down to a height set by a decibel level, over
 * the image the view displays. setVolume clamps the level to VOL_LOWER_DB..VOL_UPPER_DB, stores it
 * and calls invalidate. onDraw then maps the stored level linearly between the two height
 * fractions. reset puts the level at the lower bound.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class MicrophoneGainView extends AppCompatImageView {

    // thresholds for visually rendering microphone gain, as fractions of the view height
    private static Double CLIP_THRESH = 0.9035971223021583;
    private static Double CAUTION_DIVIDER = 0.14964028776978416;
    private static Double SILENCE_THRESH = 0.13956834532374096;
    public static Double VOL_UPPER_DB = 0d;
    public static Double VOL_LOWER_DB = -42d;
    private double clippedDB;
    private Paint paint;

    public MicrophoneGainView(Context context) {
        this(context, null);
    }

    public MicrophoneGainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MicrophoneGainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clears the will-not-draw flag so onDraw runs and paints the rectangle.
        setWillNotDraw(false);
        paint = new Paint();

        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));

        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With the upper bound at 0 dB and a 42 dB range, 0 dB gives clipOffset = CLIP_THRESH
        // (about 0.904), so bottom is about 0.096 of the height. -42 dB gives SILENCE_THRESH
        // (about 0.140), so bottom is about 0.860 of the height. -21 dB lands halfway, so bottom
        // is about 0.478 of the height. A louder level leaves less of the view covered.
        double vol_upper_offset = VOL_UPPER_DB - clippedDB;
        double vol_range = VOL_UPPER_DB - VOL_LOWER_DB;

        // "offset percentage" % away from upper bound, offset from the CLIP_THRESH
        double clipOffset = CLIP_THRESH + vol_upper_offset / vol_range * (SILENCE_THRESH - CLIP_THRESH);

        Float left = 0f;
        Float top = 0f;
        Float right = (float) getWidth();
        Float bottom = (float) (1d - clipOffset) * getHeight();

        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void reset() {
        setVolume(VOL_LOWER_DB);
    }

    public void setVolume(double db) {
        // Values outside the range are pinned to the nearest bound, so negative infinity (10·log10
        // of a zero sample) draws exactly like -42 dB.
        clippedDB = db;

        // render upper & lower bounds at 0% & 100% fill
        if (db > VOL_UPPER_DB) {
            clippedDB = VOL_UPPER_DB;
        } else if (db < VOL_LOWER_DB) {
            clippedDB = VOL_LOWER_DB;
        }

        invalidate();
    }
}
