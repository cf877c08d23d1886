/*
 * Picks the system location provider from the "ubicacion" preference and from whether the GPS and
 * network providers are enabled. Until setProvider is called, getProvider returns the empty string
 * set by the constructor. Each call to setProvider reads the preference and both provider states
 * again. The GPS and network flags can be overwritten through their setters, but that does not
 * recompute proveedor; only a new setProvider call does.
 */
package com.syvano.smartlocator;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

/**
 * Elige el proveedor de ubicación según la preferencia "ubicacion" (GPS, RED o AUTO) y el estado
 * de los proveedores del sistema. Sin proveedor disponible el proveedor es la cadena vacía.
 */
public class LocationProvider {

    private Context contexto;
    private String proveedor;
    private String preferenciaProveedor;
    private boolean gpsState;
    private boolean redState;

    public LocationProvider(Context contexto) {
        this.contexto = contexto;
        this.proveedor = "";
        this.preferenciaProveedor = "AUTO";
    }

    public void setProvider(Activity actividad) {
        preferenciaProveedor = PreferenceManager.getDefaultSharedPreferences(contexto).getString("ubicacion", "AUTO");

        LocationManager locManager = (LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE);
        gpsState = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        redState = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        proveedor = "";
        // "GPS" or "RED" only ever yields that provider, and if it is disabled the result stays
        // empty with no fallback. "AUTO" and any other value prefer GPS and fall back to the
        // network provider.
        switch (preferenciaProveedor) {
            case "GPS":
                if (gpsState) proveedor = LocationManager.GPS_PROVIDER;
                break;
            case "RED":
                if (redState) proveedor = LocationManager.NETWORK_PROVIDER;
                break;
            default:
                if (gpsState) {
                    proveedor = LocationManager.GPS_PROVIDER;
                } else if (redState) {
                    proveedor = LocationManager.NETWORK_PROVIDER;
                }
                break;
        }
    }

    public String getProvider() {
        return proveedor;
    }

    public String getPreferencesProvider() {
        return preferenciaProveedor;
    }

    public boolean getGPSState() {
        return gpsState;
    }

    public void setGPSState(boolean gpsState) {
        this.gpsState = gpsState;
    }

    public boolean getRedState() {
        return redState;
    }

    public void setRedState(boolean redState) {
        this.redState = redState;
    }
}
