/*
 * Holds one news item as three strings: a date, a title and details. Each has a getter and a
 * setter, and no value is checked.
 */
package com.cynoro.libraries.fusion;

public class contenido_noticias_vista {

    private String fecha;
    private String tituloNoticia;
    private String detalles;

    public contenido_noticias_vista(String fecha, String tituloNoticia, String detalles) {
        this.fecha = fecha;
        this.tituloNoticia = tituloNoticia;
        this.detalles = detalles;
    }

    /**
     * Returns the fecha field; setFechaCategoria replaces the same field.
     */
    public String getFechaCategoria() {
        return fecha;
    }

    public void setFechaCategoria(String fecha) {
        this.fecha = fecha;
    }

    public String getTitulo() {
        return tituloNoticia;
    }

    public void setTitulo(String titulo) {
        this.tituloNoticia = titulo;
    }

    public String getDetalles() {
        return detalles;
    }

    public void setDetalles(String detalles) {
        this.detalles = detalles;
    }
}
