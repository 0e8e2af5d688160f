/*
 * A text field that shows a clear icon at its right edge while it has focus and holds text;
 * tapping the icon empties the field and removes any error. The class installs itself as its own
 * touch, focus and text listener during construction, and keeps any listeners set by callers in
 * separate fields so it can forward events to them after its own handling. The icon's visibility
 * is recomputed on focus changes and on every text change.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

        /**
         * Wrapped clear icon; it occupies the right compound-drawable slot only while visible,
         * otherwise that slot is null.
         */
        private Drawable mClearTextIcon;
        /**
         * Caller-supplied listeners; the view's real listener slots hold this object, so these are
         * invoked by hand from onFocusChange and onTouch.
         */
        private OnFocusChangeListener mOnFocusChangeListener;
        private OnTouchListener mOnTouchListener;

        public ClearableEditText(Context context) {
            super(context);
            init(context);
        }

        public ClearableEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public ClearableEditText(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        /**
         * Stores the caller's listener instead of replacing this widget's own, so the icon logic
         * keeps running.
         */
        @Override
        public void setOnFocusChangeListener(OnFocusChangeListener listener) {
            mOnFocusChangeListener = listener;
        }

        @Override
        public void setOnTouchListener(OnTouchListener listener) {
            mOnTouchListener = listener;
        }

        /**
         * Shared by all three constructors. The icon bounds are a square sized by its intrinsic
         * height. The super setters are needed because the overrides above would only store this
         * object in the forwarding fields.
         */
        private void init(Context context) {
            mClearTextIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.xclear));
            mClearTextIcon.setBounds(0, 0, mClearTextIcon.getIntrinsicHeight(), mClearTextIcon.getIntrinsicHeight());
            setClearIconVisible(false);
            super.setOnTouchListener(this);
            super.setOnFocusChangeListener(this);
            addTextChangedListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Regaining focus shows the icon only if text is already present; losing focus always
            // hides it.
            if (hasFocus) {
                setClearIconVisible(getText().length() > 0);
            } else {
                setClearIconVisible(false);
            }
            if (mOnFocusChangeListener != null) {
                mOnFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int x = (int) event.getX();
            // Hit test covers only the strip right of the icon's left edge, e.g. width 600, right
            // padding 16, icon width 48 gives x > 536.
            if (mClearTextIcon.isVisible() && x > getWidth() - getPaddingRight() - mClearTextIcon.getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setError(null);
                    setText("");
                }
                // Every event in the icon strip is consumed, not only ACTION_UP, so the normal
                // text-field touch handling never sees it.
                return true;
            }
            // Returning false when no caller listener is set lets the standard EditText touch
            // behaviour run.
            return mOnTouchListener != null && mOnTouchListener.onTouch(v, event);
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Ignored while unfocused, so text set programmatically on an unfocused field does not
            // reveal the icon.
            if (isFocused()) {
                setClearIconVisible(s.length() > 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private void setClearIconVisible(boolean visible) {
            mClearTextIcon.setVisible(visible, false);
            Drawable[] compoundDrawables = getCompoundDrawables();
            // Compound drawables are ordered left, top, right, bottom; only the right one is
            // replaced.
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], visible ? mClearTextIcon : null, compoundDrawables[3]);
        }
    }
