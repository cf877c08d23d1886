/*
 * Lets the user record a site at the device's current location, with an optional camera photo
 * shown on screen. onCreate asks for camera permission and picks the layout with or without an
 * AdMob banner from MainActivity.isPro, then init sets up the toolbar, the location provider, the
 * buttons and their listeners. The floating button reads the location provider and whether it is
 * switched on. It then either shows a dialog that leads to the system location settings or starts
 * a GetProviderSignal task with the "add" mode string and the foto_tomada flag. foto_tomada is
 * shared state: onActivityResult sets it and quitarFoto clears it, and onStart, onActivityResult
 * and quitarFoto keep the Quitar button's enabled state and icon in step with it.
 */
package com.syvano.smartlocator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AddSitioActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, so anonymous listeners below can reach a Context without their
     * own this getting in the way.
     */
    private Context contexto = this;
    private FloatingActionButton fab;
    private ImageView cuadroImagen;
    private ImageButton botonFoto, botonQuitarFoto;
    /**
     * Starts false, so a fresh screen has no photo and onStart disables Quitar.
     */
    private boolean foto_tomada = false;
    /**
     * onActivityResult does not compare this code, because the camera intent is the only activity
     * started for a result here.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    /**
     * Replaced by a new task on every addSitio call; onPause always cancels whichever instance is
     * stored here at the time.
     */
    private GetProviderSignal getProviderSignal;
    /**
     * Assigned only in the free layout branch of onCreate and null otherwise, which is why every
     * lifecycle call on it is guarded by MainActivity.isPro.
     */
    private AdView mAdView;
    private LocationProvider proveedorLoc;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Comprobamos que tenemos permiso para usar la camara.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED){
            // Request code 2 is the value onRequestPermissionsResult matches. The request does not
            // block, so the layout below is set up while the system dialog is showing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
        // Seleccionamos el layout correspondiente a la versión de la app.
        if(!MainActivity.isPro) {
            setContentView(R.layout.activity_add_sitio);
            // Looked up only after setContentView, since findViewById searches the layout that was
            // just set.
            mAdView = (AdView) findViewById(R.id.adViewAddSitioActivity);
            // Cargamos los anuncios AdMob.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
        else{
            setContentView(R.layout.activity_add_sitio_pro);
        }
        // Llamamos al método init para iniciar los elementos utilizados.
        init();
    }

    /**
     * Must run after setContentView, because every view it looks up belongs to the chosen layout;
     * the buttons only react once the listeners are attached at the end.
     */
    private void init(){
        // Cargamos la Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAddSitio);
        setSupportActionBar(toolbar);
        // Inicializamos el proveedor de la localización.
        proveedorLoc = new LocationProvider(this);
        // Establecemos el proveedor de la localización.
        proveedorLoc.setProvider(this);
        // Usamos para que salga el mensaje de obteniendo señal del proveedor.
        ProgressDialog mProgress = new ProgressDialog(contexto);
        // Built but never executed, so onPause has a non-null task to cancel before the floating
        // button is first pressed.
        getProviderSignal = new GetProviderSignal(mProgress, contexto, proveedorLoc.getProvider(), "", null, this, false, 0,0,0,0);
        // Obtenemos los botones a utilizar.
        botonFoto = (ImageButton) findViewById(R.id.BotonFotoAdd);
        botonQuitarFoto = (ImageButton) findViewById(R.id.BotonQuitarFotoAdd);
        fab = (FloatingActionButton) findViewById(R.id.fabButtonAdd);
        // Activamos los listener de los botones.
        eventosOnclickBotones();
    }

    @Override
    protected void onPause() {
        // Cancels the current location task, either the idle one from init or the last one started
        // by addSitio; nothing restarts it later, so the user has to press the button again.
        super.onPause();
        // Método para pausar el anuncio.
        if(!MainActivity.isPro)
            mAdView.pause();
        // Método para cancelar el proceso de obtención de ubicación.
        getProviderSignal.cancelar();
    }

    @Override
    protected void onResume() {
        // Only the ad is resumed here; a location task cancelled in onPause stays cancelled.
        super.onResume();
        // Método para reanudar el anuncio.
        if(!MainActivity.isPro)
        mAdView.resume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the ad view only when onCreate created it, under the same isPro test.
        super.onDestroy();
        // Método para destruir el anuncio.
        if(!MainActivity.isPro)
        mAdView.destroy();
    }

    /**
     * Runs on the first start and each time the activity becomes visible again, re-syncing the
     * Quitar button with foto_tomada.
     */
    protected void onStart(){
        super.onStart();
        // Si se tomo una foto se activa el botón Quitar, sino se desactiva.
        if(foto_tomada){
            botonQuitarFoto.setEnabled(true);
            botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto);
        }
        else{
            botonQuitarFoto.setEnabled(false);
            botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto_deshabilitado);
        }
    }

    /**
     * Any result other than RESULT_OK, such as the user cancelling the camera, leaves the current
     * image and flag untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {

                // Without EXTRA_OUTPUT on the capture intent, the camera app returns only a small
                // thumbnail bitmap under the "data" extra.
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                // The ImageView is looked up each time it is needed, both here and in quitarFoto,
                // rather than once in init.
                cuadroImagen = (ImageView) findViewById(R.id.imageViewFotoAdd);
                cuadroImagen.setImageBitmap(imageBitmap);
                // foto_tomada decides whether addSitio asks for the photo to be saved and whether
                // Quitar is enabled. onStart has already run on the return from the camera, so
                // Quitar is enabled here.
                foto_tomada = true;
                botonQuitarFoto.setEnabled(true);
                botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto);

            }else{
                // RESULT_OK without extras gives no bitmap, so an error toast is shown and
                // foto_tomada keeps its previous value.
                Toast toast = Toast.makeText(this, R.string.mensaje_error, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    // Método para añadir el sitio.
    private void addSitio(){
            // A new dialog and task are built on each press. Storing the task in the field lets
            // onPause cancel this latest one.
            ProgressDialog mProgress = new ProgressDialog(contexto);
            // The provider is read at this moment, and foto_tomada is passed by value, so removing
            // the photo after this call does not change what the task received.
            getProviderSignal = new GetProviderSignal(mProgress, contexto, proveedorLoc.getProvider(), "add", "", this, foto_tomada, 0,0,0,0);
            getProviderSignal.execute();
    }

    // Método con el que activamos la camara.
    private void openCamera(){
        // Se comprueba si se tiene permiso para usar la cámara.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // No output file is attached, so the result comes back as the thumbnail that
            // onActivityResult reads.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
        else{
            // Without permission only a toast is shown; the permission is not requested again from
            // here.
            Toast toast = Toast.makeText(contexto, R.string.mensaje_falta_permiso_camara, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Método a ejecutar cuando se ponen o quitan permisos sobre la apliación.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults)
    {

        // Only code 2 is handled: the request from onCreate and the repeat from the rationale
        // dialog. A grant needs no action, because openCamera checks the permission on every
        // press.
        if (requestCode == 2) {
            // Comprobamos si el permiso no fue concedido.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // An empty grantResults array, which happens when the request is interrupted,
                // passes the outer test but not this one, so no dialog is shown.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // Si se denegó el permiso y procede explicar su uso, se muestra un diálogo.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                        // Construimos el dialog y lo mostramos.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.titulo_dialogo_permiso_camara);
                        builder.setMessage(R.string.mensaje_dialogo_permiso_camara);
                        builder.setIcon(contexto.getApplicationInfo().icon);
                        builder.setPositiveButton(R.string.entendido_dialogo_permiso_camara,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id){
                                        // Asks again with the same code 2, so the answer comes
                                        // back through this same method.
                                        ActivityCompat.requestPermissions(AddSitioActivity.this,
                                                new String[]{Manifest.permission.CAMERA},2);
                                    }
                                }
                        );
                        builder.setNegativeButton(R.string.denegar_dialogo_permiso_camara,
                                new DialogInterface.OnClickListener() {
                                    // Only closes the dialog; the camera permission stays denied
                                    // and openCamera will show its toast.
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );
                        builder.show();
                    }
                }
            }
        }

    }

    // Método para quitar la foto asociada al sitio.
    private void quitarFoto(){
        // Puts back the platform gallery icon and clears foto_tomada, so a later addSitio passes
        // false and the earlier bitmap is simply dropped from the view.
        cuadroImagen = (ImageView) findViewById(R.id.imageViewFotoAdd);
        foto_tomada = false;
        cuadroImagen.setImageResource(android.R.drawable.ic_menu_gallery);
        botonQuitarFoto.setEnabled(false);
        botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto_deshabilitado);
    }

    // Método para ir a la aplicación de configuración de acceso a la Ubicación.
    private void abrirLocationSettings(){
        // Opens the system location source settings without finishing this activity, so returning
        // comes back to this screen with its photo state intact.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Called once from init; each listener works on the buttons found there.
     */
    private void eventosOnclickBotones(){

        botonFoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        botonQuitarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Construimos el dialog y lo mostramos.
                AlertDialog.Builder builder = new AlertDialog.Builder(AddSitioActivity.this);
                builder.setTitle(R.string.titulo_dialogo_eliminar_foto);
                builder.setIcon(contexto.getApplicationInfo().icon);
                builder.setMessage(R.string.mensaje_dialogo_eliminar_foto);
                // Not cancelable, so the photo is removed only through the positive button and the
                // dialog closes only through its two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.aceptar_dialogo_eliminar_foto,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                quitarFoto();
                            }
                        });
                builder.setNegativeButton(R.string.cancelar_dialogo_eliminar_foto,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comprobamos el proveedor que se ha seleccionado.
                proveedorLoc.setProvider(AddSitioActivity.this);
                // LocationManager.GPS_PROVIDER and NETWORK_PROVIDER are compile-time String
                // constants, so they can serve as case labels; any other value goes to default.
                switch(proveedorLoc.getProvider()){
                    // Si es GPS comprobamos si tenemos activo el acceso a la Ubicación.
                    case LocationManager.GPS_PROVIDER:
                        // builder.show() returns at once, so the check below runs before the user
                        // answers. The site is added only if GPS reads as enabled, and a user who
                        // turns it on in settings has to press the button again.
                        if(!proveedorLoc.getGPSState()){
                            // Construimos el dialog y lo mostramos.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSitioActivity.this);
                            builder.setTitle(R.string.titulo_dialogo_gps_desactivado);
                            builder.setIcon(contexto.getApplicationInfo().icon);
                            builder.setMessage(R.string.mensaje_dialogo_gps_desactivado);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            abrirLocationSettings();
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();
                        }
                        if(proveedorLoc.getGPSState()){

                            addSitio();
                        }
                        break;
                    // Si es RED comprobamos si tenemos activo el acceso a la Ubicación.
                    case LocationManager.NETWORK_PROVIDER:
                        // Same pattern as the GPS case, using the network state and the network
                        // dialog texts.
                        if(!proveedorLoc.getRedState()) {
                            // Construimos el dialog y lo mostramos.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSitioActivity.this);
                            builder.setTitle(R.string.titulo_dialogo_red);
                            builder.setIcon(contexto.getApplicationInfo().icon);
                            builder.setMessage(R.string.mensaje_dialogo_red);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.aceptar_dialogo_red,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            abrirLocationSettings();
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancelar_dialogo_red,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();
                        }
                        // Reached right after any dialog has been shown, so addSitio runs only
                        // when the network state already reads as enabled.
                        if(proveedorLoc.getRedState()){

                            addSitio();
                        }
                        break;

                    // Reached when getProvider matches neither constant. No site is added on this
                    // path: "GPS" and "RED" from preferences reuse the GPS and network dialogs,
                    // "AUTO" has its own location dialog, and any other stored value shows
                    // nothing.
                    default:
                        if (proveedorLoc.getPreferencesProvider().equals("GPS")) {
                            // Construimos el dialog y lo mostramos.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSitioActivity.this);
                            builder.setTitle(R.string.titulo_dialogo_gps_desactivado);
                            builder.setIcon(contexto.getApplicationInfo().icon);
                            builder.setMessage(R.string.mensaje_dialogo_gps_desactivado);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            abrirLocationSettings();
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();
                        }

                        if (proveedorLoc.getPreferencesProvider().equals("RED")) {
                            // Construimos el dialog y lo mostramos.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSitioActivity.this);
                            builder.setTitle(R.string.titulo_dialogo_red);
                            builder.setIcon(contexto.getApplicationInfo().icon);
                            builder.setMessage(R.string.mensaje_dialogo_red);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.aceptar_dialogo_red,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            abrirLocationSettings();
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancelar_dialogo_red,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();

                        }

                        // The AUTO preference gets a general location dialog instead of one for a
                        // specific provider; its positive button opens the same settings screen.
                        if (proveedorLoc.getPreferencesProvider().equals("AUTO")) {
                            // Construimos el dialog y lo mostramos.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSitioActivity.this);
                            builder.setTitle(R.string.titulo_dialogo_ubicacion);
                            builder.setIcon(contexto.getApplicationInfo().icon);
                            builder.setMessage(R.string.mensaje_dialogo_ubicacion);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.aceptar_dialogo_ubicacion,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            abrirLocationSettings();
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancelar_dialogo_ubicacion,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();

                        }
                        break;

                }
            }
        });
    }

}
