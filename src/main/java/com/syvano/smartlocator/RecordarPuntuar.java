/*
 * Shows a rating reminder when the stored launch count is a multiple of 10, then sets
 * MainActivity.recordatorioPuntuarMostrado. The dialog offers rate, later and never. The launch
 * count is only read here. dontshowagainrate is only written here, so it only suppresses the
 * reminder where other code reads it before calling this method.
 */
package com.syvano.smartlocator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Recordatorio para puntuar la app: se muestra cada 10 ejecuciones, como mucho una vez por
 * proceso. "Puntuar" y "No, gracias" hacen que no vuelva a mostrarse (dontshowagainrate).
 */
public class RecordarPuntuar {

    public static void mostrarAviso(final Context contexto, final SharedPreferences preferencias) {

        // The default of 1 shows nothing; counts such as 10, 20 and 30 show the dialog.
        int num_ejecuciones = preferencias.getInt("num_ejecuciones", 1);

        if (num_ejecuciones % 10 == 0) {

            AlertDialog.Builder diagAlert = new AlertDialog.Builder(contexto);

            diagAlert.setTitle(R.string.titulo_dialogo_recordar_puntuar);
            diagAlert.setIcon(contexto.getApplicationInfo().icon);
            diagAlert.setMessage(R.string.mensaje_dialogo_recordar_puntuar);
            diagAlert.setCancelable(true);

            diagAlert.setPositiveButton(R.string.puntuar_dialogo_recordar_puntuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // commit writes the flag at once, so it is stored before the store page is
                    // opened.
                    preferencias.edit().putBoolean("dontshowagainrate", true).commit();

                    //Se muestra la ficha de la app en la tienda
                    try {
                        contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + contexto.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the market scheme, the same app details page is
                        // opened through the web address instead.
                        contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + contexto.getPackageName())));
                    }
                }
            });

            // "Later" has no listener, so the flag stays unset and the dialog can appear again at
            // the next multiple of 10.
            diagAlert.setNeutralButton(R.string.mas_tarde_dialogo_recordar_puntuar, null);

            diagAlert.setNegativeButton(R.string.nunca_dialogo_recordar_puntuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    preferencias.edit().putBoolean("dontshowagainrate", true).commit();
                }
            });

            diagAlert.show();

            MainActivity.recordatorioPuntuarMostrado = true;
        }
    }
}
