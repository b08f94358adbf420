/*
 * Holder for a sub-category: its own id, its name and the id of the category it belongs to, each
 * with a getter and setter.
 */
package com.cynoro.libraries.fusion;

public class Container_Sub_Category_list {

    String id_cat,id_sub_cat, Name_Scat;

    /**
     * The name is the second argument and the sub-category id is the third, unlike the field
     * order.
     */
    public Container_Sub_Category_list(String id_cat, String nameScat, String id_sub_cat) {
        this.id_cat = id_cat;
        this.id_sub_cat = id_sub_cat;
        this.Name_Scat = nameScat;
    }

    public void Set_IdSubCat(String id_sub_cat){this.id_sub_cat = id_sub_cat;}
    public String Get_IDSubCat(){return this.id_sub_cat;}
    public void Set_IdCat(String id_cat){this.id_cat = id_cat;}
    public String Get_IDCat(){return this.id_cat;}

    public void Set_NameSCat(String nameScat){this.Name_Scat = nameScat;}
    public String Get_NameSCat(){return this.Name_Scat;}


}
