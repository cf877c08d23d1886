/*
 * Browses the external storage root, showing one dialog per folder. Tapping a folder opens a new
 * dialog for it. Tapping a file, or pressing OK in save mode, passes an absolute path to the
 * listener. Save mode lists only folders and adds a name field filled from Default_File_Name,
 * which must be set before chooseFile_or_Dir. Cancel closes the dialog without calling the
 * listener.
 */
package com.syvano.smartlocator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Diálogo para elegir un archivo (modo "FileOpen") o una carpeta y un nombre de archivo
 * (modo "FileSave") navegando por las carpetas del almacenamiento externo. Se usa en versiones
 * anteriores a KitKat, que no tienen selector de documentos.
 */
public class SimpleFileDialog {

    private Context contexto;
    private String tipoSeleccion;
    private SimpleFileDialogListener listener;
    private EditText campoNombreArchivo;

    public String Default_File_Name = "";

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    public SimpleFileDialog(Context contexto, String tipoSeleccion, SimpleFileDialogListener listener) {
        this.contexto = contexto;
        this.tipoSeleccion = tipoSeleccion;
        this.listener = listener;
    }

    public void chooseFile_or_Dir() {
        mostrarCarpeta(Environment.getExternalStorageDirectory());
    }

    private void mostrarCarpeta(final File carpeta) {

        final List<String> entradas = new ArrayList<>();

        // ".." is offered only when the folder has a parent, so a filesystem root has no way up.
        if (carpeta.getParentFile() != null) {
            entradas.add("..");
        }

        File[] ficheros = carpeta.listFiles();
        // listFiles returns null for a folder that cannot be read; the dialog then shows at most
        // "..". Arrays.sort orders the entries by their path names.
        if (ficheros != null) {
            Arrays.sort(ficheros);
            for (File fichero : ficheros) {
                //Las carpetas terminan en "/"; los archivos solo se muestran al abrir
                if (fichero.isDirectory()) {
                    entradas.add(fichero.getName() + "/");
                } else if (tipoSeleccion.equals("FileOpen")) {
                    entradas.add(fichero.getName());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle(carpeta.getAbsolutePath());

        builder.setItems(entradas.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The entry text is resolved against the folder on screen. The trailing "/" on a
                // folder entry does not change the result: "copias/" resolves to the same path as
                // "copias".
                File elegido = entradas.get(which).equals("..") ? carpeta.getParentFile() : new File(carpeta, entradas.get(which));

                if (elegido.isDirectory()) {
                    mostrarCarpeta(elegido);
                } else {
                    listener.onChosenDir(elegido.getAbsolutePath());
                }
            }
        });

        if (tipoSeleccion.equals("FileSave")) {
            campoNombreArchivo = new EditText(contexto);
            campoNombreArchivo.setText(Default_File_Name);
            builder.setView(campoNombreArchivo);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The typed name is joined to the folder on screen as it is. The listener gets
                    // that path whether or not the file exists.
                    listener.onChosenDir(new File(carpeta, campoNombreArchivo.getText().toString()).getAbsolutePath());
                }
            });
        }

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
