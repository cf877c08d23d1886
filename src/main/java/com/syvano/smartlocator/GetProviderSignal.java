package com.syvano.smartlocator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Background task that waits for a fix from the given provider, unless an origin is supplied. It
 * then runs, on the UI thread, the action named by llamador: map, navigation, saving a site,
 * sharing, or drawing a walking or driving route.
 */
public class GetProviderSignal extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progress;
    private Context contexto;
    private Ubicacion ubi;
    private String proveedor;
    private String llamador;
    private String nombreSitio;
    private Activity activity;
    private boolean foto_tomada;
    private double latO;
    private double lonO;
    private double latD;
    private double lonD;
    private String distancia;
    private String duracion;
    /**
     * Address of the current position for "add", looked up in doInBackground so that the geocoder
     * does not block the interface.
     */
    private String direccionAdd;
    /**
     * Loaded in onPreExecute, so it must be set before ParserTask reads "idioma" or "unidades".
     */
    SharedPreferences preferences;
    private ProgressDialog progressCalculandoRuta;

    /**
     * Constructor de la clase.
     *
     * @param p ProgressDialog para mostrar si el sensor no recibe la señal
     * durante unos instantes
     * @param c Contexto
     * @param proveedor Red(network) o GPS
     * @param llamador Operación a realizar al obtener las coordenadas
     */
    public GetProviderSignal(ProgressDialog p, Context c, String proveedor, String llamador, String nombreSitio, Activity activity, boolean foto_tomada, double latD, double lonD, double latO, double lonO) {
        progress = p;
        contexto = c;
        this.proveedor = proveedor;
        ubi = new Ubicacion(contexto, proveedor);
        this.llamador = llamador;
        this.nombreSitio = nombreSitio;
        this.activity = activity;
        this.foto_tomada = foto_tomada;

        this.latO = latO;
        this.lonO = lonO;

        this.latD = latD;
        this.lonD = lonD;

        this.distancia = "";
        this.duracion = "";

        // Created up front so DownloadTask can show it while the route is fetched.
        this.progressCalculandoRuta = new ProgressDialog(contexto);
    }

    /**
     * Función que se ejecuta antes de empezar a buscar la señal. Si no hay
     * origen conocido se muestra un diálogo informativo indicando que el
     * sensor está buscando la señal.
     */
    @Override
    public void onPreExecute() {

        preferences = PreferenceManager.getDefaultSharedPreferences(contexto);

        // The waiting dialog is set up when either origin coordinate is 0, while doInBackground
        // only searches when both are 0.
        if (latO == 0 || lonO == 0) {

            if (proveedor.equals(LocationManager.GPS_PROVIDER)) {
                progress.setMessage(contexto.getString(R.string.dialogo_espera_gps));
            }
            if (proveedor.equals(LocationManager.NETWORK_PROVIDER)) {
                progress.setMessage(contexto.getString(R.string.dialogo_espera_red));
            }

            progress.setCancelable(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                    // the operation named by llamador never runs.
                    GetProviderSignal.this.cancel(true);
                }
            });

            //Si no hay ningún proveedor disponible se muestra un mensaje indicando esto al usuario
            if (proveedor.equals("")) {

                // With no provider, the search dialog is not shown. This dialog offers the system
                // location settings instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                builder.setTitle(R.string.titulo_dialogo_ubicacion);
                builder.setIcon(contexto.getApplicationInfo().icon);
                builder.setMessage(R.string.mensaje_dialogo_ubicacion);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.aceptar_dialogo_ubicacion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        aceptarDialogoNoProveedor();
                    }
                });
                builder.setNegativeButton(R.string.cancelar_dialogo_ubicacion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //No hago nada, sino que simplemente cierro el diálogo
                        dialog.cancel();
                    }
                });

                AlertDialog alerta = builder.create();
                alerta.show();

            } else {
                //Muestro el diálogo indicando que estoy recibiendo la señal
                progress.show();
            }
        }
    }

    /**
     * Función que abre los ajustes de ubicación del sistema.
     */
    private void aceptarDialogoNoProveedor() {

        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        contexto.startActivity(callGPSSettingIntent);
    }

    /**
     * Función que se ejecuta cuando el sensor finalice de obtener las
     * coordenadas. Esta función realiza la operación indicada por el llamador
     * y cierra el diálogo que informaba al usuario de que se está buscando la señal.
     *
     * @param resultado Sin uso
     */
    @Override
    public void onPostExecute(Void resultado) {

        // "walking" and "driving" are also sent to the Directions service as the travel mode. Any
        // other value runs nothing and only closes the dialog.
        switch (llamador) {
            case "mapa":
                mapa();
                break;
            case "navegar":
                navegar();
                break;
            case "add":
                add();
                break;
            case "compartir":
                compartir();
                break;
            case "walking":
                // Passes the constructor's origin. When both are 0, dibujarRuta reads the current
                // location instead.
                dibujarRuta(latD, lonD, latO, lonO);
                break;
            case "driving":
                dibujarRuta(latD, lonD, latO, lonO);
                break;
        }
        // Dismissing is harmless when the dialog was never shown, for example when an origin was
        // given.
        progress.dismiss();
    }

    /**
     * Función que realiza una iteración para obtener las coordenadas que se almacenarán en
     * ubicacion. Espera a que las coordenadas no sean 0 y después, durante un número limitado
     * de iteraciones, a que la precisión sea menor o igual a 50 metros.
     */
    @Override
    protected Void doInBackground(Void... params) {

        // Reads the location 1001 times (i runs 0 to 1000), then busy-waits until either
        // coordinate is nonzero or the task is cancelled. The precision wait is capped at 5000
        // checks and does not look at cancellation. After the cap the task finishes whatever the
        // precision.
        int contador = 0;
        double lat = 0, lon = 0;

        // Searches only when a provider exists and no origin was supplied. Otherwise the task ends
        // at once and onPostExecute runs with the given coordinates.
        if (!proveedor.equals("") && latO == 0 && lonO == 0) {

            for (int i = 0; i <= 1000; i++) {
                lat = ubi.getLatitud();
                lon = ubi.getLongitud();
            }

            //Espero hasta que getLatitud() y getLongitud() no sean 0 o se cancele la tarea
            while (isCancelled() == false && lat == 0 && lon == 0) {
                lat = ubi.getLatitud();
                lon = ubi.getLongitud();
            }

            //Bucle que espera a que la precisión sea menor o igual a 50 metros, con un máximo de 5000 iteraciones
            while (ubi.getPrecision() > 50 && contador < 5000) {
                contador++;
            }
        }
        if (llamador.equals("add")) {
            direccionAdd = obtenerDireccion(ubi.getLatitud(), ubi.getLongitud());
        }
        return null;
    }

    protected void cancelar() {

        //Cancelo la tarea y cierro el progress-dialog
        this.cancel(true);
        progress.dismiss();
    }

    private void mapa() {

        /*
        Compruebo si está activada la conexión a Internet y si no lo está aviso al usuario
        */
        if (!CompruebaInternet.comprobar(contexto)) {

            //Muestro un mensaje para que el usuario sepa qué es lo que está pasando
            Toast.makeText(contexto, contexto.getString(R.string.mensaje_mapa_sin_internet_1) + "\n" +
                    contexto.getString(R.string.mensaje_mapa_sin_internet_2), Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent();
        intent.putExtra("proveedor", proveedor);
        intent.setClass(contexto, MapActivity.class);

        contexto.startActivity(intent);
    }

    private void navegar() {

        Ubicacion ubicacion = new Ubicacion(contexto, proveedor);     //Ubicación real
        BD_Sitios bdSitios = new BD_Sitios(contexto, "BDSitios", null, 1);
        Sitio sitio = bdSitios.obtenerSitio(nombreSitio);

        //Compruebo que exista el sitio en la base de datos
        if (sitio != null) {

            // Locale.ENGLISH keeps '.' as the decimal separator. With a Spanish default locale, %f
            // would print commas and break the coordinate pair.
            String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f &daddr=%f,%f",
                    ubicacion.getLatitud(), ubicacion.getLongitud(),
                    sitio.getLatitud(), sitio.getLongitud());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            String paquete = "com.google.android.apps.maps";
            intent.setPackage(paquete);

            //Compruebo que la aplicación de Google Maps esté instalada para obtener la ruta
            if (intent.resolveActivity(contexto.getPackageManager()) != null) {

                //Compruebo que la latitud y la longitud no sean 0
                if (ubicacion.getLatitud() != 0 || ubicacion.getLongitud() != 0) {

                    // Only both coordinates being 0 counts as no fix, so a point on the equator or
                    // the prime meridian still passes.
                    contexto.startActivity(intent);

                } else {
                    //Este mensaje lo muestro porque en ciertas situaciones la latitud y la longitud se quedan en 0
                    Toast.makeText(contexto, R.string.mensaje_error_lat_lon, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(contexto, R.string.mensaje_instale_googlemaps, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(contexto, R.string.mensaje_error, Toast.LENGTH_LONG).show();
        }
    }

    private void add() {

        Ubicacion ubicacion = new Ubicacion(contexto, proveedor);
        Sitio sitio;
        String nombre, descripcion, direccion;
        double lat, lon;

        lat = ubicacion.getLatitud();
        lon = ubicacion.getLongitud();

        //Compruebo si la latitud y la longitud son 0, pues en ese caso lo notifico al usuario
        if (lat != 0 || lon != 0) {

            nombre = ((EditText) activity.findViewById(R.id.textNombreAdd)).getText().toString();    //Introduzco el nombre del sitio en la variable "nombre"
            descripcion = ((EditText) activity.findViewById(R.id.textDescripcionAdd)).getText().toString();   //Introduzco una descripción del sitio en la variable "descripcion"
            direccion = direccionAdd;
            //Creo el sitio con el nombre, la descripción, las coordenadas y la dirección
            sitio = new Sitio(nombre, descripcion, null, lat, lon, direccion);
            // A site is saved only if the name is non-empty and not already in the database, so
            // duplicate names are rejected.
            BD_Sitios bd_sitios = new BD_Sitios(contexto, "BDSitios", null, 1);    //Abro la base de datos "BDSitios"

            //Compruebo que el nombre del sitio introducido no esté vacío ni repetido
            if (sitio.getNombre() != null && !sitio.getNombre().equals("") && !bd_sitios.existeSitio(sitio.getNombre())) {

                // An empty string is stored as the photo path when no photo was taken.
                String foto = "";
                //Compruebo si se realizó alguna foto y si fue así se guarda el sitio con la foto
                if (foto_tomada == true) {
                    //Obtengo la imagen y la introduzco en un mapa de bits
                    Bitmap imagenperfil = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewFotoAdd)).getDrawable()).getBitmap();
                    //Guardo la imagen y obtengo su localización
                    Uri uri = Uri.parse(Foto.guardarImagen(contexto.getApplicationContext(), imagenperfil));

                    // When foto_tomada is true, the ImageView's drawable must be a BitmapDrawable
                    // for the cast above.
                    bd_sitios.insertarSitio(sitio.getLatitud(), sitio.getLongitud(), sitio.getNombre(), sitio.getDescripcion(), sitio.getDireccion(), uri.toString());

                } else {

                    bd_sitios.insertarSitio(sitio.getLatitud(), sitio.getLongitud(), sitio.getNombre(), sitio.getDescripcion(), sitio.getDireccion(), foto);
                }

                //Muestro un mensaje con información del sitio creado
                Toast.makeText(contexto, contexto.getString(R.string.mensaje_sitio_aniadido) + " " + sitio.getNombre() + "\n" +
                        contexto.getResources().getString(R.string.texto_latitud) + " " + String.format("%.8f", lat) + "\n" +
                        contexto.getResources().getString(R.string.texto_longitud) + " " + String.format("%.8f", lon), Toast.LENGTH_LONG).show();

                //Cierro el activity y lanzo "MainActivity"
                activity.finish();
                //Voy a la activity "MainActivity"
                Intent intent = new Intent();
                intent.setClass(contexto, MainActivity.class);
                contexto.startActivity(intent);

            } else {
                //Muestro un mensaje para informar al usuario de que no puede dejar el nombre vacío y se le indica que escriba otro nombre no repetido
                Toast.makeText(contexto, R.string.mensaje_error_nombre, Toast.LENGTH_LONG).show();
            }
            // Closed on both the saved and the rejected-name branches.
            bd_sitios.close();

        } else {
            //Muestro un mensaje de error cuando se intenta registrar una dirección cuando la latitud y la longitud están a cero
            Toast.makeText(contexto, R.string.mensaje_error_lat_lon, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a single space when offline, when both coordinates are 0, when the Geocoder throws
     * IOException, or when it finds nothing. Otherwise it returns "first address line, locality",
     * or just the line when there is no locality. Runs synchronously on the calling thread.
     */
    private String obtenerDireccion(double latitud, double longitud) {

        List<Address> addresses;
        Address address = null;
        String direccion;

        if (CompruebaInternet.comprobar(contexto)) {

            if (latitud != 0 || longitud != 0) {
                Geocoder geocoder = new Geocoder(contexto, Locale.getDefault());
                try {
                    addresses = geocoder.getFromLocation(latitud, longitud, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (IOException ioException) {
                    direccion = " ";
                    return direccion;
                }
            }

            if (address != null) {
                if (address.getLocality() != null) {
                    direccion = address.getAddressLine(0) + ", " + address.getLocality();
                } else {
                    direccion = address.getAddressLine(0);
                }
            } else {
                direccion = " ";
            }
            return direccion;
        } else {
            direccion = " ";
            return direccion;
        }
    }

    private void compartir() {

        Ubicacion ubicacion = new Ubicacion(contexto, proveedor);

        double latitud, longitud;
        String subject;
        String texto;
        Intent myIntent;

        latitud = ubicacion.getLatitud();
        longitud = ubicacion.getLongitud();

        subject = contexto.getString(R.string.texto_subject_compartir);
        // Double concatenation always uses '.', whatever the default locale, so the link stays
        // parseable.
        texto = subject + "\n\nhttp://maps.google.com/?q=" + latitud + "," + longitud + "\n\n" +
                contexto.getString(R.string.texto_compartir) + contexto.getPackageName();

        myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(Intent.EXTRA_SUBJECT, contexto.getString(R.string.texto_subject_compartir));
        myIntent.putExtra(Intent.EXTRA_TEXT, texto);
        // Needed when contexto is not an Activity, because starting an activity from another
        // context requires a new task.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contexto.startActivity(Intent.createChooser(myIntent, contexto.getString(R.string.texto_menu_compartir)));
    }

    // Función que se encarga de dibujar la ruta entre dos puntos
    private void dibujarRuta(double latD, double lonD, double latO, double lonO) {

        if (latO == 0 && lonO == 0) {

            Ubicacion ubicacion = new Ubicacion(contexto, proveedor);     //Ubicación real

            double latOrigen = ubicacion.getLatitud();
            double lonOrigen = ubicacion.getLongitud();

            //Compruebo si la latitud y la longitud son 0, pues en ese caso lo notifico al usuario
            if (latOrigen != 0 || lonOrigen != 0) {

                // Obtenemos la Url de la ruta
                LatLng latLonOrigen = new LatLng(latOrigen, lonOrigen);
                LatLng latLonDestino = new LatLng(latD, lonD);
                String url = getDirectionsUrl(latLonOrigen, latLonDestino, llamador);

                DownloadTask downloadTask = new DownloadTask();

                // Iniciamos la descarga
                downloadTask.execute(url);
            } else {
                //Este mensaje lo muestro porque en ciertas situaciones la latitud y la longitud se quedan en 0
                Toast.makeText(contexto, R.string.mensaje_error_lat_lon, Toast.LENGTH_LONG).show();
            }
        } else {

            // Obtenemos la Url de la ruta
            LatLng latLonOrigen = new LatLng(latO, lonO);
            LatLng latLonDestino = new LatLng(latD, lonD);
            String url = getDirectionsUrl(latLonOrigen, latLonDestino, llamador);

            DownloadTask downloadTask = new DownloadTask();

            // Iniciamos la descarga
            downloadTask.execute(url);
        }
    }

    /**
     * modo carries llamador, which is "walking" or "driving" when it gets here.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest, String modo) {

        // Origen de la ruta
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destino de la ruta
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        // Modo
        String mode ="mode=" + modo;

        // Construyendo los parametros para la cadena de consulta
        String parameters = str_origin + "&" + str_dest + "&" + "sensor=false" + "&" + mode;

        // Formato de la salida
        String output = "json";

        // Construimos la url con los parámetros
        String url = preferences.getString("url_rutas", "https://maps.googleapis.com/maps/api/directions/") + output + "?" + parameters + "&key=" + contexto.getString(R.string.api_key);

        return url;
    }

    // Función que descarga los datos de una URI
    private String downloadUrl(String strUrl)
            throws IOException {

        // Any failure inside the try returns "". Only closing the stream in finally can still
        // throw IOException.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(strUrl);

            // Creamos una conexión http
            urlConnection = (HttpURLConnection) url.openConnection();

            // Conectamos
            urlConnection.connect();

            // Leemos desde la URL
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder sb = new StringBuilder();

            String line = "";

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();
            br.close();

        } catch (Exception e) {
            // Si falla la descarga se devuelve la cadena vacía
        }finally{
            if(iStream != null){
                iStream.close();
            }
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return data;
    }

    // Descargando los datos en formato json de la URL
    // Usamos un hilo aparte para que no se bloquee el programa
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Descargando los datos en un hilo separado
        @Override
        protected String doInBackground(String... url) {

            // Para almacenar los datos de la URL
            String data = "";

            try {

                // Obteniendo los datos desde la URL
                data = downloadUrl(url[0]);

            } catch (Exception e) {

                Log.d("Background Task", e.toString());
            }

            return data;
        }

        @Override
        protected void onPreExecute() {
            progressCalculandoRuta.setMessage(contexto.getString(R.string.dialogo_espera_calculando_ruta));
            progressCalculandoRuta.setCancelable(true);

            progressCalculandoRuta.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DownloadTask.this.cancel(true);
                }
            });

            progressCalculandoRuta.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty download makes the JSONObject constructor throw in ParserTask, which leaves
            // routes null and shows the route error toast.
            super.onPostExecute(result);

            // Objeto encargado del formato de la ruta
            ParserTask parserTask = new ParserTask();

            // Invocamos al objeto parserTask , el cual formateara la cadena mandada por JSON con parámetros para la ruta
            parserTask.execute(result);

            progressCalculandoRuta.dismiss();
        }
    }

    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> implements OnMapReadyCallback {

        // Parsing de los datos de la ruta formateada en formato JSON
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                // Malformed or empty JSON is caught below and yields null rather than an empty
                // list.
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                routes = parser.parse(jObject);
            } catch (Exception e) {

                e.printStackTrace();
            }
            direccionDestino = obtenerDireccion(latD, lonD);
            return routes;
        }

        /**
         * Stored by onMapReady. If parsing finishes first, onPostExecute keeps the route in
         * rutaPendiente and onMapReady draws it.
         */
        private GoogleMap googleMap;
        private List<List<HashMap<String, String>>> rutaPendiente;
        // Title of the destination marker, looked up in doInBackground.
        private String direccionDestino;
        // Solicitamos el mapa de forma asíncrona
        @Override
        protected void onPreExecute() {
            // The calling activity's layout must contain a MapFragment with id map.
            MapFragment mapFragment = (MapFragment)activity.getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            this.googleMap=googleMap;
            if(rutaPendiente != null) {
                onPostExecute(rutaPendiente);
            }
        }

        // Pintar la ruta en el mapa
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            if(result != null) {
                if(googleMap == null) {
                    rutaPendiente = result;
                    return;
                }

                // "SIS" is the default when no language preference has been saved.
                String idioma = preferences.getString("idioma", "SIS");

                ArrayList<LatLng> points = null;
                PolylineOptions lineOptions = null;

                // Obteniendo todas las rutas
                if (result.size() < 1) {

                    // A parsed but empty route list gets its own message, and nothing is drawn.
                    Toast.makeText(contexto, R.string.mensaje_ruta_sin_puntos, Toast.LENGTH_SHORT).show();
                    return;
                }

                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<>();
                    lineOptions = new PolylineOptions();

                    // Obteniendo cada sección de la ruta
                    List<HashMap<String, String>> path = result.get(i);
                    // Obteniendo todos los puntos y/o información de la ruta
                    for (int j = 0; j < path.size(); j++) {

                        HashMap<String, String> point = path.get(j);

                        // In each path from DirectionsJSONParser, entry 0 holds "distance", entry
                        // 1 holds "duration", and the rest hold "lat"/"lng" points. Each path
                        // overwrites distancia and duracion, so the last path's values are the
                        // ones shown.
                        if (j == 0) {        // Obteniendo la distancia de la ruta
                            distancia = point.get("distance");
                            continue;
                        } else if (j == 1) { // Obteniendo la duración de la ruta
                            duracion = point.get("duration");

                            // "ES" forces Spanish, and the default "SIS" follows the system
                            // language, matched by its display name. Replacing "hour" first
                            // already turns "hours" into "horas", so "2 hours 5 mins" becomes "2
                            // horas 5 mins". Minutes are left as returned.
                            if(idioma.equals("ES") || (idioma.equals("SIS") &&
                                    Locale.getDefault().getDisplayLanguage().equals("español"))) {
                                //Traduzco al español las unidades de tiempo de la duración
                                duracion = duracion.replace("hour", "hora");
                                duracion = duracion.replace("hours", "horas");
                                duracion = duracion.replace("day", "día");
                                duracion = duracion.replace("days", "días");
                            }

                            continue;
                        }

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng posicion = new LatLng(lat, lng);

                        points.add(posicion);
                    }

                    // Añadimos a lineOptions todos puntos de una sección
                    lineOptions.addAll(points);
                    //Establezco el grosor de las rutas en el mapa
                    lineOptions.width(10);

                    //Compruebo si la ruta es en coche
                    if (llamador.equals("driving") == true) {

                        lineOptions.color(Color.RED);       //Si es en coche establezco la ruta en rojo
                    } else {
                        lineOptions.color(Color.GREEN);     //Si es andando establezco la ruta en verde
                    }
                }

                // Only the lineOptions built in the last loop pass reaches addPolyline. The
                // distance is formatted once, here, just before drawing.
                distancia = formateaCadenaDistancia(distancia);

                // Dibujamos las ruta en el Mapa
                googleMap.addPolyline(lineOptions);
                Marker destino =  googleMap.addMarker(new MarkerOptions().position(new LatLng(latD,lonD))
                        .title(direccionDestino)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        .snippet(contexto.getString(R.string.texto_distancia_ruta) + " " + distancia + "\n" + contexto.getString(R.string.texto_duracion_ruta) + " " + duracion));

                destino.showInfoWindow();
            }else{
                //Si no se ha podido procesar el JSON con los puntos se notifica al usuario
                Toast.makeText(contexto, R.string.mensaje_error_calculo_ruta, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Formats the distance per the "unidades" preference. Metric keeps km or m with a comma as
         * the decimal mark; imperial converts to mi or yds. Any other value returns an empty
         * string.
         */
        private String formateaCadenaDistancia(String distancia){

            String resultado = "";
            boolean tenemosDecimal = false;
            String metrosOKm = "";

            //Obtenemos las preferencias del usuarios
            String unidades = preferences.getString("unidades", "METRICO");

            //Comprobamos si las unidades del usuario son Métricas
            if(unidades.equals("METRICO")) {

                // Google's distance text is assumed to end in "km" or "m". The second-to-last
                // character tells them apart, so distancia needs at least two characters. "12.3
                // km" ends in 'k','m', while "850 m" has a space there.
                if(distancia.charAt(distancia.length() - 2) == 'k') {

                    metrosOKm = " km";

                    // Drops the trailing " km" (3 characters): "12.3 km" becomes "12.3".
                    for (int i = 0; i < (distancia.length() - 3); i++) {
                        resultado += distancia.charAt(i);
                    }

                    // The first separator found decides the format. A ',' turns every comma into
                    // '.' and stops with no decimals, as in "1,234" to "1.234". A '.' turns every
                    // point into ',' and marks decimals, as in "12.3" to "12,3".
                    for (int i = 0; i < resultado.length(); i++) {

                        //Si los miles vienen indicados con coma los paso a punto
                        if(resultado.charAt(i) == ','){
                            resultado = resultado.replace(',','.');
                            break;
                        }

                        if (resultado.charAt(i) == '.') {

                            //Se usa coma para los decimales, por lo que cambio el punto por una coma
                            resultado = resultado.replace('.',',');

                            tenemosDecimal = true;

                            break;
                        }
                    }
                }else{
                    metrosOKm = " m";

                    // Drops the trailing " m" (2 characters): "850 m" becomes "850".
                    for (int i = 0; i < (distancia.length() - 2); i++) {
                        resultado += distancia.charAt(i);
                    }

                    // Unlike the km loop this one does not stop at the first separator, so every
                    // position is checked.
                    for (int i = 0; i < resultado.length(); i++) {

                        //Si los miles vienen indicados con coma los paso a punto
                        if(resultado.charAt(i) == ','){
                            resultado = resultado.replace(',','.');
                        }

                        if (resultado.charAt(i) == '.') {

                            //Se usa coma para los decimales, por lo que cambio el punto por una coma
                            resultado = resultado.replace('.',',');

                            tenemosDecimal = true;
                        }
                    }
                }

                // Without decimals the metric text is kept as is, e.g. "850 m".
                if (tenemosDecimal == true) {
                    resultado = formateaCadenaConDecimales(resultado);
                }
            }

            //Comprobamos si las unidades del usuario son imperiales
            if(unidades.equals("IMPERIAL")) {

                // The same suffix rule as the metric branch: "km" becomes miles, anything else
                // becomes yards.
                if(distancia.charAt(distancia.length() - 2) == 'k') {

                    metrosOKm = " mi";

                    for (int i = 0; i < (distancia.length() - 3); i++) {
                        resultado += distancia.charAt(i);
                    }

                    // Float.parseFloat does not accept thousands separators, so "1,234" must
                    // become "1234" before parsing.
                    resultado = resultado.replace(",", "");

                    // Kilometres are converted to metres, then to yards, then divided by 1760
                    // yards per mile. For example, "10 km" gives 10000 m, then about 10936.1 yd,
                    // then about 6.2137 mi.
                    distancia = String.valueOf(((transformaMetrosYardas(Float.parseFloat(resultado) * 1000)) / 1760));
                }else{
                    metrosOKm = " yds";

                    for (int i = 0; i < (distancia.length() - 2); i++) {
                        resultado += distancia.charAt(i);
                    }

                    distancia = String.valueOf(transformaMetrosYardas(Float.parseFloat(resultado)));
                }

                // String.valueOf(float) on a finite value prints a '.', as in "929.5685". So the
                // imperial path normally goes through formateaCadenaConDecimales.
                for (int i = 0; i < distancia.length(); i++) {
                    if (distancia.charAt(i) == '.') {

                        tenemosDecimal = true;
                    }
                }

                if (tenemosDecimal == true) {
                    resultado = formateaCadenaConDecimales(distancia);
                }
            }
            return resultado + metrosOKm;
        }

        /**
         * Copies everything up to the decimal separator plus at most two following digits,
         * truncating without rounding. For example, "929.5685" becomes "929.56" and "12,3" stays
         * "12,3". The separator must be present, or charAt runs past the end. Imperial looks for
         * '.', metric for ','.
         */
        private String formateaCadenaConDecimales(String distancia){

            String resultado = "";
            String unidades = preferences.getString("unidades", "METRICO");
            int i = 0;

            if(unidades.equals("IMPERIAL")) {

                while (distancia.charAt(i) != '.') {
                    resultado += distancia.charAt(i);
                    i++;
                }

                resultado += distancia.charAt(i);
                i++;

                if (i < distancia.length()) {
                    resultado += distancia.charAt(i);
                }

                i++;

                if (i < distancia.length()) {
                    resultado += distancia.charAt(i);
                }

            }else if(unidades.equals("METRICO")){

                while(distancia.charAt(i)  != ','){
                    resultado += distancia.charAt(i);
                    i++;
                }

                resultado += distancia.charAt(i);
                i++;

                if (i < distancia.length()) {
                    resultado += distancia.charAt(i);
                }

                i++;

                if (i < distancia.length()) {
                    resultado += distancia.charAt(i);
                }

            }
            return resultado;
        }

        /**
         * Función que transforma una distacia de metros a yardas
         *
         * @param metros Distancia en metros
         * @return yardas
         */
        private float transformaMetrosYardas(float metros){

            // One metre is 1.09361 yards, so 850 m gives about 929.57 yd.
            float yardas = 1.09361F * metros;

            return yardas;
        }
    }
}
