/*
 * Builds human-readable device and OS labels from the Android Build fields.
 */
package com.brivovio.BrivovioAndroid.models;

import android.os.Build;

import com.brivovio.BrivovioAndroid.Utilities;

public class Device {

    public static String getName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker name. For example, manufacturer "Maker" with model "Maker X1"
        // gives "Maker X1" rather than "Maker Maker X1". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return Utilities.toDisplayCase(model);
        }
        else {
            return Utilities.toDisplayCase(manufacturer + " " + model);
        }
    }

    public static String getOS() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For example, SDK level 30 with release "11" gives "Android SDK 30 (11)".
        return "Android SDK " + sdkVersion + " (" + release +")";
    }

}
