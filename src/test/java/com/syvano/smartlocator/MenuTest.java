/*
 * Drives MainActivity under Robolectric through its toolbar menu, the back key, the in-app
 * purchase flow, the start-up reminder dialogs and the update check. Each test opens activities
 * with the base-class helpers and acts on them. It then reads the outcome from the intents the app
 * started, the latest dialog or toast, and the default shared preferences. Purchases are answered
 * by the billing service that registrarFacturacion set before MainActivity opened, and the update
 * check reads its URL from preferences, which apuntarA points at a local HttpServer. The static
 * reminder flags and hayAct carry state between activities in one test, so tests reset them right
 * before the step that depends on them.
 */
package com.syvano.smartlocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.android.vending.billing.ServicioFacturacion;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

import servidor.ServidorLocal;

public class MenuTest extends PruebaBase {

    /**
     * Store page URI that the rate option, the rate reminder and the update dialog must all open;
     * it is compared with the started intent's data string.
     */
    private static final String TIENDA = "market://details?id=com.syvano.smartlocator";

    /** The store when the user pays: the buy intent is offered, and optionally an earlier purchase. */
    private class TiendaPagada extends ServicioFacturacion {
        /**
         * When true, getPurchases also reports an earlier purchase, which
         * unaCompraAnteriorSeRecuperaAlArrancar expects to turn the app Pro on start.
         */
        final boolean comprado;

        TiendaPagada(boolean comprado) {
            this.comprado = comprado;
        }

        @Override
        public Bundle getPurchases(int api, String paquete, String tipo, String token) {
            // Starts from the base service's answer and only adds the item list to it, so the
            // other keys it returns are kept.
            Bundle b = super.getPurchases(api, paquete, tipo, token);
            if (comprado) {
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList("pro_item")));
            }
            return b;
        }

        @Override
        public Bundle getBuyIntent(int api, String paquete, String sku, String tipo, String payload) {
            // A response code of 0 plus a BUY_INTENT lets the purchase go on; the action
            // "tienda.COMPRAR" only has to be launched for a result, which the shadow records as
            // an IntentSenderRequest.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("tienda.COMPRAR"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
    }

    /**
     * Takes the next started intent off the application's queue, so successive calls see
     * successive starts; it returns null once nothing is left.
     */
    private Intent siguiente() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Leaving the app means the activity is finishing and the next start is a home-screen intent,
     * ACTION_MAIN with CATEGORY_HOME.
     */
    private void assertInicio(Activity main) {
        assertTrue(main.isFinishing());
        Intent inicio = siguiente();
        assertEquals(Intent.ACTION_MAIN, inicio.getAction());
        assertTrue(inicio.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * The options live on the toolbarMain Toolbar's menu, so items are looked up there.
     */
    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbarMain)).getMenu();
    }

    /**
     * State expected on a fresh MainActivity once Pro applies: PRO stored true, no ad view in the
     * layout, Settings offered and the Pro item gone.
     */
    private void assertPro(MainActivity main) {
        assertTrue(prefs().getBoolean("PRO", false));
        assertNull(main.findViewById(R.id.adViewMainActivity));
        assertNotNull(menu(main).findItem(R.id.Opcion_Ajustes));
        assertNull(menu(main).findItem(R.id.Opcion_Pro));
    }

    /**
     * Opens a new MainActivity on each call, so the service from the latest registrarFacturacion
     * call is the one in effect. It confirms the Pro dialog with its positive button and returns
     * the activity so the caller can read the resulting purchase request.
     */
    private MainActivity pedirPro() {
        MainActivity main = abrirMain();
        assertNotNull(menu(main).findItem(R.id.Opcion_Pro));
        shadowOf(main).clickMenuItem(R.id.Opcion_Pro);
        assertEquals(app.getString(R.string.titulo_dialogo_obtener_pro), titulo(dialogo()));
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    @Test
    public void compartirContactarPuntuarYAyudaDesdeElMenu() {
        MainActivity main = abrirMain();
        shadowOf(main).clickMenuItem(R.id.Opcion_Compartir);
        Intent selector = siguiente();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // Share starts a chooser, so the real send intent is read from EXTRA_INTENT; its text must
        // end with the package id.
        assertTrue(selector.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("com.syvano.smartlocator"));

        shadowOf(main).clickMenuItem(R.id.Opcion_Contactar);
        // Contact also goes through a chooser; the wrapped intent is a mail send to the developer
        // address held in resources.
        Intent correo = siguiente().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertEquals("message/rfc822", correo.getType());
        assertArrayEquals(new String[]{app.getString(R.string.texto_correo_desarrolador)}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(main).clickMenuItem(R.id.Opcion_Puntuar);
        Intent tienda = siguiente();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals(TIENDA, tienda.getDataString());
        // Rating from the menu also stores dontshowagainrate, which stops the rate reminder.
        assertTrue(prefs().getBoolean("dontshowagainrate", false));

        shadowOf(main).clickMenuItem(R.id.Opcion_Ayuda);
        HelpActivity ayuda = abrirSiguiente(HelpActivity.class);
        assertEquals(app.getString(R.string.texto_ayuda), ((TextView) ayuda.findViewById(R.id.textViewAyuda)).getText().toString());
    }

    @Test
    public void salirConElGpsActivadoPreguntaYSinGpsVaAlInicio() {
        MainActivity main = abrirMain();
        // A full back press, down then up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // GPS is on from the base setup, so leaving first asks about it and keeps the activity
        // open.
        assertEquals(app.getString(R.string.titulo_dialogo_gps_activado), titulo(dialogo()));
        assertFalse(main.isFinishing());
        // The negative answer still leaves, going to the home screen.
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertInicio(main);

        // With GPS off, Salir goes straight home with no question; the single shown dialog counted
        // below is the back-key question from earlier in this test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = abrirMain();
        shadowOf(main).clickMenuItem(R.id.Opcion_Salir);
        assertInicio(main);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void comprarProGuardaProYReiniciaSinAnunciosNiOpcionPro() {
        registrarFacturacion(new TiendaPagada(false));
        MainActivity main = pedirPro();
        // The activity launched the buy intent for a result with request code 1001, which is
        // needed to deliver the result back.
        ShadowActivity.IntentSenderRequest compra = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(1001, compra.requestCode);

        // Delivers the store's success result; idle runs whatever the activity posts afterwards.
        shadowOf(main).callOnActivityResult(compra.requestCode, Activity.RESULT_OK, new Intent());
        idle();

        assertEquals(app.getString(R.string.mensaje_compra_ok), toast());
        // Success finishes this activity and starts a new MainActivity, which must come up in the
        // Pro state.
        assertTrue(main.isFinishing());
        assertPro(abrirSiguiente(MainActivity.class));
    }

    @Test
    public void compraRechazadaOCanceladaNoDaPro() {
        // No TiendaPagada is registered yet, so the default ServicioFacturacion from setup answers
        // and the request ends with the error toast.
        pedirPro();
        assertEquals(app.getString(R.string.mensaje_error_compra), toast());

        registrarFacturacion(new TiendaPagada(false));
        MainActivity main = pedirPro();
        ShadowActivity.IntentSenderRequest compra = shadowOf(main).getLastIntentSenderRequest();
        // A cancelled purchase with a null data intent counts as a failure: a second toast with
        // the same error text.
        shadowOf(main).callOnActivityResult(compra.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.mensaje_error_compra), toast());
        // With a default of true, this only passes if PRO has been written as false rather than
        // left absent.
        assertFalse(prefs().getBoolean("PRO", true));
        assertFalse(main.isFinishing());
    }

    @Test
    public void unaCompraAnteriorSeRecuperaAlArrancar() {
        registrarFacturacion(new TiendaPagada(true));
        MainActivity main = abrirMain();
        // With an earlier purchase reported, the activity finishes itself on start and a Pro
        // MainActivity follows; esperar waits because this completes through the main looper.
        esperar(main::isFinishing);
        assertPro(abrirSiguiente(MainActivity.class));
    }

    @Test
    public void elRecordatorioDeCompraSaleUnaVezYElDePuntuarLlevaALaTienda() {
        // Setup marks both reminders as shown; clearing this flag lets the purchase reminder
        // appear.
        MainActivity.recordatorioCompraMostrado = false;
        // The stored count is read when MainActivity opens; going by the inline counts below, this
        // opening is run 5.
        prefs().edit().putInt("num_ejecuciones", 4).commit();
        abrirMain();
        assertEquals(app.getString(R.string.titulo_dialogo_recordar_compra), titulo(dialogo()));
        assertTrue(MainActivity.recordatorioCompraMostrado);

        MainActivity.recordatorioPuntuarMostrado = false;
        prefs().edit().putInt("num_ejecuciones", 9).commit();
        abrirMain();
        // Two dialogs in total: the rate reminder is new, and the purchase reminder stayed hidden
        // because its static flag is now true.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.titulo_dialogo_recordar_puntuar), titulo(dialogo()));
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TIENDA, siguiente().getDataString());
        assertTrue(prefs().getBoolean("dontshowagainrate", false));
    }

    @Test
    public void losRecordatoriosSiguenLaCuentaDeEjecucionesYLaRespuesta() {
        MainActivity.recordatorioCompraMostrado = false;
        MainActivity.recordatorioPuntuarMostrado = false;
        prefs().edit().putInt("num_ejecuciones", 5).commit();
        // Both flags are cleared, so the zero count shows that the run count alone holds both
        // reminders back here.
        abrirMain(); // 6: ninguno
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        prefs().edit().putInt("num_ejecuciones", 9).putBoolean("PRO", true).commit();
        // The purchase flag is still false, yet only the rate reminder shows, so a stored PRO
        // suppresses the purchase one.
        abrirMain(); // 10 con PRO: solo el de puntuar
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        pulsar(dialogo(), DialogInterface.BUTTON_NEUTRAL); // "Más tarde"
        // The default is true, so the "later" answer must have written dontshowagainrate as false.
        assertFalse(prefs().getBoolean("dontshowagainrate", true));

        MainActivity.recordatorioPuntuarMostrado = false;
        prefs().edit().putInt("num_ejecuciones", 19).commit();
        // Run 20 asks again after "later", raising the count to 2.
        abrirMain();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE); // "No, gracias"
        assertTrue(prefs().getBoolean("dontshowagainrate", false));

        MainActivity.recordatorioPuntuarMostrado = false;
        prefs().edit().putInt("num_ejecuciones", 29).commit();
        // Run 30 comes after "no thanks", and the count stays at 2, so the declined reminder is
        // not shown again.
        abrirMain();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Stores the update-check URL for a local server on the given port, where MainActivity reads
     * it.
     */
    private void apuntarA(int puerto) {
        prefs().edit().putString("url_actualizacion", "http://127.0.0.1:" + puerto + "/version.txt").commit();
    }

    /**
     * Read through reflection, unlike the reminder flags that the tests assign directly.
     */
    private static boolean hayAct() {
        return ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "hayAct");
    }

    @Test
    public void unaVersionNuevaEnElServidorOfreceLaTienda() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer servidor = ServidorLocal.iniciar(0, 2);
        try {
            apuntarA(servidor.getAddress().getPort());
            abrirMain();
            // The check runs in the background and its dialog reaches the main looper later, so
            // the test polls until one appears.
            esperar(() -> dialogo() != null);
            // This is the support-library AlertDialog, which titulo() cannot cast, so the title is
            // read from its alertTitle view.
            android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) dialogo();
            assertEquals(app.getString(R.string.titulo_dialogo_actualizacion), ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(TIENDA, siguiente().getDataString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            servidor.stop(0);
        }
    }

    @Test
    public void unaVersionIgualOUnaRespuestaIlegibleNoAvisan() throws Exception {
        HttpServer igual = ServidorLocal.iniciar(0, 1);
        // Stopped at once, so its port refuses connections and gives the check no readable answer.
        HttpServer cerrado = ServidorLocal.iniciar(0, 9);
        int[] puertos = {igual.getAddress().getPort(), cerrado.getAddress().getPort()};
        cerrado.stop(0);
        try {
            for (int puerto : puertos) {
                // an earlier check in this process had found an update
                ReflectionHelpers.setStaticField(MainActivity.class, "hayAct", true);
                apuntarA(puerto);
                int antes = ShadowDialog.getShownDialogs().size();
                abrirMain();
                // The check clears hayAct when it ends without an update, which tells the test it
                // has run.
                esperar(() -> !hayAct());
                // A short pause and another idle let any dialog posted just after the flag changed
                // show before the count is compared.
                Thread.sleep(200);
                idle();
                assertEquals(antes, ShadowDialog.getShownDialogs().size());
            }
        } finally {
            // Only igual still runs here, since cerrado was stopped before the loop.
            igual.stop(0);
        }
    }
}
