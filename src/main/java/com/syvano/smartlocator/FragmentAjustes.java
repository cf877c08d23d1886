/*
 * Provides the app's settings screen: it loads preferences from R.xml.activity_ajustes, disables
 * the "ubicacion" preference when the GPS or network provider is missing, and offers export and
 * import of the "BDSitios" database. Below KitKat both directions use SimpleFileDialog; from
 * KitKat on, export copies the database into the app's external files directory as
 * "SmartLocatorBackup" and shares it through a FileProvider chooser, while import opens the system
 * document picker, whose answer comes back in onActivityResult under READ_REQUEST_CODE. Both
 * import paths validate the file with comprobarDB, delete the current sites' photo files,
 * overwrite the database, then clear photo references from the imported rows. Photo deletion must
 * happen before the copy, because afterwards the site list comes from the imported file.
 */
package com.syvano.smartlocator;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings fragment that also listens for shared preference changes while it is resumed; the
 * listener body is empty, so registration has no visible effect on the shown code.
 */
public class FragmentAjustes extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Holds the document URI returned by the KitKat picker; it is reset to null on each accepted
     * result before being read from the returned Intent.
     */
    private Uri uri;
    /**
     * Request code that ties startActivityForResult in importarDB to the check in
     * onActivityResult; any other code is treated there as a failed import.
     */
    private static final int READ_REQUEST_CODE = 42;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before init runs, because init looks up "OpcionExportar",
        // "OpcionImportar" and "ubicacion" by key and would get null otherwise.
        addPreferencesFromResource(R.xml.activity_ajustes);

        init();
    }

    /********************************************************************************************
     *                                    MÉTODO init
     * Inicializa el fragment.
     ********************************************************************************************
     */
    private void init()
    {
        // Comprueba los proveedores de localización del sistema
        // para activar o desactivar
        // el preference de Ubicación
        compruebaProveedores();

        // Export runs only when both external storage permissions are already granted; this
        // fragment never requests them, it only shows a toast when either is missing.
        findPreference("OpcionExportar").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Comprueba si la app tiene permisos
                // de lectura y escritura en disco
                if(ContextCompat.checkSelfPermission(getActivity(),
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                   &&
                   ContextCompat.checkSelfPermission(getActivity(),
                                                       Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    // exportarDB picks its own strategy by API level, so this click handler stays
                    // the same on every version.
                    exportarDB();
                }
                else
                {
                    Toast.makeText(getActivity(),
                                   R.string.mensaje_falta_permiso_almacenamiento,
                                   Toast.LENGTH_LONG).show();
                }

                // Returning true marks the click as handled, so no default preference behaviour
                // follows.
                return true;
            }
        });

        // Import needs the same two storage permissions as export, but asks for confirmation first
        // because the current database gets overwritten.
        findPreference("OpcionImportar").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Comprueba si la app tiene permisos
                // de lectura y escritura en disco
                if(ContextCompat.checkSelfPermission(getActivity(),
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                   &&
                   ContextCompat.checkSelfPermission(getActivity(),
                                                       Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    // Muestra un diálogo de confirmación de importación
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.titulo_dialogo_importar);
                    // The dialog text is two string resources joined with a newline.
                    builder.setMessage(getString(R.string.mensaje_dialogo_importar_1) +
                                       "\n" +
                                       getString(R.string.mensaje_dialogo_importar_2));
                    builder.setIcon(getActivity().getApplicationInfo().icon);
                    // Only the positive button starts importarDB; the negative button's empty
                    // listener just lets the dialog close.
                    builder.setPositiveButton(R.string.aceptar_dialogo_importar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            importarDB();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_importar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    builder.show();
                }
                else
                {
                    Toast.makeText(getActivity(),
                                   R.string.mensaje_falta_permiso_almacenamiento,
                                   Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });
    }

    /********************************************************************************************
     *                                   MÉTODO muestraDialogoExplicacion
     * Muestra un diálogo mostrando información adicional
     * para entender las opciones.
     ********************************************************************************************
     */
    private void muestraDialogoExplicacion()
    {
        // Uses the framework android.app.AlertDialog builder, unlike the support AlertDialog used
        // for the import confirmation in init.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.titulo_dialogo_explicacion);
        builder.setMessage(R.string.mensaje_dialogo_explicacion);
        builder.setIcon(getActivity().getApplicationInfo().icon);
        builder.setPositiveButton(R.string.entendido_dialogo_explicacion, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        builder.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is paired with the unregister call in onPause, so the listener is only
        // attached while the fragment is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering here keeps the shared preferences from holding on to a paused fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /********************************************************************************************
     *                                    MÉTODO compruebaProveedores
     * Comprueba los proveedores de localización del sistema
     * y si no tiene GPS o Network deshabilita
     * el preference de Ubicación.
     ********************************************************************************************
     */
    private void compruebaProveedores()
    {
        // Both flags start false and are set only when a matching provider name is found, so the
        // "ubicacion" preference stays enabled only when both gps and network are present.
        LocationManager locManager;
        List<String> proveedores;
        boolean GPSHabilitado;
        boolean networkHabilitado;
        Preference ubicacionPreference;

        GPSHabilitado = false;
        networkHabilitado = false;
        locManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // getAllProviders lists the providers the device knows about, whether or not the user has
        // them switched on, so this checks availability rather than current state.
        proveedores = locManager.getAllProviders();
        for(String proveedor : proveedores)
        {
            if(proveedor.equals(LocationManager.GPS_PROVIDER))
            {
                GPSHabilitado = true;
            }

            if(proveedor.equals(LocationManager.NETWORK_PROVIDER))
            {
                networkHabilitado = true;
            }
        }

        // Disables the preference if either provider is absent; for example, a list containing
        // only "network" and "passive" leaves GPSHabilitado false and the option greyed out.
        if(!GPSHabilitado ||
           !networkHabilitado)
        {
            ubicacionPreference = getPreferenceManager().findPreference("ubicacion");
            ubicacionPreference.setEnabled(false);
        }
    }

    /********************************************************************************************
     *                                   MÉTODO importarDB
     * Importa la BD indicada.
     ********************************************************************************************
     */
    private void importarDB()
    {
        // Below API 19 the app's own SimpleFileDialog picks a file and the import happens in its
        // callback; from KitKat on, the system picker is used and the work moves to
        // onActivityResult.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // The chosen path arrives as chosenDir; everything from validation through copy
            // happens inside this callback.
            SimpleFileDialog FileOpenDialog = new SimpleFileDialog(getActivity(), "FileOpen", new SimpleFileDialog.SimpleFileDialogListener()
            {
                @Override
                public void onChosenDir(String chosenDir)
                {
                    BD_Sitios sitiosDB;
                    File bdImportacionFile;
                    File bdActualFile;

                    sitiosDB = new BD_Sitios(getActivity(), "BDSitios", null, 1);

                    // Cerrar la BD para poder hacer la copia
                    sitiosDB.close();

                    // The user's selection is read directly as a filesystem path, which only this
                    // pre-KitKat dialog provides.
                    bdImportacionFile = new File(chosenDir);

                    // Rejects files that cannot be opened as SQLite or whose Sitios table is
                    // empty, before the current database is touched.
                    if(comprobarDB(bdImportacionFile))
                    {
                        // Destination is the app's own database file for "BDSitios", the same name
                        // the BD_Sitios helper was built with above.
                        bdActualFile = getActivity().getDatabasePath("BDSitios");

                        // Existence and regular-file checks run after comprobarDB, so a directory
                        // path still ends in the failure toast.
                        if(bdImportacionFile.exists() &&
                                bdImportacionFile.isFile())
                        {
                            try
                            {
                                // Borrar las fotos de cada elemento de la BD antigua
                                borrarArchivosFotos(sitiosDB);

                                // Order matters: photos are deleted while sitiosDB still reflects
                                // the old data, then the raw file is overwritten with the stream
                                // version of FileUtils.copyFile.
                                FileUtils.copyFile(new FileInputStream(bdImportacionFile), new FileOutputStream(bdActualFile));

                                // Abrir y cerrar la base de datos para asegurar la copia
                                sitiosDB.getWritableDatabase().close();

                                // Eliminar la referencia URI a las fotos al importar
                                eliminarUriFotoSitios(sitiosDB);

                                // By this point eliminarUriFotoSitios has cleared photo references
                                // and closed sitiosDB, since photo files are not part of the
                                // imported database file.
                                Toast.makeText(getActivity(),
                                               R.string.mensaje_importacion_ok,
                                               Toast.LENGTH_LONG).show();

                                // Starts MainActivity without finishing the current activity,
                                // unlike abrirMainActivity used by the KitKat path.
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), MainActivity.class);
                                startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                // Any exception from deleting photos, copying or reopening the
                                // database lands here with a generic failure toast; the target
                                // file may already be partly overwritten.
                                Toast.makeText(getActivity(),
                                               R.string.mensaje_importacion_ko,
                                               Toast.LENGTH_LONG).show();

                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Si no existe no la ha podido copiar
                            Toast.makeText(getActivity(),
                                           R.string.mensaje_importacion_ko,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(),
                                       R.string.mensaje_importacion_ko,
                                       Toast.LENGTH_LONG).show();
                    }

                }
            });
            // An empty default name leaves the dialog without a suggested file to open.
            FileOpenDialog.Default_File_Name = "";
            FileOpenDialog.chooseFile_or_Dir();
        }
        else
        {
            // Selector de archivos para API >= 19 KITKAT
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Filtrar solo archivos abribles
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Para mostrar cualquier archivo
            intent.setType("*/*");

            startActivityForResult(intent, READ_REQUEST_CODE);
        }
    }

    /********************************************************************************************
     *                                   MÉTODO exportarDB
     * Exporta la BD actual.
     ********************************************************************************************
     */
    private void exportarDB()
    {
        // The API split mirrors importarDB: SimpleFileDialog below KitKat, and an app-private copy
        // plus share Intent from KitKat on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            SimpleFileDialog FileSaveDialog = new SimpleFileDialog(getActivity(), "FileSave", new SimpleFileDialog.SimpleFileDialogListener()
            {
                @Override
                public void onChosenDir(String chosenDir)
                {
                    File fichero;
                    boolean exito;


                    // The source is the live database file; it is copied byte for byte without
                    // closing any open BD_Sitios helper first.
                    fichero = getActivity().getDatabasePath("BDSitios");

                    // This overload of FileUtils.copyFile takes a Context and two paths and
                    // reports success as a boolean, which selects which toast follows.
                    exito = FileUtils.copyFile(getActivity(), fichero.getAbsolutePath(), chosenDir);

                    if(exito)
                    {
                        Toast.makeText(getActivity(),
                                       getString(R.string.mensaje_bd_exportada) + "\n" + chosenDir,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(),
                                       R.string.mensaje_bd_no_exportada,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Suggests "SmartLocatorBackup" as the file name, the same name the KitKat branch
            // writes to.
            FileSaveDialog.Default_File_Name = "SmartLocatorBackup";
            FileSaveDialog.chooseFile_or_Dir();
        }
        else
        {
            File fichero;
            File ficheroDestino;
            FileChannel src;
            FileChannel dst;
            File exportDir;
            String rutaBDActual;
            Uri bdUri;

            // These start as null so the catch block can tell which resources were opened and
            // whether a target file exists to mark for deletion.
            ficheroDestino = null;
            src = null;
            dst = null;
            try
            {
                // getExternalFilesDir can return null when external storage is unavailable; the
                // canWrite call then throws inside the try and ends in the error toast.
                exportDir = getActivity().getExternalFilesDir(null);

                if(exportDir.canWrite())
                {
                    rutaBDActual = getActivity().getDatabasePath("BDSitios").getPath();
                    fichero = new File(rutaBDActual);

                    // A fixed name means each export overwrites the previous "SmartLocatorBackup"
                    // in this directory.
                    ficheroDestino = new File(exportDir,
                                              "SmartLocatorBackup");
                    if(fichero.exists())
                    {
                        src = new FileInputStream(fichero).getChannel();
                        dst = new FileOutputStream(ficheroDestino).getChannel();

                        // transferFrom copies src.size() bytes starting at position 0 of dst, so
                        // the whole database is copied in one call; for example, a 40960-byte file
                        // yields a 40960-byte backup.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();

                        // MainActivity is finished and restarted before the share chooser is
                        // launched, so the chooser appears over the fresh MainActivity.
                        abrirMainActivity();

                        // Read permission is granted so the receiving app can open the shared URI.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.fromFile(ficheroDestino));
                        // The authority string must match the authority the FileProvider is
                        // declared with, otherwise getUriForFile throws and the catch shows the
                        // export error.
                        bdUri = FileProvider.getUriForFile(getActivity().getBaseContext(),
                                                             "com.syvano.smartlocator.provider",
                                                             ficheroDestino);
                        // Putting EXTRA_STREAM again with the content URI replaces the earlier
                        // file URI, so receivers get the FileProvider URI.
                        intent.putExtra(Intent.EXTRA_STREAM,
                                        bdUri);
                        intent.setType("*/*");
                        // NEW_TASK is added, so the chooser can start in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try
                        {
                            // createChooser always shows a picker; ActivityNotFoundException is
                            // caught separately so a device with no sharing target gets its own
                            // message instead of the generic export error.
                            startActivity(Intent.createChooser(intent,
                                                               getString(R.string.texto_exportar_db)));
                        }
                        catch(ActivityNotFoundException anfe)
                        {
                            Toast.makeText(getActivity(),
                                           getString(R.string.mensaje_sin_app_para_compartir),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // No se ha encontrado el archivo
                        Toast.makeText(getActivity(),
                                       R.string.error_exportar_db,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Sin permiso de escritura en el directorio externo de la app
                    Toast.makeText(getActivity(),
                                   R.string.error_exportar_db,
                                   Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception e)
            {
                Toast.makeText(getActivity(),
                               R.string.error_exportar_db,
                               Toast.LENGTH_LONG).show();

                // Channels may still be open if the failure happened between opening and closing
                // them, so each non-null one is closed here; a failure while closing is only
                // logged.
                try
                {
                    if(src != null)
                    {
                        src.close();
                    }
                    if(dst != null)
                    {
                        dst.close();
                    }
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }

                if(ficheroDestino != null)
                {
                    // A partly written backup is only marked for deletion when the VM exits, not
                    // removed at once.
                    ficheroDestino.deleteOnExit();
                }

                e.printStackTrace();
            }

            // Runs on success too: the shared backup stays on disk while the process lives, so the
            // receiving app can still read it.
            if(ficheroDestino != null)
            {
                ficheroDestino.deleteOnExit();
            }
        }
    }

    /********************************************************************************************
     *                                   MÉTODO comprobarDB
     * Comprueba que la base de datos para poder restaurarla
     * sea válida.
     ********************************************************************************************
     */
    private boolean comprobarDB(File bd)
    {
        SQLiteDatabase db;
        Cursor c;
        int nRegistros;

        // db starts null so the catch block closes it only if openDatabase succeeded.
        db = null;
        try
        {
            // Opening read-only leaves the candidate file unchanged during validation.
            db = SQLiteDatabase.openDatabase(bd.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            if(db == null)
            {
                return false;
            }

            // Comprobar que al menos tiene un
            // registro en la tabla Sitios
            c = db.rawQuery("SELECT * FROM Sitios", null);
            // If the file has no Sitios table, rawQuery throws and the catch returns false; a
            // missing file or non-SQLite content also ends in that catch.
            nRegistros = c.getCount();
            c.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // Closes the database on the failure path so a rejected file is not left open.
            if(db != null)
            {
                db.close();
            }

            return false;
        }

        // A valid database with an empty Sitios table is still rejected; for example, a fresh
        // backup with zero sites returns false and the import shows the failure toast.
        if(nRegistros == 0)
        {
            return false;
        }

        return true;
    }

    /********************************************************************************************
     *                                   MÉTODO borrarArchivosFotos
     * Borra todos los archivos de fotos de cada sitio de la BD actual.
     ********************************************************************************************
     */
    private void borrarArchivosFotos(BD_Sitios sitiosDB)
    {
        ArrayList<Sitio> listaSitios;

        // The site list comes from whatever file sitiosDB currently points to, which is why
        // callers run this before copying the imported database over it.
        listaSitios = sitiosDB.obtenerListaSitios("", "");

        for(Sitio s : listaSitios)
        {
            // Borrar el archivo de foto del sitio
            if(!s.getUriFoto().toString().equals(""))
            {
                // The stored photo URI string is used directly as a filesystem path; sites with an
                // empty string are skipped, and the result of delete is ignored.
                new File(s.getUriFoto().toString()).delete();
            }
        }
    }

    /********************************************************************************************
     *                                   MÉTODO eliminarUriFotoSitios
     * Elimina la referencia al archivo de la foto de cada sitio de la BD.
     ********************************************************************************************
     */
    private void eliminarUriFotoSitios(BD_Sitios sitiosDB)
    {
        ArrayList<Sitio> listaSitios;

        // Runs after the copy, so the list now holds the imported sites.
        listaSitios = sitiosDB.obtenerListaSitios("", "");

        for(Sitio s : listaSitios)
        {
            // Elimina la referencia al archivo de la foto del sitio
            if(!s.getUriFoto().toString().equals(""))
            {
                // The name is passed twice, as old and new name, so only the description is
                // rewritten and the photo reference becomes the empty string.
                sitiosDB.modificarSitio(s.getNombre(),
                                        s.getNombre(),
                                        s.getDescripcion(),
                                        "");
            }
        }

        // Closes the helper at the end, so callers must not use sitiosDB after this call.
        sitiosDB.close();
    }

    /********************************************************************************************
     *                                  MÉTODO abrirMainActivity
     * Cierra la MainActivity y la vuelve a abrir.
     ********************************************************************************************
     */
    private void abrirMainActivity()
    {
        // The hosting activity is finished before the new MainActivity is started, so the settings
        // screen does not stay in the back stack; getActivity is still usable right after
        // finish().
        getActivity().finish();

        Intent intent = new Intent();
        intent.setClass(getActivity(), MainActivity.class);
        startActivity(intent);
    }

    /**
     * Called for preference changes while the fragment is resumed; it ignores every key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

    }

    // Lector de ficheros de API >= 19 KITKAT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        InputStream inputStream;
        OutputStream outputStream;
        BD_Sitios sitiosDB;
        File bdImportacionFile;
        File bdActualFile;
        File fichero;
        File exportDir;
        byte[] bytes;

        // fichero starts null so the cleanup after the try, and the catch, only act on a temporary
        // file that was actually created.
        fichero = null;
        try
        {
            // Comprobar el código de petición y el RESULT_OK
            if(requestCode == READ_REQUEST_CODE &&
               resultCode == Activity.RESULT_OK)
            {
                // Datos obtenidos del archivo
                uri = null;

                // El contenido del archivo está en resultData:
                if(resultData != null)
                {
                    // getData holds the content URI of the picked document; it is opened through
                    // the ContentResolver because it may not be a plain file path.
                    uri = resultData.getData();
                    inputStream = getActivity().getContentResolver().openInputStream(uri);

                    // Volcar el contenido en un array de bytes, leyendo hasta el final
                    ByteArrayOutputStream contenido = new ByteArrayOutputStream();
                    // Reads in 8192-byte blocks until read returns -1, keeping the whole file in
                    // memory; for example, a 20000-byte database takes three reads of 8192, 8192
                    // and 3616 bytes.
                    byte[] bloque = new byte[8192];
                    int leidos;
                    while((leidos = inputStream.read(bloque)) != -1)
                    {
                        contenido.write(bloque, 0, leidos);
                    }
                    inputStream.close();
                    bytes = contenido.toByteArray();

                    // Guardar el array de bytes en un nuevo
                    // archivo llamado SmartLocatorBackupImported en el Sistema
                    exportDir = getActivity().getExternalFilesDir(null);

                    // The picked content is first stored as a real file, because comprobarDB and
                    // the copy both need a File; if the directory is not writable, nothing further
                    // happens and no toast is shown.
                    if(exportDir.canWrite())
                    {
                        fichero = new File(exportDir.getPath(),
                                           "SmartLocatorBackupImported");

                        // Each import overwrites any earlier "SmartLocatorBackupImported" file.
                        outputStream = new FileOutputStream(fichero);
                        outputStream.write(bytes);
                        outputStream.close();

                        // Comprobar bases de datos
                        if(comprobarDB(fichero))
                        {
                            // Abrir la BD para cerrar y poder hacer la copia
                            sitiosDB = new BD_Sitios(getActivity(), "BDSitios", null, 1);
                            // The helper is created and closed before overwriting, matching the
                            // pre-KitKat path, so later calls on sitiosDB work on the "BDSitios"
                            // file.
                            sitiosDB.close();

                            bdActualFile = getActivity().getDatabasePath("BDSitios");

                            // Checks the temporary copy just written; this can only fail if it was
                            // removed in between.
                            if(fichero.exists() &&
                                    fichero.isFile())
                            {
                                bdImportacionFile = fichero;

                                // Borrar las fotos de cada elemento de la BD antigua
                                borrarArchivosFotos(sitiosDB);

                                // The same sequence as the pre-KitKat import: delete old photo
                                // files, copy over the live database, reopen it, then clear photo
                                // references, which also closes sitiosDB.
                                FileUtils.copyFile(new FileInputStream(bdImportacionFile), new FileOutputStream(bdActualFile));

                                // Abrir y cerrar la base de datos para asegurar la copia
                                sitiosDB.getWritableDatabase().close();

                                // Eliminar la referencia URI a las fotos al importar
                                eliminarUriFotoSitios(sitiosDB);

                                Toast.makeText(getActivity(),
                                               R.string.mensaje_importacion_ok,
                                               Toast.LENGTH_LONG).show();

                                // Unlike the pre-KitKat path, the settings activity is finished
                                // before MainActivity is started again.
                                abrirMainActivity();
                            }
                            else
                            {
                                // Si no existe el archivo la BD no
                                // la ha podido copiar
                                Toast.makeText(getActivity(),
                                               R.string.mensaje_importacion_ko,
                                               Toast.LENGTH_LONG).show();

                                abrirMainActivity();
                            }
                        }
                        else
                        {
                            Toast.makeText(getActivity(),
                                           R.string.mensaje_importacion_ko,
                                           Toast.LENGTH_LONG).show();

                            abrirMainActivity();
                        }
                    }
                }
                else
                {
                    // No se han recibido datos del archivo
                    Toast.makeText(getActivity(),
                                   R.string.mensaje_importacion_ko,
                                   Toast.LENGTH_LONG).show();

                    // A null result Intent counts as a failed import and still sends the user back
                    // to MainActivity.
                    abrirMainActivity();
                }
            }
            else
            {
                // No se ha seleccionado ningún archivo
                // o se ha cancelado el selector
                Toast.makeText(getActivity(),
                               R.string.mensaje_importacion_ko,
                               Toast.LENGTH_LONG).show();

                // Reached on cancel and on any request code other than READ_REQUEST_CODE, so both
                // show the failure toast and restart MainActivity.
                abrirMainActivity();
            }
        }
        catch(Exception e)
        {
            Toast.makeText(getActivity(),
                           R.string.mensaje_importacion_ko,
                           Toast.LENGTH_LONG).show();

            // Failures in reading, writing or copying leave a temporary file that is only marked
            // for deletion at VM exit.
            if(fichero != null)
            {
                fichero.deleteOnExit();
            }

            abrirMainActivity();

            e.printStackTrace();
        }

        // Runs after every path, so the imported copy is always marked for deletion once written;
        // the live database is already a separate file by then.
        if(fichero != null)
        {
            fichero.deleteOnExit();
        }
    }
}
