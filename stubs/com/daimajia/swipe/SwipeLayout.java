// Stand-in for AndroidSwipeLayout (not served by any registry): a horizontal swipe slides the surface (last child) left to reveal the bottom view (first child); a swipe back closes it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Only a leftward swipe over a bottom view on the right is handled here, snapping open or shut by
 * position alone. The library also has other drag edges, open and close calls, swipe listeners and
 * fling velocity.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        // XML attributes reach only FrameLayout here. The library reads its own attributes, such
        // as the show mode and drag edge, which this stub ignores.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        place(getSurfaceView().getTranslationX());
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place(getSurfaceView().getTranslationX());
    }

    private void place(float translation) {
        View bottom = getBottomView();
        float open = -bottom.getWidth();
        translation = Math.max(open, Math.min(0, translation));
        getSurfaceView().setTranslationX(translation);
        float left = showMode == ShowMode.PullOut ? getWidth() + translation : getWidth() - bottom.getWidth();
        bottom.setTranslationX(left - bottom.getLeft());
    }

    private void holdParent() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    holdParent();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    holdParent();
                }
                if (dragging) {
                    place(startTranslation + event.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float open = -getBottomView().getWidth();
                    place(getSurfaceView().getTranslationX() < open / 2 ? open : 0);
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
