/*
 * Stand-in for the Google Play services location API, which is neither served by a package
 * registry here nor usable without the Google Play services app. Only the members that MapActivity
 * calls are here; they do the work through the platform LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
