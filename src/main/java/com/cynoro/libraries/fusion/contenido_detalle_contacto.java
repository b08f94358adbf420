/*
 * Pairs a Bitmap image with a String for one contact entry; both fields are package-private, so
 * classes in this package can read them without the getters.
 */
package com.cynoro.libraries.fusion;

import android.graphics.Bitmap;

public class contenido_detalle_contacto {
    Bitmap ImgRedSocial;
    String RedSocial;

    public contenido_detalle_contacto(Bitmap Img, String Red) {
        this.ImgRedSocial = Img;
        this.RedSocial = Red;
    }

    public void setImg(Bitmap Img) {
        ImgRedSocial= Img;
    }

    public void setRed(String Red) {
        RedSocial = Red;
    }

    public Bitmap getImgRed() {
        return ImgRedSocial;
    }

    public String getRedSocial() {
        return RedSocial;
    }
}
