package com.syvano.smartlocator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla de ayuda con el texto que explica el uso de la app.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
    }
}
