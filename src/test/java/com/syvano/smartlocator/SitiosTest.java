package com.syvano.smartlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class SitiosTest extends PruebaBase {

    @Test
    public void sinSitiosSeVenLasAyudasYConSitiosElListadoEnElOrdenElegido() {
        MainActivity main = abrirMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewTextoMainActivity1).getVisibility());
        main.finish();

        guardarSitio("Beta", "segundo", 40.1, -3.1, "");
        guardarSitio("alfa", "primero", 40.2, -3.2, "");
        guardarSitio("Gamma", "tercero", 40.3, -3.3, "");

        main = abrirMain();
        assertEquals(Arrays.asList("Beta", "alfa", "Gamma"), filas(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textViewTextoMainActivity1).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageViewMainActivity2).getVisibility());

        prefs().edit().putString("orden", "ALFA2").commit();
        assertEquals(Arrays.asList("Gamma", "Beta", "alfa"), filas(abrirMain()));
    }

    @Test
    public void verMuestraElSitio() {
        guardarSitio("Casa", "mi casa", 40.5, -3.5, "");
        MainActivity main = abrirMain();

        menuContextual(main, 0, "Ver");

        VerActivity ver = abrirSiguiente(VerActivity.class);
        assertEquals("Casa", ((TextView) ver.findViewById(R.id.textViewValorNombre)).getText().toString());
        assertEquals("mi casa", ((TextView) ver.findViewById(R.id.textViewValorDescripcion)).getText().toString());
        assertEquals("Calle Mayor 1, Madrid", ((TextView) ver.findViewById(R.id.textViewValorDireccion)).getText().toString());
        assertEquals(String.format("%.8f", 40.5), ((TextView) ver.findViewById(R.id.textViewValorLatitud)).getText().toString());
    }

    @Test
    public void elBotonMasGuardaElSitioEnLaPosicionActualConSuDireccion() {
        android.location.Address dir = new android.location.Address(java.util.Locale.getDefault());
        dir.setAddressLine(0, "Puerta del Sol 1");
        dir.setLocality("Madrid");
        GeocoderDePrueba.direcciones.add(dir);
        MainActivity main = abrirMain();

        main.findViewById(R.id.fabButtonMain).performClick();
        AddSitioActivity add = abrirSiguiente(AddSitioActivity.class);
        ((android.widget.EditText) add.findViewById(R.id.textNombreAdd)).setText("Sol");
        ((android.widget.EditText) add.findViewById(R.id.textDescripcionAdd)).setText("plaza");
        add.findViewById(R.id.fabButtonAdd).performClick();
        esperar(() -> add.isFinishing());

        Sitio sitio = new BD_Sitios(app, "BDSitios", null, 1).obtenerSitio("Sol");
        assertEquals("Puerta del Sol 1, Madrid", sitio.getDireccion());
        assertEquals(40.4168, sitio.getLatitud(), 1e-9);
        assertEquals(Arrays.asList("Sol"), filas(abrirSiguiente(MainActivity.class)));
    }
}
