// Stand-in for android-simple-tooltip (not served by any registry): a PopupWindow with a text and an arrow, shown above or below its anchor and dismissed by touch.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    /**
     * One fixed color is used for both bubble and arrow, with white text; the library instead
     * takes background, arrow and text colors from its Builder, with defaults from its own
     * resources.
     */
    private static final int COLOR = 0xFF1E88E5;

    private final Builder builder;
    private PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final View anchor = builder.anchorView;
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (anchor.getWindowToken() != null) {
                    showNow(anchor);
                }
            }
        });
    }

    private void showNow(View anchor) {
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        // Any gravity but TOP puts the tooltip below the anchor in this stub; the library also
        // places it to the start, end or center of the anchor.
        boolean above = builder.gravity == Gravity.TOP;

        View content;
        if (builder.layoutRes != 0) {
            content = LayoutInflater.from(context).inflate(builder.layoutRes, null);
            ((TextView) content.findViewById(builder.textViewId)).setText(builder.text);
        } else {
            TextView textView = new TextView(context);
            int pad = (int) (8 * density);
            textView.setPadding(pad, pad, pad, pad);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(COLOR);
            textView.setText(builder.text);
            content = textView;
        }

        int direction = builder.arrowDirection == ArrowDrawable.AUTO ? (above ? ArrowDrawable.BOTTOM : ArrowDrawable.TOP) : builder.arrowDirection;
        boolean vertical = direction == ArrowDrawable.TOP || direction == ArrowDrawable.BOTTOM;
        int arrowSize = (int) (12 * density);
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(new ArrowDrawable(COLOR, direction));
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        frame.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        if (direction == ArrowDrawable.TOP || direction == ArrowDrawable.LEFT) {
            frame.addView(arrow, arrowParams);
            frame.addView(content);
        } else {
            frame.addView(content);
            frame.addView(arrow, arrowParams);
        }

        View root = anchor.getRootView();
        frame.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        int width = frame.getMeasuredWidth();
        int height = frame.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = Math.max(0, Math.min(location[0] + (anchor.getWidth() - width) / 2, root.getWidth() - width));
        int y = above ? location[1] - height : location[1] + anchor.getHeight();

        popup = new PopupWindow(frame, width, height, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                boolean outside = action == MotionEvent.ACTION_OUTSIDE || event.getX() < 0 || event.getY() < 0
                        || event.getX() >= v.getWidth() || event.getY() >= v.getHeight();
                if (outside ? builder.dismissOnOutsideTouch && action != MotionEvent.ACTION_MOVE
                        : builder.dismissOnInsideTouch && action == MotionEvent.ACTION_UP) {
                    popup.dismiss();
                }
                return outside || builder.dismissOnInsideTouch;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (builder.onDismissListener != null) {
                    builder.onDismissListener.onDismiss(SimpleTooltip.this);
                }
            }
        });
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int arrowDirection = ArrowDrawable.AUTO;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;
        private int gravity = Gravity.BOTTOM;
        private int layoutRes;
        private int textViewId;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder arrowDirection(int arrowDirection) {
            this.arrowDirection = arrowDirection;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder contentView(int layoutRes, int textViewId) {
            this.layoutRes = layoutRes;
            this.textViewId = textViewId;
            return this;
        }

        /**
         * This stub ignores this setter, along with transparentOverlay and highlightShape; in the
         * library they turn on an animation, choose whether the overlay is transparent, and set
         * the shape of the anchor's highlight.
         */
        public Builder animated(boolean animated) {
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder highlightShape(int highlightShape) {
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        /**
         * This stub does no check; the library's build throws IllegalArgumentException when the
         * context or anchor view is missing.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
