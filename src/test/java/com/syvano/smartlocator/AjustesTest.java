/*
 * Drives the settings screen under Robolectric with the same taps a user makes: opening it from
 * the main menu, tapping preference rows, answering dialogs and the document picker. The tests
 * check the default values and how the sort order changes the main list, and that the location
 * choice depends on the network provider. They check that export writes and shares a database
 * copy, and that both backup actions stop without storage permission. They also cover importing
 * valid and invalid copies, and navigating folders with SimpleFileDialog.
 */
package com.syvano.smartlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.util.Arrays;
import java.util.Collections;

public class AjustesTest extends PruebaBase {

    /** The support FileProvider caches its roots statically; each test has other folders. */
    @Before
    public void olvidarRaicesDelFileProvider() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * The settings screen is reached through the main screen's menu item, not started directly.
     */
    private AjustesActivity abrirAjustes() {
        MainActivity main = abrirMain();
        shadowOf(main).clickMenuItem(R.id.Opcion_Ajustes);
        return abrirSiguiente(AjustesActivity.class);
    }

    private static PreferenceFragment fragmento(Activity ajustes) {
        // The preferences fragment is the one that AjustesActivity places in android.R.id.content.
        return (PreferenceFragment) ajustes.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference in the settings list. */
    private static void tocar(Activity ajustes, String clave) {
        // Clicking the row, instead of setting values directly, runs the same click handling as on
        // a device, including any dialogs and listeners. A key that is not in the list fails the
        // test with an AssertionError.
        ListView lista = (ListView) fragmento(ajustes).getView().findViewById(android.R.id.list);
        ListAdapter adaptador = lista.getAdapter();
        for (int i = 0; i < adaptador.getCount(); i++) {
            Object p = adaptador.getItem(i);
            if (p instanceof Preference && clave.equals(((Preference) p).getKey())) {
                lista.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("sin preferencia " + clave);
    }

    /**
     * Taps "Importar", confirms, and answers the document picker with the file (null: cancelled),
     * as a document whose stream, like a provider's pipe, reports no bytes available.
     */
    private void importar(File copia) throws Exception {
        // When no file is given, the URI has an empty document name. It is never opened, because
        // the picker is answered with RESULT_CANCELED.
        Uri documento = Uri.parse("content://com.android.externalstorage.documents/document/" + (copia == null ? "" : copia.getName()));
        if (copia != null) {
            // With available() returning 0, the test only passes if the import reads the stream to
            // its end rather than sizing it from available().
            shadowOf(app.getContentResolver()).registerInputStream(documento, new FilterInputStream(new FileInputStream(copia)) {
                @Override
                public int available() {
                    return 0;
                }
            });
        }
        AjustesActivity ajustes = abrirAjustes();
        tocar(ajustes, "OpcionImportar");
        ((android.support.v7.app.AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pedido = shadowOf(ajustes).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.getAction());
        assertEquals(42, pedido.requestCode);
        shadowOf(ajustes).receiveResult(pedido.intent, copia == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                copia == null ? null : new Intent().setData(documento));
        idle();
        // Whatever the outcome, including a cancelled picker, the settings screen is expected to
        // finish. This is why the callers then pick up the next MainActivity.
        assertTrue(ajustes.isFinishing());
    }

    /**
     * The SQL is split on every semicolon, so no statement passed here may contain one inside a
     * string literal.
     */
    private File copia(String nombre, String sql) {
        File f = new File(app.getCacheDir(), nombre);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String s : sql.split(";")) {
            db.execSQL(s);
        }
        db.close();
        return f;
    }

    @Test
    public void ajustesMuestraLosValoresPorDefectoYElOrdenElegidoOrdenaLaLista() {
        // Mixed case and insertion order make ALFA1 the only order giving "alfa" before "Beta".
        // Chronological order puts Beta first, and binary ordering puts uppercase B before
        // lowercase a.
        guardarSitio("Beta", "", 40.1, -3.1, "");
        guardarSitio("alfa", "", 40.2, -3.2, "");
        AjustesActivity ajustes = abrirAjustes();
        PreferenceFragment f = fragmento(ajustes);
        String[][] listas = {{"orden", "CRONO1"}, {"unidades", "METRICO"}, {"idioma", "SIS"},
                {"ubicacion", "AUTO"}, {"centradomapa", "UBICACION"}};
        for (String[] l : listas) {
            assertEquals(l[0], l[1], ((ListPreference) f.findPreference(l[0])).getValue());
        }
        assertTrue(((CheckBoxPreference) f.findPreference("apagado_pantalla_mapa")).isChecked());
        assertTrue(((CheckBoxPreference) f.findPreference("direccion_mapa")).isChecked());
        assertTrue(f.findPreference("ubicacion").isEnabled());

        tocar(ajustes, "orden");
        AlertDialog lista = (AlertDialog) dialogo();
        // The index depends on the order of the entries in the preference's list.
        lista.getListView().performItemClick(null, 2, 2); // "ALFA1"
        idle();
        assertEquals("ALFA1", prefs().getString("orden", ""));
        ajustes.finish();
        assertEquals(Arrays.asList("alfa", "Beta"), filas(abrirMain()));
    }

    @Test
    public void sinProveedorDeRedLaUbicacionNoSePuedeElegir() {
        // Only the network provider is removed, and that alone is expected to disable the location
        // choice.
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        assertFalse(fragmento(abrirAjustes()).findPreference("ubicacion").isEnabled());
    }

    @Test
    public void exportarCopiaLaBaseYLaComparte() throws Exception {
        guardarSitio("Casa", "", 40.1, -3.1, "");
        AjustesActivity ajustes = abrirAjustes();

        tocar(ajustes, "OpcionExportar");

        // The test opens the backup as SQLite and counts the row, proving it is a readable copy of
        // the table and not just any file.
        File copia = new File(app.getExternalFilesDir(null), "SmartLocatorBackup");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copia.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Sitios", "nombre='Casa'"));
        db.close();
        assertTrue(ajustes.isFinishing());
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The shared intent is wrapped in the chooser's EXTRA_INTENT. Its stream is a content URI
        // under the app's provider authority, not a file path.
        Uri uri = selector.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.syvano.smartlocator.provider", uri.getAuthority());
        abrirSiguiente(MainActivity.class);
    }

    @Test
    public void sinPermisoDeAlmacenamientoNiSeExportaNiSeImporta() {
        // With write permission denied, both options are expected to stop at a toast: no backup
        // file is made, no dialog opens and the screen stays open.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AjustesActivity ajustes = abrirAjustes();
        tocar(ajustes, "OpcionExportar");
        assertEquals(app.getString(R.string.mensaje_falta_permiso_almacenamiento), toast());
        assertFalse(new File(app.getExternalFilesDir(null), "SmartLocatorBackup").exists());
        tocar(ajustes, "OpcionImportar");
        assertEquals(app.getString(R.string.mensaje_falta_permiso_almacenamiento), toast());
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(ajustes.isFinishing());
    }

    /** A copy made by any SQLite tool (user_version 0) with a Sitios table with rows is valid. */
    @Test
    public void importarSustituyeLosSitiosYBorraLasFotos() throws Exception {
        // An empty file is enough for the photo, since only its deletion is checked.
        File foto = new File(app.getFilesDir(), "foto.jpg");
        new FileOutputStream(foto).close();
        guardarSitio("Viejo", "", 40.1, -3.1, foto.getPath());
        // The copy is made directly with SQLiteDatabase, so its user_version stays 0, and it holds
        // a photo path. After import that path is expected to read back as "".
        File copia = copia("copia.db", "CREATE TABLE Sitios (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, "
                + "descripcion TEXT, latitud REAL, longitud REAL, direccion TEXT, foto TEXT);"
                + "INSERT INTO Sitios (nombre, descripcion, latitud, longitud, direccion, foto) "
                + "VALUES ('Nuevo', 'n', 41.0, 2.0, 'Rambla 1', '/sdcard/otra.jpg')");

        importar(copia);

        assertEquals(app.getString(R.string.mensaje_importacion_ok), toast());
        assertFalse(foto.exists());
        Sitio nuevo = bd().obtenerSitio("Nuevo");
        assertEquals("", nuevo.getUriFoto().toString());
        assertEquals(Collections.singletonList("Nuevo"), filas(abrirSiguiente(MainActivity.class)));
    }

    @Test
    public void loExportadoSeRecuperaAlImportarlo() throws Exception {
        guardarSitio("Uno", "", 40.1, -3.1, "");
        guardarSitio("Dos", "", 40.2, -3.2, "");
        tocar(abrirAjustes(), "OpcionExportar");
        // A deletion and an addition made after the export must both be undone. This shows that
        // import replaces the sites instead of merging them.
        bd().eliminarSitio("Uno");
        guardarSitio("Tres", "", 40.3, -3.3, "");

        importar(new File(app.getExternalFilesDir(null), "SmartLocatorBackup"));

        assertEquals(Arrays.asList("Uno", "Dos"), filas(abrirSiguiente(MainActivity.class)));
    }

    @Test
    public void unArchivoNoValidoOElSelectorCanceladoNoCambianLosSitios() throws Exception {
        guardarSitio("Mio", "", 40.1, -3.1, "");
        File texto = new File(app.getCacheDir(), "texto.db");
        FileOutputStream out = new FileOutputStream(texto);
        out.write("no soy una base de datos".getBytes());
        out.close();
        // Four failure cases: bytes that are not SQLite, a database without Sitios, a Sitios table
        // with no rows and fewer columns, and a cancelled picker (null). Each must report failure
        // and leave "Mio" as the only site.
        File[] malas = {texto, copia("sintabla.db", "CREATE TABLE Otra (x TEXT)"),
                copia("vacia.db", "CREATE TABLE Sitios (id INTEGER PRIMARY KEY, nombre TEXT)"), null};
        for (File mala : malas) {
            importar(mala);
            // The file is the assertion message, so a failure names the case that broke.
            assertEquals(String.valueOf(mala), app.getString(R.string.mensaje_importacion_ko), toast());
            assertEquals(Collections.singletonList("Mio"), filas(abrirSiguiente(MainActivity.class)));
        }
    }

    @Test
    public void simpleFileDialogEligeUnArchivoOUnNombreEnLaCarpeta() throws Exception {
        File carpeta = new File(Environment.getExternalStorageDirectory(), "copias");
        carpeta.mkdirs();
        new FileOutputStream(new File(carpeta, "a.db")).close();
        String[] elegido = new String[1];
        AjustesActivity ajustes = abrirAjustes();

        // The chosen path goes into a one-element array, because the lambda can only capture
        // effectively final locals.
        new SimpleFileDialog(ajustes, "FileOpen", d -> elegido[0] = d).chooseFile_or_Dir();
        elegir("copias/");
        elegir("a.db");
        assertEquals(new File(carpeta, "a.db").getAbsolutePath(), elegido[0]);

        SimpleFileDialog guardar = new SimpleFileDialog(ajustes, "FileSave", d -> elegido[0] = d);
        // The name must be set before chooseFile_or_Dir, because the field is filled when each
        // folder dialog is built.
        guardar.Default_File_Name = "SmartLocatorBackup";
        guardar.chooseFile_or_Dir();
        elegir("copias/");
        AlertDialog d = (AlertDialog) dialogo();
        // In save mode the dialog's custom view is the name field.
        EditText nombre = (EditText) shadowOf(d).getView();
        assertEquals("SmartLocatorBackup", nombre.getText().toString());
        nombre.setText("mia");
        pulsar(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new File(carpeta, "mia").getAbsolutePath(), elegido[0]);
    }

    /**
     * Entries are matched by their visible text, so folders must be given with their trailing "/".
     */
    private static void elegir(String entrada) {
        AlertDialog d = (AlertDialog) dialogo();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (entrada.equals(items.getItem(i).toString())) {
                d.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("sin entrada " + entrada);
    }
}
