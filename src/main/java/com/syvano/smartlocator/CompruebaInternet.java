/*
 * Tells whether the device has an active network that is also connected. It asks the system
 * connectivity service again on every call.
 */
package com.syvano.smartlocator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Comprueba si hay una red activa y conectada.
 */
public class CompruebaInternet {

    public static boolean comprobar(Context contexto) {
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();

        return red != null && red.isConnected();
    }
}
