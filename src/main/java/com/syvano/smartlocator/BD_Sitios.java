/*
 * Keeps the user's places in one SQLite table and turns its rows into Sitio objects. Rows are
 * found, changed and deleted by name, not by id. In this class the id column is used only for
 * chronological ordering. modificarSitio calls obtenerSitio and existeSitio before it writes, so a
 * rename cannot take a name already held by another row.
 */
package com.syvano.smartlocator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Acceso a la base de datos de los sitios (tabla Sitios). Cada método cierra la base de datos
 * que abre, ya que la importación sobrescribe el archivo entre llamadas.
 */
public class BD_Sitios extends SQLiteOpenHelper {

    public BD_Sitios(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Sitios (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, descripcion TEXT, " +
                "latitud REAL, longitud REAL, direccion TEXT, foto TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAntigua, int versionNueva) {
        //Parte de código en blanco intencionadamente: solo existe la versión 1
    }

    public void insertarSitio(double latitud, double longitud, String nombre, String descripcion, String direccion, String foto) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues valores = new ContentValues();
        valores.put("nombre", nombre);
        valores.put("descripcion", descripcion);
        valores.put("latitud", latitud);
        valores.put("longitud", longitud);
        valores.put("direccion", direccion);
        valores.put("foto", foto);
        // insert does not look for an existing name, and the table has no unique constraint. A
        // duplicate name is therefore stored, and eliminarSitio and modificarSitio would then act
        // on every row with that name.
        db.insert("Sitios", null, valores);

        db.close();
    }

    //Devuelve el sitio con ese nombre o null si no existe
    public Sitio obtenerSitio(String nombre) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT nombre, descripcion, foto, latitud, longitud, direccion FROM Sitios WHERE nombre = ?", new String[]{nombre});

        Sitio sitio = null;
        // Only the first matching row is read; further rows with the same name are ignored.
        if (c.moveToFirst()) {
            sitio = leerSitio(c);
        }
        c.close();
        db.close();

        return sitio;
    }

    public boolean existeSitio(String nombre) {
        return obtenerSitio(nombre) != null;
    }

    public void eliminarSitio(String nombre) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Sitios", "nombre = ?", new String[]{nombre});
        db.close();
    }

    //Devuelve false si no hay nada que cambiar o si el nombre nuevo pertenece a otro sitio
    public boolean modificarSitio(String nombreAntiguo, String nombreNuevo, String descripcion, String foto) {
        Sitio sitio = obtenerSitio(nombreAntiguo);

        if (sitio == null) {
            return false;
        }
        // The photo is compared through the Uri's string form. A site saved with foto "" and a new
        // foto of "" therefore count as unchanged.
        if (sitio.getNombre().equals(nombreNuevo) && sitio.getDescripcion().equals(descripcion) && sitio.getUriFoto().toString().equals(foto)) {
            return false;
        }
        // Renaming to a name held by another site is refused. Keeping the same name skips this
        // check, because the lookup would otherwise find the row itself.
        if (!nombreAntiguo.equals(nombreNuevo) && existeSitio(nombreNuevo)) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues valores = new ContentValues();
        valores.put("nombre", nombreNuevo);
        valores.put("descripcion", descripcion);
        valores.put("foto", foto);
        // Every row with the old name is updated, and filas counts them. Zero means no row matched
        // when the update ran.
        int filas = db.update("Sitios", valores, "nombre = ?", new String[]{nombreAntiguo});

        db.close();

        return filas > 0;
    }

    //Sitios cuyo nombre contiene la palabra, en el orden indicado (CRONO1, CRONO2, ALFA1, ALFA2 o "" sin orden)
    public ArrayList<Sitio> obtenerListaSitios(String palabra, String orden) {
        String ordenSQL;

        // orden must not be null, since a switch on a null string throws NullPointerException. Any
        // unrecognised value leaves the rows in SQLite's unspecified order.
        switch (orden) {
            case "CRONO1":
                ordenSQL = " ORDER BY id ASC";
                break;
            case "CRONO2":
                ordenSQL = " ORDER BY id DESC";
                break;
            case "ALFA1":
                // NOCASE makes "alfa" sort before "Beta". Plain binary ordering would put
                // uppercase B first.
                ordenSQL = " ORDER BY nombre COLLATE NOCASE ASC";
                break;
            case "ALFA2":
                ordenSQL = " ORDER BY nombre COLLATE NOCASE DESC";
                break;
            default:
                ordenSQL = "";
                break;
        }

        SQLiteDatabase db = getReadableDatabase();
        // Wrapping the word in % gives a substring match, so an empty word matches every row. Any
        // % or _ inside the word also act as LIKE wildcards.
        Cursor c = db.rawQuery("SELECT nombre, descripcion, foto, latitud, longitud, direccion FROM Sitios WHERE nombre LIKE ?" + ordenSQL,
                new String[]{"%" + palabra + "%"});

        ArrayList<Sitio> lista = new ArrayList<>();
        while (c.moveToNext()) {
            lista.add(leerSitio(c));
        }
        c.close();
        db.close();

        return lista;
    }

    private Sitio leerSitio(Cursor c) {
        // The column indexes follow the SELECT list (nombre, descripcion, foto, latitud, longitud,
        // direccion), not the table's declared order. Both queries must keep that order.
        return new Sitio(c.getString(0), c.getString(1), Uri.parse(c.getString(2)), c.getDouble(3), c.getDouble(4), c.getString(5));
    }
}
