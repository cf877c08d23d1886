package com.syvano.smartlocator;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Read-only screen for one site. The site is found by the name passed under "nombre" in the
 * launching intent.
 */
public class VerActivity extends AppCompatActivity {

    private FloatingActionButton fab;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the non-pro layout contains an ad view. In pro mode mAdView stays null, which is
        // why the lifecycle methods below repeat this check.
        if(!MainActivity.isPro){
            setContentView(R.layout.activity_ver);
            // Find the AdView view and initiate an AdRequest to load an ad.
            mAdView = (AdView)findViewById(R.id.adViewVerActivity);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else {
            setContentView(R.layout.activity_ver_pro);
        }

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

    private void init(){
        //Inicializar y establecer el toolbar.
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarVer);
        setSupportActionBar(myToolbar);

        //Obtener el nombre del sitio pasado desde la actividad anterior.
        String nombre = getIntent().getExtras().getString("nombre");

        //Obtener el sitio a mostrar de la BD a partir de su nombre.
        BD_Sitios db = new BD_Sitios(this,"BDSitios",null,1);
        // If no site has this name, the labels keep their layout text and only an error toast is
        // shown. The floating button still works.
        Sitio sitio = db.obtenerSitio(nombre);

        TextView campoNombre = (TextView) findViewById(R.id.textViewValorNombre);
        TextView campoDescripcion = (TextView) findViewById(R.id.textViewValorDescripcion);
        TextView campoDireccion = (TextView) findViewById(R.id.textViewValorDireccion);
        TextView campoLatitud = (TextView) findViewById(R.id.textViewValorLatitud);
        TextView campoLongitud = (TextView) findViewById(R.id.textViewValorLongitud);
        ImageView imagen = (ImageView) findViewById(R.id.imageViewFotoVer);

        if(sitio != null){

            campoNombre.setText(sitio.getNombre());
            campoDescripcion.setText(sitio.getDescripcion());
            campoDireccion.setText(sitio.getDireccion());
            // Coordinates are shown with eight decimals, e.g. 40.4168 becomes "40.41680000".
            // String.format uses the default locale, so the separator may be a comma.
            campoLatitud.setText(String.format("%.8f",sitio.getLatitud()));
            campoLongitud.setText(String.format("%.8f",sitio.getLongitud()));

            // An empty URI string means the site has no photo, so the platform gallery icon is
            // shown instead.
            if(!sitio.getUriFoto().toString().equals("")){
                imagen.setImageURI(sitio.getUriFoto());
            }
            else{
                //MOSTRAR IMAGEN POR DEFECTO.
                imagen.setImageResource(android.R.drawable.ic_menu_gallery);
            }

        }
        else{
            Toast.makeText(this, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }

        //Botones.
        fab = (FloatingActionButton) findViewById(R.id.fabButtonVer);

        //Definir los comportamientos de los botones.
        eventosOnclickBotones();

    }

    /**
     * Método en donde se encuentran los OnClickListener de los distintos botones que forman parte de
     * la interfaz gráfica.
     * */
    private void eventosOnclickBotones(){

        // Opens MainActivity and then closes this screen without returning a result.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intento = new Intent();
                intento.setClass(VerActivity.this, MainActivity.class);
                startActivity(intento);
                //FINALIZAR ACTIVITY.
                finish();
            }
        });

    }

}
