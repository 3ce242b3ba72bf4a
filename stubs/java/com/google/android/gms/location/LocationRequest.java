package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: it keeps what is set on it, and
 * FusedLocationProviderApi asks Android's LocationManager for updates with it.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int mPriority = PRIORITY_HIGH_ACCURACY;
    long mInterval = 3600000L;
    long mFastestInterval = 600000L;
    float mSmallestDisplacement = 0f;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }
}
