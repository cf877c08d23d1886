/*
 * Reads the provider's last known location again in every getter, so two getters called in a row
 * may use different fixes. No location updates are requested here. A fix exists only if the system
 * has already cached one.
 */
package com.syvano.smartlocator;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Posición actual según la última ubicación conocida del proveedor, leída en cada llamada.
 * Sin ubicación o sin proveedor los valores son 0.
 */
public class Ubicacion {

    private Context contexto;
    private String proveedor;

    public Ubicacion(Context contexto, String proveedor) {
        this.contexto = contexto;
        this.proveedor = proveedor;
    }

    private Location leerUbicacion() {
        if (proveedor == null || proveedor.equals("")) {
            return null;
        }
        LocationManager locManager = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        try {
            return locManager.getLastKnownLocation(proveedor);
        } catch (SecurityException e) {
            //Sin permiso de ubicación no hay posición
            return null;
        }
    }

    public double getLatitud() {
        Location loc = leerUbicacion();
        return loc == null ? 0 : loc.getLatitude();
    }

    public double getLongitud() {
        Location loc = leerUbicacion();
        return loc == null ? 0 : loc.getLongitude();
    }

    public float getPrecision() {
        Location loc = leerUbicacion();
        return loc == null ? 0 : loc.getAccuracy();
    }

    public float getVelocidad() {
        Location loc = leerUbicacion();
        return loc == null ? 0 : loc.getSpeed();
    }

    public int getAltitud() {
        Location loc = leerUbicacion();
        // Altitude in metres is cut toward zero; for example, 657.9 becomes 657.
        return loc == null ? 0 : (int) loc.getAltitude();
    }
}
