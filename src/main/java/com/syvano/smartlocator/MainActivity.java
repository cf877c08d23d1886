package com.syvano.smartlocator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    //region Instancias

    //Instancia para acceder al servicio IInAppBillingService
    private IInAppBillingService mService;

    ServiceConnection mServiceConn;

    private boolean blnBind = false;

    private Context contexto = this;

    private LocationProvider proveedorLoc;

    private GetProviderSignal getProviderSignal;

    private SearchView searchView;

    private AdView mAdView;

    private FloatingActionButton fab;

    private ListView lista;

    //Listener de las actualizaciones de ubicación, que se quita al destruir la actividad
    private LocationListener locationListener;

    //Thread que actualiza el indicador de ubicación, uno por actividad
    private Thread hiloIndicador;

    //endregion

    //region Declaraciones de variables

    public static String PACKAGE_NAME;

    public static boolean isPro;

    //Utilizada para uso de PREFERENCIAS
    private SharedPreferences preferencias;

    private static boolean hayAct;

    public static boolean recordatorioCompraMostrado = false;

    public static boolean recordatorioPuntuarMostrado = false;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Comprobación de versión nueva al abrir la app. Si la hay, el diálogo se muestra al terminar la comprobación
        comprobarActualizacion();

        //El siguiente bloque de código es común a partir de la versión 6.0 de Android a la hora de solicitar permisos peligrosos en tiempo de ejecución.
        //En versiones de Android más antiguas el permiso debe establecerse en el manifest de la aplicación aunque se puede navegar por la app sin haberlo concedido.
        //En versiones más actuales el hecho de declarar un permiso en el manifest no implica que el sistema lo conceda de forma automática (a partir de Android 6.0 y superior).
        //En esta app se utiliza 1 permiso peligroso en el manifest: ACCESS_FINE_LOCATION

        if (ContextCompat.checkSelfPermission(contexto,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //Se solicita, mediante su id, permiso ACCESS_FINE_LOCATION
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }

        //Obtención de las preferencias declaradas en la aplicación
        preferencias = PreferenceManager.getDefaultSharedPreferences(this);

        //Si no existe el elemento concreto se crea y se inicializa
        if (!preferencias.contains("PRO")) {
            //Se obtiene un editor de SharedPreferences
            SharedPreferences.Editor editor = preferencias.edit();
            //Se añade el valor a las preferencias
            editor.putBoolean("PRO", false);
            //Se guardan todos los valores de las preferencias
            editor.commit();
        }

        //Si no existe el elemento concreto se crea y se inicializa
        if (!preferencias.contains("dontshowagainrate")) {
            //Se obtiene un editor de SharedPreferences
            SharedPreferences.Editor editor = preferencias.edit();
            //Se añade el valor a las preferencias
            editor.putBoolean("dontshowagainrate", false);
            //Se guardan todos los valores de las preferencias
            editor.commit();
        }

        //Se recoge de las preferencias si la versión instalada es PRO o NO
        isPro = preferencias.getBoolean("PRO", false);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);

                if (!isPro) {

                    isPro = comprobarVersionPRO();

                    if (isPro) {

                        //Se guarda simbólicamente en las preferencias
                        SharedPreferences.Editor editor = preferencias.edit();
                        editor.putBoolean("PRO", true);
                        editor.commit();

                        restartActivity((MainActivity) contexto);
                    }
                }
            }
        };

        if (!isPro) {
            //Servicio que valida la compra de la versión PRO desde Google Play
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            blnBind = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

        if (!isPro) {
            setContentView(R.layout.activity_main);

            //Se inicializa AdMob con el valor appId
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            mAdView = (AdView) findViewById(R.id.adViewMainActivity);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        } else {
            setContentView(R.layout.activity_main_pro);
        }

        //Se llama al método privado que inicializa todos los componentes principales a la entrada de la Activity
        init();
    }

    //Si el usuario ha denegado el acceso a un permiso en el inicio de la aplicación se le informará de dicho caso
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if ((requestCode == 1) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
           //Parte de código en blanco intencionadamente
        } else if ((requestCode == 1) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED) && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {

            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);

            dialogo.setTitle(R.string.titulo_dialogo_permiso_access_fine_location);
            dialogo.setMessage(R.string.mensaje_dialogo_permiso_access_fine_location);

            dialogo.setIcon(contexto.getApplicationInfo().icon);

            dialogo.setPositiveButton(R.string.entendido_dialogo_permiso_access_fine_location, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            });

            dialogo.setNegativeButton(R.string.denegar_dialogo_permiso_access_fine_location, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                    //Parte de código en blanco intencionadamente
                }
            });

            dialogo.show();
        }
    }

    //Método para controlar el número de ejecuciones de la app de forma local en el dispositivo.
    //Se utiliza en el OnStart() para incrementar el número de ejecuciones de la app cada vez que se oculta y se
    //la vuelve a traer al frente
    private void incrementaNumEjecuciones() {

        //Si no existe el elemento concreto se crea y se inicializa
        if (!preferencias.contains("num_ejecuciones")) {
            //Se obtiene un editor de SharedPreferences
            SharedPreferences.Editor editor = preferencias.edit();
            //Se añade el valor a las preferencias
            editor.putInt("num_ejecuciones", 1);
            //Se guardan todos los valores de las preferencias
            editor.commit();
        }

        //La primera vez cogerá el valor por defecto que es 1
        int num_ejecuciones = preferencias.getInt("num_ejecuciones", 1);
        num_ejecuciones = num_ejecuciones + 1;

        //Se obtiene un editor de SharedPreferences
        SharedPreferences.Editor editor = preferencias.edit();
        //Se añade el valor a las preferencias
        editor.putInt("num_ejecuciones", num_ejecuciones);
        //Se guardan todos los valores de las preferencias
        editor.commit();
    }

    private static void restartActivity(Activity actividad) {
        Intent intent = new Intent();
        intent.setClass(actividad, actividad.getClass());
        actividad.startActivity(intent);
        actividad.finish();
    }

    //Consume todas las compras pendientes del elemento de la versión PRO
    private int consumirCompras() {

        int intValorRetorno = 0;

        try {
            //Consulta el inventario de compras realizadas de tipo "inapp"
            Bundle ownedItems = this.mService.getPurchases(3, this.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != 0) {
                throw new RemoteException();
            }

            List<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            // Por cada uno de los productos que ha sido comprado se realiza el consumo y por tanto la puesta a cero
            // del estado del producto
            for (String purchaseData : ownedSkus) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);

                    String token = jo.optString("token", jo.optString("purchaseToken"));

                    //Una vez obtenido el token para el consumo lanzaremos el servicio de consumo de la compra
                    response = mService.consumePurchase(3, this.getPackageName(), token);

                    //Si no se ha producido ninguna excepción se devuelve 1
                    intValorRetorno = 1;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return intValorRetorno;
    }

    private boolean comprobarVersionPRO() {

        //Si el servicio de compras no está referenciado la versión instalada no puede ser PRO
        if (!this.blnBind) return false;

        if (mService == null) return false;

        Bundle ownedItems;

        try {
            //getPurchases asume el formato inApp
            ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        if (ownedItems == null) return false;

        int response = ownedItems.getInt("RESPONSE_CODE");

        //Si la respuesta no es correcta se devuelve false
        if (response != 0) return false;
        //En caso contrario se cogen los elementos del bundle, en este caso el item PRO
        ArrayList<String> ownedSkus =
                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

        int size = ownedSkus.size();
        return size != 0;

    }

    private void init() {

        //Nombre del paquete usado para construir las URI de los recursos de imagen
        PACKAGE_NAME = getApplicationContext().getPackageName();

        //Objeto para acceder al proveedor de localización activo en ese momento
        proveedorLoc = new LocationProvider(this);
        proveedorLoc.setProvider(MainActivity.this);

        ProgressDialog diagProgreso = new ProgressDialog(contexto);

        //Instancia el objeto GetProviderSignal que comprueba el estado del proveedor de ubicación elegido por el usuario
        getProviderSignal = new GetProviderSignal(diagProgreso, contexto, proveedorLoc.getProvider(), "", null, MainActivity.this, false, 0D, 0D, 0D, 0D);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(myToolbar);

        fab = (FloatingActionButton) findViewById(R.id.fabButtonMain);

        //Enlace en tiempo de ejecución del listview con su componente apuntado al layout
        lista = (ListView) findViewById(R.id.listViewListado);

        //Cada elemento del listview tendrá un menú contextual
        registerForContextMenu(lista);

        //Cargar los valores de las preferencias por defecto:
        //Se declara qué archivo de recursos de XML se va a cargar. Con el valor "false" solo se aplican
        //los valores por defecto si no se han aplicado antes.
        PreferenceManager.setDefaultValues(this, R.xml.activity_ajustes, false);

        //Método para habilitar las opciones de los botones
        eventosOnclickBotones();

        //Método para cargar los elemento en el listado de la aplicación
        inflaList(lista, "");

        //Se solicitan actualizaciones de todos los proveedores de ubicación y se guarda su estado
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                //Parte de código en blanco intencionadamente
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                //Parte de código en blanco intencionadamente
            }
            @Override
            public void onProviderEnabled(String s) {
                //Parte de código en blanco intencionadamente
            }
            @Override
            public void onProviderDisabled(String s) {
                //Parte de código en blanco intencionadamente
            }
        };

        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            proveedorLoc.setProvider(MainActivity.this);

            List<String> allProviders = locationManager.getAllProviders();
            for (int i = 0; i < allProviders.size(); i++) {
                locationManager.requestLocationUpdates(allProviders.get(i), 1000, 1, locationListener);
            }

            proveedorLoc.setGPSState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            proveedorLoc.setRedState(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //También es posible utilizar un método público definido en la clase SearchView: onActionViewCollapsed()
        if(searchView != null)
        {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    //Método para actualizar el listado de datos
    private void inflaList(ListView listado, String palabra) {

        //Obtención de las preferencias declaradas en la aplicación
        preferencias = PreferenceManager.getDefaultSharedPreferences(this);

        String ordenSitios = preferencias.getString("orden", "CRONO1");

        //Crearemos un objeto de la clase Lista_adatador a partir del objeto Lista_entrada que a su vez
        //dependerá de la clase base Lista_elemento

        ArrayList<Lista_elemento> list = new ArrayList<>();

        //Alimentación del listview con el listado de todas las entradas existentes
        BD_Sitios bd_usuario = new BD_Sitios(contexto, "BDSitios", null, 1);
        List<Sitio> todosLosSitios = bd_usuario.obtenerListaSitios(palabra, ordenSitios);

        Uri uriFoto;

        //El conjunto de imagen y 2 cadenas (Nombre, descripción) será un item del listado y se 'rellenará' según
        //el contenido de cada objeto de la clase Sitio.
        for (Sitio currentSitio : todosLosSitios) {

            //En caso de que no exista imagen para el sitio se establecerá una imagen por defecto del sistema
            if (currentSitio.getUriFoto().toString().equals("")) {

                uriFoto = Uri.parse("android.resource://" + MainActivity.PACKAGE_NAME + "/" + android.R.drawable.ic_menu_gallery);

                list.add(new Lista_entrada(uriFoto, currentSitio.getNombre(), currentSitio.getDescripcion()));
            } else {
                list.add(new Lista_entrada(currentSitio.getUriFoto(), currentSitio.getNombre(), currentSitio.getDescripcion()));
            }
        }

        //Se crea el adaptador para el listview que rellena cada vista con los datos de su Lista_entrada
        Lista_adaptador adaptador = new Lista_adaptador(this, R.layout.entrada, list) {

            @Override
            public void onEntrada(Object entrada, View view) {

                if (entrada != null) {
                    TextView texto1 = (TextView) view.findViewById(R.id.textViewSuperiorEntradaLista);

                    if (texto1 != null) texto1.setText(((Lista_entrada) entrada).get_textoEncima());

                    TextView texto2 = (TextView) view.findViewById(R.id.textViewInferiorEntradaLista);

                    if (texto2 != null) texto2.setText(((Lista_entrada) entrada).get_textoDebajo());

                    ImageView imagen = (ImageView) view.findViewById(R.id.imageViewEntradaLista);

                    if (imagen != null) imagen.setImageURI(((Lista_entrada) entrada).get_idImagen());
                }
            }
        };

        listado.setAdapter(adaptador);
    }

    //Creación del menú contextual para el listview
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {

        super.onCreateContextMenu(menu, view, info);

        this.getMenuInflater().inflate(R.menu.context_menu, menu);
    }

    //Creación de los eventos para el menú contextual del listview
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        TextView textoNombre;

        //Gestión extendida de los parámetros disponibles de entrada del objeto
        AdapterView.AdapterContextMenuInfo informacion = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        //Obtención del objeto seleccionado para el menú contextual
        textoNombre =  (TextView) informacion.targetView.findViewById(R.id.textViewSuperiorEntradaLista);

        switch (item.getItemId()) {
            case R.id.ir:
                opcionIr(textoNombre.getText().toString());

                return true;
            case R.id.streetview:
                opcionStreetView(textoNombre.getText().toString());

                return true;
            case R.id.compartirUbicacion:
                opcionCompartirUbicacionSitio(textoNombre.getText().toString());

                return true;
            case R.id.ver:
                opcionVer(textoNombre.getText().toString());

                return true;
            case R.id.modificar:
                opcionModificar(textoNombre.getText().toString());

                return true;
            case R.id.eliminar:
                opcionEliminar(textoNombre.getText().toString());

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        //Método para cargar los elementos en el listado de la aplicación
        inflaList(lista, "");

        //Incremento del número de ejecuciones de la app usado por los recordatorios
        this.incrementaNumEjecuciones();

        //Recordatorio de compra de la app
        if (!isPro && !recordatorioCompraMostrado) {
            RecordarCompraApp.mostrarAviso(contexto, preferencias);
        }

        //Recordatorio de la puntuación de la app.
        //Se comprueba si el usuario ha activado la opción de no volver a mostrar el aviso y en caso de no haberlo hecho se muestra
        if (!preferencias.getBoolean("dontshowagainrate", false) && !recordatorioPuntuarMostrado) {
            RecordarPuntuar.mostrarAviso(contexto, preferencias);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isPro) {
            mAdView.resume();
        }

        //Método que realiza llamada al método que actualiza el indicador del estado de ubicación de manera asíncrona mediante el uso de threads
        this.actualizarIndicadorUbicacionThread();

        //Si el listview tiene 1 o más items se ocultan las vistas del texto con los símbolos de ayuda para usar la app
        if (lista.getAdapter().getCount() != 0) {
            TextView texto1 = (TextView) findViewById(R.id.textViewTextoMainActivity1);
            texto1.setVisibility(View.INVISIBLE);

            ImageView imagen1 = (ImageView) findViewById(R.id.imageViewMainActivity1);
            imagen1.setVisibility(View.INVISIBLE);

            TextView texto2 = (TextView) findViewById(R.id.textViewTextoMainActivity2);
            texto2.setVisibility(View.INVISIBLE);

            ImageView imagen2 = (ImageView) findViewById(R.id.imageViewMainActivity2);
            imagen2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isPro) {
            mAdView.pause();
        }

        getProviderSignal.cancelar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!isPro) {
            mAdView.destroy();
        }

        if (mService != null) {
            unbindService(mServiceConn);
        }

        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);

        getProviderSignal.cancelar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Utilizando el método onKeyDown podemos capturar la pulsación de las teclas Hardware para determinar el comportamiento de la aplicación
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            //Método para cerrar de la aplicación. La pulsación se consume para que el diálogo de salida no se cierre con la actividad
            this.cerrarApp();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (!isPro) {
            //Al pulsar sobre el menú de opciones "Menú" se lanza el archivo xml del menú que contiene todas las opciones
            this.getMenuInflater().inflate(R.menu.menu_main, menu);

            //A partir del API 21 se añade un icono al título de cada opción del menú
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                this.setIconInMenu(menu, R.id.Opcion_Ajustes, R.string.opcion_ajustes, R.drawable.ic_settings);
                this.setIconInMenu(menu, R.id.Opcion_Compartir, R.string.opcion_compartir, R.drawable.ic_compartir);
                this.setIconInMenu(menu, R.id.Opcion_Contactar, R.string.opcion_contactar, R.drawable.ic_contactar);
                this.setIconInMenu(menu, R.id.Opcion_Ayuda, R.string.opcion_ayuda, R.drawable.ic_ayuda);
                this.setIconInMenu(menu, R.id.Opcion_Salir, R.string.opcion_salir, R.drawable.ic_salir);
                this.setIconInMenu(menu, R.id.Opcion_Puntuar, R.string.opcion_puntuar, R.drawable.ic_puntuar);
                this.setIconInMenu(menu, R.id.Opcion_Pro, R.string.opcion_pasar_a_pro, R.drawable.ic_version_pro);
            }

        } else {
            //Al pulsar sobre el menú de opciones "Menú" se lanza el archivo xml del menú que contiene todas las opciones
            this.getMenuInflater().inflate(R.menu.menu_main_pro, menu);

            //A partir del API 21 se añade un icono al título de cada opción del menú
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                this.setIconInMenu(menu, R.id.Opcion_Ajustes, R.string.opcion_ajustes, R.drawable.ic_settings);
                this.setIconInMenu(menu, R.id.Opcion_Compartir, R.string.opcion_compartir, R.drawable.ic_compartir);
                this.setIconInMenu(menu, R.id.Opcion_Contactar, R.string.opcion_contactar, R.drawable.ic_contactar);
                this.setIconInMenu(menu, R.id.Opcion_Ayuda, R.string.opcion_ayuda, R.drawable.ic_ayuda);
                this.setIconInMenu(menu, R.id.Opcion_Salir, R.string.opcion_salir, R.drawable.ic_salir);
                this.setIconInMenu(menu, R.id.Opcion_Puntuar, R.string.opcion_puntuar, R.drawable.ic_puntuar);
            }
        }

        // Associate searchable configuration with the SearchView
        MenuItem item = menu.findItem(R.id.Opcion_Buscar);

        searchView = (SearchView) MenuItemCompat.getActionView(item);

        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        }

        searchView.setIconifiedByDefault(true);

        //Método principal que instala el listener para interceptar el texto introducido y realizar la búsqueda
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

            public boolean onQueryTextChange(String newText) {

                inflaList(lista, newText);

                return true;
            }

            public void setOnCloseListener(SearchView.OnCloseListener listener) {

                //Reestablecemos el listado de entradas cuyo texto primario no contenga ninguna palabra
                inflaList(lista, "");
            }

            public boolean onQueryTextSubmit(String query) {
                //Método lanzado al pulsar la tecla enter del teclado. No se hace nada aquí ya que cada vez que se introduce un caracter la búsqueda
                //es ejecutada de inmediato por la llamada que hay en el método: onQueryTextChange

                return true;
            }
        };

        searchView.setOnQueryTextListener(textChangeListener);

        return true;
    }

    //Creación de los eventos para las opciones del menú superior de la app principal
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.Opcion_Buscar:

                return true;
            case R.id.Opcion_Mapa:
                this.opcionMapa();
                return true;
            case R.id.Opcion_Ajustes:
                this.opcionAjustes();
                return true;
            case R.id.Opcion_Compartir:
                this.opcionCompartirApp();
                return true;
            case R.id.Opcion_Contactar:
                this.opcionContactar();
                return true;
            case R.id.Opcion_Pro:
                this.opcionObtenerPro();
                return true;
            case R.id.Opcion_Puntuar:
                this.opcionPuntuar();
                return true;
            case R.id.Opcion_Ayuda:
                this.opcionAyuda();
                return true;
            case R.id.Opcion_Salir:
                this.cerrarApp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Método para abrir la ventana de ajustes del servicio de ubicación
    private void abrirLocationSettings() {

        Intent intentLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        startActivity(intentLocation);
    }

    private void salirApp() {
        finish();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void cerrarApp() {
        AlertDialog.Builder diagAlert;

        //Declaración del objeto para la obtención del servicio de ubicación del sistema
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //Si el GPS está activado se muestra el aviso para finalizar la ejecución de la aplicación desactivando el GPS
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            diagAlert = new AlertDialog.Builder(this);

            diagAlert.setTitle(R.string.titulo_dialogo_gps_activado);
            diagAlert.setIcon(contexto.getApplicationInfo().icon);
            diagAlert.setMessage(R.string.mensaje_dialogo_gps_activado);

            diagAlert.setCancelable(true);

            diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_activado, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    abrirLocationSettings();
                }
            });

            diagAlert.setNegativeButton(R.string.boton_salir, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    salirApp();
                }
            });

            diagAlert.show();
        }
        //Si el GPS no estaba activado entonces se cierra la app
        else {
            salirApp();
        }
    }

    private void eliminarSitio(String nombreSitio) {
        //Creación del objeto para el acceso a la BD de la App
        BD_Sitios bd_sitio = new BD_Sitios(contexto, "BDSitios", null, 1);

        //Obtención del sitio seleccionado
        Sitio sitioSeleccionado = bd_sitio.obtenerSitio(nombreSitio);

        if (sitioSeleccionado != null) {

            //Eliminación del registro de la BD
            bd_sitio.eliminarSitio(nombreSitio);

            //Si el sitio almacenado en BD tenía una imagen creada se elimina del sistema de archivos
            if (!sitioSeleccionado.getUriFoto().toString().equals("")) {

                //Eliminación de la imagen asociada al sitio
                File fichero = new File(sitioSeleccionado.getUriFoto().toString());
                fichero.delete();
            }

            //Muestra mensaje con el nombre del sitio eliminado
            Toast.makeText(contexto, getString(R.string.mensaje_sitio_eliminado) + " " + sitioSeleccionado.getNombre(), Toast.LENGTH_LONG).show();

            this.finish();

            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            this.startActivity(intent);

        } else {
            //Se muestra un mensaje informando de que no se ha podido eliminar el sitio
            Toast.makeText(contexto, getString(R.string.mensaje_sitio_no_eliminado), Toast.LENGTH_LONG).show();
        }
    }

    private void opcionIr(final String nombreSitio) {

        switch (proveedorLoc.getProvider()) {
            case LocationManager.GPS_PROVIDER:

                //El GPS está desactivado y es necesario activarlo
                if (!proveedorLoc.getGPSState()) {

                    AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                    diagAlert.setTitle(R.string.titulo_dialogo_gps_desactivado);
                    diagAlert.setIcon(contexto.getApplicationInfo().icon);
                    diagAlert.setMessage(R.string.mensaje_dialogo_gps_desactivado);

                    diagAlert.setCancelable(false);

                    diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            abrirLocationSettings();
                        }
                    });

                    diagAlert.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

                    diagAlert.show();
                }

                //El GPS está activado y se continua con la aplicación
                if (proveedorLoc.getGPSState()) {

                    this.navegar(nombreSitio);
                }

                break;
            case LocationManager.NETWORK_PROVIDER:

                //La red está desactivada y es necesario activarla
                if (!proveedorLoc.getRedState()) {

                    AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                    diagAlert.setTitle(R.string.titulo_dialogo_red);
                    diagAlert.setIcon(contexto.getApplicationInfo().icon);
                    diagAlert.setMessage(R.string.mensaje_dialogo_red);

                    diagAlert.setCancelable(false);

                    diagAlert.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            abrirLocationSettings();
                        }
                    });

                    diagAlert.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

                    diagAlert.show();
                }
                //La red está activada y se continua con la aplicación
                if (proveedorLoc.getRedState()) {

                    this.navegar(nombreSitio);
                }

                break;
            default:

                //Si la preferencia está seleccionada en "Solo GPS" y lo tenemos desactivado entonces informaremos del caso
                if (proveedorLoc.getPreferencesProvider().equals("GPS")) {

                    AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                    diagAlert.setTitle(R.string.titulo_dialogo_gps_desactivado);
                    diagAlert.setIcon(contexto.getApplicationInfo().icon);
                    diagAlert.setMessage(R.string.mensaje_dialogo_gps_desactivado);

                    diagAlert.setCancelable(false);

                    diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            abrirLocationSettings();
                        }
                    });

                    diagAlert.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

                    diagAlert.show();
                }

                //Si la preferencia está seleccionada en "Solo Red" y lo tenemos desactivado entonces informaremos del caso
                if (proveedorLoc.getPreferencesProvider().equals("RED")) {

                    AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                    diagAlert.setTitle(R.string.titulo_dialogo_red);
                    diagAlert.setIcon(contexto.getApplicationInfo().icon);
                    diagAlert.setMessage(R.string.mensaje_dialogo_red);

                    diagAlert.setCancelable(false);

                    diagAlert.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            abrirLocationSettings();
                        }
                    });

                    diagAlert.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

                    diagAlert.show();
                }

                //Si la preferencia está seleccionada en "Automático" y lo tenemos desactivado entonces informaremos del caso
                if (proveedorLoc.getPreferencesProvider().equals("AUTO")) {

                    AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                    diagAlert.setTitle(R.string.titulo_dialogo_ubicacion);
                    diagAlert.setIcon(contexto.getApplicationInfo().icon);
                    diagAlert.setMessage(R.string.mensaje_dialogo_ubicacion);

                    diagAlert.setCancelable(false);

                    diagAlert.setPositiveButton(R.string.aceptar_dialogo_ubicacion, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            abrirLocationSettings();
                        }
                    });

                    diagAlert.setNegativeButton(R.string.cancelar_dialogo_ubicacion, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

                    diagAlert.show();
                }

                break;
        }
    }

    private void navegar(String nombreSitio) {

        ProgressDialog diagProgreso = new ProgressDialog(contexto);

        getProviderSignal = new GetProviderSignal(diagProgreso, contexto, proveedorLoc.getProvider(), "navegar", nombreSitio, MainActivity.this, false, 0D, 0D, 0D, 0D);
        getProviderSignal.execute();
    }

    private void opcionStreetView(String nombreSitio) {
        //Creación del objeto para el acceso a la BD de la App
        BD_Sitios bd_sitios = new BD_Sitios(this, "BDSitios", null, 1);

        //Obtención del sitio seleccionado
        Sitio sitioSeleccionado = bd_sitios.obtenerSitio(nombreSitio);

        if (sitioSeleccionado != null) {
            //Comprobamos que la aplicación para ejecutar Google Maps esté correctamente instalada
            Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + sitioSeleccionado.getLatitud() + "," + sitioSeleccionado.getLongitud() + "&cbp=0,30,0,0,-15");

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                Toast.makeText(this, R.string.mensaje_instale_googlemaps, Toast.LENGTH_LONG).show();
            }

        } else {
            //Se muestra un aviso
            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }
    }

    private void opcionVer(String nombreSitio) {
        Intent intent = new Intent();
        intent.putExtra("nombre", nombreSitio);
        intent.setClass(this, VerActivity.class);
        this.startActivity(intent);
    }

    private void opcionModificar(String nombreSitio) {
        Intent intent = new Intent();
        intent.putExtra("nombre", nombreSitio);
        intent.setClass(this, UpdateSitioActivity.class);
        this.startActivity(intent);
    }

    private void opcionAjustes() {
        Intent intent = new Intent();
        intent.setClass(this, AjustesActivity.class);
        this.startActivity(intent);
    }

    private void opcionCompartirApp() {

        //Construcción de la cadena para compartir la app
        String texto = getString(R.string.texto_compartir_app) + contexto.getPackageName();
        String subject = getString(R.string.subject_compartir_app);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, texto);

        //Se añaden algunas especificaciones adicionales
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.texto_menu_compartir)));
        } catch (ActivityNotFoundException ex) {

            //No hay ninguna app para compartir
            Toast.makeText(contexto, getString(R.string.mensaje_sin_app_para_compartir), Toast.LENGTH_SHORT).show();
        }
    }

    private void opcionContactar() {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.texto_correo_desarrolador)});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.texto_subject_contactar));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.texto_modelo_contactar) + " " + android.os.Build.MODEL + "\n" + getString(R.string.texto_sistema_contactar) + " " + android.os.Build.VERSION.RELEASE + "\n------------------------------\n\n");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.texto_contactar)));
        } catch (android.content.ActivityNotFoundException ex) {

            //En el caso de que no hubiera cliente de correo para poder enviar el mensaje se avisa al usuario
            Toast.makeText(contexto, getString(R.string.mensaje_sin_clientes_correo), Toast.LENGTH_SHORT).show();
        }
    }

    private void opcionObtenerPro() {

        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

        diagAlert.setTitle(R.string.titulo_dialogo_obtener_pro);
        diagAlert.setIcon(contexto.getApplicationInfo().icon);
        diagAlert.setMessage(R.string.mensaje_dialogo_obtener_pro);

        diagAlert.setCancelable(true);

        diagAlert.setPositiveButton(R.string.aceptar_dialogo_obtener_pro, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                comprarVersionPro();
            }
        });

        diagAlert.setNegativeButton(R.string.cancelar_dialogo_obtener_pro, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        diagAlert.show();
    }

    //Dependiendo de la respuesta de Google Play nos permitirá comprar la app en modo PRO o rechazará la compra
    private void comprarVersionPro() {

        //Si el servicio de compras no está referenciado la versión instalada no puede ser PRO
        if (!this.blnBind) {return;}

        if (mService == null) {return;}

        try {

            Bundle buyIntentBundle = mService.getBuyIntent(3, contexto.getPackageName(), "pro_item", "inapp", "");

            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

            if (responseCode == 0x0) {

                PendingIntent pendingIntent =
                        buyIntentBundle.getParcelable("BUY_INTENT");

                startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } else {

                //Se muestra un mensaje informando de que se ha producido un error en la compra
                Toast.makeText(contexto, R.string.mensaje_error_compra, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {

                //Se guarda simbólicamente en las preferencias
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("PRO", true);
                editor.commit();

                //Se muestra mensaje de que se ha efectuado la compra correctamente
                Toast.makeText(contexto, R.string.mensaje_compra_ok, Toast.LENGTH_SHORT).show();

                //Reinicia la actividad para ver el nuevo menú
                restartActivity(this);

            } else {

                //Se muestra un mensaje informando de que se ha producido un error en la compra
                Toast.makeText(contexto, R.string.mensaje_error_compra, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Información y método para puntuar la app en el Google Play Store
    private void opcionPuntuar() {

        //Establece para que no se muestre de nuevo en las preferencias
        SharedPreferences.Editor editor = preferencias.edit();
        if (editor != null) {
            editor.putBoolean("dontshowagainrate", true);
            editor.commit();
        }

        //Si el usuario clica en "Puntuar" se muestra la ficha del Google Play Store de la app
        final Uri uri = Uri.parse("market://details?id=" + contexto.getPackageName());

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + contexto.getPackageName())));
        }
    }

    private void opcionEliminar(final String nombreItem) {

        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

        diagAlert.setTitle(R.string.titulo_dialogo_eliminar_sitio);
        diagAlert.setIcon(contexto.getApplicationInfo().icon);
        diagAlert.setMessage(getString(R.string.mensaje_dialogo_eliminar_sitio) + " " + nombreItem + "?");

        diagAlert.setCancelable(false);

        diagAlert.setPositiveButton(R.string.aceptar_dialogo_eliminar_sitio, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                eliminarSitio(nombreItem);
            }
        });

        diagAlert.setNegativeButton(R.string.cancelar_dialogo_eliminar_sitio, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        diagAlert.show();
    }

    private void opcionCompartirUbicacionSitio(final String nombreSitio) {

        //Creación del objeto para el acceso a la BD de la App
        BD_Sitios bd_sitios = new BD_Sitios(this, "BDSitios", null, 1);

        //Obtención del sitio seleccionado
        Sitio sitioSeleccionado = bd_sitios.obtenerSitio(nombreSitio);

        if (sitioSeleccionado != null) {
            //Se crea en forma de texto la información del sitio
            String contenido = sitioSeleccionado.getNombre() + "\n" + "\n" + "http://maps.google.com/?q=" + sitioSeleccionado.getLatitud() + "," + sitioSeleccionado.getLongitud() + "\n" + "\n" + getString(R.string.texto_compartir) + contexto.getPackageName();

            //Se inicia la actividad con la intención de compartir la ubicación del sitio
            final Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, sitioSeleccionado.getNombre());
            intent.putExtra(Intent.EXTRA_TEXT, contenido);

            //Se añaden algunas especificaciones adicionales
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(Intent.createChooser(intent, getString(R.string.texto_menu_compartir)));

        } else {
            //Se muestra un aviso
            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }
    }

    private void actualizarIndicadorUbicacion() {

        ImageView indicador = (ImageView) findViewById(R.id.imageViewIndicadorUbicacion);
        TextView indicadorTexto = (TextView) findViewById(R.id.textViewTextoIndicadorUbicacion);

        //Se carga el proveedor de posicionamiento activo (Redes/GPS)
        proveedorLoc.setProvider(MainActivity.this);

        switch (proveedorLoc.getProvider()) {
            //El GPS está activo la imagen del indicador del estado de ubicación será la de color amarillo
            case LocationManager.GPS_PROVIDER:
                indicador.setImageResource(R.mipmap.ic_ubicacion_amarillo);
                indicadorTexto.setTextColor(Color.YELLOW);
                indicadorTexto.setText(R.string.texto_indicador_gps);
                break;
            //La red está activa la imagen del indicador del estado de ubicación será la de color verde
            case LocationManager.NETWORK_PROVIDER:
                indicador.setImageResource(R.mipmap.ic_ubicacion_verde);
                indicadorTexto.setTextColor(Color.GREEN);
                indicadorTexto.setText(R.string.texto_indicador_redes);
                break;
            //El GPS y la red están desactivados la imagen del indicador del estado de ubicación será la de color rojo
            default:
                indicador.setImageResource(R.mipmap.ic_ubicacion_rojo);
                indicadorTexto.setTextColor(Color.RED);
                indicadorTexto.setText(R.string.texto_indicador_ninguno);
                break;
        }
    }

    private void opcionMapa() {
        int locationPermission = ContextCompat.checkSelfPermission(contexto,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermission == PackageManager.PERMISSION_GRANTED) {

            switch (proveedorLoc.getProvider()) {
                case LocationManager.GPS_PROVIDER:
                    //El GPS está desactivado y es necesario lanzar aviso por parte del usuario
                    if (!proveedorLoc.getGPSState()) {

                        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                        diagAlert.setTitle(R.string.titulo_dialogo_gps_desactivado);
                        diagAlert.setIcon(contexto.getApplicationInfo().icon);
                        diagAlert.setMessage(R.string.mensaje_dialogo_gps_desactivado);

                        diagAlert.setCancelable(false);

                        diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                abrirLocationSettings();
                            }
                        });

                        diagAlert.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                        diagAlert.show();
                    }

                    //El GPS está activado y se continua con la aplicación
                    if (proveedorLoc.getGPSState()) {

                        ProgressDialog diagProgreso = new ProgressDialog(contexto);

                        getProviderSignal = new GetProviderSignal(diagProgreso, contexto, proveedorLoc.getProvider(), "mapa", "", MainActivity.this, false, 0D, 0D, 0D, 0D);
                        getProviderSignal.execute();
                    }

                    break;
                case LocationManager.NETWORK_PROVIDER:

                    //La red está desactivada y es necesario activarla
                    if (!proveedorLoc.getRedState()) {

                        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                        diagAlert.setTitle(R.string.titulo_dialogo_red);
                        diagAlert.setIcon(contexto.getApplicationInfo().icon);
                        diagAlert.setMessage(R.string.mensaje_dialogo_red);

                        diagAlert.setCancelable(false);

                        diagAlert.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                abrirLocationSettings();
                            }
                        });

                        diagAlert.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                        diagAlert.show();
                    }

                    //La red está activada y se continua con la aplicación
                    if (proveedorLoc.getRedState()) {

                        ProgressDialog diagProgreso = new ProgressDialog(contexto);

                        getProviderSignal = new GetProviderSignal(diagProgreso, contexto, proveedorLoc.getProvider(), "mapa", "", MainActivity.this, false, 0D, 0D, 0D, 0D);
                        getProviderSignal.execute();
                    }

                    break;
                default:

                    //Si la preferencia está seleccionada en "Solo GPS" y lo tenemos desactivado entonces informaremos del caso
                    if (proveedorLoc.getPreferencesProvider().equals("GPS")) {

                        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                        diagAlert.setTitle(R.string.titulo_dialogo_gps_desactivado);
                        diagAlert.setIcon(contexto.getApplicationInfo().icon);
                        diagAlert.setMessage(R.string.mensaje_dialogo_gps_desactivado);

                        diagAlert.setCancelable(false);

                        diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                abrirLocationSettings();
                            }
                        });

                        diagAlert.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                        diagAlert.show();
                    }

                    //Si la preferencia está seleccionada en "Solo Red" y lo tenemos desactivado entonces informaremos del caso
                    if (proveedorLoc.getPreferencesProvider().equals("RED")) {

                        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                        diagAlert.setTitle(R.string.titulo_dialogo_red);
                        diagAlert.setIcon(contexto.getApplicationInfo().icon);
                        diagAlert.setMessage(R.string.mensaje_dialogo_red);

                        diagAlert.setCancelable(false);

                        diagAlert.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                abrirLocationSettings();
                            }
                        });

                        diagAlert.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                        diagAlert.show();
                    }

                    //Si la preferencia está seleccionada en "Automático" y lo tenemos desactivado entonces informaremos del caso
                    if (proveedorLoc.getPreferencesProvider().equals("AUTO")) {

                        AlertDialog.Builder diagAlert = new AlertDialog.Builder(this);

                        diagAlert.setTitle(R.string.titulo_dialogo_ubicacion);
                        diagAlert.setIcon(contexto.getApplicationInfo().icon);
                        diagAlert.setMessage(R.string.mensaje_dialogo_ubicacion);

                        diagAlert.setCancelable(false);

                        diagAlert.setPositiveButton(R.string.aceptar_dialogo_ubicacion, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                abrirLocationSettings();
                            }
                        });

                        diagAlert.setNegativeButton(R.string.cancelar_dialogo_ubicacion, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                        diagAlert.show();
                    }

                    break;
            }
        } else {
            Toast.makeText(contexto, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
        }
    }

    private void opcionAyuda() {
        Intent intent = new Intent();
        intent.setClass(this, HelpActivity.class);
        this.startActivity(intent);
    }

    //Método para gestionar los eventos click de todos los botones del Layout
    private void eventosOnclickBotones() {

        fab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                int locationPermission = ContextCompat.checkSelfPermission(contexto,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                    switch (proveedorLoc.getProvider()) {
                        case LocationManager.GPS_PROVIDER:
                            //El GPS está desactivado y es necesario activarlo
                            if (!proveedorLoc.getGPSState()) {

                                AlertDialog.Builder diagAlert = new AlertDialog.Builder(MainActivity.this);

                                diagAlert.setTitle(R.string.titulo_dialogo_gps_desactivado);
                                diagAlert.setIcon(contexto.getApplicationInfo().icon);
                                diagAlert.setMessage(R.string.mensaje_dialogo_gps_desactivado);

                                diagAlert.setCancelable(false);

                                diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        abrirLocationSettings();
                                    }
                                });

                                diagAlert.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                                diagAlert.show();
                            }
                            //El GPS está activado y se continua con la aplicación
                            if (proveedorLoc.getGPSState()) {

                                //Se añade un nuevo elemento al listado
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, AddSitioActivity.class);
                                MainActivity.this.startActivity(intent);
                            }

                            break;
                        case LocationManager.NETWORK_PROVIDER:
                            //La red está desactivada y es necesario activarla
                            if (!proveedorLoc.getRedState()) {

                                AlertDialog.Builder diagAlert = new AlertDialog.Builder(MainActivity.this);

                                diagAlert.setTitle(R.string.titulo_dialogo_red);
                                diagAlert.setIcon(contexto.getApplicationInfo().icon);
                                diagAlert.setMessage(R.string.mensaje_dialogo_red);

                                diagAlert.setCancelable(false);

                                diagAlert.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        abrirLocationSettings();
                                    }
                                });

                                diagAlert.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                                diagAlert.show();
                            }
                            //La red está activada y se continua con la aplicación
                            if (proveedorLoc.getRedState()) {

                                //Se añade un nuevo elemento al listado
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, AddSitioActivity.class);
                                MainActivity.this.startActivity(intent);
                            }

                            break;
                        default:

                            //Si la preferencia está seleccionada en "Solo GPS" y lo tenemos desactivado entonces informaremos del caso
                            if (proveedorLoc.getPreferencesProvider().equals("GPS")) {

                                AlertDialog.Builder diagAlert = new AlertDialog.Builder(MainActivity.this);

                                diagAlert.setTitle(R.string.titulo_dialogo_gps_desactivado);
                                diagAlert.setIcon(contexto.getApplicationInfo().icon);
                                diagAlert.setMessage(R.string.mensaje_dialogo_gps_desactivado);

                                diagAlert.setCancelable(false);

                                diagAlert.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        abrirLocationSettings();
                                    }
                                });

                                diagAlert.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                                diagAlert.show();
                            }

                            //Si la preferencia está seleccionada en "Solo Red" y lo tenemos desactivado entonces informaremos del caso
                            if (proveedorLoc.getPreferencesProvider().equals("RED")) {

                                AlertDialog.Builder diagAlert = new AlertDialog.Builder(MainActivity.this);

                                diagAlert.setTitle(R.string.titulo_dialogo_red);
                                diagAlert.setIcon(contexto.getApplicationInfo().icon);
                                diagAlert.setMessage(R.string.mensaje_dialogo_red);

                                diagAlert.setCancelable(false);

                                diagAlert.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        abrirLocationSettings();
                                    }
                                });

                                diagAlert.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                                diagAlert.show();
                            }

                            //Si la preferencia está seleccionada en "Automático" y lo tenemos desactivado entonces informaremos del caso
                            if (proveedorLoc.getPreferencesProvider().equals("AUTO")) {

                                AlertDialog.Builder diagAlert = new AlertDialog.Builder(MainActivity.this);

                                diagAlert.setTitle(R.string.titulo_dialogo_ubicacion);
                                diagAlert.setIcon(contexto.getApplicationInfo().icon);
                                diagAlert.setMessage(R.string.mensaje_dialogo_ubicacion);

                                diagAlert.setCancelable(false);

                                diagAlert.setPositiveButton(R.string.aceptar_dialogo_ubicacion, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        abrirLocationSettings();
                                    }
                                });

                                diagAlert.setNegativeButton(R.string.cancelar_dialogo_ubicacion, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                                diagAlert.show();
                            }
                            break;
                    }

                } else {
                    Toast.makeText(contexto, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
                }
            }
        });

        //Método listener que gestiona la pulsación sobre los elementos del listview principal
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Se lanza el menú contextual que contiene las opciones para el elemento pulsado del listado
                MainActivity.this.openContextMenu(view);
            }
        });
    }

    private void actualizarIndicadorUbicacionThread() {

        final Handler handler = new Handler();

        //Se crea el objeto Runnable para el thread
        Runnable actualizar = new Runnable() {

            @Override
            public void run() {
                while (isFinishing() == false) {

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            actualizarIndicadorUbicacion();
                        }
                    });
                }
            }
        };
        //Ejecución del objeto Runnable (se abre un thread en segundo plano para la actualización del icono del estado de la ubicación)
        //Solo si no hay ya uno en marcha, ya que cada thread sigue hasta que la actividad finaliza
        if (hiloIndicador == null || !hiloIndicador.isAlive()) {
            hiloIndicador = new Thread(actualizar);
            hiloIndicador.start();
        }
    }

    private void setIconInMenu(Menu menu, int idMenu, int idRecursoString, int idRecursoImagen) {

        MenuItem item;
        SpannableStringBuilder builder;
        ImageSpan image;

        item = menu.findItem(idMenu);
        //Utilizaremos un ícono para cada opción del menú declarado
        builder = new SpannableStringBuilder("  "+this.getResources().getString(idRecursoString));
        image = new ImageSpan(this, idRecursoImagen);
        builder.setSpan(image,0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(builder);
    }

    //Método que devuelve el código de versión de la app instalada
    private static int getAppVersion(Context contexto) {

        try {
            PackageInfo packageInfo = contexto.getPackageManager().getPackageInfo( contexto.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(contexto.getResources().getString(R.string.mensaje_error_nombre_paquete)+ e);
        }
    }

    //Método para comprobar si hay una nueva versión de la app en el servidor
    private void comprobarActualizacion(){

        try {
            Thread hilo = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int versionActual=getAppVersion(contexto);

                        URL url = new URL(PreferenceManager.getDefaultSharedPreferences(contexto).getString("url_actualizacion", "http://updates.example/app/version.txt"));

                        if (versionActual<leerVersionDesdeUrl(url) && leerVersionDesdeUrl(url)!=0) {
                            hayAct=true;
                        } else {
                            hayAct=false;
                        }

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (hayAct && !isFinishing()) {
                                    mostrarDialogoActualizacion();
                                }
                            }
                        });

                    } catch (Exception e) {

                        //Gestión de la excepción causada por error en el acceso a la url
                        e.printStackTrace();
                    }
                }
            });

            hilo.start();
        } catch (Exception e) {

            //Gestión de la excepción causada por imposibilidad al iniciar el hilo
            e.printStackTrace();
        }
    }

    private void mostrarDialogoActualizacion(){

        android.support.v7.app.AlertDialog.Builder diagAlert = new android.support.v7.app.AlertDialog.Builder(this);

        diagAlert.setTitle(R.string.titulo_dialogo_actualizacion);
        diagAlert.setIcon(this.getApplicationInfo().icon);
        diagAlert.setMessage(R.string.mensaje_dialogo_actualizacion);

        diagAlert.setCancelable(true);

        diagAlert.setPositiveButton(R.string.actualizar_dialogo_actualizacion, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                abrirFichaPlayStore();
            }
        });

        diagAlert.setNegativeButton(R.string.denegar_dialogo_actualizacion, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                //Parte de código en blanco intencionadamente
            }
        });

        diagAlert.show();
    }

    private int leerVersionDesdeUrl(URL url) {
        int versionEncontrada=0;
        BufferedReader in = null;

        try {

            //Inicio de la conexión con la url especificada
            in = new BufferedReader(new InputStreamReader(url.openStream()));

            String inputLine=in.readLine();

            //Cierre la conexión
            in.close();

            versionEncontrada=Integer.valueOf(inputLine);

        } catch (Exception e) {
            versionEncontrada=0;
            //Gestión de la excepción causada por error en el acceso a la url
            e.printStackTrace();

            //Cierre de la conexión si la lectura falló
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return versionEncontrada;
    }

    private void abrirFichaPlayStore() {
        final Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }
}
