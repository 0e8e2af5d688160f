// Stand-in for SegmentControl (not served by any registry): a row of text segments, one selected, that reports taps by index.
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentControl extends LinearLayout {

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    /**
     * The color is fixed here, whereas the library takes colors, corner radius and text size from
     * XML attributes. Of those attributes, this stub reads only texts.
     */
    private static final int COLOR = 0xFF1E88E5;

    private int selectedIndex;
    private OnSegmentControlClickListener listener;

    public SegmentControl(Context context) {
        this(context, null);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("texts".equals(attrs.getAttributeName(i))) {
                    int resId = attrs.getAttributeResourceValue(i, 0);
                    String texts = resId != 0 ? context.getString(resId) : attrs.getAttributeValue(i);
                    setText(texts.split("\\|"));
                }
            }
        }
    }

    public void setText(String... texts) {
        removeAllViews();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < texts.length; i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(texts[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(pad, pad / 2, pad, pad / 2);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                    if (listener != null) {
                        listener.onSegmentControlClick(index);
                    }
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setSelectedIndex(selectedIndex);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            boolean selected = i == selectedIndex;
            GradientDrawable background = new GradientDrawable();
            background.setStroke((int) density, COLOR);
            background.setColor(selected ? COLOR : Color.TRANSPARENT);
            TextView segment = (TextView) getChildAt(i);
            segment.setBackground(background);
            segment.setTextColor(selected ? Color.WHITE : COLOR);
            segment.setSelected(selected);
        }
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }
}
