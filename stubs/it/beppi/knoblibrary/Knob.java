// Stand-in for Knob (not served by any registry): a dial with app:kNumberOfStates states, turned by dragging around its centre.
package it.beppi.knoblibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a dark disc with a white pointer, and maps the angle of a touch, measured clockwise from
 * the top and clamped to ±150°, onto a state from 0 to numberOfStates−1 (default 6, at least 2,
 * read only from the kNumberOfStates attribute); the listener fires only on changes made by touch,
 * never from setState.
 */
public class Knob extends View {

    public interface OnStateChanged {
        void onState(int state);
    }

    private static final float SWEEP = 300f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numberOfStates = 6;
    private int state;
    private OnStateChanged onStateChanged;

    public Knob(Context context) {
        this(context, null);
    }

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("kNumberOfStates".equals(attrs.getAttributeName(i))) {
                    numberOfStates = Math.max(2, attrs.getAttributeIntValue(i, numberOfStates));
                }
            }
        }
    }

    public void setState(int state) {
        this.state = Math.max(0, Math.min(state, numberOfStates - 1));
        invalidate();
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        }
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        angle = Math.max(-SWEEP / 2, Math.min(SWEEP / 2, angle));
        int newState = (int) Math.round((angle + SWEEP / 2) / SWEEP * (numberOfStates - 1));
        if (newState != state) {
            state = newState;
            invalidate();
            if (onStateChanged != null) {
                onStateChanged.onState(state);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        double angle = Math.toRadians(-SWEEP / 2 + SWEEP * state / (numberOfStates - 1));
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(radius / 8);
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * radius * 0.8), cy - (float) (Math.cos(angle) * radius * 0.8), paint);
    }
}
