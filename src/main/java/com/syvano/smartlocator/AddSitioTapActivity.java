package com.syvano.smartlocator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Screen for adding a site at coordinates passed in the intent rather than read from a location
 * provider. The site is written directly to BD_Sitios.
 */
public class AddSitioTapActivity extends AppCompatActivity {

    private Context contexto = this;
    private FloatingActionButton fab;
    private ImageView cuadroImagen;
    private ImageButton botonFoto, botonQuitarFoto;
    private boolean foto_tomada = false;
    /**
     * Read once in init from the intent and fixed for the life of the screen.
     */
    private double lat, lon;
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    /**
     * Stays null when MainActivity.isPro is true; every use is guarded by that flag.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Comprobamos que tenemos permiso para usar la camara.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
        // Seleccionamos el layout correspondiente a la versión de la app.
        if(!MainActivity.isPro) {
            setContentView(R.layout.activity_add_sitio);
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
     * This screen starts no location task, so only the ad needs pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Método para pausar el anuncio.
        if(!MainActivity.isPro)
            mAdView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Método para reanudar el anuncio.
        if(!MainActivity.isPro)
        mAdView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Método para destruir el anuncio.
        if(!MainActivity.isPro)
        mAdView.destroy();
    }

    private void init(){
        // Obtenemos la latitud y la longitud seleccionadas.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The caller must supply "latitud" and "longitud" as doubles. Bundle.getDouble yields 0.0
        // for a missing key, which obtenerDireccion then treats as having no address.
        lat = bundle.getDouble("latitud");
        lon = bundle.getDouble("longitud");
        // Cargamos la Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAddSitio);
        setSupportActionBar(toolbar);
        // Obtenemos los botones a utilizar.
        botonFoto = (ImageButton) findViewById(R.id.BotonFotoAdd);
        botonQuitarFoto = (ImageButton) findViewById(R.id.BotonQuitarFotoAdd);
        fab = (FloatingActionButton) findViewById(R.id.fabButtonAdd);
        // Asignamos listener a los botones.
        eventosOnclickBotones();
    }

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

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and requestCode is not compared, so a cancelled capture
        // changes nothing.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            Bitmap imageBitmap = (Bitmap) bundle.get("data");
            cuadroImagen = (ImageView) findViewById(R.id.imageViewFotoAdd);
            cuadroImagen.setImageBitmap(imageBitmap);
            foto_tomada = true;
            // onStart has already run on the return from the camera, so Quitar is enabled here.
            botonQuitarFoto.setEnabled(true);
            botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto);

        }
    }

    // Método para añadir el sitio.
    private void addSitio(){

        Sitio sitio;
        EditText campo_nombre, campo_descripcion;
        String nombre, descripcion, direccion;

        campo_nombre = (EditText) findViewById(R.id.textNombreAdd);
        nombre = campo_nombre.getText().toString();

        campo_descripcion = (EditText) findViewById(R.id.textDescripcionAdd);
        descripcion = campo_descripcion.getText().toString();

        direccion = obtenerDireccion(lat, lon);

        // The image path is left null here; it goes straight to insertarSitio below instead.
        sitio = new Sitio(nombre, descripcion, null, lat, lon, direccion);

        // Obtenemos el objeto del acceso a la BBDD.
        BD_Sitios bbdd = new BD_Sitios(contexto, "BDSitios", null, 1);

        // Names act as unique keys. An empty name or one already in the database is rejected.
        // Names are not trimmed, so a name of only spaces passes.
        if(sitio.getNombre() == null || sitio.getNombre().equals("") || bbdd.existeSitio(sitio.getNombre())){

            // Mensaje de error de nombre si está vacío o se repite.
            Toast toast = Toast.makeText(contexto, R.string.mensaje_error_nombre,
                    Toast.LENGTH_LONG);
            toast.show();

        }else{ // Si el nombre del sitio es correcto se añade.

            Uri ruta_imagen;

            if(foto_tomada) // Se guarda la imagen y su ruta.
            {
                cuadroImagen = (ImageView) findViewById(R.id.imageViewFotoAdd);
                // The cast relies on the drawable set by setImageBitmap. quitarFoto clears
                // foto_tomada whenever it swaps in a resource, so this branch only sees the photo.
                BitmapDrawable drawable = (BitmapDrawable) cuadroImagen.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                ruta_imagen = Uri.parse(Foto.guardarImagen(contexto.getApplicationContext(), bitmap));
                bbdd.insertarSitio(sitio.getLatitud(), sitio.getLongitud(), sitio.getNombre(),

                        sitio.getDescripcion(), sitio.getDireccion(), ruta_imagen.toString());
            }
            else // En caso de que no se haya hecho ninguna foto se guarda el sitio sin foto.
            {
                // An empty path stands for a site without a photo.
                bbdd.insertarSitio(sitio.getLatitud(), sitio.getLongitud(), sitio.getNombre(),

                        sitio.getDescripcion(), sitio.getDireccion(), "");
            }
            // Mensaje de que se ha añadido correctamente el sitio con sus datos.
            Toast toast = Toast.makeText(contexto,
                    contexto.getResources().getString(R.string.mensaje_sitio_aniadido) +
                            " " + sitio.getNombre() + "\n" +
                            contexto.getResources().getString(R.string.texto_latitud) + " "
                            + String.format("%.8f", lat) + "\n" +
                            contexto.getResources().getString(R.string.texto_longitud) + " "
                            + String.format("%.8f", lon), Toast.LENGTH_LONG);
            toast.show();
            // se finaliza y se inicia la activty Main.
            finish();
            Intent main = new Intent();
            main.setClass(contexto, MainActivity.class);
            contexto.startActivity(main);
        }
        // Reached on both the rejected and saved paths, so the database is always closed.
        bbdd.close();
    }

    // Método con el que obtenemos la dirección a partir de las coordenadas.
    private String obtenerDireccion(double lat, double lon){

        // Returns a single space when offline, at 0,0, on an IOException, or when the geocoder
        // finds nothing.
        if(CompruebaInternet.comprobar(contexto)) {
            Geocoder codificadorGeografico;
            List<Address> direcciones = null;
            Address direccion = null;

            codificadorGeografico = new Geocoder(contexto, Locale.getDefault());

            // Only exactly (0, 0) skips the lookup; (0, 5) is still geocoded.
            if(lat != 0 || lon != 0) {
                try {
                    // At most one result is requested; only the first address is used.
                    direcciones = codificadorGeografico.getFromLocation(lat, lon, 1);
                    if (direcciones != null && !direcciones.isEmpty()) {
                        direccion = direcciones.get(0);
                    }

                } catch (IOException e) {
                    return " ";
                }
            }

            if (direccion == null){
                return " ";
            }
            else if (direccion.getLocality() != null) {
                // For example, address line "Calle 1" and locality "Town" give "Calle 1, Town".
                return direccion.getAddressLine(0) + ", " + direccion.getLocality();
            }else
            {
                return direccion.getAddressLine(0);
            }
        }
        else{
            return " ";
        }
    }

    // Método con el que activamos la camara.
    private void openCamera(){
        // Se comprueba si se tiene permiso para usar la cámara.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
        else{
            Toast toast = Toast.makeText(contexto, R.string.mensaje_falta_permiso_camara, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Método a ejecutar cuando se ponen o quitan permisos sobre la apliación.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults)
    {

        if (requestCode == 2) {
            // Comprobamos si el permiso no fue concedido.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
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
                                        ActivityCompat.requestPermissions(AddSitioTapActivity.this,
                                                new String[]{Manifest.permission.CAMERA},2);
                                    }
                                }
                        );
                        builder.setNegativeButton(R.string.denegar_dialogo_permiso_camara,
                                new DialogInterface.OnClickListener() {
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
        cuadroImagen = (ImageView) findViewById(R.id.imageViewFotoAdd);
        foto_tomada = false;
        cuadroImagen.setImageResource(android.R.drawable.ic_menu_gallery);
        botonQuitarFoto.setEnabled(false);
        botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto_deshabilitado);
    }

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
                AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                builder.setTitle(R.string.titulo_dialogo_eliminar_foto);
                builder.setIcon(contexto.getApplicationInfo().icon);
                builder.setMessage(R.string.mensaje_dialogo_eliminar_foto);
                // Not cancelable, so the dialog closes only through one of its two buttons.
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
                // Llamamos al método para añadir el sitio.
                addSitio();
            }
        });
    }

}
