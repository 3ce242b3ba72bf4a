package ar.com.welvebex.opugno;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's geocoding service behind android.location.Geocoder (Robolectric has
 * none): the run gives its answer in respuesta, as the service would, for any valid position.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(Geocoder.class)
public class Geocodificador {

    public static final List<Address> respuesta = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude == " + latitude + ", longitude == " + longitude);
        }
        return new ArrayList<>(respuesta.subList(0, Math.min(maxResults, respuesta.size())));
    }
}
