package com.syvano.smartlocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.ServicioFacturacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Arranca la app en su anfitrión, Robolectric: abre la actividad lanzadora del manifest con las
 * clases reales y los sustitutos de stubs/, y escribe lo que muestra la pantalla principal.
 * Se ejecuta con: mvn -q test -Dtest=Arranque (ver README).
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        //La parte de la tienda: el servicio de compras sustituto atiende al bind de la app
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", ServicioFacturacion.class.getName()), new ServicioFacturacion());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String clave : new String[]{"url_rutas", "url_actualizacion"}) {
            if (System.getProperty(clave) != null) {
                prefs.edit().putString(clave, System.getProperty(clave)).commit();
            }
        }

        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();

        //El indicador de ubicación se refresca cada 2 s
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + actividad.getClass().getSimpleName() + " ==");
        ListView lista = (ListView) actividad.findViewById(R.id.listViewListado);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            System.out.println("- " + ((TextView) fila.findViewById(R.id.textViewSuperiorEntradaLista)).getText()
                    + " / " + ((TextView) fila.findViewById(R.id.textViewInferiorEntradaLista)).getText());
        }
        for (int id : new int[]{R.id.textViewTextoMainActivity1, R.id.textViewTextoMainActivity2}) {
            TextView ayuda = (TextView) actividad.findViewById(id);
            if (ayuda.getVisibility() == View.VISIBLE) {
                System.out.println("Ayuda: " + ayuda.getText());
            }
        }
        System.out.println("Ubicación: " + ((TextView) actividad.findViewById(R.id.textViewTextoIndicadorUbicacion)).getText());
    }
}
