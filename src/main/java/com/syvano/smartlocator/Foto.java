package com.syvano.smartlocator;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Guarda las fotos de los sitios en la carpeta de archivos de la app.
 */
public class Foto {

    //Escribe el bitmap en un archivo nuevo y devuelve su ruta
    public static String guardarImagen(Context contexto, Bitmap imagen) {
        File fichero = null;

        try {
            fichero = File.createTempFile("foto_", ".png", contexto.getFilesDir());
            FileOutputStream salida = new FileOutputStream(fichero);
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
            salida.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fichero == null ? "" : fichero.getPath();
    }
}
