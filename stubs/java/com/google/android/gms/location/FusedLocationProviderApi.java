package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, handing on to Android's own
 * LocationManager (GPS provider). Each fix is sent to the PendingIntent of the request with the
 * extra KEY_LOCATION_CHANGED, as Play services sends it; a request for the same PendingIntent
 * replaces the earlier one, and a cancelled PendingIntent or removeLocationUpdates ends it. Like
 * the real API, each call needs a connected client; a request, once made, outlives the client.
 */
public class FusedLocationProviderApi {

    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<PendingIntent, android.location.LocationListener> mRequests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void conectado(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        conectado(client);
        try {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final PendingIntent callbackIntent) {
        conectado(client);
        quitar(client, callbackIntent);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fix = new Intent().putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(client.getContext(), 0, fix);
                } catch (PendingIntent.CanceledException e) {
                    quitar(client, callbackIntent);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mRequests.put(callbackIntent, listener);
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.mInterval, request.mSmallestDisplacement, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        conectado(client);
        quitar(client, callbackIntent);
    }

    private void quitar(GoogleApiClient client, PendingIntent callbackIntent) {
        // An equal PendingIntent (same service, intent and request code) is the same request.
        Iterator<Map.Entry<PendingIntent, android.location.LocationListener>> it = mRequests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PendingIntent, android.location.LocationListener> request = it.next();
            if (request.getKey().equals(callbackIntent)) {
                manager(client).removeUpdates(request.getValue());
                it.remove();
            }
        }
    }
}
