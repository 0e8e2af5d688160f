/*
 * Checks that launching the app lands on LoginActivity, with the username field, password field,
 * login button, sign-up link and forgot-password link all visible and the login button enabled.
 */
package com.brivovio.BrivovioAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void startProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void launcherIsTheLoginForm() throws Exception {
        Activity activity = Start.launch();

        assertTrue(activity instanceof LoginActivity);
        // Each of the five controls must be VISIBLE, not merely present in the layout.
        for (int id : new int[]{R.id.input_username, R.id.input_password, R.id.btn_login, R.id.link_signup, R.id.login_forgot_password_link}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.input_username) instanceof EditText);
        assertTrue(((Button) activity.findViewById(R.id.btn_login)).isEnabled());
    }
}
