package com.syvano.smartlocator;

/**
 * Clase base de los elementos del listado principal.
 */
public class Lista_elemento {
}
