/*
 * Asks for a place name in a dialog with one text field and looks it up with the platform Geocoder
 * when the positive button is pressed. The first match gets a marker with its info window open on
 * the host activity's map fragment. The camera is animated there at zoom 15, and the
 * BtnLimpiarMapa view is made visible. A blank name, a lookup error or an empty result only shows
 * a long toast. The host activity must contain both the R.id.map fragment and the BtnLimpiarMapa
 * view.
 */
package com.syvano.smartlocator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Diálogo del mapa para buscar un lugar por su nombre. El lugar encontrado se marca en el mapa
 * de la actividad y la cámara se centra en él.
 */
public class DialogoBuscarMapa extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The field is built in code and kept final so the button listener can read its text at
        // the moment of the click.
        final EditText campoNombre = new EditText(getActivity());
        campoNombre.setHint(R.string.hint_buscar_mapa);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.titulo_dialogo_buscar_mapa);
        builder.setIcon(getActivity().getApplicationInfo().icon);
        builder.setView(campoNombre);

        builder.setPositiveButton(R.string.buscar_dialogo_buscar_mapa, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                buscar(campoNombre.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancelar_dialogo_buscar_mapa, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    private void buscar(final String nombre) {

        // The activity is held in a final local so the anonymous map callback, which runs later,
        // can still use it.
        final Activity actividad = getActivity();

        if (nombre.trim().equals("")) {
            Toast.makeText(actividad, R.string.mensaje_buscar_mapa_vacio, Toast.LENGTH_LONG).show();
            return;
        }

        List<Address> direcciones = null;
        try {
            // Only one result is requested. An IOException is logged and then handled like an
            // empty result, so the user sees the not-found message.
            direcciones = new Geocoder(actividad, Locale.getDefault()).getFromLocationName(nombre, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (direcciones == null || direcciones.isEmpty()) {
            Toast.makeText(actividad, R.string.mensaje_buscar_mapa_no_encontrado, Toast.LENGTH_LONG).show();
            return;
        }

        final Address direccion = direcciones.get(0);

        MapFragment mapFragment = (MapFragment) actividad.getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LatLng posicion = new LatLng(direccion.getLatitude(), direccion.getLongitude());

                // Each search adds a new marker; earlier markers are not removed here.
                // showInfoWindow opens the title and first address line at once, without waiting
                // for a tap.
                googleMap.addMarker(new MarkerOptions().position(posicion)
                        .title(nombre)
                        .snippet(direccion.getAddressLine(0))).showInfoWindow();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
                actividad.findViewById(R.id.BtnLimpiarMapa).setVisibility(View.VISIBLE);
            }
        });
    }
}
