package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fretserv.FretServ;

/**
 * The start (see README): brings up the server stand-in, launches the manifest's launcher activity
 * as Android would, and prints the visible views of its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Before
    public void startProcess() {
        // Drops the static singletons kept from earlier tests so the launched screen reads this
        // test's new Application and preferences.
        TestSupport.newProcess();
    }

    @Test
    public void start() throws Exception {
        FretServ.start();
        Activity activity = launch();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    /** Launches the manifest's MAIN/LAUNCHER activity as Android would. */
    static Activity launch() throws Exception {
        // Limiting the MAIN/LAUNCHER query to the app's own package makes resolveActivity answer
        // with this app's entry point; info is null if the manifest declares none.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // Naming the resolved component makes the built activity receive the same explicit intent
        // a launcher delivers.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() runs the activity through its lifecycle to a resumed, visible screen before it
        // is returned.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
    }

    static void print(View view, String indent) {
        // Returning here skips the whole subtree of an invisible or gone view, not just the view
        // itself.
        if (view.getVisibility() != View.VISIBLE) return;
        // View.NO_ID is -1, so views without an id print no entry name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = "";
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text wins over hint: an empty field with hint "Name" prints hint "Name", and one
            // holding "Bob" prints "Bob".
            text = tv.getText().length() > 0 ? " \"" + tv.getText() + "\"" : tv.getHint() != null ? " hint \"" + tv.getHint() + "\"" : "";
        }
        // Views with neither id nor text print nothing, but their children are still visited one
        // indent deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
