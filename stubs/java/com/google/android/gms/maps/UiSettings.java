package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK's UiSettings.
 */
public final class UiSettings {

    private boolean mZoomControlsEnabled = false;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
