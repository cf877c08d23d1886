/*
 * Robolectric tests of how the app picks and uses a location source: the main screen's indicator
 * under each preference and provider state, and its single background thread across pause and
 * resume. They also cover the floating button's dialog when the chosen source is off, the map menu
 * waiting for a position, and where and with what address a new place is saved. Tests set provider
 * states, positions and the "ubicacion" preference, drive activities through PruebaBase helpers,
 * and wait with esperar for states that background work reaches later.
 */
package com.syvano.smartlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

public class UbicacionTest extends PruebaBase {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String RED = LocationManager.NETWORK_PROVIDER;

    @Test
    public void elIndicadorMuestraElProveedorQueEligenElAjusteYLosEstados() {
        fijarPosicion(RED, 41.3874, 2.1686);
        TextView indicador = (TextView) abrirMain().findViewById(R.id.textViewTextoIndicadorUbicacion);

        // With GPS enabled the indicator must read GPS in yellow even though only the network has
        // a position; with GPS off it must read Redes in green.
        verIndicador(indicador, "GPS", Color.YELLOW);
        shadowOf(lm).setProviderEnabled(GPS, false);
        verIndicador(indicador, "Redes", Color.GREEN);
        // The GPS setting with GPS off gets no network fallback, so the indicator must read
        // Ninguno in red.
        ubicacion("GPS");
        verIndicador(indicador, "Ninguno", Color.RED);
        shadowOf(lm).setProviderEnabled(GPS, true);
        ubicacion("RED");
        verIndicador(indicador, "Redes", Color.GREEN);
    }

    @Test
    public void volverALaPantallaPrincipalNoRepiteElHiloDelIndicadorYCerrarlaDejaLaUbicacion() {
        // Waits until indicator threads left by earlier tests have ended, so the count of 1 below
        // comes from this activity alone.
        esperar(() -> hilosDelIndicador() == 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Two pause/resume cycles must leave one indicator thread, not start another on each
        // resume.
        main.pause().resume().pause().resume();
        assertEquals(1, hilosDelIndicador());

        // finish() comes first so the activity goes down as finishing; after that no location
        // listener may remain.
        main.get().finish();
        main.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Counts live threads with a stack frame from an anonymous or local class declared in a method
     * named actualizarIndicadorUbicacionThread; a frame whose class cannot be loaded or linked
     * counts as no match.
     */
    private static long hilosDelIndicador() {
        return Thread.getAllStackTraces().values().stream().filter(pila -> Arrays.stream(pila).anyMatch(marco -> {
            try {
                Method metodo = Class.forName(marco.getClassName(), false, UbicacionTest.class.getClassLoader()).getEnclosingMethod();
                return metodo != null && metodo.getName().equals("actualizarIndicadorUbicacionThread");
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        })).count();
    }

    @Test
    public void conSuProveedorApagadoElMasMuestraSuDialogoQueLlevaAAjustes() {
        shadowOf(lm).setProviderEnabled(GPS, false);
        String[] ajustes = {"GPS", "RED", "AUTO"};
        int[] titulos = {R.string.titulo_dialogo_gps_desactivado, R.string.titulo_dialogo_red, R.string.titulo_dialogo_ubicacion};

        // Settings pair by index with the title expected while GPS is off: GPS, RED and AUTO map
        // to the three titles above.
        for (int i = 0; i < ajustes.length; i++) {
            ubicacion(ajustes[i]);
            abrirMain().findViewById(R.id.fabButtonMain).performClick();
            Dialog dialogo = dialogo();
            assertEquals(app.getString(titulos[i]), titulo(dialogo));
            pulsar(dialogo, DialogInterface.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
            // getNextStartedActivity removes what it returns, so this null proves exactly one
            // start per press and leaves the queue empty for the next round.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void elMenuMapaEsperaLaPosicionYAbreElMapaAvisandoSiNoHayInternet() {
        // With no last GPS position, Mapa must show a progress dialog and start nothing yet.
        shadowOf(lm).setLastKnownLocation(GPS, null);
        sinInternet();
        MainActivity main = abrirMain();

        shadowOf(main).clickMenuItem(R.id.Opcion_Mapa);
        idle();
        assertTrue(dialogo() instanceof ProgressDialog && dialogo().isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        fijarPosicion(GPS, 40.4168, -3.7038);
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(dialogo().isShowing());
        assertEquals(app.getString(R.string.mensaje_mapa_sin_internet_1) + "\n"
                + app.getString(R.string.mensaje_mapa_sin_internet_2), toast());
        assertEquals(GPS, abrirSiguiente(MapActivity.class).getIntent().getStringExtra("proveedor"));
    }

    @Test
    public void sinInternetElSitioAnadidoQuedaConLaDireccionEnBlanco() {
        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, "Puerta del Sol 1");
        GeocoderDePrueba.direcciones.add(direccion);
        sinInternet();

        // Even with an address queued in GeocoderDePrueba, the saved address without internet must
        // be a single space.
        assertEquals(" ", anadir("Sol").getDireccion());
    }

    @Test
    public void conElAjusteRedElSitioSeGuardaEnLaPosicionDeLaRed() {
        fijarPosicion(RED, 41.3874, 2.1686);
        // Only the network provider has a position, so matching it to within 1e-9 shows that the
        // RED setting was used.
        ubicacion("RED");

        Sitio sitio = anadir("Barcelona");
        assertEquals(41.3874, sitio.getLatitud(), 1e-9);
        assertEquals(2.1686, sitio.getLongitud(), 1e-9);
    }

    private void ubicacion(String valor) {
        prefs().edit().putString("ubicacion", valor).commit();
    }

    private static void verIndicador(TextView indicador, String texto, int color) {
        esperar(() -> texto.equals(indicador.getText().toString()) && indicador.getCurrentTextColor() == color);
    }

    private Sitio anadir(String nombre) {
        AddSitioActivity add = abrirAdd();
        ((EditText) add.findViewById(R.id.textNombreAdd)).setText(nombre);
        add.findViewById(R.id.fabButtonAdd).performClick();
        esperar(add::isFinishing);
        return bd().obtenerSitio(nombre);
    }
}
