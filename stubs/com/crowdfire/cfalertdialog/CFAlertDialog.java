// Stand-in for CFAlertDialog (not served by any registry): a dialog with title, message and buttons, laid out as an alert, a bottom sheet or a top notification.
package com.crowdfire.cfalertdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CFAlertDialog extends Dialog {

    public enum CFAlertStyle { ALERT, BOTTOM_SHEET, NOTIFICATION }

    public enum CFAlertActionStyle { DEFAULT, NEGATIVE, POSITIVE }

    public enum CFAlertActionAlignment { START, END, CENTER, JUSTIFIED }

    private static final int COLOR = 0xFF1E88E5;

    private CFAlertDialog(Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(Color.WHITE);
        if (builder.title != 0) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.BLACK);
            content.addView(title);
        }
        if (builder.message != 0) {
            TextView message = new TextView(context);
            message.setText(builder.message);
            message.setTextColor(Color.DKGRAY);
            message.setPadding(0, pad / 2, 0, 0);
            content.addView(message);
        }
        for (int i = 0; i < builder.actions.size(); i++) {
            final int index = i;
            final Action action = builder.actions.get(i);
            Button button = new Button(context);
            button.setText(action.text);
            if (action.style == CFAlertActionStyle.POSITIVE) {
                button.setBackgroundColor(COLOR);
                button.setTextColor(Color.WHITE);
            } else if (action.style == CFAlertActionStyle.NEGATIVE) {
                button.setTextColor(Color.RED);
            }
            if (action.textColor != -1) {
                button.setTextColor(action.textColor);
            }
            if (action.backgroundColor != -1) {
                button.setBackgroundColor(action.backgroundColor);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action.listener != null) {
                        action.listener.onClick(CFAlertDialog.this, index);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    action.alignment == CFAlertActionAlignment.JUSTIFIED ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = pad / 2;
            params.gravity = action.alignment == CFAlertActionAlignment.START ? Gravity.START
                    : action.alignment == CFAlertActionAlignment.END ? Gravity.END : Gravity.CENTER_HORIZONTAL;
            content.addView(button, params);
        }
        setContentView(content);
        setCanceledOnTouchOutside(true);
        if (builder.style != CFAlertStyle.ALERT) {
            getWindow().setGravity(builder.style == CFAlertStyle.BOTTOM_SHEET ? Gravity.BOTTOM : Gravity.TOP);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static class Action {
        String text;
        int textColor;
        int backgroundColor;
        CFAlertActionStyle style;
        CFAlertActionAlignment alignment;
        DialogInterface.OnClickListener listener;
    }

    public static class Builder {
        private final Context context;
        private CFAlertStyle style = CFAlertStyle.ALERT;
        private int title;
        private int message;
        private final List<Action> actions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style,
                                 CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
            Action action = new Action();
            action.text = text;
            action.textColor = textColor;
            action.backgroundColor = backgroundColor;
            action.style = style;
            action.alignment = alignment;
            action.listener = listener;
            actions.add(action);
            return this;
        }

        public CFAlertDialog show() {
            CFAlertDialog dialog = new CFAlertDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
