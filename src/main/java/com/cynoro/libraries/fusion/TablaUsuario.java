package com.cynoro.libraries.fusion;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for the old user database (callers open it as "BDUsuario", version 4). Its one
 * table, TablaUsuario, has the nine columns that CargarDatosUsuario reads by position.
 */
public class TablaUsuario extends SQLiteOpenHelper
{
    String sqlCreate = "CREATE TABLE IF NOT EXISTS TablaUsuario (" +
            "ID integer, FirstName varchar (255), LastName varchar (255), Email varchar (255), " +
            "Phone varchar (255), CardNumber varchar (255), CardType varchar (255), " +
            "ImageUrl varchar (255), RegisteredOn datetime)";

    public TablaUsuario(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL(sqlCreate);
    }
}
