/*
 * Sets up a Robolectric environment shared by the screen tests and gives them helpers to drive
 * activities. The @Before method resets every piece of static and system state the app reads,
 * because static fields outlive a single test. The @After method finishes each activity recorded
 * by abrir. Activities are built through abrir, which records them and drains the main looper, and
 * screens the app starts by itself are opened from their intent with abrirSiguiente. Posted
 * main-looper work runs only when idle or esperar is called, so tests call one of them after any
 * action whose effect is posted.
 */
package com.syvano.smartlocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.ServicioFacturacion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Common host setup for the tests: the store's billing stand-in answers the app's bind, the
 * permissions are granted, GPS is on with a fix in Madrid, and the app's static state starts
 * clean, and the geocoder answers from GeocoderDePrueba's list. Activities are opened as the app opens them and finished after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderDePrueba.class)
public abstract class PruebaBase {

    /**
     * Set for each test in prepararAnfitrion from Robolectric's application.
     */
    protected Application app;
    /**
     * Subclasses use it to switch providers on or off, as MenuTest does with GPS.
     */
    protected LocationManager lm;
    /**
     * Every activity opened through abrir, so that cerrarActividades can finish them after the
     * test.
     */
    private final List<Activity> abiertas = new ArrayList<>();

    @Before
    public void prepararAnfitrion() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.isPro = false;
        // Marked as shown so that no reminder dialog adds to the dialog counts; tests that check
        // reminders clear these flags themselves.
        MainActivity.recordatorioCompraMostrado = true;
        MainActivity.recordatorioPuntuarMostrado = true;
        // Set through reflection.
        ReflectionHelpers.setStaticField(MainActivity.class, "hayAct", false);
        // A plain ServicioFacturacion answers by default; tests that need another answer register
        // their own before opening MainActivity.
        registrarFacturacion(new ServicioFacturacion());
        // Permissions start granted; each permission test denies the one it checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With network off, the only position comes from the GPS fix set next.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fijarPosicion(LocationManager.GPS_PROVIDER, 40.4168, -3.7038);
        // The geocoder's addresses and service flag are static fields, which survive from one test
        // to the next.
        GeocoderDePrueba.direcciones.clear();
        GeocoderDePrueba.sinServicio = false;
    }

    @After
    public void cerrarActividades() {
        for (Activity a : abiertas) {
            a.finish();
        }
        // Runs the work queued by finishing before the next test starts.
        idle();
    }

    protected void registrarFacturacion(IInAppBillingService.Stub servicio) {
        // The shadow hands back the given service for a bind intent that matches this action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Facturacion"), servicio);
    }

    protected void fijarPosicion(String proveedor, double lat, double lon) {
        // Enables the provider first, then sets a fix with 10 m accuracy and the current time as
        // its last known location.
        shadowOf(lm).setProviderEnabled(proveedor, true);
        Location loc = new Location(proveedor);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(10);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(proveedor, loc);
    }

    protected SharedPreferences prefs() {
        // The same default preferences the app reads, so values written here are seen by
        // activities opened afterwards.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected BD_Sitios bd() {
        // A new helper on each call, for database "BDSitios" at version 1.
        return new BD_Sitios(app, "BDSitios", null, 1);
    }

    protected void guardarSitio(String nombre, String descripcion, double lat, double lon, String foto) {
        // insertarSitio takes the coordinates first and the address before the photo path; every
        // site saved here gets the same fixed address.
        bd().insertarSitio(lat, lon, nombre, descripcion, "Calle Mayor 1, Madrid", foto);
    }

    protected void sinInternet() {
        // A null active network reads as no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup() takes the activity through create, start and resume before it is recorded and
        // the looper drained.
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        abiertas.add(actividad);
        idle();
        return actividad;
    }

    protected MainActivity abrirMain() {
        return abrir(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** Opens the add screen with the main screen's + button. */
    protected AddSitioActivity abrirAdd() {
        abrirMain().findViewById(R.id.fabButtonMain).performClick();
        return abrirSiguiente(AddSitioActivity.class);
    }

    /** Opens the activity that the app started last, as the system would. */
    protected <T extends Activity> T abrirSiguiente(Class<T> clase) {
        // Pops the next started intent and fails with that intent in the message unless it targets
        // the expected class, so a test cannot go on with the wrong screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !clase.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no se abrió " + clase.getSimpleName() + ": " + intent);
        }
        return abrir(clase, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    protected static void esperar(BooleanSupplier condicion) {
        // Polls for at most 15 s: each pass drains the main looper, checks the condition, then
        // sleeps 20 ms so background threads have time to post.
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("la condición no se cumplió a tiempo");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Robolectric's most recently shown dialog, or null when none has been shown.
     */
    protected static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String titulo(Dialog dialogo) {
        // Casts to the framework AlertDialog, so support-library dialogs cannot be passed here.
        return shadowOf((AlertDialog) dialogo).getTitle().toString();
    }

    protected static void pulsar(Dialog dialogo, int boton) {
        ((AlertDialog) dialogo).getButton(boton).performClick();
        // Draining the looper lets the work the click handler posts finish before the caller
        // checks.
        idle();
    }

    /** Taps row i of the main list, which opens its context menu, then picks the item. */
    protected static void menuContextual(MainActivity main, int fila, String opcion) {
        ListView lista = (ListView) main.findViewById(R.id.listViewListado);
        // Measuring and laying out the list makes it create child views; without this, getChildAt
        // would find no row.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        View vista = lista.getChildAt(fila);
        // The row position doubles as its id.
        lista.performItemClick(vista, fila, fila);
        idle();
        AlertDialog menu = (AlertDialog) dialogo();
        ListView opciones = menu.getListView();
        // Options are matched on their visible text, the toString of each adapter item.
        for (int i = 0; i < opciones.getAdapter().getCount(); i++) {
            if (opciones.getAdapter().getItem(i).toString().equals(opcion)) {
                opciones.performItemClick(opciones.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("opción no encontrada: " + opcion);
    }

    protected static List<String> filas(MainActivity main) {
        ListView lista = (ListView) main.findViewById(R.id.listViewListado);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so every row is read
            // in adapter order, laid out or not.
            View fila = lista.getAdapter().getView(i, null, lista);
            nombres.add(((TextView) fila.findViewById(R.id.textViewSuperiorEntradaLista)).getText().toString());
        }
        return nombres;
    }
}
