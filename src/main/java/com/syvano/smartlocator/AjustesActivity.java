/*
 * Shows the settings by putting a new FragmentAjustes into the activity's root content view. The
 * activity has no layout of its own.
 */
package com.syvano.smartlocator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla de ajustes: muestra FragmentAjustes.
 */
public class AjustesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentAjustes()).commit();
    }
}
