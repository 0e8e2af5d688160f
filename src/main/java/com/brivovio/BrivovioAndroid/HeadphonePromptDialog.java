/*
 * Full-screen dialog over a translucent black background that exposes its continue button so the
 * caller can attach the action.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

public class HeadphonePromptDialog extends Dialog {
    /**
     * Public and looked up in the constructor so the code creating the dialog can set its click
     * listener.
     */
    public Button btnContinue;

    public HeadphonePromptDialog(@NonNull Context context) {
        super(context);

        // Initialize and setup dialog
        setContentView(R.layout.dialog_headphone_prompt);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        final ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        // An alpha of 200 out of 255 leaves the content behind the dialog faintly visible.
        drawable.setAlpha(200);
        getWindow().setBackgroundDrawable(drawable);

        // Get views
        btnContinue = (Button)findViewById(R.id.headphone_prompt_btn_continue);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
