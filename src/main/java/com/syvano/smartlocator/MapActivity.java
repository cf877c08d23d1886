/*
 * Shows a Google map of the device's position and the user's saved places. A tap on the map can
 * drop a temporary address marker, open a form to save the tapped place, measure a straight-line
 * distance between two taps, or start a walking or driving route. onCreate picks the layout with
 * or without ads and asks for the map asynchronously, so the map-dependent setup runs later in
 * onMapReady: it wires the buttons, starts location updates, loads the saved places as markers and
 * positions the camera. Each location update refreshes a legend of coordinates, accuracy,
 * altitude, speed and address, and moves the camera while following is on. The mode toggles decide
 * what a tap does, and their click handlers uncheck one another; aTap, loc1 and markerA carry the
 * first tap of a two-tap action over to the second.
 */
package com.syvano.smartlocator;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Map screen that is also its own LocationListener for position updates, its own map tap listener,
 * and the receiver of the GoogleMap instance through OnMapReadyCallback.
 */
public class MapActivity extends AppCompatActivity
        implements LocationListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {

    /**
     * Stays null until onMapReady stores the map delivered by getMapAsync.
     */
    private GoogleMap googleMap = null;
    /**
     * Assigned only in the ad layout branch of onCreate, so every use of it here is guarded by
     * MainActivity.isPro being false.
     */
    private AdView mAdView;
    /**
     * init sets this true and mostrarPosicionActual clears it after the first camera move, so zoom
     * level 18 is applied once per activity instance and the user's own zoom is kept after that.
     */
    public boolean zoomInicial;
    /**
     * Last coordinates read from a Ubicacion when the camera is placed; when both are 0 the code
     * treats it as having no usable position.
     */
    private double lat;
    private double lon;
    /**
     * Provider name taken from the "proveedor" intent extra; used both for requesting location
     * updates and for building Ubicacion objects.
     */
    private String locationProvider;
    private ToggleButton btnMuestraOcultaLeyenda;
        private ToggleButton btnSatelite;
        private ToggleButton btnAddMarker;
        private ToggleButton btnSeguirPorMapa;
        private ImageButton btnCompartir;
        private ImageButton btnAddSitioMap;
        private ToggleButton btnCalcularDistancia;
        private ToggleButton btnRuta;
        private ImageButton btnBuscarMapa;
        private ImageButton btnLimpiarMapa;
    private ImageView ivRectanguloLeyenda;
        private TextView tvLatitud;
        private TextView tvValorLatitud;
        private TextView tvLongitud;
        private TextView tvValorLongitud;
        private TextView tvPrecision;
        private TextView tvValorPrecision;
        private TextView tvAltitud;
        private TextView tvValorAltitud;
        private TextView tvVelocidad;
        private TextView tvValorVelocidad;
        private TextView tvValorDireccion;
        private View separador;
    /**
     * Markers of the saved places added by addMarkers; centraMapaUbicacionYSitios fits the camera
     * around all of them.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * True after the first tap of a two-tap action (distance, or route between two points) has set
     * markerA and loc1; false when the next tap counts as a first point again. The distance and
     * route modes share this flag.
     */
    private boolean aTap = false;
    /**
     * Route type picked in the route dialog: false routes from the current position to each tapped
     * point, true takes two taps as origin and destination.
     */
    private boolean entre2ptos;
    /**
     * These preference values are read only once, in init, from the default SharedPreferences, so
     * changes made on another screen take effect only when this activity is created again.
     */
    private String preferenciaUnidades;
    /**
     * Whether this activity is registered with locationManager right now; initializeMap, onResume
     * and onPause check it so updates are requested once and removed once.
     */
    private boolean recibiendoLocalizacion = false;
    private boolean preferenciaPantallaMapa;
    private boolean preferenciaDireccion;
    private String preferenciaOrden;
    private String preferenciaCentradoMapa;
    private boolean preferenciaMostrarDialogoAyudaMapa;
    /**
     * Helper whose setProvider is called again before routes and sharing and when a provider is
     * switched on or off, so getProvider reflects the current choice.
     */
    private LocationProvider proveedorLoc;
    private LocationManager locationManager;
    /**
     * Reused Location objects that only carry the latitude and longitude of the two distance
     * points, so Location.distanceTo can measure between them.
     */
    private Location loc1;
    private Location loc2;
    /**
     * The single orange marker dropped by a plain tap; existeMarkerC records whether it is on the
     * map so the next plain tap can remove it first.
     */
    private Marker markerC;
    private boolean existeMarkerC;
    /**
     * First point of a distance measurement or a two-point route; it is a field because the route
     * dialog callbacks read its position after the second tap.
     */
    private Marker markerA;

    /**
     * Static, so its value is shared by every instance of this activity; init sets it true, and
     * the follow, add marker, distance and route handlers keep it in step with the follow toggle.
     */
    public static boolean  seguirPorMapa;



    // Android methods
    //....................................................................................................................
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // The free layout contains an AdView that is given a fresh ad request; the pro layout
            // has no AdView, which is why mAdView is never assigned in that case.
            if (!MainActivity.isPro){
                setContentView(R.layout.activity_map);
                mAdView = (AdView) findViewById(R.id.adViewMapActivity);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }else{
                setContentView(R.layout.activity_map_pro);
            }
            // The key is written as true only when it is absent, so a user's earlier choice to
            // hide the help dialog survives later launches.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if(!prefs.contains("mostrardialogoayudamapa")){
                //Si no existe la entrada en el archivo de preferencias se establece su valor inicial
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mostrardialogoayudamapa", true);
                editor.commit();
            }
            // init finds the views and reads the preferences; everything that needs the map waits
            // for onMapReady.
            init();
        }
    //....................................................................................................................



    // onCreate() methods
    //....................................................................................................................
    private void init(){
        // Looks up the views, resets the per-instance state and reads the preferences, then
        // requests the map; onMapReady continues the setup once the map exists.
        getSupportActionBar().setHomeButtonEnabled(true);
        proveedorLoc = new LocationProvider(this);
        btnMuestraOcultaLeyenda = (ToggleButton) findViewById(R.id.BtnMuestraOcultaLeyenda);
        // The legend starts visible, so actualizaLeyenda fills it from the very first update.
        btnMuestraOcultaLeyenda.setChecked(true);
        btnSatelite = (ToggleButton)findViewById(R.id.BtnSatelite);
        btnAddMarker = (ToggleButton)findViewById(R.id.BtnAddMarker);
        btnSeguirPorMapa = (ToggleButton)findViewById(R.id.BtnSeguirPorMapa);
        btnCompartir = (ImageButton)findViewById(R.id.BtnCompartir);
        btnAddSitioMap = (ImageButton)findViewById(R.id.BtnAddSitioMap);
        btnCalcularDistancia = (ToggleButton)findViewById(R.id.BtnCalcularDistancia);
        btnRuta = (ToggleButton) findViewById(R.id.BtnDibujarRuta);
        btnBuscarMapa = (ImageButton) findViewById(R.id.BtnBuscarMapa);
        btnLimpiarMapa = (ImageButton) findViewById(R.id.BtnLimpiarMapa);
        tvLatitud = (TextView) findViewById(R.id.textViewLatitudMapa);
        tvValorLatitud = (TextView) findViewById(R.id.textViewValorLatitudMapa);
        tvLongitud = (TextView) findViewById(R.id.textViewLongitudMapa);
        tvValorLongitud = (TextView) findViewById(R.id.textViewValorLongitudMapa);
        tvPrecision = (TextView) findViewById(R.id.textViewPrecisionMapa);
        tvValorPrecision = (TextView) findViewById(R.id.textViewValorPrecisionMapa);
        tvAltitud = (TextView) findViewById(R.id.textViewAltitudMapa);
        tvValorAltitud = (TextView) findViewById(R.id.textViewValorAltitudMapa);
        tvVelocidad = (TextView) findViewById(R.id.textViewVelocidadMapa);
        tvValorVelocidad = (TextView) findViewById(R.id.textViewValorVelocidadMapa);
        tvValorDireccion = (TextView) findViewById(R.id.textViewDireccionMapa);
        separador = findViewById(R.id.separador);
        ivRectanguloLeyenda = (ImageView) findViewById(R.id.imageViewRectanguloLeyenda);
        // The provider strings only label these objects; only the coordinates written into them
        // later are used.
        loc1 = new Location("loc1");
        loc2 = new Location("loc2");
        zoomInicial=true;
        existeMarkerC = false;
        // Following is turned on every time the screen is created, whatever value the static held
        // before.
        seguirPorMapa=true;
        entre2ptos=false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferenciaUnidades = prefs.getString("unidades","METRICO");
        preferenciaPantallaMapa = prefs.getBoolean("apagado_pantalla_mapa",true);
        preferenciaDireccion = prefs.getBoolean("direccion_mapa",true);
        preferenciaOrden = prefs.getString("orden", "CRONO1");
        preferenciaCentradoMapa = prefs.getString("centradomapa", "UBICACION");
        preferenciaMostrarDialogoAyudaMapa = prefs.getBoolean("mostrardialogoayudamapa", true);
        // getMapAsync returns at once; onMapReady is called later with the ready map.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Shown before the map is ready; the dialog's negative button switches it off for later
        // visits.
        if(preferenciaMostrarDialogoAyudaMapa)mostrarDialogoAyudaMapa();
    }

    /**
     * Runs from onMapReady. Order matters here: the info window adapter and the button listeners
     * need googleMap, location updates are requested unless onResume has already done it, and
     * addMarkers must fill markerList before the size check that decides how the camera is placed.
     */
    private void initializeMap(){
        // setMyLocationEnabled requires the fine location permission, so it is called only when
        // that permission is granted; otherwise a toast is shown and the map works without the
        // my-location layer.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }else{
            Toast.makeText(this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
        }
        personalizarSnippets();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The provider comes from the launching intent's "proveedor" extra; onResume reads the
        // same extra.
        Bundle extra = getIntent().getExtras();
        locationProvider = extra.getString("proveedor");
        // When this preference is false, FLAG_KEEP_SCREEN_ON keeps the display on while this
        // window is shown.
        if(!preferenciaPantallaMapa)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onResume may already have registered for updates before the map was ready; the flag
        // prevents a second registration.
        if(!recibiendoLocalizacion) {
            initializeLocationManager();
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                // Updates come at most once every 1000 ms and only after a move of at least 1
                // metre, and they are delivered to onLocationChanged.
                locationManager.requestLocationUpdates(locationProvider, 1000, 1, this);
                recibiendoLocalizacion = true;
            }else{
                Toast.makeText(this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
            }
        }
        eventosOnclickBotones();
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        // The saved place markers must be in markerList before the check below reads its size.
        addMarkers();
        // The camera fits the saved places plus the current position only when at least one place
        // exists and the centring preference is "SITIOS"; in every other case it zooms on the
        // current position.
        if(markerList.size() > 0 && preferenciaCentradoMapa.equals("SITIOS") ) {
            centraMapaUbicacionYSitios();
        }else{
            // The Ubicacion is built for the same provider; its values also fill the legend right
            // away, before the first location update arrives.
            Ubicacion ubicacion = new Ubicacion(this, locationProvider);
            lat = ubicacion.getLatitud();
            lon = ubicacion.getLongitud();
            actualizaLeyenda(ubicacion);
            // 0,0 on both axes counts as no position, so the camera stays where it is; otherwise
            // it animates to zoom level 18 at that point.
            if (lat != 0 || lon != 0) {
                CameraUpdate updatePosicion = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 18);
                googleMap.animateCamera(updatePosicion);
            }
        }
    }
    //....................................................................................................................


    // onCreate complementary methods
    //....................................................................................................................
    private void initializeLocationManager(){
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    }
    private void personalizarSnippets(){//Para maneter la imagen asociada al marker pero mostrar el titulo y snippet en dos lineas

        // getInfoWindow returns null, so the default window frame is kept and only its contents
        // are replaced. The contents are a vertical layout with a bold, centred, black title above
        // a grey snippet, so a line break in a snippet shows as a second line.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                LinearLayout info = new LinearLayout(MapActivity.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView tvTitle = new TextView(MapActivity.this);
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setText(marker.getTitle());

                TextView tvSnippet = new TextView(MapActivity.this);
                tvSnippet.setTextColor(Color.GRAY);
                tvSnippet.setText(marker.getSnippet());

                info.addView(tvTitle);
                info.addView(tvSnippet);

                return info;
            }
        });
    }
    //....................................................................................................................



    //MAPS methods
    //....................................................................................................................
    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before the null check; setup runs only for a non-null map.
        googleMap = map;
        if(googleMap!=null) {
            // The click listener is registered before initializeMap, so any tap from now on
            // reaches onMapClick.
            googleMap.setOnMapClickListener(this);
            initializeMap();
        }
    }
    /**
     * Chooses what a tap does from the checked toggles. With none checked it drops an address
     * marker; otherwise each checked mode's block runs in turn: add place, distance, then route.
     * The toggles' click handlers uncheck one another, so normally only one of these blocks runs.
     */
    @Override
    public void onMapClick(LatLng point) {
        if(!btnAddMarker.isChecked() && !btnCalcularDistancia.isChecked() && !btnRuta.isChecked()){
            // Only one plain-tap marker exists at a time; the previous one is removed before the
            // new one is added.
            if(existeMarkerC) {
                markerC.remove();
                existeMarkerC = false;
            }
            LatLng pos = new LatLng(point.latitude, point.longitude);
            // The title is the reverse-geocoded address, or a single space when there is none. The
            // snippet gives both coordinates to 8 decimals in the default locale, so the decimal
            // separator can be a comma.
            markerC = googleMap.addMarker(new MarkerOptions().position(pos)
                    .title(obtenerDireccion(point.latitude, point.longitude))
                    .snippet(getResources().getString(R.string.texto_latitud) + " " + String.format("%.8f", point.latitude) + "\n" + getResources().getString(R.string.texto_longitud) + " " + String.format("%.8f",  point.longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            // The info window opens at once, so the address shows without a second tap on the
            // marker.
            markerC.showInfoWindow();
            existeMarkerC=true;
            btnLimpiarMapa.setVisibility(View.VISIBLE);
        }else {
            if (btnAddMarker.isChecked()) {
                // A tap exactly at 0,0 is refused with a toast, matching the rule elsewhere that
                // treats 0,0 as no position. The add marker toggle stays checked, so every further
                // tap opens the form again.
                if (point.latitude == 0 && point.longitude == 0) {
                    Toast.makeText(MapActivity.this, R.string.mensaje_fallo_coordenadas, Toast.LENGTH_LONG).show();
                } else {
                    // AddSitioTapActivity gets the tapped point as the double extras "latitud" and
                    // "longitud".
                    Intent intent = new Intent();
                    intent.putExtra("latitud", point.latitude);
                    intent.putExtra("longitud", point.longitude);
                    intent.setClass(MapActivity.this, AddSitioTapActivity.class);
                    startActivity(intent);
                }
            }
            if (btnCalcularDistancia.isChecked()) {
                // First tap: places the azure A marker and keeps its position in loc1 until the
                // second tap.
                if (!aTap) {
                    markerA = googleMap.addMarker(new MarkerOptions().position(new LatLng(point.latitude, point.longitude))
                            .title("A: " + obtenerDireccion(point.latitude, point.longitude))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                    markerA.showInfoWindow();
                    // loc1 takes the marker's stored position, which is the tapped point.
                    loc1.setLatitude(markerA.getPosition().latitude);
                    loc1.setLongitude(markerA.getPosition().longitude);
                    aTap = true;
                    btnLimpiarMapa.setVisibility(View.VISIBLE);
                } else {
                    // Second tap: places the green B marker and measures from A to B.
                    Marker markerB = googleMap.addMarker(new MarkerOptions().position(new LatLng(point.latitude, point.longitude))
                            .title("B: " + obtenerDireccion(point.latitude, point.longitude))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                    loc2.setLatitude(markerB.getPosition().latitude);
                    loc2.setLongitude(markerB.getPosition().longitude);
                    // distanceTo returns the distance in metres as a float.
                    float distancia = loc1.distanceTo(loc2);
                    String unidad;
                    // Metric: 1000 m and more is shown in kilometres. For example, 1534.2 m
                    // becomes 1.5342 and shows as "1.53 Km", while 850 m shows as "850.00 m". The
                    // text has two decimals in the default locale.
                    if (preferenciaUnidades.equals("METRICO")) {
                        if (distancia >= 1000) {
                            distancia = distancia / 1000;
                            unidad = " Km";
                        } else {
                            unidad = " m";
                        }
                        markerB.setSnippet(getString(R.string.texto_distancia_ab) + " " + String.format("%.2f", distancia) + unidad);
                    } else {
                        // Imperial: metres are first converted to yards, and 1760 yd or more is
                        // shown in miles. For example, 2000 m gives 2187.22 yd and shows as "1.24
                        // mi", while 500 m shows as "546.81 yds".
                        distancia = pasa_m_yd_float(distancia);
                        if (distancia >= 1760) {
                            distancia = distancia / 1760;
                            unidad = " mi";
                        } else {
                            unidad = " yds";
                        }
                        markerB.setSnippet(getString(R.string.texto_distancia_ab) + " " + String.format("%.2f", distancia) + unidad);
                    }
                    markerB.showInfoWindow();
                    // The two-tap state is reset and the toggle unchecked, so each new measurement
                    // needs the button again; markers A and B and the line stay on the map until
                    // the clear button is pressed.
                    aTap = false;
                    // The line joins the two stored points; addLines draws it geodesic.
                    addLines(new LatLng(loc1.getLatitude(), loc1.getLongitude()), new LatLng(loc2.getLatitude(), loc2.getLongitude()));
                    btnCalcularDistancia.setChecked(false);
                    btnLimpiarMapa.setVisibility(View.VISIBLE);
                }
            }
            // Route mode; entre2ptos, set by the route type dialog, decides between routing from
            // the current position and routing between two taps.
            if (btnRuta.isChecked()) {
                // From the current position: each tap opens a dialog whose positive button means
                // walking and negative button means driving, with the tapped point as the
                // destination.
                if (!entre2ptos) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titulo_dialogo_ruta);
                    builder.setIcon(getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_ruta);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.andando_dialogo_ruta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The connection is checked when the button is pressed, not when the
                            // dialog opened; without a connection a second dialog offers the
                            // general settings screen instead of routing.
                            if (CompruebaInternet.comprobar(MapActivity.this)) {
                                rutaAndando(point.latitude, point.longitude);
                            } else {
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(MapActivity.this);
                                builder2.setTitle(R.string.titulo_dialogo_sin_internet);
                                builder2.setIcon(getApplicationContext().getApplicationInfo().icon);
                                builder2.setMessage(R.string.mensaje_dialogo_sin_internet);
                                builder2.setCancelable(false);
                                builder2.setPositiveButton(R.string.ajustes_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        abrirAjustes();
                                    }
                                });
                                builder2.setNegativeButton(R.string.cancelar_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                // Dialogs are shown only while the activity is not finishing,
                                // because a dialog on a finishing window can fail to show; a toast
                                // reports the failed action instead.
                                if (!isFinishing()) {
                                    builder2.show();
                                } else {
                                    Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Whatever the connection result, the route toggle is unchecked after
                            // a choice, so another route needs the toggle pressed again.
                            btnRuta.setChecked(false);
                        }
                    });
                    // Driving follows the same flow as walking, calling rutaConduciendo.
                    builder.setNegativeButton(R.string.conduciendo_dialogo_ruta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (CompruebaInternet.comprobar(MapActivity.this)) {
                                rutaConduciendo(point.latitude, point.longitude);
                            } else {
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(MapActivity.this);
                                builder2.setTitle(R.string.titulo_dialogo_sin_internet);
                                builder2.setIcon(getApplicationContext().getApplicationInfo().icon);
                                builder2.setMessage(R.string.mensaje_dialogo_sin_internet);
                                builder2.setCancelable(false);
                                builder2.setPositiveButton(R.string.ajustes_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        abrirAjustes();
                                    }
                                });
                                builder2.setNegativeButton(R.string.cancelar_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                if (!isFinishing()) {
                                    builder2.show();
                                } else {
                                    Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                                }
                            }
                            btnRuta.setChecked(false);
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Between two points: the first tap sets A exactly as the distance mode does,
                    // using the same aTap, loc1 and markerA.
                    if (!aTap) {
                        markerA = googleMap.addMarker(new MarkerOptions().position(new LatLng(point.latitude, point.longitude))
                                .title("A: " + obtenerDireccion(point.latitude, point.longitude))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                        markerA.showInfoWindow();
                        loc1.setLatitude(markerA.getPosition().latitude);
                        loc1.setLongitude(markerA.getPosition().longitude);
                        aTap = true;
                        btnLimpiarMapa.setVisibility(View.VISIBLE);
                    } else {
                        // Second tap: the two-tap state is reset and the distance toggle unchecked
                        // before the route type is asked for; the tapped point itself gets no
                        // marker.
                        aTap = false;
                        btnCalcularDistancia.setChecked(false);
                        btnLimpiarMapa.setVisibility(View.VISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.titulo_dialogo_ruta);
                        builder.setIcon(getApplicationInfo().icon);
                        builder.setMessage(R.string.mensaje_dialogo_ruta);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.andando_dialogo_ruta, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CompruebaInternet.comprobar(MapActivity.this)) {
                                    // rutaAndando takes origin then destination, with markerA as
                                    // origin and the second tap as destination.
                                    rutaAndando(markerA.getPosition().latitude, markerA.getPosition().longitude,
                                            point.latitude, point.longitude);
                                } else {
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(MapActivity.this);
                                    builder2.setTitle(R.string.titulo_dialogo_sin_internet);
                                    builder2.setIcon(getApplicationContext().getApplicationInfo().icon);
                                    builder2.setMessage(R.string.mensaje_dialogo_sin_internet);
                                    builder2.setCancelable(false);
                                    builder2.setPositiveButton(R.string.ajustes_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            abrirAjustes();
                                        }
                                    });
                                    builder2.setNegativeButton(R.string.cancelar_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    if (!isFinishing()) {
                                        builder2.show();
                                    } else {
                                        Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                                    }
                                    // Without a connection markerA is taken off the map; when a
                                    // route is requested it stays.
                                    markerA.remove();
                                }
                                btnRuta.setChecked(false);
                            }
                        });
                        builder.setNegativeButton(R.string.conduciendo_dialogo_ruta, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CompruebaInternet.comprobar(MapActivity.this)) {
                                    // Same two-point flow as walking, with rutaConduciendo.
                                    rutaConduciendo(markerA.getPosition().latitude, markerA.getPosition().longitude,
                                            point.latitude, point.longitude);
                                } else {
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(MapActivity.this);
                                    builder2.setTitle(R.string.titulo_dialogo_sin_internet);
                                    builder2.setIcon(getApplicationContext().getApplicationInfo().icon);
                                    builder2.setMessage(R.string.mensaje_dialogo_sin_internet);
                                    builder2.setCancelable(false);
                                    builder2.setPositiveButton(R.string.ajustes_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            abrirAjustes();
                                        }
                                    });
                                    builder2.setNegativeButton(R.string.cancelar_dialogo_sin_internet, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    if (!isFinishing()) {
                                        builder2.show();
                                    } else {
                                        Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                                    }
                                    markerA.remove();
                                }
                                btnRuta.setChecked(false);
                            }
                        });
                        if (!isFinishing()) {
                            builder.show();
                        } else {
                            Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the device's main Settings screen; the no-connection dialogs use it.
     */
    private void abrirAjustes(){
        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }

    /**
     * Draws a 10 px blue segment; geodesic(true) makes it follow the shortest path over the
     * Earth's surface, so long lines appear curved on the flat map.
     */
    private void addLines(LatLng l1, LatLng l2) {
        PolylineOptions options = new PolylineOptions().add(l1, l2).width(10).color(Color.BLUE).geodesic(true);
        googleMap.addPolyline(options);
    }
    //....................................................................................................................



    // Activity lifecycle methods
    //....................................................................................................................
    @Override
    protected void onResume(){
        super.onResume();
        // Ads are resumed only in the free version, the only one where mAdView exists.
        if(!MainActivity.isPro)mAdView.resume();
        // Registers for updates after onPause removed them, and also on the first resume, which
        // may come before onMapReady; that is why the provider extra is read here too.
        if(!recibiendoLocalizacion) {
            Bundle extra = getIntent().getExtras();
            locationProvider = extra.getString("proveedor");
            initializeLocationManager();
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(locationProvider, 1000, 1, this);
                    recibiendoLocalizacion = true;
                }
            }else{
                Toast.makeText(this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops location updates while the screen is in the background.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if(!MainActivity.isPro)mAdView.pause();
        // The flag is cleared only after removeUpdates has run, so onResume knows it must register
        // again.
        if(recibiendoLocalizacion) {
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                    recibiendoLocalizacion = false;
                }
            }else{
                Toast.makeText(this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Ad cleanup, again only where an AdView exists.
        if(!MainActivity.isPro)mAdView.destroy();
    }
    //....................................................................................................................



    //LISTENERS methods
    //....................................................................................................................
    @Override
    public void onLocationChanged(Location location){
        // The camera follows only while the follow toggle is checked; the legend is refreshed on
        // every update either way.
        if(btnSeguirPorMapa.isChecked()){
            mostrarPosicionActual(location);
        }
        actualizaLeyenda(location);
    }
    /**
     * Only proveedorLoc's choice is refreshed here; the updates already registered with
     * locationManager keep the provider named when they were requested.
     */
    @Override
    public void onProviderDisabled(String provider){
        proveedorLoc.setProvider(this);
    }

    @Override
    public void onProviderEnabled(String provider){
        proveedorLoc.setProvider(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    //....................................................................................................................





    //Add marker methods
    //....................................................................................................................
    private void addMarkers() {
        // Reads the saved places from the "BDSitios" database, passing an empty string and the
        // order preference, adds a default marker for each place and records it in markerList.
        BD_Sitios bd_sitios = new BD_Sitios(getApplicationContext(), "BDSitios", null,1);
        List<Sitio> lista = bd_sitios.obtenerListaSitios("", preferenciaOrden);
        for(Sitio sitio:lista){
            Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(sitio.getLatitud(),sitio.getLongitud())).title(sitio.getNombre()));
            // The snippet is the description and the address on two lines, or only the address
            // when the description is empty; the custom info window shows both lines.
            if(!sitio.getDescripcion().equals(""))
                marker.setSnippet(sitio.getDescripcion()+"\n"+sitio.getDireccion());
            else
                marker.setSnippet(sitio.getDireccion());
            markerList.add(marker);
        }
    }

    private void centraMapaUbicacionYSitios() {//Centrar el mapa de todos los markers de los sitios predefinidos
        // newLatLngBounds with padding needs the map's size to be known, so the camera move waits
        // for the map loaded callback.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
            public void onMapLoaded() {
                // The bounds cover every saved marker and the current position, with 30 px
                // padding. When the position is 0,0 the camera does not move and the legend is not
                // filled here.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markerList) {
                    builder.include(marker.getPosition());
                }
                Ubicacion ubicacion = new Ubicacion(MapActivity.this, locationProvider);
                lat = ubicacion.getLatitud();
                lon = ubicacion.getLongitud();
                if (lat != 0 || lon != 0) {
                    builder.include(new LatLng(lat, lon));
                    LatLngBounds bounds = builder.build();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                    actualizaLeyenda(ubicacion);
                }
            }
        });
    }

    /**
     * Called from the share confirmation dialog. The provider is chosen again; if its source is
     * on, a GetProviderSignal with the "compartir" mode and zero coordinates is started, and if it
     * is off, a dialog offers the location settings.
     */
    private void compartirUbicacion() {
        boolean gps_enabled;
        boolean red_enabled;
        proveedorLoc.setProvider(this);
        String proveedor = proveedorLoc.getProvider();
        switch (proveedor){
            // GPS: the state is read again after the dialog code, and the task starts only when it
            // reads enabled; show() returns at once, so switching GPS on in settings does not
            // restart sharing.
            case LocationManager.GPS_PROVIDER:
                gps_enabled=proveedorLoc.getGPSState();
                if(!gps_enabled){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titulo_dialogo_gps_desactivado);
                    builder.setIcon(getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_gps_desactivado);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            aceptar();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            dialog.cancel();
                        }
                    });
                    if(!isFinishing()) {
                        builder.show();
                    }else {
                        Toast.makeText( this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG ).show();
                    }
                }
                if(proveedorLoc.getGPSState()){
                    ProgressDialog progress = new ProgressDialog(this);
                    new GetProviderSignal(progress, this, proveedorLoc.getProvider(),"compartir","",this,false,0,0,0,0).execute();
                    break;
                }
                break;
            // Network provider: the same flow as GPS, using the network state and its own dialog
            // texts.
            case LocationManager.NETWORK_PROVIDER:
                red_enabled=proveedorLoc.getRedState();
                if(!red_enabled){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titulo_dialogo_red);
                    builder.setIcon(getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_red);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            aceptar();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            dialog.cancel();
                        }
                    });
                    if(!isFinishing()) {
                        builder.show();
                    }else {
                        Toast.makeText( this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG ).show();
                    }
                }
                if(proveedorLoc.getRedState()){
                    ProgressDialog progress = new ProgressDialog(this);
                    new GetProviderSignal(progress, this, proveedorLoc.getProvider(),"compartir","",this,false,0,0,0,0).execute();
                    break;
                }
                break;
            // Any other provider value: the dialog shown depends on the stored provider
            // preference, "GPS", "RED" or "AUTO". With any other value no dialog is shown, and
            // this branch never starts the sharing task.
            default:
                if (proveedorLoc.getPreferencesProvider().equals("GPS")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titulo_dialogo_gps_desactivado);
                    builder.setIcon(getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_gps_desactivado);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            aceptar();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_gps_desactivado, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        Toast.makeText(this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                    }
                }
                if (proveedorLoc.getPreferencesProvider().equals("RED")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titulo_dialogo_red);
                    builder.setIcon(getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_red);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar_dialogo_red, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            aceptar();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_red, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        Toast.makeText(this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                    }
                }
                if (proveedorLoc.getPreferencesProvider().equals("AUTO")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titulo_dialogo_ubicacion);
                    builder.setIcon(getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_ubicacion);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar_dialogo_ubicacion, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            aceptar();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_ubicacion, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        Toast.makeText(this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Opens the location source settings so the user can switch GPS or network location on.
     */
    private void aceptar(){
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Opens AddSitioActivity without extras, unlike a tap in add marker mode, which passes
     * coordinates.
     */
    private void addSitioMap(){
        Intent intent = new Intent();
        intent.setClass(this, AddSitioActivity.class);
        startActivity(intent);
    }

    /**
     * Route from the current position: only the destination is given and the two origin slots are
     * passed as 0. The clear button is shown so the map can be reset afterwards.
     */
    private void rutaAndando(double latitudDest, double longitudDest){
        proveedorLoc.setProvider(this);
        String provider = proveedorLoc.getProvider();
        ProgressDialog progress = new ProgressDialog(this);
        new GetProviderSignal(progress, this,provider,"walking","",this,false,latitudDest,longitudDest,0,0).execute();
        btnLimpiarMapa.setVisibility(View.VISIBLE);
    }
        /**
         * Two-point version: the arguments arrive as origin then destination, but
         * GetProviderSignal receives the destination first and the origin last.
         */
        private void rutaAndando(double latitudOrig, double longitudOrig, double latitudDest, double longitudDest){
            proveedorLoc.setProvider(this);
            String provider = proveedorLoc.getProvider();
            ProgressDialog progress = new ProgressDialog(this);
            new GetProviderSignal(progress, this,provider,"walking","",this,false,latitudDest,longitudDest,latitudOrig,longitudOrig).execute();
            btnLimpiarMapa.setVisibility(View.VISIBLE);
        }

    /**
     * Same as the walking route from the current position, with the "driving" mode string.
     */
    private void rutaConduciendo(double latitudDest, double longitudDest){
        proveedorLoc.setProvider(this);
        String provider = proveedorLoc.getProvider();
        ProgressDialog progress = new ProgressDialog(this);
        new GetProviderSignal(progress, this,provider,"driving","",this,false,latitudDest,longitudDest,0,0).execute();
        btnLimpiarMapa.setVisibility(View.VISIBLE);
    }
        /**
         * Two-point driving route; the same argument order as the walking version, with
         * destination before origin.
         */
        private void rutaConduciendo(double latitudOrig, double longitudOrig,double latitudDest, double longitudDest){
            proveedorLoc.setProvider(this);
            String provider = proveedorLoc.getProvider();
            ProgressDialog progress = new ProgressDialog(this);
            new GetProviderSignal(progress, this,provider,"driving","",this,false,latitudDest,longitudDest,latitudOrig,longitudOrig).execute();
            btnLimpiarMapa.setVisibility(View.VISIBLE);
        }

    /**
     * Returns the first reverse-geocoded address line, followed by ", " and the locality when one
     * is known. A single space is returned when there is no connection, when both coordinates are
     * 0, when the lookup throws IOException or when it finds nothing, so callers can always use
     * the result as text.
     */
    private String obtenerDireccion(double latitud, double longitud) {
        if (CompruebaInternet.comprobar(this)) {
            Address address = null;
            String direccion;
            // 0,0 skips the lookup and ends in the single-space result.
            if (latitud != 0 || longitud != 0) {
                try {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    // getFromLocation is a synchronous lookup on the calling thread and asks for
                    // at most one result.
                    List<Address> list = geocoder.getFromLocation(latitud, longitud, 1);
                    if (list != null && !list.isEmpty()) {
                        address = list.get(0);
                    }
                } catch (IOException e) {
                    return " ";
                }
            }
            if (address != null) {
                // For example, a first line "Main St 5" with locality "Springfield" gives "Main St
                // 5, Springfield"; without a locality only "Main St 5" is returned.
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
            return " ";
        }
    }

    /**
     * Moves the camera to the update's position without animation; on the first call it also zooms
     * to 18, and after that the zoom is left to the user.
     */
    private void mostrarPosicionActual(Location location){
        CameraUpdate updatePosicion = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        googleMap.moveCamera(updatePosicion);
        if(zoomInicial) {
            zoomInicial=false;
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);
            googleMap.moveCamera(zoom);
        }
    }

    /**
     * Converts metres to yards as a float for distances; for example 1000 m gives 1093.61 yd.
     */
    private float pasa_m_yd_float(float metros){
        return metros * 1.09361F;
    }

    /**
     * Fills the legend from a Ubicacion snapshot. It does nothing while the legend is hidden, so
     * the values go stale until the toggle is checked again, which refreshes them.
     */
    private void actualizaLeyenda(Ubicacion ubicacion){
        if(btnMuestraOcultaLeyenda.isChecked()) {
            double latitud = ubicacion.getLatitud();
            double longitud = ubicacion.getLongitud();
            tvValorLatitud.setText(String.format("%.8f", latitud));
            tvValorLongitud.setText(String.format("%.8f", longitud));
            // The address is geocoded on each refresh only when the address preference is on;
            // otherwise the address view keeps its old text.
            if (preferenciaDireccion) tvValorDireccion.setText(obtenerDireccion(ubicacion.getLatitud(), ubicacion.getLongitud()));
            String t;
            // Metric: accuracy is rounded by %.0f (12.6 gives "13 m"), altitude is already a whole
            // number, and speed is cut down to whole km/h.
            if (preferenciaUnidades.equals("METRICO")) {
                t = String.format("%.0f", ubicacion.getPrecision()) + " m";
                tvValorPrecision.setText(t);
                tvValorAltitud.setText(ubicacion.getAltitud() + " m");
                t = pasa_ms_kmh(ubicacion.getVelocidad()) + " km/h";
                tvValorVelocidad.setText(t);
            } else {
                // Imperial: each value is truncated. For example, accuracy 12.4 m gives 13 yd
                // (from 13.56), altitude 100 m gives 328 ft, and speed 10 m/s gives 36 km/h and
                // then 22 mph.
                float precisionM = ubicacion.getPrecision();
                float velocidadM = ubicacion.getVelocidad();
                int altitudM = ubicacion.getAltitud();
                int precisionYd = pasa_m_yd_int(precisionM);
                t = precisionYd + " yd";
                tvValorPrecision.setText(t);
                int altitudFt = pasa_m_ft(altitudM);
                t = altitudFt + " ft";
                tvValorAltitud.setText(t);
                int velocidadMph = pasa_kmh_mph(pasa_ms_kmh(velocidadM));
                t = velocidadMph + " mph";
                tvValorVelocidad.setText(t);
            }
        }
    }

    /**
     * Same fields as the Ubicacion version, read from a Location delivered by onLocationChanged.
     */
    private void actualizaLeyenda(Location location){
        if(btnMuestraOcultaLeyenda.isChecked()) {
            double latitud = location.getLatitude();
            double longitud = location.getLongitude();
            tvValorLatitud.setText(String.format("%.8f", latitud));
            tvValorLongitud.setText(String.format("%.8f", longitud));
            if (preferenciaDireccion) tvValorDireccion.setText(obtenerDireccion(location.getLatitude(), location.getLongitude()));
            String t;
            if (preferenciaUnidades.equals("METRICO")) {
                t = String.format("%.0f", location.getAccuracy()) + " m";
                tvValorPrecision.setText(t);
                // Altitude is cast to int, dropping the fraction: 215.9 m shows as "215 m".
                tvValorAltitud.setText((int) location.getAltitude() + " m");
                t = pasa_ms_kmh(location.getSpeed()) + " km/h";
                tvValorVelocidad.setText(t);
            } else {
                float precisionM = location.getAccuracy();
                float velocidadM = location.getSpeed();
                // The altitude is truncated to whole metres before the feet conversion, so the
                // fraction is lost twice.
                int altitudM = (int) location.getAltitude();
                int precisionYd = pasa_m_yd_int(precisionM);
                t = precisionYd + " yd";
                tvValorPrecision.setText(t);
                int altitudFt = pasa_m_ft(altitudM);
                t = altitudFt + " ft";
                tvValorAltitud.setText(t);
                int velocidadMph = pasa_kmh_mph(pasa_ms_kmh(velocidadM));
                t = velocidadMph + " mph";
                tvValorVelocidad.setText(t);
            }
        }
    }

    /**
     * Truncates toward zero; for example 12.4 m gives 13.56, shown as 13 yd.
     */
    private int pasa_m_yd_int(float metros){
        return (int)(metros * 1.09361);
    }

    /**
     * The product is cast to int before dividing, so the division is integer and truncates: 5.5
     * m/s gives 19800, then 19 km/h.
     */
    private int pasa_ms_kmh(float velocidad){//Pasa de metros por segundo a kilómetros por hora
        return (int)(velocidad * 3600) / 1000;
    }

    /**
     * Truncates; for example 100 m gives 328.08, shown as 328 ft.
     */
    private int pasa_m_ft(float metros){//Pasa de metros a pies
        return (int)(metros * 3.2808);

    }

    /**
     * It takes whole km/h, so precision is already lost before this step: 36 km/h gives 22.37,
     * shown as 22 mph.
     */
    private int pasa_kmh_mph(int velocidad){//Pasa de kilómetros por hora a millas por hora
        return (int)(velocidad * 0.621371);
    }

    /**
     * Installs the click handlers of all the map buttons; it runs from initializeMap because
     * several handlers use googleMap. A programmatic setChecked does not fire a click listener, so
     * these handlers can uncheck other toggles without triggering their handlers.
     */
    private void eventosOnclickBotones(){

        btnMuestraOcultaLeyenda.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when onClick runs. Showing the legend
                // first refreshes its values from a new Ubicacion, because actualizaLeyenda
                // skipped them while it was hidden.
                if (btnMuestraOcultaLeyenda.isChecked()) {
                    Ubicacion ubicacion = new Ubicacion(MapActivity.this, locationProvider);
                    actualizaLeyenda(ubicacion);
                    //Mostrar toda la leyenda
                    ivRectanguloLeyenda.setVisibility(View.VISIBLE);
                    separador.setVisibility(View.VISIBLE);
                    tvLatitud.setVisibility(View.VISIBLE);
                    tvValorLatitud.setVisibility(View.VISIBLE);
                    tvLongitud.setVisibility(View.VISIBLE);
                    tvValorLongitud.setVisibility(View.VISIBLE);
                    tvPrecision.setVisibility(View.VISIBLE);
                    tvValorPrecision.setVisibility(View.VISIBLE);
                    tvAltitud.setVisibility(View.VISIBLE);
                    tvValorAltitud.setVisibility(View.VISIBLE);
                    tvVelocidad.setVisibility(View.VISIBLE);
                    tvValorVelocidad.setVisibility(View.VISIBLE);
                    tvValorDireccion.setVisibility(View.VISIBLE);
                } else {
                    //ocultar toda la leyenda
                    ivRectanguloLeyenda.setVisibility(View.INVISIBLE);
                    separador.setVisibility(View.INVISIBLE);
                    tvLatitud.setVisibility(View.INVISIBLE);
                    tvValorLatitud.setVisibility(View.INVISIBLE);
                    tvLongitud.setVisibility(View.INVISIBLE);
                    tvValorLongitud.setVisibility(View.INVISIBLE);
                    tvPrecision.setVisibility(View.INVISIBLE);
                    tvValorPrecision.setVisibility(View.INVISIBLE);
                    tvAltitud.setVisibility(View.INVISIBLE);
                    tvValorAltitud.setVisibility(View.INVISIBLE);
                    tvVelocidad.setVisibility(View.INVISIBLE);
                    tvValorVelocidad.setVisibility(View.INVISIBLE);
                    tvValorDireccion.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Switches between satellite and normal map types as the toggle changes.
        btnSatelite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(btnSatelite.isChecked()){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }else{
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });

        // Applies the toggle's current state right away, not only on its next click.
        if(!btnSatelite.isChecked()){
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }else{
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }

        // googleMap.clear removes every marker and line, the saved places included, so addMarkers
        // puts the places back.
        btnLimpiarMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleMap.clear();
                addMarkers();
                btnLimpiarMapa.setVisibility(View.INVISIBLE);
                // If distance mode is on it is switched off and aTap reset, so the next
                // measurement starts again at point A.
                if(btnCalcularDistancia.isChecked()){
                    btnCalcularDistancia.setChecked(false);
                    aTap=false;
                }
            }
        });

        btnBuscarMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                DialogoBuscarMapa dialogo = new DialogoBuscarMapa();
                // DialogoBuscarMapa is shown through the fragment manager with the tag
                // "tagAlerta".
                dialogo.show(fm,"tagAlerta");
            }
        });

        // Turning add marker on switches off distance and route, and also following when it is on,
        // keeping seguirPorMapa in step with the toggle.
        btnAddMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnAddMarker.isChecked()){
                    Toast.makeText(MapActivity.this,R.string.mensaje_add_marker,Toast.LENGTH_LONG).show();
                    btnCalcularDistancia.setChecked(false);
                    btnRuta.setChecked(false);
                    if(btnSeguirPorMapa.isChecked()){
                        btnSeguirPorMapa.setChecked(false);
                        seguirPorMapa=false;
                        Toast.makeText(MapActivity.this,getString(R.string.mensaje_seguir_por_mapa_off)+"\n"+getString(R.string.mensaje_add_marker),Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The toggle starts from the static flag, which init set to true.
        btnSeguirPorMapa.setChecked(seguirPorMapa);
        // Turning following on unchecks the three tap modes; turning it off only updates the
        // static flag and shows a toast.
        btnSeguirPorMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnSeguirPorMapa.isChecked()){
                    seguirPorMapa=true;
                    Toast.makeText(MapActivity.this,R.string.mensaje_seguir_por_mapa_on,Toast.LENGTH_LONG).show();
                    btnAddMarker.setChecked(false);
                    btnRuta.setChecked(false);
                    btnCalcularDistancia.setChecked(false);
                }else{
                    seguirPorMapa=false;
                    Toast.makeText(MapActivity.this,R.string.mensaje_seguir_por_mapa_off,Toast.LENGTH_LONG).show();
                }
            }
        });

        // Sharing needs the fine location permission; when it is granted, a confirmation dialog
        // leads to compartirUbicacion.
        btnCompartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ContextCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(R.string.titulo_dialogo_compartir);
                    builder.setIcon(getApplicationContext().getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_compartir);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.aceptar_dialogo_compartir, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            compartirUbicacion();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_compartir, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(MapActivity.this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same permission check as sharing; confirming opens AddSitioActivity through addSitioMap.
        btnAddSitioMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ContextCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(R.string.titulo_dialogo_add_sitio_map);
                    builder.setIcon(getApplicationContext().getApplicationInfo().icon);
                    builder.setMessage(R.string.mensaje_dialogo_add_sitio_map);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.aceptar_dialogo_add_sitio_map, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            addSitioMap();
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar_dialogo_add_sitio_map, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(MapActivity.this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only a click that checks the toggle does anything: it explains the mode and switches off
        // following, add marker and route. A click that unchecks it changes nothing else.
        btnCalcularDistancia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnCalcularDistancia.isChecked()){
                    Toast.makeText(MapActivity.this,R.string.mensaje_calcular_distancia,Toast.LENGTH_LONG).show();
                    if(btnSeguirPorMapa.isChecked()){
                        btnSeguirPorMapa.setChecked(false);
                        seguirPorMapa=false;
                        Toast.makeText(MapActivity.this,R.string.mensaje_seguir_por_mapa_off,Toast.LENGTH_LONG).show();
                    }
                    btnAddMarker.setChecked(false);
                    btnRuta.setChecked(false);
                }
            }
        });

        btnRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every route action requires the fine location permission; without it only a
                // toast is shown and the toggle keeps its new state.
                if(ContextCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                    if(btnRuta.isChecked()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                        builder.setTitle(R.string.titulo_dialogo_ruta);
                        builder.setIcon(getApplicationContext().getApplicationInfo().icon);
                        builder.setMessage(R.string.mensaje_dialogo_tipo_ruta);
                        builder.setCancelable(true);
                        // Positive button: route from the current position for each tap. Negative
                        // button: route between two tapped points.
                        builder.setPositiveButton(R.string.desde_ubicacion_dialogo_tipo_ruta, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MapActivity.this,R.string.mensaje_dibujar_ruta_desde_origne,Toast.LENGTH_LONG).show();
                                entre2ptos=false;
                            }
                        });
                        builder.setNegativeButton(R.string.entre_2_puntos_dialogo_tipo_ruta, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MapActivity.this,R.string.mensaje_dibujar_ruta_entre_2_puntos,Toast.LENGTH_LONG).show();
                                entre2ptos=true;
                            }
                        });
                        // Backing out of the type dialog unchecks the route toggle.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                btnRuta.setChecked(false);
                            }
                        });
                        if (!isFinishing()) {
                            builder.show();
                        } else {
                            Toast.makeText(MapActivity.this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG).show();
                        }
                        // show() does not wait for a choice, so following, add marker and distance
                        // are switched off at once while the dialog is still open.
                        if(btnSeguirPorMapa.isChecked()){
                            btnSeguirPorMapa.setChecked(false);
                            seguirPorMapa=false;
                            Toast.makeText(MapActivity.this,R.string.mensaje_seguir_por_mapa_off,Toast.LENGTH_LONG).show();
                        }
                        btnAddMarker.setChecked(false);
                        btnCalcularDistancia.setChecked(false);
                    }
                }else{
                    Toast.makeText(MapActivity.this, R.string.mensaje_falta_permiso_ubicacion, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    //....................................................................................................................



    // Ayuda del mapa methods
    //....................................................................................................................
    private void mostrarDialogoAyudaMapa(){
        // Shows the map help image in a dialog. Accept only closes it; the negative button stores
        // false under "mostrardialogoayudamapa", so init skips the dialog on later launches.
        // onCreate seeds that key as true.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the dialog provides the container for the view.
        View vista = inflater.inflate(R.layout.imagen_dialogo_ayuda_mapa, null);
        builder.setView(vista);
        builder.setTitle(R.string.titulo_dialogo_ayuda_mapa);
        builder.setIcon(getApplicationContext().getApplicationInfo().icon);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.aceptar_dialogo_ayuda_mapa, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.cancelar_dialogo_ayuda_mapa, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mostrardialogoayudamapa", false);
                editor.commit();
            }
        });
        if(!isFinishing()) {
            builder.show();
        }else {
            Toast.makeText( this, R.string.mensaje_imposible_realizar_accion, Toast.LENGTH_LONG ).show();
        }
    }
    //....................................................................................................................



}
