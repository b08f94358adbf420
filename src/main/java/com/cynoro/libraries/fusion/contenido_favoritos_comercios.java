/*
 * Holds one favourite entry: an int id, a Bitmap, a business title and a characteristics string,
 * each set by the constructor and replaceable through its own setter.
 */
package com.cynoro.libraries.fusion;

import android.graphics.Bitmap;

public class contenido_favoritos_comercios {
    private int idEntidad;
    private Bitmap ImgFavorito;
    private String TituloNegocio;
    private String Caracteristicas;

    /**
     * The parameter order differs from the field order: the id comes last, after the image and the
     * two strings.
     */
    public contenido_favoritos_comercios(Bitmap imgfavorito, String tituloNegocio, String caracteristicas, int id) {
        this.ImgFavorito = imgfavorito;
        this.TituloNegocio = tituloNegocio;
        this.Caracteristicas = caracteristicas;
        this.idEntidad = id;
    }

    public void setidEntidad(int id) {
        this.idEntidad = id;
    }

    public void setImgFav(Bitmap ImgFavorito) {
        this.ImgFavorito = ImgFavorito;
    }

    public void setTituloNegocio(String TituloNegocio) {
        this.TituloNegocio = TituloNegocio;
    }

    public void setCaracterisiticas(String Caracteristicas) {
        this.Caracteristicas = Caracteristicas;
    }

    public int getIdEntidad() {
        return this.idEntidad;
    }

    public Bitmap getImgFav() {
        return ImgFavorito;
    }

    public String getTituloNegocio() {
        return TituloNegocio;
    }

    /**
     * Returns the text stored by the constructor's caracteristicas argument or by
     * setCaracterisiticas.
     */
    public String getCaracString() {
        return Caracteristicas;
    }
}
