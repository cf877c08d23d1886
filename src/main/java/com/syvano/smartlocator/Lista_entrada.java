package com.syvano.smartlocator;

import android.net.Uri;

/**
 * Entrada del listado: una imagen con un texto encima (nombre) y otro debajo (descripción).
 */
public class Lista_entrada extends Lista_elemento {

    private Uri idImagen;
    private String textoEncima;
    private String textoDebajo;

    public Lista_entrada(Uri idImagen, String textoEncima, String textoDebajo) {
        this.idImagen = idImagen;
        this.textoEncima = textoEncima;
        this.textoDebajo = textoDebajo;
    }

    public Uri get_idImagen() {
        return idImagen;
    }

    public String get_textoEncima() {
        return textoEncima;
    }

    public String get_textoDebajo() {
        return textoDebajo;
    }
}
