package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's Marker: made by GoogleMap.addMarker from its options, moved by
 * setPosition.
 */
public final class Marker {

    private LatLng mPosition;
    private final String mTitle;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
