/*
 * Stand-in for the Google Play services location API, which is neither served by a package
 * registry here nor usable without the Google Play services app. Only the members that MapActivity
 * calls are here; they do the work through the platform LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
