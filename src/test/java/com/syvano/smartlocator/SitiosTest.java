/*
 * Exercises the saved-places features: the main list and its order, the search filter, and adding,
 * viewing, modifying and deleting a place. It also covers photos, the context-menu actions that
 * start other apps, and the location and camera permission flows. Places are written into
 * BD_Sitios with guardarSitio before MainActivity opens, and actions go through the row context
 * menu via menuContextual and modificar. Results are read back through bd(), filas, and the
 * intents, toasts and dialogs the app produced. Screens the app starts after saving or deleting
 * are opened with abrirSiguiente, and esperar covers steps whose results arrive from background
 * work.
 */
package com.syvano.smartlocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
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
        // By default, rows come out in insertion order, whatever the names' case.
        assertEquals(Arrays.asList("Beta", "alfa", "Gamma"), filas(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textViewTextoMainActivity1).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageViewMainActivity2).getVisibility());

        // The expected list is descending when case is ignored (g, b, a); a case-sensitive order
        // would put lowercase "alfa" first.
        prefs().edit().putString("orden", "ALFA2").commit();
        assertEquals(Arrays.asList("Gamma", "Beta", "alfa"), filas(abrirMain()));
    }

    @Test
    public void verMuestraElSitio() {
        guardarSitio("Casa", "mi casa", 40.5, -3.5, "");
        MainActivity main = abrirMain();

        menuContextual(main, 0, "Ver");

        // Ver starts VerActivity for the selected row, which is opened here from that intent.
        VerActivity ver = abrirSiguiente(VerActivity.class);
        assertEquals("Casa", ((TextView) ver.findViewById(R.id.textViewValorNombre)).getText().toString());
        assertEquals("mi casa", ((TextView) ver.findViewById(R.id.textViewValorDescripcion)).getText().toString());
        assertEquals("Calle Mayor 1, Madrid", ((TextView) ver.findViewById(R.id.textViewValorDireccion)).getText().toString());
        // Latitude is shown with eight decimals, so 40.5 is expected as 40.50000000 in the default
        // locale's format.
        assertEquals(String.format("%.8f", 40.5), ((TextView) ver.findViewById(R.id.textViewValorLatitud)).getText().toString());
    }

    @Test
    public void elBotonMasGuardaElSitioEnLaPosicionActualConSuDireccion() {
        // A single geocoder result with a street line and a locality.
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
        // Saving ends asynchronously, after the address lookup.
        esperar(() -> add.isFinishing());

        Sitio sitio = bd().obtenerSitio("Sol");
        // The stored address joins the address line and the locality with ", ".
        assertEquals("Puerta del Sol 1, Madrid", sitio.getDireccion());
        // The lookup ran on a thread other than the main one.
        assertNotSame(Looper.getMainLooper().getThread(), GeocoderDePrueba.hilo);
        // The coordinates come from the GPS fix set in the base class.
        assertEquals(40.4168, sitio.getLatitud(), 1e-9);
        // After saving, a new MainActivity is started and lists the new place.
        assertEquals(Arrays.asList("Sol"), filas(abrirSiguiente(MainActivity.class)));
    }

    @Test
    public void laBusquedaFiltraElListadoPorNombreAlEscribir() {
        guardarSitio("Casa", "", 40.1, -3.1, "");
        guardarSitio("Playa", "", 40.2, -3.2, "");
        guardarSitio("Casona", "", 40.3, -3.3, "");
        MainActivity main = abrirMain();
        Toolbar barra = (Toolbar) main.findViewById(R.id.toolbarMain);
        // The search box is the action view of the Opcion_Buscar toolbar item.
        SearchView busqueda = (SearchView) barra.getMenu().findItem(R.id.Opcion_Buscar).getActionView();

        // "cas" matches Casa and Casona despite their capital C and drops Playa, so the filter
        // ignores case.
        busqueda.setQuery("cas", false);
        idle();
        assertEquals(Arrays.asList("Casa", "Casona"), filas(main));
        busqueda.setQuery("", false);
        idle();
        // Clearing the query brings every row back in its original order.
        assertEquals(Arrays.asList("Casa", "Playa", "Casona"), filas(main));
    }

    @Test
    public void anadirRechazaUnNombreVacioORepetidoSinGuardarNada() {
        guardarSitio("Casa", "", 40.1, -3.1, "");
        AddSitioActivity add = abrirAdd();
        String error = app.getString(R.string.mensaje_error_nombre);

        for (String nombre : new String[]{"", "Casa"}) {
            // Reset so that each pass waits for its own error toast, not the one left by the
            // previous name.
            ShadowToast.reset();
            escribir(add, R.id.textNombreAdd, nombre);
            add.findViewById(R.id.fabButtonAdd).performClick();
            // The error toast can arrive after background work, hence esperar rather than an
            // immediate check.
            esperar(() -> error.equals(toast()));
        }
        assertFalse(add.isFinishing());
        // Neither attempt added a row; only the site saved at the start remains.
        assertEquals(1, bd().obtenerListaSitios("", "").size());
    }

    @Test
    public void laFotoDeLaCamaraSeGuardaConElSitioYSeVeEnSuFila() {
        AddSitioActivity add = abrirAdd();
        add.findViewById(R.id.BotonFotoAdd).performClick();
        // The photo button starts the camera for a result, which the shadow records.
        ShadowActivity.IntentForResult camara = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // Returns a 6×4 bitmap under "data", the extra in which a camera result carries its
        // thumbnail.
        shadowOf(add).receiveResult(camara.intent, Activity.RESULT_OK, new Intent().putExtra("data", imagen()));
        // Having a photo enables its remove button.
        assertTrue(add.findViewById(R.id.BotonQuitarFotoAdd).isEnabled());
        escribir(add, R.id.textNombreAdd, "Foto");
        add.findViewById(R.id.fabButtonAdd).performClick();
        esperar(add::isFinishing);

        // The stored photo reference is the path of a file that now exists on disk.
        assertTrue(new File(bd().obtenerSitio("Foto").getUriFoto().toString()).exists());
        ListView lista = (ListView) abrirSiguiente(MainActivity.class).findViewById(R.id.listViewListado);
        ImageView icono = (ImageView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.imageViewEntradaLista);
        Bitmap mostrada = ((BitmapDrawable) icono.getDrawable()).getBitmap();
        // The row icon keeps the captured 6×4 size.
        assertEquals(6, mostrada.getWidth());
        assertEquals(4, mostrada.getHeight());
    }

    @Test
    public void modificarCambiaNombreYDescripcion() {
        guardarSitio("Casa", "mi casa", 40.5, -3.5, "");
        UpdateSitioActivity upd = modificar(abrirMain());

        escribir(upd, R.id.textNombreUpdate, "Hogar");
        escribir(upd, R.id.textDescripcionUpdate, "mi hogar");
        // Saving shows the confirmation toast and starts the main screen with the new name.
        upd.findViewById(R.id.fabButtonUpdate).performClick();

        assertEquals(app.getString(R.string.mensaje_sitio_modificado), toast());
        assertEquals(Arrays.asList("Hogar"), filas(abrirSiguiente(MainActivity.class)));
        assertEquals("mi hogar", bd().obtenerSitio("Hogar").getDescripcion());
    }

    @Test
    public void modificarRechazaNombreVacioCambioNuloYNombreDeOtroSitio() {
        guardarSitio("Casa", "mi casa", 40.5, -3.5, "");
        guardarSitio("Playa", "", 40.6, -3.6, "");
        UpdateSitioActivity upd = modificar(abrirMain());

        escribir(upd, R.id.textNombreUpdate, "");
        upd.findViewById(R.id.fabButtonUpdate).performClick();
        // A blank name is refused and the screen stays open.
        assertEquals(app.getString(R.string.mensaje_error_nombre_en_blanco), toast());
        assertFalse(upd.isFinishing());

        // Name and description equal to the stored ones count as no change; the abrirSiguiente
        // below shows that this case returns to the main screen.
        escribir(upd, R.id.textNombreUpdate, "Casa");
        upd.findViewById(R.id.fabButtonUpdate).performClick();
        assertEquals(app.getString(R.string.mensaje_error_no_modificado), toast());

        upd = modificar(abrirSiguiente(MainActivity.class));
        // Renaming onto another place's name is refused, which leaves both rows and the original
        // description untouched.
        escribir(upd, R.id.textNombreUpdate, "Playa");
        upd.findViewById(R.id.fabButtonUpdate).performClick();
        assertEquals(app.getString(R.string.mensaje_error_modificacion), toast());
        assertEquals(Arrays.asList("Casa", "Playa"), filas(abrirSiguiente(MainActivity.class)));
        assertEquals("mi casa", bd().obtenerSitio("Casa").getDescripcion());
    }

    @Test
    public void quitarLaFotoAlModificarBorraElArchivoYLaReferencia() throws Exception {
        File foto = fotoEnDisco();
        guardarSitio("Casa", "", 40.5, -3.5, foto.getPath());
        UpdateSitioActivity upd = modificar(abrirMain());

        upd.findViewById(R.id.BotonQuitarFotoUpdate).performClick();
        // Confirming the removal deletes the file at once, before the place is saved.
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(foto.exists());
        upd.findViewById(R.id.fabButtonUpdate).performClick();

        assertEquals(app.getString(R.string.mensaje_sitio_modificado), toast());
        // After saving, the stored photo reference is the empty string.
        assertEquals("", bd().obtenerSitio("Casa").getUriFoto().toString());
    }

    @Test
    public void eliminarPideConfirmacionYBorraFilaYFoto() throws Exception {
        File foto = fotoEnDisco();
        guardarSitio("Casa", "", 40.5, -3.5, foto.getPath());
        guardarSitio("Playa", "", 40.6, -3.6, "");
        MainActivity main = abrirMain();

        menuContextual(main, 0, "Eliminar");
        // The negative answer cancels, and both the row and the file stay.
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Casa", "Playa"), filas(main));
        assertTrue(foto.exists());

        menuContextual(main, 0, "Eliminar");
        // The positive answer deletes the photo file and the row, then starts the main screen
        // again.
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(foto.exists());
        assertNull(bd().obtenerSitio("Casa"));
        assertEquals(Arrays.asList("Playa"), filas(abrirSiguiente(MainActivity.class)));
    }

    @Test
    public void irAbreLaNavegacionDeGoogleMapsOAvisaSiNoEstaInstalado() throws Exception {
        guardarSitio("Casa", "", 40.5, -3.5, "");
        MainActivity main = abrirMain();

        menuContextual(main, 0, "Ir");
        // Without the maps app installed, Ir only shows a toast and starts nothing; esperar allows
        // for the toast to arrive after background work.
        esperar(() -> app.getString(R.string.mensaje_instale_googlemaps).equals(toast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registers the maps package for http VIEW intents, so the route intent now resolves.
        instalarMaps("http");
        menuContextual(main, 0, "Ir");
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ruta = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ruta.getAction());
        assertEquals(MAPS, ruta.getPackage());
        // saddr is the GPS fix from the base class and daddr is the place, both with six decimals:
        // 40.4168 becomes 40.416800 and 40.5 becomes 40.500000.
        assertEquals("http://maps.google.com/maps?saddr=40.416800,-3.703800 &daddr=40.500000,-3.500000", ruta.getDataString());
    }

    @Test
    public void streetViewYCompartirUbicacionLlevanLasCoordenadasDelSitio() throws Exception {
        guardarSitio("Casa", "", 40.5, -3.5, "");
        // The google.streetview scheme is registered so the Street View intent resolves.
        instalarMaps("google.streetview");
        MainActivity main = abrirMain();

        menuContextual(main, 0, "Street View");
        Intent vista = shadowOf(app).getNextStartedActivity();
        assertEquals(MAPS, vista.getPackage());
        // The Street View URI carries the place's coordinates as cbll.
        assertTrue(vista.getDataString().startsWith("google.streetview:cbll=40.5,-3.5&"));

        menuContextual(main, 0, "Compartir ubicación");
        Intent elegir = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent envio = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // Sharing wraps a send intent in a chooser; its text holds a map query link with the
        // place's coordinates.
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).contains("http://maps.google.com/?q=40.5,-3.5"));
    }

    @Test
    public void sinPermisoDeUbicacionSePideSeExplicaTrasDenegarYElMasAvisa() {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // With location denied, MainActivity requests it on open with request code 1.
        shadowOf(app).denyPermissions(fine);
        MainActivity main = abrirMain();
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, pedido.requestCode);
        assertArrayEquals(new String[]{fine}, pedido.requestedPermissions);

        main.onRequestPermissionsResult(1, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial with no rationale pending shows no explanation.
        assertNull(dialogo());
        // Once the package manager says a rationale should be shown, the next denial opens the
        // explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        main.onRequestPermissionsResult(1, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.titulo_dialogo_permiso_access_fine_location), titulo(dialogo()));
        // Clears earlier starts, so the check below sees only what the + button starts.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.fabButtonMain).performClick();
        // Without the permission, the + button shows a toast and does not open the add screen.
        assertEquals(app.getString(R.string.mensaje_falta_permiso_ubicacion), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sinPermisoDeCamaraAnadirLoPideYLoExplicaTrasDenegar() {
        String camara = Manifest.permission.CAMERA;
        shadowOf(app).denyPermissions(camara);
        AddSitioActivity add = abrirAdd();
        ShadowActivity.PermissionsRequest pedido = shadowOf(add).getLastRequestedPermission();
        // With the camera denied, AddSitioActivity requests it on open with request code 2.
        assertEquals(2, pedido.requestCode);
        assertArrayEquals(new String[]{camara}, pedido.requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camara, true);
        add.onRequestPermissionsResult(2, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.titulo_dialogo_permiso_camara), titulo(dialogo()));
        shadowOf(add).clearNextStartedActivities();

        add.findViewById(R.id.BotonFotoAdd).performClick();
        assertEquals(app.getString(R.string.mensaje_falta_permiso_camara), toast());
        // Without the camera permission, the photo button starts no activity for a result.
        assertNull(shadowOf(add).getNextStartedActivityForResult());
    }

    /**
     * Package of the maps app that the Ir and Street View intents target.
     */
    private static final String MAPS = "com.google.android.apps.maps";

    private UpdateSitioActivity modificar(MainActivity main) {
        // Acts on the first row.
        menuContextual(main, 0, "Modificar");
        return abrirSiguiente(UpdateSitioActivity.class);
    }

    private static void escribir(Activity actividad, int id, String texto) {
        ((EditText) actividad.findViewById(id)).setText(texto);
    }

    /**
     * A blank 6×4 ARGB_8888 bitmap; the photo-row test checks for this size.
     */
    private static Bitmap imagen() {
        Bitmap imagen = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        return imagen;
    }

    private File fotoEnDisco() throws Exception {
        // The file name in the app's files dir is the same on every call, so each call overwrites
        // the previous photo.
        File foto = new File(app.getFilesDir(), "foto.png");
        try (FileOutputStream salida = new FileOutputStream(foto)) {
            imagen().compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        return foto;
    }

    /**
     * Adds a maps activity with a VIEW/DEFAULT filter for the given scheme, so VIEW intents with
     * that scheme resolve to the maps package.
     */
    private void instalarMaps(String esquema) throws Exception {
        ComponentName maps = new ComponentName(MAPS, MAPS + ".Maps");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(maps);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme(esquema);
        pm.addIntentFilterForActivity(maps, filtro);
    }
}
