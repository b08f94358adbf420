/*
 * Holds one view entry: a Bitmap image, a title and details, set together by the constructor and
 * each replaceable afterwards.
 */
package com.cynoro.libraries.fusion;

import android.graphics.Bitmap;

public class contenido_vista {
    private Bitmap imagencategoria;
    private String tituloevento;
    private String detalles;

    public contenido_vista(Bitmap imagencategoria, String tituloevento, String detalles) {
        this.imagencategoria=imagencategoria;
        this.tituloevento=tituloevento;
        this.detalles=detalles;
    }

    public Bitmap getImagenCategoria() {
        return imagencategoria;
    }

    public void setImagenCategoria(Bitmap imagencategoria) {
        this.imagencategoria = imagencategoria;
    }

    /**
     * Returns the tituloevento field, which setTitulo also writes, so both accessors use the name
     * titulo for it.
     */
    public String getTitulo() {
        return tituloevento;
    }

    public void setTitulo(String titulo) {
        this.tituloevento = titulo;
    }

    public String getDetalles() {
        return detalles;
    }

    public void setDetalles(String detalles) {
        this.detalles = detalles;
    }
}
