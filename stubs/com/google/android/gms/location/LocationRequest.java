/*
 * Stand-in for the Google Play services location API, which is neither served by a package
 * registry here nor usable without the Google Play services app. Only the members that MapActivity
 * calls are here; they do the work through the platform LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;
    private long mFastestInterval;
    private int mPriority;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getFastestInterval() {
        return mFastestInterval;
    }
}
