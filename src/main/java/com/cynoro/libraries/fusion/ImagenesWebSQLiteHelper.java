package com.cynoro.libraries.fusion;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//Clase que es para manipular de manera fácil la base de datos.
public class ImagenesWebSQLiteHelper extends SQLiteOpenHelper {
    /**
     * An integer primary key aliases the SQLite rowid, so rows inserted without id get one
     * assigned.
     */
    String sqlCreate = "CREATE TABLE ImagenesWeb (id integer primary key, Nimagen TEXT)";

    /**
     * The caller picks the file name and version; a version above the stored one triggers
     * onUpgrade, which discards all rows.
     */
    public ImagenesWebSQLiteHelper(Context contexto, String nombre,
                                       SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Se ejecuta la sentencia SQL de creación de la tabla
        db.execSQL(this.sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        //NOTA: se elimina la tabla anterior y se crea de nuevo vacía con el nuevo formato,
        //     sin migrar los datos de la tabla antigua.

        //Se elimina la versión anterior de la tabla
        db.execSQL("DROP TABLE IF EXISTS ImagenesWeb");

        //Se crea la nueva versión de la tabla
        db.execSQL(this.sqlCreate);
    }




}
