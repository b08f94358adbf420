/*
 * Holds one category row's five values, all as strings; only the id, name and status have getters,
 * so type and updatedOn are set but have no accessor here.
 */
package com.cynoro.libraries.fusion;

/**
 * One TablaDatosCategory row, in the table's column order: ID, tittle, type, status, updatedOn.
 */
public class contenido_vista_inicio_calendario {
    String id;
    String catName;
    String type;
    String status;
    String updatedOn;

    public contenido_vista_inicio_calendario(String id, String catName, String type, String status, String updatedOn)
    {
        this.id = id;
        this.catName = catName;
        this.type = type;
        this.status = status;
        this.updatedOn = updatedOn;
    }

    public String getID()
    {
        return this.id;
    }

    public String getCatName()
    {
        return this.catName;
    }

    public String getStatus()
    {
        return this.status;
    }
}
