/*
 * Shows a purchase reminder when the stored launch count is a multiple of 5. After showing it, it
 * sets the static MainActivity.recordatorioCompraMostrado flag. The count is only read here, never
 * increased. With the default of 1, nothing is shown, and the dialog's only button just closes it.
 */
package com.syvano.smartlocator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Recordatorio de la versión PRO: se muestra cada 5 ejecuciones de la app, como mucho una vez
 * por proceso.
 */
public class RecordarCompraApp {

    public static void mostrarAviso(Context contexto, SharedPreferences preferencias) {

        int num_ejecuciones = preferencias.getInt("num_ejecuciones", 1);

        if (num_ejecuciones % 5 == 0) {

            AlertDialog.Builder diagAlert = new AlertDialog.Builder(contexto);

            diagAlert.setTitle(R.string.titulo_dialogo_recordar_compra);
            diagAlert.setIcon(contexto.getApplicationInfo().icon);
            diagAlert.setMessage(R.string.mensaje_dialogo_recordar_compra);
            diagAlert.setCancelable(true);
            diagAlert.setPositiveButton(R.string.aceptar_dialogo_recordar_compra, null);

            diagAlert.show();

            MainActivity.recordatorioCompraMostrado = true;
        }
    }
}
