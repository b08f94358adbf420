/*
 * Holds one category's id, name and image in mutable fields, read and written through paired
 * getters and setters.
 */
package com.cynoro.libraries.fusion;

import android.graphics.Bitmap;

public class Container_Category_list {
    String id_cat;
    Bitmap img_cat;
    String Name_cat;

    /**
     * The arguments come in the order id, name, image, which differs from the order of the fields.
     */
    public Container_Category_list(String idcat,String namecat, Bitmap img_cat)
    {
        this.id_cat=idcat;
        this.Name_cat=namecat;
        this.img_cat=img_cat;
    }
    /**
     * Stores the reference it is given; the bitmap is not copied, so later changes to it show
     * through Get_ImgCat.
     */
    public void Set_ImgCat(Bitmap imgCat)
    {
        this.img_cat = imgCat;
    }
    public Bitmap Get_ImgCat()
    {
        return this.img_cat;
    }
    public void Set_IdCat(String idCat)
    {
        this.id_cat = idCat;
    }
    public String Get_IDCat()
    {
        return this.id_cat;
    }
    /**
     * Sets the category name.
     */
    public void Set_NameCat(String nameCat)
    {
        this.Name_cat = nameCat;
    }
    public String Get_NameCat()
    {
        return this.Name_cat;
    }
}
