package com.syvano.smartlocator;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copia de archivos usada al exportar e importar la base de datos.
 */
public class FileUtils {

    //Copia el contenido de un stream en el otro y cierra ambos
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel origen = null;
        FileChannel destino = null;

        try {
            origen = fromFile.getChannel();
            destino = toFile.getChannel();
            origen.transferTo(0, origen.size(), destino);
        } finally {
            try {
                if (origen != null) {
                    origen.close();
                }
            } finally {
                if (destino != null) {
                    destino.close();
                }
            }
        }
    }

    //Copia el archivo "from" en "to" y devuelve si se ha podido copiar
    public static boolean copyFile(Context contexto, String from, String to) {
        try {
            copyFile(new FileInputStream(from), new FileOutputStream(to));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
