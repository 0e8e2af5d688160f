/*
 * Shows the recording tutorial dialog and stores the user's choice to hide it in future. The
 * opt-out checkbox writes its checked state straight to shared preferences on every change. The
 * okay and skip buttons are looked up but get no listeners here.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;

/**
 * Dialog Okays and Dismisses the Recording Tutorial.
 */
public class RecordTutorialDialog extends Dialog {
    // UI elements.
    Button btnOkay;
    Button btnSkip;

    // State values.
    Context mContext;

    public RecordTutorialDialog(@NonNull Context context) {
        super(context);

        mContext = context;

        // Configure dialog layout.
        setContentView(R.layout.dialog_record_tutorial);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        CheckBox optOutCheckBox = findViewById(R.id.micsetup_tutorial_optout);
        btnOkay = findViewById(R.id.micsetup_tutorial_okay);
        btnSkip = findViewById(R.id.micsetup_tutorial_cancel);

        // optOut is a field initializer, which Java runs right after super and before this
        // constructor body, so it is already set when attached here.
        optOutCheckBox.setOnCheckedChangeListener(optOut);
    }

    CompoundButton.OnCheckedChangeListener optOut = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();

            // If user opts out, hide the tutorial from now on.
            if (isChecked) {
                // Toggling the box repeatedly just overwrites the same key, so the last state of
                // the checkbox wins.
                prefs.put(SharedPreferencesManager.Key.HIDE_RECORDING_TUTORIAL_KEY, true);

                // If user opts back in, keep showing it.
            } else {
                prefs.put(SharedPreferencesManager.Key.HIDE_RECORDING_TUTORIAL_KEY, false);
            }
        }
    };
}
