package com.syvano.smartlocator;

import android.net.Uri;

/**
 * Sitio guardado por el usuario: nombre, descripción, foto, coordenadas y dirección.
 */
public class Sitio {

    private String nombre;
    private String descripcion;
    private Uri uriFoto;
    private double latitud;
    private double longitud;
    private String direccion;

    public Sitio(String nombre, String descripcion, Uri uriFoto, double latitud, double longitud, String direccion) {
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.uriFoto = uriFoto;
        this.latitud = latitud;
        this.longitud = longitud;
        this.direccion = direccion;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    //Si el sitio no tiene foto la URI es la cadena vacía
    public Uri getUriFoto() {
        return uriFoto;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getDireccion() {
        return direccion;
    }
}
