/*
 * Stand-in for the Google Play services location API, which is neither served by a package
 * registry here nor usable without the Google Play services app. Only the members that MapActivity
 * calls are here; they do the work through the platform LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

/**
 * The answer of a settings check that found the GPS provider enabled.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
