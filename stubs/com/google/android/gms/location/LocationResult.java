/*
 * Stand-in for the Google Play services location API, which is neither served by a package
 * registry here nor usable without the Google Play services app. Only the members that MapActivity
 * calls are here; they do the work through the platform LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> mLocations; // oldest first

    LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
