package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Volume Dial Canvas
 *
 * A custom view canvas for drawing the volume
 * indicator arc.
 *
 */
public class VolumeDialCanvas extends View {

    // Path variables
    private static final int VOLUME_DIAL_TOP_PADDING = 15;
    private static final int VOLUME_DIAL_SIDE_PADDING = 45;
    /**
     * Android measures angles clockwise from 3 o'clock. Starting at 150 with the full 240 sweep
     * ends at 390 (30), so the full arc is symmetric about the top.
     */
    private static final float VOLUME_DIAL_START_ANGLE = 150f;

    // Paint properties
    private Paint dialPaint;

    // Path state variables
    private float volume = 0;
    private boolean active = false;

    /**
     * Initialize the view
     *
     * @param context View context
     * @param attrs View attribute set
     */
    public VolumeDialCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize paint object
        this.dialPaint = new Paint();
        this.dialPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary));
    }

    /**
     * Draw the volume dial arc
     *
     * This method will render the arc based on the volume and
     * the height/width.
     *
     * @param canvas Canvas we are allowed to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear the canvas by painting the canvas white
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.white));

        // Render the arc
        if (this.active) {
            // Volume is a fraction of the full sweep: 0.5 gives 120 degrees. Nothing clamps it, so
            // values above 1 sweep past 240.
            float sweepAngle = (float)(this.volume * 240);
            // The oval's bottom edge lies below the view's height, so its lower part is clipped.
            // useCenter=true draws a filled wedge rather than a stroke.
            canvas.drawArc(VOLUME_DIAL_SIDE_PADDING, VOLUME_DIAL_TOP_PADDING, canvas.getWidth() - VOLUME_DIAL_SIDE_PADDING, canvas.getHeight() + VOLUME_DIAL_SIDE_PADDING, VOLUME_DIAL_START_ANGLE, sweepAngle, true, this.dialPaint);
        }
    }

    ///
    /// Canvas Actions
    ///

    /**
     * Latch the path to draw volume levels
     */
    public void makeActive() {
        // No redraw is requested here; the arc appears on the next setVolume.
        this.active = true;
    }

    /**
     * Unlatch the path and clear the canvas
     */
    public void makeInactive() {
        this.active = false;
        // clearCanvas goes through setVolume, which invalidates, so the blank state is drawn.
        clearCanvas();
    }

    /**
     * Clear the canvas by setting the volume to 0
     *
     */
    public void clearCanvas() {
        setVolume(0);
    }

    /**
     * Set the volume and request a redraw.
     *
     * @param volume The fraction of 240 degrees covered by the volume arc
     */
    public void setVolume(float volume) {
        this.volume = volume;
        // invalidate() only schedules onDraw and must be called on the UI thread.
        invalidate();
    }
}
