/*
 * Robolectric tests for the map screen, each opening it from the main activity's menu and then
 * driving the map fragment's listeners, its buttons and its dialogs. Taps and searches are
 * answered by the fixed addresses in GeocoderDePrueba, position changes are fed through the
 * location manager's shadow, and route requests go to a local HTTP server whose URL is written
 * into the "url_rutas" preference. Assertions read back markers, polylines, camera target, legend
 * text, toasts, dialogs and started intents. The helpers share the server field, which is stopped
 * after each test, and the clock in tiempo, which only moves forward.
 */
package com.syvano.smartlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import servidor.ServidorLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapaTest extends PruebaBase {

    /**
     * Null unless a test started a local directions server; pararServidor stops it only when it is
     * set.
     */
    private HttpServer server;

    @Before
    public void sinAyuda() {
        // Turns off the map's help dialog so that it does not sit on top of the dialogs a test
        // expects; the first test removes this key again to see the help.
        prefs().edit().putBoolean("mostrardialogoayudamapa", false).commit();
    }

    @After
    public void pararServidor() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- helpers ----

    private MapActivity abrirMapa() {
        // The map is reached through the main activity's menu option, so the next started activity
        // must be the map before it is opened.
        MainActivity main = abrirMain();
        shadowOf(main).clickMenuItem(R.id.Opcion_Mapa);
        esperar(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(MapActivity.class.getName());
        });
        return abrirSiguiente(MapActivity.class);
    }

    private static GoogleMap mapa(MapActivity m) {
        // The callback writes into a one-slot array and the value is read straight after
        // getMapAsync, so the result is non-null only if the callback has already run by then.
        GoogleMap[] g = new GoogleMap[1];
        ((MapFragment) m.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(x -> g[0] = x);
        return g[0];
    }

    private static void tocar(GoogleMap g, double lat, double lon) {
        // Calls the listener the activity registered, so the activity reacts as it would to a real
        // tap; the idle afterwards lets any posted work finish.
        g.getOnMapClickListener().onMapClick(new LatLng(lat, lon));
        idle();
    }

    private static Marker ultimo(GoogleMap g) {
        // The newest marker is the last one in the list; this throws on a map with no markers.
        return g.getMarkers().get(g.getMarkers().size() - 1);
    }

    private static List<String> titulos(GoogleMap g) {
        List<String> t = new ArrayList<>();
        for (Marker m : g.getMarkers()) {
            t.add(m.getTitle());
        }
        return t;
    }

    private static String texto(MapActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    private static void pulsarVista(MapActivity m, int id) {
        m.findViewById(id).performClick();
        idle();
    }

    private static float tono(Marker m) {
        // The hue is read from the marker's private icon field, since the marker gives no getter
        // for it.
        return ((BitmapDescriptor) ReflectionHelpers.getField(m, "icon")).getHue();
    }

    private static void direccion(String linea, String localidad, String nombre, double lat, double lon) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, linea);
        a.setLocality(localidad);
        a.setFeatureName(nombre);
        a.setLatitude(lat);
        a.setLongitude(lon);
        // Addresses pile up in a static list; every address added here is answered by later
        // geocoder lookups in the same test.
        GeocoderDePrueba.direcciones.add(a);
    }

    /**
     * Starts at the current time and is moved 60 s ahead for each fix, so every simulated location
     * is newer than the one before it.
     */
    private long tiempo = System.currentTimeMillis();

    private void simular(double lat, double lon, float precision, double altitud, float velocidad) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precision);
        l.setAltitude(altitud);
        l.setSpeed(velocidad);
        tiempo += 60000;
        l.setTime(tiempo);
        // Elapsed time is set in nanoseconds from the same millisecond clock, 60000 ms becoming
        // 60000000000 ns per step.
        l.setElapsedRealtimeNanos(tiempo * 1000000L);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    private static void assertPunto(double lat, double lon, LatLng p) {
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lon, p.longitude, 1e-6);
    }

    private void iniciarServidor() throws Exception {
        // The port the server actually bound is read back and written into the route URL, so the
        // app's directions requests reach this server.
        server = ServidorLocal.iniciar(0, 1);
        prefs().edit().putString("url_rutas",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/").commit();
    }

    /** Route between two taps; returns the destination marker's snippet once the line is drawn. */
    private String rutaEntre(MapActivity m, GoogleMap g, double la, double loa, double lb, double lob, boolean coche) {
        // Counting the polylines first means the wait below ends only when this route's line has
        // been added, even if earlier routes are still on the map.
        int lineas = g.getPolylines().size();
        pulsarVista(m, R.id.BtnDibujarRuta);
        // The negative answer to the first dialog makes both ends come from taps; the route test
        // shows the positive answer starting from the current position after a single tap.
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        tocar(g, la, loa);
        tocar(g, lb, lob);
        // Car is the negative button and walking the positive one; the route test shows walking
        // drawn in green and car in red.
        pulsar(dialogo(), coche ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        esperar(() -> g.getPolylines().size() > lineas);
        return ultimo(g).getSnippet();
    }

    // ---- marcadores, cámara, leyenda y ayuda ----

    @Test
    public void elMapaMarcaLosSitiosSeCentraEnLaPosicionYMuestraLaAyudaHastaQueSeDescarta() {
        // Clears the preference set in sinAyuda, so this test sees the help dialog appear on the
        // first opening.
        prefs().edit().remove("mostrardialogoayudamapa").commit();
        guardarSitio("Casa", "mi casa", 40.5, -3.5, "");
        guardarSitio("Parque", "", 40.6, -3.6, "");
        MapActivity m = abrirMapa();

        Dialog ayuda = dialogo();
        assertEquals(app.getString(R.string.titulo_dialogo_ayuda_mapa), titulo(ayuda));
        GoogleMap g = mapa(m);
        assertEquals(Arrays.asList("Casa", "Parque"), titulos(g));
        // A site with a description gets the description, a newline and the address as its
        // snippet; the site with an empty description gets the address alone.
        assertEquals("mi casa\nCalle Mayor 1, Madrid", g.getMarkers().get(0).getSnippet());
        assertEquals("Calle Mayor 1, Madrid", g.getMarkers().get(1).getSnippet());
        assertPunto(40.5, -3.5, g.getMarkers().get(0).getPosition());
        // With no centring preference set, the camera starts on the current position at zoom 18.
        assertPunto(40.4168, -3.7038, g.getCameraTarget());
        assertEquals(18f, g.getCameraZoom(), 0);
        assertEquals(String.format("%.8f", 40.4168), texto(m, R.id.textViewValorLatitudMapa));
        assertEquals(String.format("%.8f", -3.7038), texto(m, R.id.textViewValorLongitudMapa));

        // Dismissing the help with the negative button stores false, so the second opening below
        // must not show it again; one help dialog in total across both openings proves that.
        pulsar(ayuda, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("mostrardialogoayudamapa", true));
        m.finish();
        abrirMapa();
        int ayudas = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(R.string.titulo_dialogo_ayuda_mapa)
                    .equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle()))) {
                ayudas++;
            }
        }
        assertEquals(1, ayudas);
    }

    @Test
    public void conCentradoEnSitiosLaCamaraEncuadraSitiosYPosicion() {
        prefs().edit().putString("centradomapa", "SITIOS").commit();
        guardarSitio("Norte", "", 41.0, -3.0, "");
        guardarSitio("Oeste", "", 40.0, -4.0, "");
        GoogleMap g = mapa(abrirMapa());
        // The sites span 40.0 to 41.0 and -4.0 to -3.0, and the position 40.4168, -3.7038 lies
        // inside that box, so the framed centre is its midpoint, 40.5, -3.5.
        assertPunto(40.5, -3.5, g.getCameraTarget());
    }

    @Test
    public void laLeyendaMuestraLaPosicionEnUnidadesMetricasEImperiales() {
        direccion("Gran Vía 1", "Madrid", "", 0, 0);
        MapActivity m = abrirMapa();
        // The legend shows 10 m before any simulated fix arrives, together with the address of the
        // first geocoder entry.
        assertEquals("10 m", texto(m, R.id.textViewValorPrecisionMapa));
        assertEquals("Gran Vía 1, Madrid", texto(m, R.id.textViewDireccionMapa));
        simular(40.42, -3.70, 12.6f, 123.9, 2.5f);
        assertEquals(String.format("%.8f", 40.42), texto(m, R.id.textViewValorLatitudMapa));
        // From the fix with accuracy 12.6, altitude 123.9 and speed 2.5 m/s: accuracy is shown as
        // 13 m, altitude as 123 m with the fraction dropped, and speed as 2.5 × 3.6 = 9 km/h.
        assertEquals("13 m", texto(m, R.id.textViewValorPrecisionMapa));
        assertEquals("123 m", texto(m, R.id.textViewValorAltitudMapa));
        assertEquals("9 km/h", texto(m, R.id.textViewValorVelocidadMapa));
        m.finish();

        prefs().edit().putString("unidades", "IMPERIAL").commit();
        m = abrirMapa();
        simular(40.43, -3.69, 12.6f, 123.9, 2.5f);
        // In imperial units, 12.6 m is about 13.8 yd and is shown as 13; 123 m × 3.28 ≈ 403.5 ft
        // is shown as 403; and 2.5 m/s ≈ 5.6 mph is shown as 5.
        assertEquals("13 yd", texto(m, R.id.textViewValorPrecisionMapa));
        assertEquals("403 ft", texto(m, R.id.textViewValorAltitudMapa));
        assertEquals("5 mph", texto(m, R.id.textViewValorVelocidadMapa));
    }

    @Test
    public void losInterruptoresOcultanLaLeyendaCambianASateliteYDejanDeSeguirLaPosicion() {
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);

        pulsarVista(m, R.id.BtnMuestraOcultaLeyenda);
        assertEquals(View.INVISIBLE, m.findViewById(R.id.textViewValorLatitudMapa).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.imageViewRectanguloLeyenda).getVisibility());
        pulsarVista(m, R.id.BtnMuestraOcultaLeyenda);
        assertEquals(View.VISIBLE, m.findViewById(R.id.textViewValorLatitudMapa).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.textViewDireccionMapa).getVisibility());

        pulsarVista(m, R.id.BtnSatelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
        pulsarVista(m, R.id.BtnSatelite);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, g.getMapType());

        simular(40.42, -3.70, 5, 0, 0);
        // While following is on, each fix moves the camera; after the follow button is pressed the
        // camera stays put while the legend still updates.
        assertPunto(40.42, -3.70, g.getCameraTarget());
        pulsarVista(m, R.id.BtnSeguirPorMapa);
        simular(40.45, -3.65, 5, 0, 0);
        assertPunto(40.42, -3.70, g.getCameraTarget());
        assertEquals(String.format("%.8f", 40.45), texto(m, R.id.textViewValorLatitudMapa));
    }

    // ---- toque ----

    @Test
    public void unToqueMarcaElPuntoEnNaranjaYLimpiarDejaSoloLosSitios() {
        guardarSitio("Casa", "", 40.5, -3.5, "");
        direccion("Gran Vía 1", "Madrid", "", 0, 0);
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);

        tocar(g, 40.41, -3.71);
        Marker c = ultimo(g);
        assertEquals("Gran Vía 1, Madrid", c.getTitle());
        assertEquals("Latitud: " + String.format("%.8f", 40.41) + "\nLongitud: " + String.format("%.8f", -3.71), c.getSnippet());
        // A hue of 30 is the library's orange marker colour.
        assertEquals(30f, tono(c), 0);
        assertEquals(View.VISIBLE, m.findViewById(R.id.BtnLimpiarMapa).getVisibility());

        GeocoderDePrueba.direcciones.clear();
        tocar(g, 40.42, -3.72);
        // With no address found, the tap marker is titled with a single space, and it replaces the
        // earlier tap marker rather than adding a second one.
        assertEquals(Arrays.asList("Casa", " "), titulos(g));
        assertPunto(40.42, -3.72, ultimo(g).getPosition());

        pulsarVista(m, R.id.BtnLimpiarMapa);
        assertEquals(Arrays.asList("Casa"), titulos(g));
        assertEquals(View.INVISIBLE, m.findViewById(R.id.BtnLimpiarMapa).getVisibility());

        // With the geocoder returning null, a tap still places a marker titled with a single
        // space.
        GeocoderDePrueba.sinServicio = true;
        tocar(g, 40.43, -3.73);
        assertEquals(Arrays.asList("Casa", " "), titulos(g));
    }

    // ---- modo marcar ----

    @Test
    public void enModoMarcarUnToqueAbreElAltaDeSitioQueLoGuardaEnEsePunto() {
        guardarSitio("Casa", "", 40.5, -3.5, "");
        MapActivity m = abrirMapa();
        pulsarVista(m, R.id.BtnAddMarker);
        tocar(mapa(m), 40.45, -3.65);

        AddSitioTapActivity alta = abrirSiguiente(AddSitioTapActivity.class);
        assertEquals(40.45, alta.getIntent().getDoubleExtra("latitud", 0), 0);
        alta.findViewById(R.id.BotonFotoAdd).performClick();
        // Simulates the camera returning a 6×4 bitmap in the "data" extra; receiving it enables
        // the remove-photo button.
        shadowOf(alta).receiveResult(shadowOf(alta).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)));
        assertTrue(alta.findViewById(R.id.BotonQuitarFotoAdd).isEnabled());
        EditText nombre = (EditText) alta.findViewById(R.id.textNombreAdd);
        alta.findViewById(R.id.fabButtonAdd).performClick();
        // An empty name is rejected with a toast; the name of an existing site keeps the form
        // open, shown by the activity not finishing.
        assertEquals(app.getString(R.string.mensaje_error_nombre), toast());
        nombre.setText("Casa");
        alta.findViewById(R.id.fabButtonAdd).performClick();
        assertFalse(alta.isFinishing());

        nombre.setText("Fuente");
        GeocoderDePrueba.sinServicio = true;
        alta.findViewById(R.id.fabButtonAdd).performClick();
        assertTrue(alta.isFinishing());
        Sitio s = bd().obtenerSitio("Fuente");
        // With no geocoder service, the site is saved with a single space as its address and at
        // the tapped point, and the existing site with that name is left unchanged.
        assertEquals(" ", s.getDireccion());
        assertEquals(40.45, s.getLatitud(), 1e-9);
        assertEquals(-3.65, s.getLongitud(), 1e-9);
        assertEquals(40.5, bd().obtenerSitio("Casa").getLatitud(), 1e-9);
    }

    // ---- distancias ----

    private static String medir(MapActivity m, GoogleMap g, double la, double loa, double lb, double lob) {
        pulsarVista(m, R.id.BtnCalcularDistancia);
        tocar(g, la, loa);
        tocar(g, lb, lob);
        // Both taps must yield a two-point polyline from the first tap to the second; the distance
        // text is the snippet of the last marker.
        List<LatLng> linea = g.getPolylines().get(g.getPolylines().size() - 1).getPoints();
        assertPunto(la, loa, linea.get(0));
        assertPunto(lb, lob, linea.get(1));
        return ultimo(g).getSnippet();
    }

    @Test
    public void laDistanciaEntreDosToquesSeDaEnMetrosKmYardasOMillas() {
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);
        // A latitude step of 0.005° is about 555.17 m, shown in metres; 0.02° is about 2220 m,
        // shown as 2.22 Km, so kilometres take over at some distance between these two.
        assertEquals("Distancia A-B: 555.17 m", medir(m, g, 40.0, -3.0, 40.005, -3.0));
        assertEquals("Distancia A-B: 2.22 Km", medir(m, g, 40.0, -3.0, 40.02, -3.0));
        m.finish();

        prefs().edit().putString("unidades", "IMPERIAL").commit();
        m = abrirMapa();
        g = mapa(m);
        // The same lengths in imperial units: 555.17 / 0.9144 ≈ 607.14 yds, and 2220 m / 1609.344
        // ≈ 1.38 mi.
        assertEquals("Distancia A-B: 607.14 yds", medir(m, g, 40.0, -3.0, 40.005, -3.0));
        assertEquals("Distancia A-B: 1.38 mi", medir(m, g, 40.0, -3.0, 40.02, -3.0));
    }

    // ---- rutas ----

    @Test
    public void lasRutasAndandoYEnCocheSeDibujanConDistanciaYDuracion() throws Exception {
        iniciarServidor();
        prefs().edit().putString("idioma", "ES").commit();
        direccion("Calle de Alcalá 1", "Madrid", "", 0, 0);
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);

        pulsarVista(m, R.id.BtnDibujarRuta);
        // The positive answer takes the current position (40.4168, -3.7038) as the origin, so a
        // single tap gives the destination and the line starts at that position.
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        tocar(g, 40.5168, -3.7038);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> g.getPolylines().size() == 1);
        PolylineOptions verde = g.getPolylines().get(0);
        assertEquals(Color.GREEN, verde.getColor());
        assertPunto(40.4168, -3.7038, verde.getPoints().get(0));
        assertPunto(40.5168, -3.7038, verde.getPoints().get(1));
        assertPunto(40.5168, -3.7038, ultimo(g).getPosition());
        assertEquals("Distancia: 11,1 km\nDuración: 2 horas 13 mins", ultimo(g).getSnippet());
        assertEquals("Calle de Alcalá 1, Madrid", ultimo(g).getTitle());
        // The reverse lookup for the destination title must have run off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), GeocoderDePrueba.hilo);

        prefs().edit().putString("idioma", "EN").commit();
        // After switching the language preference, the car route over the same 11.1 km gives only
        // a duration in minutes, with the labels still in Spanish.
        assertEquals("Distancia: 11,1 km\nDuración: 13 mins", rutaEntre(m, g, 40.4168, -3.7038, 40.5168, -3.7038, true));
        PolylineOptions roja = g.getPolylines().get(1);
        assertEquals(Color.RED, roja.getColor());
        assertEquals(2, roja.getPoints().size());
    }

    @Test
    public void laDistanciaDeLaRutaSeFormateaSegunLasUnidades() throws Exception {
        iniciarServidor();
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);
        // Route distances come from the local server: 0.005° gives 556 m, and 11° of latitude
        // gives 1.223 km as written here; imperial starts at 556 m ≈ 608 yds.
        assertTrue(rutaEntre(m, g, 40.0, -3.0, 40.005, -3.0, true).startsWith("Distancia: 556 m\n"));
        assertTrue(rutaEntre(m, g, 40.0, -3.0, 51.0, -3.0, true).startsWith("Distancia: 1.223 km\n"));
        prefs().edit().putString("unidades", "IMPERIAL").commit();
        assertTrue(rutaEntre(m, g, 40.0, -3.0, 40.005, -3.0, true).startsWith("Distancia: 608.04 yds\n"));
        assertTrue(rutaEntre(m, g, 40.4168, -3.7038, 40.5168, -3.7038, true).startsWith("Distancia: 6.89 mi\n"));
    }

    @Test
    public void sinRespuestaAvisaDelErrorYSinInternetOfreceLosAjustes() throws Exception {
        // The server is started only to obtain a free port and is then stopped, so the route URL
        // points at a closed port; clearing the field keeps pararServidor from stopping it again.
        server = ServidorLocal.iniciar(0, 1);
        int puerto = server.getAddress().getPort();
        server.stop(0);
        server = null;
        prefs().edit().putString("url_rutas", "http://127.0.0.1:" + puerto + "/maps/api/directions/").commit();
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);

        pulsarVista(m, R.id.BtnDibujarRuta);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        tocar(g, 40.5, -3.7);
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        // A refused connection must end in the route-error toast with no line drawn.
        esperar(() -> app.getString(R.string.mensaje_error_calculo_ruta).equals(toast()));
        assertEquals(0, g.getPolylines().size());

        sinInternet();
        pulsarVista(m, R.id.BtnDibujarRuta);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        tocar(g, 40.5, -3.7);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Without a network the app asks before requesting, and the positive button opens the
        // system settings.
        Dialog sinRed = dialogo();
        assertEquals(app.getString(R.string.titulo_dialogo_sin_internet), titulo(sinRed));
        pulsar(sinRed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void elAnalizadorDecodificaLaPolilineaDeCadaPaso() throws Exception {
        JSONObject json = new JSONObject("{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"5 km\"},"
                + "\"duration\":{\"text\":\"1 hour\"},\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}");
        List<HashMap<String, String>> ruta = new DirectionsJSONParser().parse(json).get(0);
        assertEquals("5 km", ruta.get(0).get("distance"));
        assertEquals("1 hour", ruta.get(1).get("duration"));
        // The points this encoded polyline must decode to, checked to 1e-9.
        double[][] esperados = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        assertEquals(5, ruta.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(esperados[i][0], Double.parseDouble(ruta.get(i + 2).get("lat")), 1e-9);
            assertEquals(esperados[i][1], Double.parseDouble(ruta.get(i + 2).get("lng")), 1e-9);
        }
    }

    // ---- búsqueda ----

    private static void buscar(MapActivity m, String nombre) {
        pulsarVista(m, R.id.BtnBuscarMapa);
        AlertDialog d = (AlertDialog) dialogo();
        ((EditText) shadowOf(d).getView()).setText(nombre);
        pulsar(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void laBusquedaMarcaElLugarQueSePuedeLimpiarYAvisaSiFaltaONoExiste() {
        direccion("Parque del Retiro", "Madrid", "Retiro", 40.4153, -3.6845);
        MapActivity m = abrirMapa();
        GoogleMap g = mapa(m);

        buscar(m, "Retiro");
        // The geocoder matches the feature name, ignoring case, so "Retiro" finds the park; the
        // marker takes the searched name as its title and the camera moves to it.
        assertEquals("Retiro", ultimo(g).getTitle());
        assertPunto(40.4153, -3.6845, ultimo(g).getPosition());
        assertPunto(40.4153, -3.6845, g.getCameraTarget());

        // A blank name and a name with no match each give their own toast and add no marker, so
        // the one search marker remains until Clear removes it.
        buscar(m, " ");
        assertEquals(app.getString(R.string.mensaje_buscar_mapa_vacio), toast());
        buscar(m, "Atlantis");
        assertEquals(app.getString(R.string.mensaje_buscar_mapa_no_encontrado), toast());
        assertEquals(1, g.getMarkers().size());
        assertEquals(View.VISIBLE, m.findViewById(R.id.BtnLimpiarMapa).getVisibility());
        pulsarVista(m, R.id.BtnLimpiarMapa);
        assertEquals(0, g.getMarkers().size());
    }

    // ---- compartir y añadir desde el mapa ----

    @Test
    public void compartirEnviaElEnlaceDeLaPosicionYAnadirAbreElAltaDeSitio() {
        MapActivity m = abrirMapa();

        pulsarVista(m, R.id.BtnCompartir);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent sits inside a chooser, and its text carries a maps link built from the
        // current position's latitude and longitude.
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).contains("http://maps.google.com/?q=40.4168,-3.7038"));

        pulsarVista(m, R.id.BtnAddSitioMap);
        // Confirming the add dialog must open the add-site screen; abrirSiguiente gets that screen
        // from the next started activity.
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        abrirSiguiente(AddSitioActivity.class);
    }
}
