package com.syvano.smartlocator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Screen for editing an existing site's name, description and photo. The site is looked up by the
 * name passed in the launching intent. Changes are written through BD_Sitios when the floating
 * button is pressed. A removed photo is also written on Back.
 */
public class UpdateSitioActivity extends AppCompatActivity {

    /**
     * Request code for the camera intent. It is the only request started for a result here, so
     * onActivityResult does not compare it.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private ImageButton botonFoto;
    private ImageButton botonQuitarFoto;
    private ImageView cuadroImagen;
    private BD_Sitios db;
    private Context contexto = this;
    /**
     * Set once the stored photo file has been deleted. From then on the saved URI must become
     * empty, whichever way the user leaves.
     */
    private boolean foto_eliminada;
    /**
     * Set when a new camera bitmap is shown in the image view. Until the floating button saves it,
     * the bitmap exists only in that view.
     */
    private boolean foto_tomada;
    private FloatingActionButton fab;
    private EditText campoNombre;
    private EditText campoDescripcion;
    private Sitio sitioAntesModificar;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SOLICITAR PERMISO DE ACCESO SI NO SE CONTABA CON ÉL
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

                // Request permission to access the camera. The result of the request is handled in the onRequestPermissionsResult method.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }

        // Only the non-pro layout contains an ad view. In pro mode mAdView stays null, which is
        // why onPause, onResume and onDestroy repeat this check.
        if(!MainActivity.isPro){
            setContentView(R.layout.activity_update_sitio);
            // Find the AdView view and initiate an AdRequest to load an ad.
            mAdView = (AdView)findViewById(R.id.adViewUpdateSitioActivity);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else {
            setContentView(R.layout.activity_update_sitio_pro);
        }

        // init looks up every widget by id, so it must run after setContentView.
        init();
    }

    @Override
    protected void onPause(){
        super.onPause();
        //Estas instrucciones sirven para parar el adView del layout y así ganar algo de procesamiento.
        if(!MainActivity.isPro){
            mAdView.pause();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        //Estas instrucciones sirven para reanudar el adView del layout y así refrescarlo.
        if(!MainActivity.isPro){
            mAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Estas instrucciones sirven para destruir el adView del layout.
        if(!MainActivity.isPro){
            mAdView.destroy();
        }
    }

    /**
     * The launching intent must carry the site name under "nombre". If no site matches, only an
     * error toast is shown and the text fields are never looked up. The buttons are still wired,
     * and the floating button then only repeats the error.
     */
    private void init(){
        foto_eliminada = false;
        foto_tomada = false;

        //Obtener el nombre de sitio que se pasó desde la actividad anterior.
        String nombre = getIntent().getExtras().getString("nombre");

        //Obtener el sitio a modificar a partir de la BD.
        db = new BD_Sitios(contexto,"BDSitios",null,1);
        // The name read here is also the key passed to modificarSitio later, so a renamed site
        // still updates its original row.
        sitioAntesModificar = db.obtenerSitio(nombre);

        //Obtener la referencia a los botones y los campos.
        Toolbar toolbarUpdate = (Toolbar) findViewById(R.id.toolbarUpdate);
        setSupportActionBar(toolbarUpdate);
        botonFoto = (ImageButton) findViewById(R.id.BotonFotoUpdate);
        botonQuitarFoto = (ImageButton) findViewById(R.id.BotonQuitarFotoUpdate);

        // Si se encontró el sitio existente, se cargarán todos los campos.
        if(sitioAntesModificar != null){
            campoNombre = (EditText) findViewById(R.id.textNombreUpdate);
            campoNombre.setText(sitioAntesModificar.getNombre());
            campoDescripcion = (EditText) findViewById(R.id.textDescripcionUpdate);
            campoDescripcion.setText(sitioAntesModificar.getDescripcion());

            //Pintar la imagen a partir de su URI.
            ImageView imageView = (ImageView) findViewById(R.id.imageViewFotoUpdate);

            // An empty URI string means the site has no photo. In that case the platform gallery
            // icon is shown through an android.resource URI built from the package name and the
            // drawable id.
            if(sitioAntesModificar.getUriFoto().toString().equals(""))
            {
                //OBTENIENDO RECURSO PARA MOSTRAR COMO DEFECTO:
                imageView.setImageURI(Uri.parse("android.resource://" + MainActivity.PACKAGE_NAME + "/" + android.R.drawable.ic_menu_gallery));
            }
            else{
                imageView.setImageURI(sitioAntesModificar.getUriFoto());
            }

        }
        else{
            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }

        fab = (FloatingActionButton) findViewById(R.id.fabButtonUpdate);

        //Definir los comportamientos de los botones.
        eventosOnclickBotones();
    }

    /**
     * Evento que se desencadena al tomar la fotografía.
     * @param requestCode Código de la petición.
     * @param resultCode Código del resultado.
     * @param data Intento con los datos.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only RESULT_OK is handled. A cancelled capture leaves the image and both flags
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            //Obtengo la imagen con los bundles.
            Bundle datosIntento = data.getExtras();
            //La variable bitmap almacena los datos de la imagen tomada del Intent.
            Bitmap bitmap;
            //En caso de que existan los extras, significa que hay una imagen y la captura se ejecutó
            // exitosamente.
            if(datosIntento != null){
                //Guardo los datos de la imagen.
                bitmap = (Bitmap) datosIntento.get("data");
                //Pinto el cuadroImagen con la imagen tomada.
                cuadroImagen = (ImageView) findViewById(R.id.imageViewFotoUpdate);
                // The intent asks for no output location, so the camera returns its bitmap under
                // the "data" extra. The floating button later reads it back from this view's
                // drawable.
                cuadroImagen.setImageBitmap(bitmap);
                //Marco que se tomó una foto.
                foto_tomada = true;
                // onStart has already run on the return from the camera, so the remove button is
                // enabled here.
                botonQuitarFoto.setEnabled(true);
                botonQuitarFoto.setImageResource(R.mipmap.ic_quitar_foto);
            }
            //En caso de que no existan extras, no hay imagen y se muestra un mensaje de error.
            else {
                Toast.makeText(this, R.string.mensaje_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Método que se emplea para abrir la cámara si se cuenta con el permiso necesario.
     * */
    private void openCamera(){
        //ANTES DE ABRIR LA CÁMARA, COMPROBAR QUE SE TENGA PERMISOS
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the camera is never launched, only a toast is shown. The
            // permission request itself is made in onCreate or from the rationale dialog.
            Toast.makeText(contexto, R.string.mensaje_falta_permiso_camara, Toast.LENGTH_LONG).show();
        }
        else {
            //Lanzar el objeto intent de la cámara.
            Intent intento = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //Abrir la cámara para generar el intent.
            startActivityForResult(intento, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Handles only request code 2, which is used both in onCreate and in the rationale dialog. An
     * empty result array is ignored. After a denial, the explanatory dialog appears only when the
     * platform says a rationale should be shown. Its accept button asks again with the same code,
     * so this method can run several times.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Make sure it's our original CAMERA request
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Do nothing
            }
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                //PRIMERO COMPROBAR SI PROCEDE O NO MOSTRAR
                // DIÁLOGO EXPLICATIVO SOBRE QUÉ SIGNIFICA USAR
                // LA CÁMARA.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UpdateSitioActivity.this);

                    alertDialogBuilder.setTitle(R.string.titulo_dialogo_permiso_camara);
                    alertDialogBuilder.setMessage(R.string.mensaje_dialogo_permiso_camara);
                    alertDialogBuilder.setIcon(contexto.getApplicationInfo().icon);
                    alertDialogBuilder.setPositiveButton(R.string.entendido_dialogo_permiso_camara, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Request permission
                            ActivityCompat.requestPermissions(UpdateSitioActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    2);

                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.denegar_dialogo_permiso_camara, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            //Do nothing
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Método para quitar una foto pasada como parámetro.
     * @param sitio sitio.
     */
    private void quitarFoto(Sitio sitio){
        // Runs as soon as the user confirms, before anything is saved. The view falls back to the
        // gallery icon and the remove button is disabled. Clearing foto_tomada stops a discarded
        // camera picture from being saved afterwards.
        ImageView imageView = (ImageView) findViewById(R.id.imageViewFotoUpdate);
        foto_tomada = false;
        imageView.setImageResource(android.R.drawable.ic_menu_gallery);
        ImageButton botonQuitarFotoUpdate = (ImageButton)findViewById(R.id.BotonQuitarFotoUpdate);
        botonQuitarFotoUpdate.setEnabled(false);
        botonQuitarFotoUpdate.setImageResource(R.mipmap.ic_quitar_foto_deshabilitado);
        if(sitio != null){
            //Eliminar el archivo de la foto.
            if(sitio.getUriFoto() != null){
                // The file is deleted at once, so the row must stop pointing at it. foto_eliminada
                // makes both the floating button and Back write an empty URI.
                File fotoSustituida = new File(sitio.getUriFoto().toString());
                fotoSustituida.delete();
            }
            foto_eliminada = true;
        }
        else{
            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Runs on every start, including the first one after onCreate. The remove button is
        // enabled when a new photo was taken or the stored photo has not been removed, and
        // disabled otherwise.
        if(sitioAntesModificar != null){
            ImageButton botonQuitarFotoUpdate = (ImageButton)findViewById(R.id.BotonQuitarFotoUpdate);
            //Tanto si se tomó una foto como si el sitio ya tenía una foto guardada,
            // habilitar botón de eliminar foto.
            if (foto_tomada || (!foto_eliminada && !sitioAntesModificar.getUriFoto().toString().equals(""))){
                botonQuitarFotoUpdate.setEnabled(true);
                botonQuitarFotoUpdate.setImageResource(R.mipmap.ic_quitar_foto);
            }
            else{
                botonQuitarFotoUpdate.setEnabled(false);
                botonQuitarFotoUpdate.setImageResource(R.mipmap.ic_quitar_foto_deshabilitado);
            }
        }
        else{
            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back after a removal writes an empty URI together with the stored name and description.
        // Unsaved edits to the fields are not written. Other keys, and Back without a removal, go
        // straight to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && foto_eliminada) {
            BD_Sitios db = new BD_Sitios(contexto,"BDSitios",null,1);
            if(sitioAntesModificar != null){
                db.modificarSitio(sitioAntesModificar.getNombre(), sitioAntesModificar.getNombre(), sitioAntesModificar.getDescripcion(), "");
            }
            else{
                Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Método en donde se encuentran los OnClickListener de los distintos botones que forman parte de
     * la interfaz gráfica.
     * */
    private void eventosOnclickBotones(){
        botonFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        botonQuitarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UpdateSitioActivity.this);

                alertDialogBuilder.setTitle(R.string.titulo_dialogo_eliminar_foto);
                alertDialogBuilder.setIcon(contexto.getApplicationInfo().icon);
                alertDialogBuilder.setMessage(R.string.mensaje_dialogo_eliminar_foto);
                // Neither Back nor an outside tap can dismiss the dialog, so the user must choose
                // accept or cancel.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.aceptar_dialogo_eliminar_foto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(sitioAntesModificar != null){
                            quitarFoto(sitioAntesModificar);
                        }
                        else{
                            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.cancelar_dialogo_eliminar_foto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });

        // Saves the edited site, reports the outcome in a toast, then returns to MainActivity.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriFotoEscalada;
                //Si se modificó el sitio existente, simplemente se toman los nuevos parámetros.
                if(sitioAntesModificar != null){
                    //Debe existir al menos un nombre. Si no está en blanco, se procede a modificarlo.
                    if(campoNombre.getText().toString() != null && !campoNombre.getText().toString().equals("")){

                        boolean modificado = false;
                        boolean relacionNoModificada = false;

                        // A new photo takes priority over a removal. Taking a picture after
                        // removing sets foto_tomada again, so the empty URI is only written when
                        // no new photo remains.
                        if(foto_tomada){
                            //Almaceno la imagen cuadro.
                            ImageView imagenCuadro = (ImageView) findViewById(R.id.imageViewFotoUpdate);
                            //Guardo la imagen en la memoria.
                            BitmapDrawable imagenGuardada = (BitmapDrawable) imagenCuadro.getDrawable();
                            // The cast holds because onActivityResult put a Bitmap on this view.
                            // Foto.guardarImagen stores it and returns the string that becomes the
                            // new URI.
                            Bitmap imagenAlmacenada = imagenGuardada.getBitmap();
                            uriFotoEscalada = Uri.parse(Foto.guardarImagen(getApplicationContext(),imagenAlmacenada));
                            modificado = db.modificarSitio(sitioAntesModificar.getNombre(),
                                    campoNombre.getText().toString(),
                                    campoDescripcion.getText().toString(),
                                    uriFotoEscalada.toString());
                            // The new photo replaces the stored one, whose file is deleted.
                            if(modificado && !foto_eliminada && !sitioAntesModificar.getUriFoto().toString().equals("")){
                                new File(sitioAntesModificar.getUriFoto().toString()).delete();
                            }
                        }
                        //Si no se tomó una foto...:
                        else{

                            //SI SE DISPARÓ EL EVENTO DE QUITAR FOTO, HAY QUE HACER QUE LA URI SEA STRING VACÍO
                            if(foto_eliminada){
                                modificado = db.modificarSitio(sitioAntesModificar.getNombre(),
                                        campoNombre.getText().toString(),
                                        campoDescripcion.getText().toString(),
                                        "");
                            }
                            else
                            //Pongo como nuevos parámetros los existentes de 'sitioAntesModificar' ya que el nombre si
                            //podría haberse modificado.
                            {
                                // Neither a new photo nor a removal, so the existing URI is kept.
                                modificado = db.modificarSitio(sitioAntesModificar.getNombre(),
                                        campoNombre.getText().toString(),
                                        campoDescripcion.getText().toString(),
                                        sitioAntesModificar.getUriFoto().toString());
                                //Si la modificación falló y el nombre y la descripción son iguales a los del
                                //original, se notifica que el sitio no se modificó.
                                if(!modificado && sitioAntesModificar.getNombre().equals(campoNombre.getText().toString()) && sitioAntesModificar.getDescripcion().equals(campoDescripcion.getText().toString())){
                                    relacionNoModificada = true;
                                }
                            }

                        }

                        // relacionNoModificada is only set in the keep-photo branch. A failure
                        // after a new photo or a removal always shows the generic modification
                        // error.
                        if(modificado){
                            //Si consiguió actualizar el sitio, aparecerá un mensaje de exito.
                            Toast.makeText(contexto, R.string.mensaje_sitio_modificado, Toast.LENGTH_LONG).show();
                        }
                        else{
                            //Si falló, se elige el mensaje de error según el caso.
                            if(relacionNoModificada == false){
                                //Error al modificar el sitio.
                                Toast.makeText(contexto, R.string.mensaje_error_modificacion, Toast.LENGTH_LONG).show();
                            }
                            else{
                                //No hubo cambios en el nombre ni en la descripción.
                                Toast.makeText(contexto, R.string.mensaje_error_no_modificado, Toast.LENGTH_LONG).show();
                            }
                        }

                        //Finalizar esta actividad y volver a la principal.
                        finish();

                        // finish() does not end this method, so MainActivity is still started
                        // afterwards.
                        Intent intento = new Intent();
                        intento.setClass(UpdateSitioActivity.this, MainActivity.class);
                        startActivity(intento);
                    }
                    else{
                        // An empty name is rejected and nothing is saved; the screen stays open.
                        Toast.makeText(contexto, R.string.mensaje_error_nombre_en_blanco, Toast.LENGTH_LONG).show();
                    }

                }
                //En caso de que aún no exista el registro del sitio en la base de datos...
                else{
                    Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
                }

            }
        });

    }

}
