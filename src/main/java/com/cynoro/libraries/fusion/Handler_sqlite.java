package com.cynoro.libraries.fusion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//Esta clase maneja las operaciones en la base de datos local
public class Handler_sqlite extends SQLiteOpenHelper{

    /**
     * Database file "BD" at schema version 1. Raising the version number makes SQLiteOpenHelper
     * run onUpgrade on the next open.
     */
    public Handler_sqlite(Context context)
    {
       super(context,"BD", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE NImagen (_id INTEGER PRYMARY KEY, ImgName TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXIST NImagen");
        onCreate(db);
    }

    public void insertar(String ImgName)
    {
        ContentValues cv = new ContentValues();
        cv.put("ImgName", ImgName);
        this.getWritableDatabase().insert("NImagen", null, cv);
    }

    /**
     * Returns every ImgName in cursor order; an empty table gives an empty array, not null.
     */
    public String[] leerNombre()
    {
        String[] columns = { "_id", "ImgName" };

        // Ejecutar la consulta y capturar los datos devueltos.
        Cursor c = this.getReadableDatabase().query("NImagen", columns, null, null, null, null, null);

        // Capturar el indice de las columnas.
        c.getColumnIndex("_id");
        // Only this index is used; the _id lookup above is discarded.
        int c1 = c.getColumnIndex("ImgName");

        // Calcular el numero de registros en el cursor.
        String[] lineas = new String[c.getCount()];

        // Recorrer todo el cursor y añadir los datos a la lista.
        int i = 0;
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        c.moveToFirst();

        while (c.isAfterLast() == false){

            lineas[i] = c.getString(c1);
            i++;
            c.moveToNext();
        }

        // Devolver el array de lineas con los todos los registros.
        return lineas;
    }


    /**
     * Removes every row whose name equals ImgName, duplicates included. The value is bound as a
     * parameter, not spliced into the SQL.
     */
    public void eliminar(String ImgName)
    {
        // Delete.
        this.getWritableDatabase().delete("NImagen", "ImgName=?", new String[]{ ImgName });
    }


    /**
     * Forces the database to be created, running onCreate on first use, before any query.
     */
    public void abrir()
    {
        this.getWritableDatabase();
    }

    public void cerrar()
    {
        this.close();
    }

}
