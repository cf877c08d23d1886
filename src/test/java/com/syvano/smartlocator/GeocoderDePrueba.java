package com.syvano.smartlocator;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's geocoding backend for the tests: a fixed list of addresses. A reverse lookup answers
 * the first of them; a name lookup answers those whose feature name is the name asked for.
 * Without a service a reverse lookup answers null, as the platform's may.
 */
@Implements(Geocoder.class)
public class GeocoderDePrueba {

    public static final List<Address> direcciones = new ArrayList<>();
    public static boolean sinServicio;
    /** The thread of the latest reverse lookup. */
    public static Thread hilo;

    @Implementation
    protected List<Address> getFromLocation(double latitud, double longitud, int max) {
        hilo = Thread.currentThread();
        if (sinServicio) {
            return null;
        }
        return new ArrayList<>(direcciones.subList(0, Math.min(max, direcciones.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String nombre, int max) {
        List<Address> encontradas = new ArrayList<>();
        for (Address a : direcciones) {
            if (nombre.equalsIgnoreCase(a.getFeatureName()) && encontradas.size() < max) {
                encontradas.add(a);
            }
        }
        return encontradas;
    }
}
