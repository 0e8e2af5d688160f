/*
 * Checks for network connectivity through the application context and can show a toast when there
 * is none. The no-argument form returns true only when the active network is mobile or Wi-Fi, and
 * it returns false on any exception. The other overloads wrap it and show the given message when a
 * context is passed and the check fails; the default message is R.string.connection_required.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class Connection {

    public static boolean isNetworkAvailable() {
        int[] networkTypes = { ConnectivityManager.TYPE_MOBILE,ConnectivityManager.TYPE_WIFI};

        try {
            Context context = BrivovioApplication.getInstance().getApplicationContext();
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            for (int networkType : networkTypes) {
                NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                if(activeNetworkInfo != null && activeNetworkInfo.getType() == networkType)
                    return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public static boolean isNetworkAvailable(@Nullable Context context, int errorMessageStringId) {
        boolean networkAvailable = isNetworkAvailable();
        // A null context skips the toast but still returns the result.
        if (context != null && !networkAvailable) {
            Toast.makeText(context, errorMessageStringId, Toast.LENGTH_LONG).show();
        }
        return networkAvailable;
    }

    public static boolean isNetworkAvailable(@Nullable Context context) {
        return isNetworkAvailable(context, R.string.connection_required);
    }
}
