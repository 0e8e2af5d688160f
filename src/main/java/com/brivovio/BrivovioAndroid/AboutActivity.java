/*
 * Shows the about screen by giving the shared settings activity base its layout.
 */
package com.brivovio.BrivovioAndroid;

import android.os.Bundle;

public class AboutActivity extends StandardSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_about;
    }
}
